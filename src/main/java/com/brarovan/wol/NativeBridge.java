/*
 * Static JNI entry points into the brarovan_wol library, loaded once when the class initializes.
 * login and verifyTwoFactor return a response string; start reports events as JSON through
 * Listener.
 */
package com.brarovan.wol;

final class NativeBridge {

    private NativeBridge() {
    }

    static {
        System.loadLibrary("brarovan_wol");
    }

    public interface Listener {
        void onNativeEvent(String eventJson);
    }

    public static native String login(String apiUrl, String email, String password);

    public static native String verifyTwoFactor(String apiUrl, String session, String clientToken, String code);

    public static native void logout(String apiUrl, String refreshToken);

    public static native void start(String apiUrl, String refreshToken, Listener listener);

    public static native void stop();
}
