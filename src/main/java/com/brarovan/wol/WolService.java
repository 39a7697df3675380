/*
 * Runs a foreground service that reads the stored refresh token, starts the native connection loop
 * with it, and reacts to the JSON events the native side sends back. onStartCommand promotes the
 * service to the foreground, then starts the loop only while the static running flag is false,
 * holding a partial wake lock and a Wi-Fi lock until onDestroy. Events rotate the saved
 * credential, update the status shown in the notification and activity, queue wake requests after
 * dropping repeated IDs, or clear the credential and stop the service when login is revoked.
 */
package com.brarovan.wol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class WolService extends Service implements NativeBridge.Listener {
    /**
     * Static and volatile so MainActivity can read it from the UI thread; set before the native
     * loop starts and cleared first in onDestroy.
     */
    public static volatile boolean running;

    private static final String CHANNEL_WOL = "wol_status";

    /**
     * Single worker thread, so wake sends run one at a time and off the thread that delivered the
     * event.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public CredentialStore settings;
    /**
     * Request ID to the time of its latest delivery, guarded by its own monitor; used only to drop
     * repeated wake deliveries.
     */
    public final LinkedHashMap<String, Long> recentRequests = new LinkedHashMap<>();
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it works only as a started service.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        settings = new CredentialStore(this);
        // The channel must exist before any notification on CHANNEL_WOL is posted; creating an
        // existing channel again does nothing, and low importance shows it without sound.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_WOL,
                "WOL 대기 상태",
                NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground promotion comes before every early return, because a service started with
        // startForegroundService must call startForeground promptly even if it then stops itself.
        Notification notification = buildNotification("연결 중…");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundNotifier.startForegroundCompat(this, notification);
        } else {
            startForeground(1, notification);
        }
        // A repeated start command only refreshes the notification; the native loop and locks from
        // the first start stay in place.
        if (running) {
            return START_STICKY;
        }
        String refreshToken = settings.getCredential();
        // Without a credential there is nothing to connect with; NOT_STICKY keeps the system from
        // recreating the service only for it to stop again.
        if (refreshToken.isEmpty()) {
            AppLog.addLog("로그인 정보가 없어 서비스를 시작할 수 없습니다.");
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;

        wakeLock = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "BraroVanWOL:mqtt");
        // Not reference counted, so the one release in onDestroy frees it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If no WifiManager is returned, wifiLock stays null, which the null check in onDestroy
        // allows for.
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BraroVanWOL:wifi");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }

        AppLog.addLog("서비스 시작 (" + settings.prefs.getString("email", "") + ")");
        updateStatus("연결 중…");
        // Passes this as the listener so native events arrive in onNativeEvent; the API URL falls
        // back to the default when none is saved.
        NativeBridge.start(
                settings.prefs.getString("api", "https://api.wol.example"),
                refreshToken,
                this
        );
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // running is cleared first, then the native loop is stopped before the locks are released.
        running = false;
        NativeBridge.stop();
        executor.shutdown();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // The stopped status is published and the resumed activity, if any, is asked to refresh
        // under the same lock updateStatus uses.
        synchronized (AppLog.class) {
            AppLog.status = "중지됨";
            ActivityHolder holder = AppLog.activityHolder;
            if (holder != null) {
                AppLog.handler.post(new ActionRunnable(holder, 0));
            }
        }
        AppLog.addLog("서비스 중지");
        super.onDestroy();
    }

    @Override
    public void onNativeEvent(String eventJson) {
        try {
            JSONObject event = new JSONObject(eventJson);
            // Unknown or missing types match no case and are ignored; a malformed JSON string
            // throws and is only logged below.
            switch (event.optString("type")) {
                case "credential":
                    // A rotated refresh token is saved with the current API URL and email so the
                    // next start uses it; locking settings serializes saves made through this
                    // path.
                    String refresh = event.optString("refresh");
                    synchronized (settings) {
                        settings.saveCredentials(
                                settings.prefs.getString("api", "https://api.wol.example"),
                                settings.prefs.getString("email", ""),
                                refresh
                        );
                    }
                    break;
                case "state":
                    // A missing connected flag reads as false and is treated as a disconnect.
                    if (event.optBoolean("connected")) {
                        updateStatus("대기 중 — WOL 요청을 기다리는 중");
                        AppLog.addLog("MQTT 연결됨");
                    } else {
                        String error = event.optString("error");
                        updateStatus("재연결 중…");
                        // An empty error adds no colon suffix to the log line.
                        AppLog.addLog("MQTT 연결 끊김" + (error.isEmpty() ? "" : ": " + error));
                    }
                    break;
                case "wake":
                    handleWakeRequest(event.optString("hostId"), event.optString("mac"), event.optString("requestId"));
                    break;
                case "revoked":
                    AppLog.addLog("로그인이 만료되었거나 해제되었습니다. 다시 로그인하세요. ("
                            + event.optString("error") + ")");
                    // Clearing the credential before stopSelf makes MainActivity show the login
                    // panel on its next refresh and makes a later start stop at once.
                    settings.clearCredential();
                    updateStatus("로그인 필요");
                    stopSelf();
                    break;
            }
        } catch (Exception error) {
            AppLog.addLog("이벤트 처리 오류: " + error.getMessage());
        }
    }

    public final void handleWakeRequest(String hostId, String macAddress, String requestId) {
        synchronized (recentRequests) {
            long now = System.currentTimeMillis();
            // Stale entries are pruned relative to now before the lookup, so an ID counts as
            // repeated only while its entry survives the filter.
            recentRequests.values().removeIf(new StaleTimestampFilter(now));
            // Drop duplicate deliveries of the same request
            if (!requestId.isEmpty() && recentRequests.put(requestId, now) != null) {
                return;
            }
        }
        // The send is queued outside the recentRequests lock, onto the single worker thread.
        executor.execute(new WolSendTask(this, macAddress, hostId));
    }

    public final void updateStatus(String status) {
        synchronized (AppLog.class) {
            // The holder is read under the same lock that onResume and onPause use to set and
            // clear it, so a refresh is posted only to a resumed activity.
            AppLog.status = status;
            ActivityHolder holder = AppLog.activityHolder;
            if (holder != null) {
                AppLog.handler.post(new ActionRunnable(holder, 0));
            }
        }
        // Reusing ID 1, the ID passed to startForeground, replaces that notification's text in
        // place.
        getSystemService(NotificationManager.class).notify(1, buildNotification(status));
    }

    public final Notification buildNotification(String status) {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; FLAG_UPDATE_CURRENT
        // keeps one intent for request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_WOL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("BraroVanWOL")
                .setContentText(status)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
