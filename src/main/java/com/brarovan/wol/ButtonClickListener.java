/*
 * Handles the main screen's buttons, with action choosing the behavior: 0 submits login or
 * second-factor input, 1 toggles the WOL service and its saved enabled flag, 2 opens battery
 * optimization settings, 3 sends a test packet for the typed MAC, and any other value logs out.
 * Login, packet and logout work runs on the activity's executor, not on the click thread.
 */
package com.brarovan.wol;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class ButtonClickListener
implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch(action) {
            case 0:
                {
                    // A non-empty pending token means the first login step already passed, so the
                    // email and password checks are skipped and the second-factor code goes along
                    // with the task.
                    boolean mfa = !activity.pendingToken.isEmpty();
                    String email = activity.emailInput.getText().toString().trim();
                    String password = activity.passwordInput.getText().toString();
                    String mfaValue = activity.twoFactorInput.getText().toString().trim();
                    if (!mfa && (email.isEmpty() || password.isEmpty())) {
                        activity.loginStatusText.setText("이메일과 비밀번호를 입력하세요.");
                    } else {
                        // Disabling the button before queuing the task keeps repeated taps from
                        // starting parallel logins.
                        activity.loginButton.setEnabled(false);
                        activity.loginStatusText.setText("로그인 중…");
                        activity.executor.execute(new LoginTask(activity, mfa, mfaValue, email, password));
                    }
                    break;
                }

            case 1:
                {
                    // The running flag is read once, so the saved preference and the start or stop
                    // both follow the same state; the flag saved is the opposite of that state.
                    boolean running = WolService.running;
                    if (running) {
                        activity.settings.prefs.edit().putBoolean("enabled", false).apply();
                    } else {
                        activity.settings.prefs.edit().putBoolean("enabled", true).apply();
                    }
                    if (running) {
                        Intent stopIntent = new Intent(activity, WolService.class);
                        activity.stopService(stopIntent);
                    } else {
                        Intent startIntent = new Intent(activity, WolService.class);
                        activity.startForegroundService(startIntent);
                    }
                    // Kind 2 on ActionRunnable refreshes the activity after 300 ms, not at once,
                    // after the start or stop request has been issued.
                    activity.toggleButton.postDelayed(new ActionRunnable(activity,2), 300L);
                    break;
                }

            case 2:
                try {
                    // Asks directly for an exemption for this package; if that request throws, the
                    // general battery optimization list is opened instead.
                    Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                }
                break;

            case 3:
                {
                    String macInput = activity.macInput.getText().toString().trim();
                    activity.executor.execute(new ActionRunnable(macInput,1));
                    break;
                }

            default:
                {
                    // The API base and credential are read before clearing, because
                    // clearCredential removes the credential and LogoutTask is handed the old
                    // value.
                    String api = activity.settings.prefs.getString("api", "https://api.example");
                    String credential = activity.settings.getCredential();
                    Intent stopIntent = new Intent(activity, WolService.class);
                    activity.stopService(stopIntent);
                    activity.settings.clearCredential();
                    AppLog.addLog("로그아웃");
                    activity.executor.execute(new LogoutTask(api, credential));
                    activity.refreshUi();
                    break;
                }
        }
    }
}
