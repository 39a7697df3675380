/*
 * Runnable that performs a login through NativeBridge off the UI thread and hands the raw response
 * string back to the UI thread through LoginResponseHandler.
 */
package com.brarovan.wol;

public final class LoginTask implements Runnable {
    public final MainActivity activity;
    public final String loginEmail;
    public final String loginPassword;
    public final boolean twoFactorRequired;
    public final String twoFactorCode;

    public LoginTask(MainActivity activity, boolean twoFactorRequired, String twoFactorCode, String loginEmail, String loginPassword) {
        this.activity = activity;
        this.twoFactorRequired = twoFactorRequired;
        this.twoFactorCode = twoFactorCode;
        this.loginEmail = loginEmail;
        this.loginPassword = loginPassword;
    }

    @Override
    public final void run() {
        String response;
        // The two-factor branch sends the activity's pending session and token with the code and
        // ignores email and password; otherwise the code is ignored.
        if (twoFactorRequired) {
            response = NativeBridge.verifyTwoFactor("https://api.wol.example", activity.pendingSession, activity.pendingToken, twoFactorCode);
        } else {
            response = NativeBridge.login("https://api.wol.example", loginEmail, loginPassword);
        }
        activity.runOnUiThread(new LoginResponseHandler(activity, response));
    }
}
