package com.brarovan.wol;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cloud.WolServer;

/**
 * Replaces the native library that NativeBridge loads, which can't be had here: a Robolectric
 * shadow (named in robolectric.properties) whose static initializer loads nothing and whose five
 * methods hand on to the server stand-in. Events reach the listener on a thread of their own, as a
 * native library's would.
 */
@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    public static WolServer server;
    private static volatile Connection connection;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String login(String apiUrl, String email, String password) {
        return server.login(email, password);
    }

    @Implementation
    protected static String verifyTwoFactor(String apiUrl, String session, String clientToken, String code) {
        return server.verifyTwoFactor(session, clientToken, code);
    }

    @Implementation
    protected static void logout(String apiUrl, String refreshToken) {
        server.logout(refreshToken);
    }

    @Implementation
    protected static synchronized void start(String apiUrl, String refreshToken, NativeBridge.Listener listener) {
        stop();
        connection = new Connection(listener);
        server.connect(refreshToken, connection);
    }

    @Implementation
    protected static synchronized void stop() {
        if (connection != null) {
            server.disconnect(connection);
            connection.listener = null;
            connection.events.shutdown();
            connection = null;
        }
    }

    /** Waits until the events sent so far have reached the listener. */
    public static void settle() throws Exception {
        Connection current = connection;
        if (current != null && !current.events.isShutdown()) {
            current.events.submit(() -> { }).get();
        }
    }

    private static final class Connection implements WolServer.Agent {
        final ExecutorService events = Executors.newSingleThreadExecutor();
        volatile NativeBridge.Listener listener;

        Connection(NativeBridge.Listener listener) {
            this.listener = listener;
        }

        @Override
        public void send(String eventJson) {
            if (!events.isShutdown()) {
                events.execute(() -> {
                    NativeBridge.Listener target = listener;
                    if (target != null) {
                        target.onNativeEvent(eventJson);
                    }
                });
            }
        }
    }
}
