/*
 * Parses a login reply as JSON and updates MainActivity's login form by its status field. "ok"
 * stores the encrypted credential, clears the form, marks the service enabled and starts
 * WolService. "2fa" records the challenge and reveals the code field. Any other status resets to
 * the first step. A parse failure shows the exception message, and every path except a failed save
 * ends in refreshUi.
 */
package com.brarovan.wol;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

public final class LoginResponseHandler
implements Runnable {
    public final MainActivity activity;
    public final String response;

    public LoginResponseHandler(MainActivity activity, String response) {
        this.activity = activity;
        this.response = response;
    }

    /**
     * The button is re-enabled first so every outcome leaves it usable.
     */
    @Override
    public final void run() {
        try {
            activity.loginButton.setEnabled(true);
            // Malformed or empty text makes this throw, so control lands in the catch.
            JSONObject loginJson = new JSONObject(response);
            // optString gives "" for a missing key, which falls to the default branch.
            String status = loginJson.optString("status");
            switch (status) {
                case "ok":
                    {
                        String api = "https://api.example";
                        // False means encryption or the synchronous commit failed. A missing
                        // refresh field is still saved, as an encrypted "".
                        if (!activity.settings.saveCredentials(api, loginJson.optString("email"), loginJson.optString("refresh"))) {
                            activity.loginStatusText.setText("로그인 정보를 저장하지 못했습니다.");
                            // Returns before refreshUi, keeping the entered values on screen.
                            return;
                        }
                        activity.pendingToken = "";
                        activity.passwordInput.setText("");
                        activity.twoFactorInput.setText("");
                        activity.twoFactorInput.setVisibility(View.GONE);
                        activity.loginButton.setText("로그인");
                        activity.loginStatusText.setText("");
                        // Persisted before the service starts, in the same order the toggle button
                        // uses.
                        activity.settings.prefs.edit().putBoolean("enabled", true).apply();
                        AppLog.addLog("로그인: " + activity.settings.prefs.getString("email", ""));
                        Intent i = new Intent(activity, WolService.class);
                        activity.startForegroundService(i);
                        break;
                    }
                case "2fa":
                    {
                        // A non-empty pendingToken switches the next login click to the
                        // second-factor step.
                        activity.pendingToken = loginJson.optString("challenge");
                        // Holds the response's email field.
                        activity.pendingSession = loginJson.optString("email");
                        activity.twoFactorInput.setVisibility(View.VISIBLE);
                        activity.twoFactorInput.requestFocus();
                        activity.loginButton.setText("인증");
                        activity.loginStatusText.setText("인증 앱의 6자리 코드를 입력하세요.");
                        break;
                    }
                // Any other status, including a missing one, resets the form to the first step.
                default:
                    // Clearing the token makes the next click require email and password again.
                    activity.pendingToken = "";
                    activity.twoFactorInput.setVisibility(View.GONE);
                    activity.loginButton.setText("로그인");
                    activity.loginStatusText.setText("로그인 실패: " + loginJson.optString("message"));
            }
        }
        catch (Exception exception) {
            activity.loginStatusText.setText("로그인 실패: " + exception.getMessage());
        }
        // Reached after any switch branch and after the catch.
        activity.refreshUi();
    }
}
