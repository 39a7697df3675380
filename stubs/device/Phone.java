/*
 * A Robolectric harness that plays the phone. It installs the key store provider, hands the server
 * to ShadowNativeBridge and opens MainActivity. It runs the services the app starts, destroys the
 * ones it stops, and settles the app's threads and the main looper after each tap. Its main reads
 * commands such as type, tap, wake and revoke from standard input.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarovan.wol.MainActivity;
import com.brarovan.wol.ShadowNativeBridge;
import com.brarovan.wol.WolService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import cloud.WolServer;
import com.brarovan.wol.AppLog;

/**
 * Stand-in for the phone that runs the app: under Robolectric it installs the key store, gives the
 * native library's replacement its server, opens MainActivity, starts WolService when the app starts
 * it (Robolectric only records the intent) and destroys it when the app stops it or it stops itself,
 * and lets the main looper and the app's threads settle. Its main reads typed commands.
 */
public final class Phone implements AutoCloseable {
    public final WolServer server;
    public final ActivityController<MainActivity> app;
    public ServiceController<WolService> service;
    private ExecutorService stoppedServiceExecutor;
    private int startId;

    /** Opens the app as a new process would: the log is empty and the status is stopped. */
    public Phone(WolServer server) throws Exception {
        this.server = server;
        KeyStoreStandIn.install();
        ShadowNativeBridge.server = server;
        synchronized (AppLog.class) {
            AppLog.logLines.clear();
            AppLog.status = "중지됨";
        }
        app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    public MainActivity activity() {
        return app.get();
    }

    /** Runs the app's threads and main looper, and the services it starts or stops, until quiet. */
    public void settle() throws Exception {
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        for (int round = 0, quiet = 0; quiet < 2; round++) {
            if (round > 50) {
                throw new IllegalStateException("the app does not settle");
            }
            drain(activity().executor);
            drain(stoppedServiceExecutor);
            if (service != null) {
                drain(service.get().executor);
            }
            ShadowNativeBridge.settle();
            boolean busy = !looper.isIdle();
            // Each round moves the looper clock 300 ms ahead, so delayed posts run without real
            // time passing, unlike on a phone; the loop ends after two quiet rounds in a row and
            // gives up after 51 rounds.
            looper.idleFor(Duration.ofMillis(300));
            busy |= runServices();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static void drain(ExecutorService executor) throws Exception {
        if (executor == null) {
            return;
        }
        if (executor.isShutdown()) {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } else {
            executor.submit(() -> { }).get();
        }
    }

    private boolean runServices() {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = false;
        while (system.getNextStoppedService() != null) {
            destroyService();
            busy = true;
        }
        Intent intent;
        // Robolectric only records started services. Here the first recorded intent creates the
        // service, and each intent is then delivered with a rising start id.
        while ((intent = system.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(WolService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            busy = true;
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            destroyService();
            busy = true;
        }
        return busy;
    }

    private void destroyService() {
        if (service != null) {
            // The destroyed service's executor is kept so later settles still wait for its
            // remaining work.
            stoppedServiceExecutor = service.get().executor;
            service.destroy();
            service = null;
        }
    }

    /** The text of the service's notification, or null when no service runs. */
    public String notificationText() {
        if (service == null) {
            return null;
        }
        Notification notification = shadowOf(activity().getSystemService(NotificationManager.class)).getNotification(1);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Override
    public void close() throws Exception {
        destroyService();
        app.pause().stop().destroy();
        settle();
    }

    /** The views a person sees now, in screen order. */
    public List<View> visibleViews() {
        List<View> views = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        } else {
            views.add(view);
        }
    }

    /** The visible field whose hint starts with this word, or the visible button whose label starts with it. */
    public <T extends TextView> T find(Class<T> type, String start) {
        for (View view : visibleViews()) {
            if (type.isInstance(view)) {
                TextView text = (TextView) view;
                CharSequence label = type == EditText.class ? text.getHint() : text.getText();
                if (label != null && label.toString().startsWith(start)) {
                    return type.cast(view);
                }
            }
        }
        return null;
    }

    public void type(String hintWord, String text) {
        find(EditText.class, hintWord).setText(text);
    }

    public void tap(String label) throws Exception {
        find(Button.class, label).performClick();
        settle();
    }

    private String screen() {
        StringBuilder out = new StringBuilder();
        for (View view : visibleViews()) {
            TextView text = view instanceof TextView ? (TextView) view : null;
            if (view instanceof EditText) {
                out.append("  field ").append(text.getHint()).append(": ").append(text.getText()).append('\n');
            } else if (view instanceof Button) {
                out.append("  [").append(text.getText()).append("]\n");
            } else if (text != null && text.length() > 0) {
                out.append("  ").append(text.getText().toString().replace("\n", "\n  ")).append('\n');
            }
        }
        String notification = notificationText();
        if (notification != null) {
            out.append("notification: ").append(notification).append('\n');
        }
        Intent opened;
        while ((opened = shadowOf(activity()).getNextStartedActivity()) != null) {
            out.append("opened screen: ").append(opened.getAction())
                    .append(opened.getData() == null ? "" : " " + opened.getData()).append('\n');
        }
        return out.toString();
    }

    /** The README's start: runs the app on this phone, with the server's accounts as arguments. */
    public static void main(String[] args) {
        System.setProperty("phone.accounts", String.join("\n", args));
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void run() throws Exception {
            String accounts = System.getProperty("phone.accounts", "");
            WolServer server = new WolServer(accounts.isEmpty() ? new String[0] : accounts.split("\n"));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try (Phone phone = new Phone(server)) {
                System.out.print(phone.screen());
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("> " + line.trim());
                    String reply = phone.command(line.trim().split("\\s+", 3));
                    if (reply == null) {
                        break;
                    }
                    System.out.print(reply);
                    System.out.flush();
                }
            }
        }
    }

    private String command(String[] words) throws Exception {
        String[] rest = words.length > 2 ? words[2].split("\\s+") : new String[0];
        switch (words[0]) {
            case "quit":
                return null;
            case "show":
                break;
            case "type":
                if (words.length < 2 || find(EditText.class, words[1]) == null) {
                    return "no such field on the screen\n";
                }
                type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "tap":
                String label = words.length > 2 ? words[1] + " " + words[2] : words.length > 1 ? words[1] : "";
                if (label.isEmpty() || find(Button.class, label) == null) {
                    return "no such button on the screen\n";
                }
                tap(label);
                break;
            case "wake":
                if (rest.length < 2) {
                    return "usage: wake <email> <hostId> <mac> [requestId]\n";
                }
                String requestId = rest.length > 2 ? rest[2] : UUID.randomUUID().toString();
                System.out.println("server: sent to " + server.wake(words[1], rest[0], rest[1], requestId) + " agent(s)");
                break;
            case "revoke":
            case "drop":
                if (words.length < 2) {
                    return "usage: " + words[0] + " <email>\n";
                }
                int reached = words[0].equals("revoke") ? server.revoke(words[1]) : server.drop(words[1]);
                System.out.println("server: " + reached + " agent(s) told");
                break;
            default:
                return "unknown command; try type, tap, show, wake, revoke, drop or quit\n";
        }
        settle();
        return screen();
    }
}
