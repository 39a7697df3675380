/*
 * Robolectric tests that drive MainActivity through device.Phone, which types into fields and taps
 * buttons by hint or label and then settles the app's threads, against an in-memory
 * cloud.WolServer with one plain account and one two-factor account. They check login, the
 * two-factor retry, credential storage and rotation, revocation, starting and stopping the
 * service, the status text and notification, and the magic packets that reach UDP port 9. State
 * carries between steps through the app's shared preferences, the static WolService.running flag
 * and AppLog.logLines, which each new Phone clears.
 */
package com.brarovan.wol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.WolServer;
import device.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String USER = "user@example.com";
    /**
     * Status text that both the screen and the notification show while connected and idle; several
     * tests compare against it exactly.
     */
    static final String WAITING = "대기 중 — WOL 요청을 기다리는 중";

    /**
     * Each account is split on colons: the first has only a password, so its login returns a token
     * at once; the second carries the code 123456, so its login first returns a challenge.
     */
    final WolServer server = new WolServer(USER + ":pw", "two@example.com:pw2:123456");

    /**
     * Opens the same preferences file the app writes, so tests can seed the stored email and read
     * back the credential and the enabled flag.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("brarovan_wol", Context.MODE_PRIVATE);
    }

    /**
     * Matches the text after the two spaces that precede each log message, so whatever comes
     * before them does not matter; the lock is held because app threads may append while the
     * stream runs.
     */
    static boolean logged(String message) {
        synchronized (AppLog.class) {
            return AppLog.logLines.stream().anyMatch(line -> line.endsWith("  " + message));
        }
    }

    /**
     * Phone.tap settles before it returns, so on success the service has started and connected by
     * the time the phone is handed back.
     */
    static Phone loggedIn(WolServer server) throws Exception {
        Phone phone = new Phone(server);
        phone.type("이메일", USER);
        phone.type("비밀번호", "pw");
        phone.tap("로그인");
        return phone;
    }

    /** A socket on the LAN's UDP port 9, where the magic packets arrive. */
    static DatagramSocket port9() throws Exception {
        // Created unbound so address reuse can be switched on before bind, which the option needs;
        // it lets each test bind port 9 again after an earlier test's socket.
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(9));
        // This timeout is what ends the loop in received.
        socket.setSoTimeout(500);
        return socket;
    }

    /**
     * Collects datagrams until 500 ms pass with none, so each call waits at least half a second
     * and an empty list means nothing arrived in that window. The 200-byte buffer holds a 102-byte
     * packet whole; a longer one is cut at 200 and fails the array comparison.
     */
    static List<byte[]> received(DatagramSocket socket) throws Exception {
        List<byte[]> packets = new ArrayList<>();
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[200], 200);
                socket.receive(packet);
                packets.add(Arrays.copyOf(packet.getData(), packet.getLength()));
            }
        } catch (SocketTimeoutException done) {
            return packets;
        }
    }

    /**
     * Six 0xFF bytes, then the six MAC bytes sixteen times: 6 + 16 × 6 = 102. Index 6 takes
     * mac[0], index 11 takes mac[5], index 12 takes mac[0] again. Each int is narrowed to a byte,
     * so 0xAA becomes -86, matching the received bytes. Fewer than six arguments throw
     * ArrayIndexOutOfBoundsException.
     */
    static byte[] magicPacket(int... mac) {
        byte[] packet = new byte[102];
        Arrays.fill(packet, 0, 6, (byte) 0xFF);
        for (int i = 6; i < 102; i++) {
            packet[i] = (byte) mac[(i - 6) % 6];
        }
        return packet;
    }

    @Test
    public void loggedOutOpensOnTheLoginFormWithTheStoredEmail() throws Exception {
        // commit writes synchronously, so the email is stored before the activity reads it during
        // setup.
        prefs().edit().putString("email", USER).commit();
        try (Phone phone = new Phone(server)) {
            MainActivity activity = phone.activity();
            assertEquals(View.VISIBLE, activity.loginPanel.getVisibility());
            assertEquals(View.GONE, activity.loggedInPanel.getVisibility());
            assertEquals(USER, activity.emailInput.getText().toString());
            // Only an email is stored and no credential, so nothing starts the service.
            assertFalse(WolService.running);
        }
    }

    @Test
    public void loginWithoutPasswordAsksForBothAndStartsNothing() throws Exception {
        try (Phone phone = new Phone(server)) {
            phone.type("이메일", USER);
            phone.tap("로그인");
            assertEquals("이메일과 비밀번호를 입력하세요.", phone.activity().loginStatusText.getText().toString());
            assertTrue(phone.activity().loginButton.isEnabled());
            // An empty credential means none is stored, so the form check stopped the login before
            // it reached the server.
            assertEquals("", phone.activity().settings.getCredential());
            assertFalse(WolService.running);
        }
    }

    @Test
    public void loginStoresTheCredentialEncryptedAndConnects() throws Exception {
        try (Phone phone = loggedIn(server)) {
            MainActivity activity = phone.activity();
            String credential = activity.settings.getCredential();
            assertFalse(credential.isEmpty());
            // The plain token must not appear in the stored preference value, which shows that the
            // app stores something other than the token itself.
            assertFalse(prefs().getString("credential", "").contains(credential));
            assertTrue(WolService.running);
            assertEquals(View.VISIBLE, activity.loggedInPanel.getVisibility());
            assertEquals(View.GONE, activity.loginPanel.getVisibility());
            assertEquals("계정: " + USER, activity.accountText.getText().toString());
            assertTrue(logged("로그인: " + USER));
            assertTrue(logged("MQTT 연결됨"));
        }
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        try (Phone phone = new Phone(server)) {
            phone.type("이메일", USER);
            phone.type("비밀번호", "nope");
            phone.tap("로그인");
            // The app puts its own prefix before the message the server returned.
            assertEquals("로그인 실패: 이메일 또는 비밀번호가 올바르지 않습니다",
                    phone.activity().loginStatusText.getText().toString());
            assertEquals(View.VISIBLE, phone.activity().loginPanel.getVisibility());
            assertFalse(WolService.running);
        }
    }

    @Test
    public void twoFactorStepTakesTheRightCodeAndResetsOnAWrongOne() throws Exception {
        try (Phone phone = new Phone(server)) {
            MainActivity activity = phone.activity();
            phone.type("이메일", "two@example.com");
            phone.type("비밀번호", "pw2");
            phone.tap("로그인");
            // The server answered with a challenge, so the code field appears and no connection
            // starts.
            assertEquals(View.VISIBLE, activity.twoFactorInput.getVisibility());
            phone.type("2단계", "000000");
            phone.tap("인증");
            // The server removes the challenge on the first attempt whether or not the code
            // matches, so a wrong code ends the step: the field hides and the button goes back to
            // the login label.
            assertEquals("로그인 실패: 인증 코드가 올바르지 않습니다", activity.loginStatusText.getText().toString());
            assertEquals(View.GONE, activity.twoFactorInput.getVisibility());
            assertEquals("로그인", activity.loginButton.getText().toString());

            // The email and password fields keep their text, so tapping login again gets a fresh
            // challenge before the right code is entered.
            phone.tap("로그인");
            phone.type("2단계", "123456");
            phone.tap("인증");
            assertEquals("계정: two@example.com", activity.accountText.getText().toString());
            assertTrue(WolService.running);
        }
    }

    @Test
    public void logoutStopsTheServiceAndTheServerForgetsTheToken() throws Exception {
        try (Phone phone = loggedIn(server)) {
            // This is the token rotated on connect, the one the server currently holds.
            String credential = phone.activity().settings.getCredential();
            phone.tap("로그아웃");
            assertFalse(WolService.running);
            assertEquals("", phone.activity().settings.getCredential());
            assertEquals(View.VISIBLE, phone.activity().loginPanel.getVisibility());
            assertEquals(USER, phone.activity().emailInput.getText().toString());
            assertTrue(logged("로그아웃"));
            List<String> events = new ArrayList<>();
            // The list is called directly as the agent, so events arrive synchronously; the server
            // answers a token it no longer holds with a single revoked event.
            server.connect(credential, events::add);
            assertEquals("revoked", new JSONObject(events.get(0)).getString("type"));
        }
    }

    @Test
    public void openingWithAStoredCredentialStartsTheServiceUnlessDisabled() throws Exception {
        // Logging in and closing leaves the credential and the enabled flag stored, and close
        // destroys the service.
        loggedIn(server).close();
        assertFalse(WolService.running);
        try (Phone phone = new Phone(server)) {
            assertTrue(WolService.running);
            assertEquals(WAITING, phone.activity().statusText.getText().toString());
            // Stopping saves enabled as false, so the second opening starts nothing even though a
            // credential is still stored.
            phone.tap("중지");
        }
        try (Phone phone = new Phone(server)) {
            assertFalse(WolService.running);
            assertEquals("시작", phone.activity().toggleButton.getText().toString());
        }
    }

    @Test
    public void connectionStatusFollowsTheServerAndTheNotificationOpensTheApp() throws Exception {
        try (Phone phone = loggedIn(server)) {
            assertEquals(WAITING, phone.activity().statusText.getText().toString());
            // Notification id 1 is the one checked here; its content intent must open
            // MainActivity.
            Notification notification = shadowOf(phone.activity().getSystemService(NotificationManager.class))
                    .getNotification(1);
            assertEquals(WAITING, phone.notificationText());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

            synchronized (AppLog.class) {
                // Cleared so the two log checks below see only what the drop produced.
                AppLog.logLines.clear();
            }
            // The server sends a disconnected state with a reason and then a connected state;
            // settle waits until both reach the app.
            server.drop(USER);
            phone.settle();
            assertTrue(logged("MQTT 연결 끊김: 서버가 연결을 끊었습니다"));
            assertTrue(logged("MQTT 연결됨"));
            assertEquals(WAITING, phone.activity().statusText.getText().toString());
        }
    }

    @Test
    public void testSendPutsAMagicPacketOnTheLan() throws Exception {
        try (Phone phone = loggedIn(server); DatagramSocket lan = port9()) {
            // A hyphen-separated lowercase MAC is accepted, and the packet bytes match it.
            phone.type("테스트", "aa-bb-cc-dd-ee-01");
            phone.tap("보내기");
            List<byte[]> packets = received(lan);
            assertFalse(packets.isEmpty());
            assertArrayEquals(magicPacket(0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x01), packets.get(0));
            assertTrue(logged("테스트 WOL 전송 aa-bb-cc-dd-ee-01"));

            // Only five octets, so the app rejects it and the socket receives nothing.
            phone.type("테스트", "AA:BB:CC:DD:EE");
            phone.tap("보내기");
            assertTrue(logged("테스트 WOL 실패: 잘못된 MAC 주소"));
            assertTrue(received(lan).isEmpty());
        }
    }

    @Test
    public void wakeRequestSendsOncePerRequestId() throws Exception {
        try (Phone phone = loggedIn(server); DatagramSocket lan = port9()) {
            // Request id r1 is sent once; the same id again at 247 must send nothing, and r2 with
            // a non-hex MAC logs a failure instead.
            server.wake(USER, "nas", "11:22:33:44:55:66", "r1");
            phone.settle();
            assertArrayEquals(magicPacket(0x11, 0x22, 0x33, 0x44, 0x55, 0x66), received(lan).get(0));
            assertTrue(logged("WOL 전송 11:22:33:44:55:66 (host nas)"));
            assertEquals("마지막 전송: 11:22:33:44:55:66", phone.activity().statusText.getText().toString());

            server.wake(USER, "nas", "11:22:33:44:55:66", "r1");
            phone.settle();
            assertTrue(received(lan).isEmpty());

            server.wake(USER, "pc", "zz:22:33:44:55:66", "r2");
            phone.settle();
            assertTrue(logged("WOL 실패 zz:22:33:44:55:66: 잘못된 MAC 주소"));
            assertTrue(received(lan).isEmpty());
        }
    }

    @Test
    public void requestIdsGoStaleAfterTwoMinutes() {
        // The two values differ by 120000 ms, which is two minutes: at exactly that gap the id
        // counts as fresh, and one millisecond more makes it stale.
        assertFalse(new StaleTimestampFilter(300000L).test(180000L));
        assertTrue(new StaleTimestampFilter(300001L).test(180000L));
    }

    @Test
    public void connectingRotatesTheStoredCredential() throws Exception {
        // The token comes straight from the server and is saved through CredentialStore, so
        // opening the app connects with it and the server rotates it.
        String first = new JSONObject(server.login(USER, "pw")).getString("refresh");
        new CredentialStore(RuntimeEnvironment.getApplication()).saveCredentials("https://api.example", USER, first);
        try (Phone phone = new Phone(server)) {
            String rotated = phone.activity().settings.getCredential();
            assertNotEquals(first, rotated);
            assertEquals(USER, prefs().getString("email", ""));
            List<String> events = new ArrayList<>();
            // The opening spent the first token, so it now yields revoked, while the rotated token
            // connects and is answered first with a credential event.
            server.connect(first, events::add);
            server.connect(rotated, events::add);
            assertEquals("revoked", new JSONObject(events.get(0)).getString("type"));
            assertEquals("credential", new JSONObject(events.get(1)).getString("type"));
        }
    }

    @Test
    public void revocationClearsTheCredentialAndStopsTheService() throws Exception {
        try (Phone phone = loggedIn(server)) {
            // The server drops every token of the account and sends revoked to its connected
            // agent.
            server.revoke(USER);
            phone.settle();
            assertEquals("", phone.activity().settings.getCredential());
            assertFalse(WolService.running);
            assertEquals(View.VISIBLE, phone.activity().loginPanel.getVisibility());
            assertEquals("로그인 필요", phone.activity().loginStatusText.getText().toString());
        }
    }

    @Test
    public void toggleStopsAndStartsTheService() throws Exception {
        try (Phone phone = loggedIn(server)) {
            MainActivity activity = phone.activity();
            phone.tap("중지");
            assertFalse(WolService.running);
            // With true as the default, this passes only if false was actually written.
            assertFalse(prefs().getBoolean("enabled", true));
            assertEquals("시작", activity.toggleButton.getText().toString());
            assertEquals("중지됨", activity.statusText.getText().toString());

            phone.tap("시작");
            assertTrue(WolService.running);
            assertTrue(prefs().getBoolean("enabled", false));
            assertEquals("중지", activity.toggleButton.getText().toString());
            assertEquals(WAITING, activity.statusText.getText().toString());
        }
    }

    @Test
    public void batteryButtonAsksForTheExemptionOrOpensTheList() throws Exception {
        try (Phone phone = loggedIn(server)) {
            MainActivity activity = phone.activity();
            // Before any exemption, the first tap asks the system to exempt this package.
            phone.tap("배터리");
            Intent request = shadowOf(activity).getNextStartedActivity();
            assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
            assertEquals("package:com.brarovan.wol", request.getDataString());

            Intent list = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
            ResolveInfo settings = new ResolveInfo();
            settings.activityInfo = new android.content.pm.ActivityInfo();
            settings.activityInfo.packageName = "com.android.settings";
            settings.activityInfo.name = "BatteryList";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(list, settings);
            // With activity checks on, Robolectric throws ActivityNotFoundException for intents
            // that no activity resolves; only the list intent is registered, so the second tap is
            // expected to open the list.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            phone.tap("배터리");
            assertEquals(list.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

            // Once the package is exempt, the next refresh hides the button.
            shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.brarovan.wol", true);
            activity.refreshUi();
            assertEquals(View.GONE, activity.batteryOptimizationButton.getVisibility());
        }
    }

    @Test
    public void logKeepsTheNewest200LinesFirst() {
        // Writes 205 lines against a cap of 200: the five oldest are dropped and the newest line
        // is at the front.
        for (int i = 0; i < 205; i++) {
            AppLog.addLog("line " + i);
        }
        synchronized (AppLog.class) {
            assertEquals(200, AppLog.logLines.size());
            assertTrue(AppLog.logLines.getFirst().endsWith("line 204"));
        }
    }
}
