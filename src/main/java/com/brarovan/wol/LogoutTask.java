/*
 * Runnable that calls NativeBridge.logout with the given API URL and refresh token; the native
 * call returns nothing, so no result is reported.
 */
package com.brarovan.wol;

public final class LogoutTask implements Runnable {
    public final String apiUrl;
    public final String refreshToken;

    public LogoutTask(String apiUrl, String refreshToken) {
        this.apiUrl = apiUrl;
        this.refreshToken = refreshToken;
    }

    @Override
    public final void run() {
        NativeBridge.logout(apiUrl, refreshToken);
    }
}
