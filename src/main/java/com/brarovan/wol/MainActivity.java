/*
 * Builds the whole screen in code and switches between a login panel and a logged-in panel
 * depending on whether CredentialStore holds a non-empty credential. While the activity is resumed
 * it publishes an ActivityHolder in AppLog under the AppLog class lock, which WolService uses to
 * post refreshes; refreshUi then copies the shared status and log lines into the views. On
 * creation it requests the notification permission where needed and starts WolService in the
 * foreground if a credential exists, the enabled preference is not false, and the service is not
 * already running. Button actions are delegated to ButtonClickListener instances.
 */
package com.brarovan.wol;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Single background thread for this activity; onDestroy shuts it down, which refuses new tasks
     * but lets already queued ones finish.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public CredentialStore settings;
    public LinearLayout loginPanel;
    public LinearLayout loggedInPanel;
    public EditText emailInput;
    public EditText passwordInput;
    public EditText twoFactorInput;
    public TextView loginStatusText;
    public TextView accountText;
    public TextView statusText;
    public TextView logText;
    public Button loginButton;
    public Button toggleButton;
    public Button batteryOptimizationButton;
    public EditText macInput;
    /**
     * Session values that LoginTask passes to verifyTwoFactor; they start empty rather than null.
     */
    public String pendingToken = "";
    public String pendingSession = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new CredentialStore(this);

        int padding = dp(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Top padding gets an extra 24 dp on top of the common 16 dp.
        root.setPadding(padding, dp(24) + padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("BraroVanWOL");
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("BraroVan 원격 부팅 요청을 받아 이 네트워크로 Wake-on-LAN 패킷을 보냅니다.");
        subtitle.setPadding(0, dp(4), 0, dp(16));
        root.addView(subtitle);

        // 로그인 섹션
        loginPanel = new LinearLayout(this);
        loginPanel.setOrientation(LinearLayout.VERTICAL);

        // Only the email is prefilled from the saved preferences.
        emailInput = createEditText("이메일", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setText(settings.prefs.getString("email", ""));
        passwordInput = createEditText("비밀번호", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        twoFactorInput = createEditText("2단계 인증 코드 (6자리)", InputType.TYPE_CLASS_NUMBER);
        // GONE hides the code field and removes its space from the layout.
        twoFactorInput.setVisibility(View.GONE);
        // Each button gets its own ButtonClickListener built with this activity and a distinct
        // index, 0 to 4 across the screen.
        loginButton = createButton("로그인", new ButtonClickListener(this, 0));
        loginStatusText = new TextView(this);
        loginStatusText.setPadding(0, dp(8), 0, 0);

        loginPanel.addView(emailInput);
        loginPanel.addView(passwordInput);
        loginPanel.addView(twoFactorInput);
        loginPanel.addView(loginButton);
        loginPanel.addView(loginStatusText);
        root.addView(loginPanel);

        // 로그인 후 섹션
        loggedInPanel = new LinearLayout(this);
        loggedInPanel.setOrientation(LinearLayout.VERTICAL);

        accountText = new TextView(this);

        statusText = new TextView(this);
        statusText.setTextSize(18);
        statusText.setTypeface(Typeface.DEFAULT_BOLD);
        statusText.setPadding(0, dp(8), 0, dp(8));

        // Label left empty here; refreshUi sets it to start or stop from WolService.running.
        toggleButton = createButton("", new ButtonClickListener(this, 1));

        batteryOptimizationButton = createButton("배터리 최적화 제외 (권장)",
                new ButtonClickListener(this, 2));

        LinearLayout wakeTestRow = new LinearLayout(this);
        wakeTestRow.setOrientation(LinearLayout.HORIZONTAL);
        wakeTestRow.setGravity(Gravity.CENTER_VERTICAL);
        macInput = createEditText("테스트 MAC (AA:BB:CC:DD:EE:FF)",
                InputType.TYPE_CLASS_TEXT);
        // Zero width with weight 1 lets the MAC field take all the width the send button leaves.
        wakeTestRow.addView(macInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        wakeTestRow.addView(createButton("보내기", new ButtonClickListener(this, 3)));

        Button logoutButton = createButton("로그아웃", new ButtonClickListener(this, 4));

        logText = new TextView(this);
        logText.setTypeface(Typeface.MONOSPACE);
        logText.setTextSize(12);
        logText.setTextIsSelectable(true);
        ScrollView logScrollView = new ScrollView(this);
        logScrollView.addView(logText);

        loggedInPanel.addView(accountText);
        loggedInPanel.addView(statusText);
        loggedInPanel.addView(toggleButton);
        loggedInPanel.addView(batteryOptimizationButton);
        loggedInPanel.addView(wakeTestRow);
        loggedInPanel.addView(logoutButton);

        TextView logTitle = new TextView(this);
        logTitle.setText("기록");
        logTitle.setTypeface(Typeface.DEFAULT_BOLD);
        logTitle.setPadding(0, dp(12), 0, dp(4));
        loggedInPanel.addView(logTitle);
        // Height 0 with weight 1 gives the log scroller whatever vertical space the panel has
        // left; the same weighting on loggedInPanel in root, plus fillViewport below, lets that
        // space reach the bottom of the screen.
        loggedInPanel.addView(logScrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(loggedInPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        ScrollView scrollView = new ScrollView(this);
        // fillViewport stretches root to at least the screen height so the weighted children have
        // space to share.
        scrollView.setFillViewport(true);
        scrollView.addView(root);
        setContentView(scrollView);

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so the check
        // is skipped on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }

        // The enabled preference defaults to true, so a stored credential with no saved choice
        // starts the service; the running check avoids a second start from this path.
        if (!settings.getCredential().isEmpty()
                && settings.prefs.getBoolean("enabled", true)
                && !WolService.running) {
            startForegroundService(new Intent(this, WolService.class));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Publishing the holder under the AppLog lock pairs with WolService reading it under the
        // same lock, then refreshUi catches up on anything that changed while paused.
        ActivityHolder holder = new ActivityHolder(this);
        synchronized (AppLog.class) {
            AppLog.activityHolder = holder;
        }
        refreshUi();
    }

    @Override
    public final void onPause() {
        // Clearing the holder before pausing keeps the service from posting refreshes to an
        // activity that is not in the foreground.
        synchronized (AppLog.class) {
            AppLog.activityHolder = null;
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    public final void refreshUi() {
        // An empty credential means logged out; this one test decides which panel shows.
        boolean loggedIn = !settings.getCredential().isEmpty();

        loginPanel.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        loggedInPanel.setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        if (!loggedIn) {
            String currentStatus;
            synchronized (AppLog.class) {
                currentStatus = AppLog.status;
            }
            // In the logged-out panel the shared status is copied only if it is not the stopped
            // label and the field is still empty, so text already shown is kept; for example after
            // a revoked login, the status WolService sets appears here if the field was empty.
            if (!currentStatus.equals("중지됨") && loginStatusText.getText().length() == 0) {
                String latestStatus;
                synchronized (AppLog.class) {
                    latestStatus = AppLog.status;
                }
                loginStatusText.setText(latestStatus);
            }
            return;
        }

        accountText.setText("계정: " + settings.prefs.getString("email", ""));
        // running is read once so the status text and button label agree even if the service
        // changes state meanwhile.
        boolean running = WolService.running;
        String status;
        if (running) {
            synchronized (AppLog.class) {
                status = AppLog.status;
            }
        } else {
            // When the service is not running the stopped label is shown regardless of what
            // AppLog.status holds.
            status = "중지됨";
        }
        statusText.setText(status);
        toggleButton.setText(running ? "중지" : "시작");
        PowerManager powerManager = getSystemService(PowerManager.class);
        // The exemption button is hidden once the app already ignores battery optimizations.
        boolean batteryWhitelisted = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        batteryOptimizationButton.setVisibility(batteryWhitelisted ? View.GONE : View.VISIBLE);
        String logContent;
        synchronized (AppLog.class) {
            // Lines are joined with newlines while holding the same AppLog lock used for the
            // status reads above.
            logContent = String.join("\n", AppLog.logLines);
        }
        logText.setText(logContent);
    }

    public final Button createButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        // Keeps labels as written instead of the button's default uppercase styling.
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    public final EditText createEditText(String hint, int inputType) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(inputType);
        // Single-line mode keeps every input on one row.
        editText.setSingleLine(true);
        return editText;
    }

    public final int dp(int value) {
        // Converts dp to pixels with the screen density, rounded: at density 2.75, dp(16) is 44
        // and dp(24) is 66.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
