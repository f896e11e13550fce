package com.galberex.hp.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galberex.hp.AppDriver;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.StandIns;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.constant.MessageKeys;
import com.galberex.hp.util.timer.RepeatingTask;
import com.zbar.lib.camera.CameraManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a feeder from the main screen: the pairing wizard against a stand-in feeder in pairing
 * mode (its setup socket on 15241), its failure pages, the QR scan and the typed code. The test is
 * the phone's system: it puts codes in front of the zbar stand-in's camera and moves the phone's
 * Wi-Fi (ShadowWifiManager) onto the feeder's access point and back.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private static final int LOCALHOST = 0x0100007f;

    private ActivityController<HappyPetMainActivity> wizard;
    private MainActivity main;

    @Before
    public void setUp() {
        StandIns.point();
        // The phone is on vibrate, so the scan page loads no beep (closing the sound file's
        // descriptor fails under Robolectric on this JDK).
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        AppDriver.foreground(HappyPetMainActivity.class);
    }

    @After
    public void tearDown() {
        CameraManager.setCodeInView(null);
        if (wizard != null) {
            wizard.pause().stop().destroy();
        }
    }

    @Test
    public void wizardSetsTheFeedersWifiAndBindsIt() {
        String id = StandIns.unique("p") + "_hp";
        HappyPetMainActivity host = toConnectStep(pairingFeeder(id), true, LOCALHOST);
        toWifiConnect(host, "secret");

        AppDriver.waitUntil("the feeder taking the Wi-Fi", 5000, () -> O2obApplication.getInstance().getSocketClientHandler() == null);
        joinWifi("HomeNet", LOCALHOST);
        AppDriver.waitUntil("the add-device page", 40000, () -> current(host) instanceof AddDeviceFragment);
        // AddDeviceFragment finishes on the setManage reply; the roster holds the feeder both ways.
        AppDriver.waitUntil("the bound feeder", 5000, host::isFinishing);
        AppDriver.waitUntil("the feeder in the roster", 5000, () -> OpenFireManager.isFriendOnline(id));
        backOnTheMainScreen(id);
    }

    @Test
    public void serverUnreachableWhenAddingTheFeederShowsTheAddingFailedPage() {
        HappyPetMainActivity host = toHomeWifi(StandIns.unique("u") + "_hp", 1);
        AppDriver.waitUntil("the failure page", 40000, () -> current(host) instanceof ConnectFailFragment);
        assertFailure(host, R.string.adding_device_fail);
    }

    @Test
    public void serverAnswerAfterCancelOnTheAddDevicePageIsLeftAlone() throws IOException {
        try (ServerSocket slow = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            HappyPetMainActivity host = toHomeWifi(StandIns.unique("k") + "_hp", slow.getLocalPort());
            AppDriver.waitUntil("the add-device page", 40000, () -> current(host) instanceof AddDeviceFragment);
            host.findViewById(R.id.common_title_button_right).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
            AppDriver.idle(200);
            assertTrue(host.isFinishing());
            wizard.pause().stop().destroy();
            wizard = null;
            // Only now does the server answer the page's request to add the feeder.
            slow.setSoTimeout(5000);
            for (boolean answered = false; !answered; ) {
                try (Socket request = slow.accept()) {
                    answered = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine().contains("setManage");
                    if (answered) {
                        request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                                + "Content-Length: 16\r\n\r\n{\"statusCode\":0}").getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            AppDriver.idle(1500);
        }
    }

    @Test
    public void feederReportingFailureShowsTheAddingFailedPage() {
        String id = StandIns.unique("w") + "_hp";
        HappyPetMainActivity host = toConnectStep(pairingFeeder(id), false, LOCALHOST);
        toWifiConnect(host, "wrong");

        AppDriver.waitUntil("the feeder taking the Wi-Fi", 5000, () -> O2obApplication.getInstance().getSocketClientHandler() == null);
        joinWifi("HomeNet", LOCALHOST);
        AppDriver.waitUntil("the failure page", 40000, () -> current(host) instanceof ConnectFailFragment);
        assertFailure(host, R.string.adding_device_fail);
        // Cancel: the confirmed right button leaves the wizard.
        host.findViewById(R.id.common_title_button_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppDriver.idle(200);
        assertTrue(host.isFinishing());
    }

    @Test
    public void wifiThatDoesNotConnectShowsItsFailurePage() {
        String id = StandIns.unique("n") + "_hp";
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        int homeId = wifiManager().addNetwork(home);
        HappyPetMainActivity host = toConnectStep(pairingFeeder(id), false, LOCALHOST);
        WifiConnectFragment connect = toWifiConnect(host, "secret");

        // The phone knows HomeNet, so the app enables its saved networks and waits for Wi-Fi.
        AppDriver.waitUntil("the saved network enabled", 5000, () -> shadowOf(wifiManager()).isNetworkEnabled(homeId));
        // The phone never joins: the Wi-Fi timer (12 x 5 s) runs out, here at once. Its onFinish
        // stops it and posts TIMEOUT_WIFI_CONNECT.
        try {
            Field timer = WifiConnectFragment.class.getDeclaredField("timer");
            timer.setAccessible(true);
            ((RepeatingTask) timer.get(connect)).stop();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        connect.commandHandler.sendEmptyMessage(3002);
        AppDriver.idle(300);
        assertFailure(host, R.string.connect_wifi_fail_body);
    }

    @Test
    public void phoneOnAnotherWifiShowsTheAccessPointNotFoundPage() {
        String id = StandIns.unique("a") + "_hp";
        HappyPetMainActivity host = toClickMe(pairingFeeder(id));
        // The phone stays on the home network, then comes back to the app.
        joinWifi("HomeNet", LOCALHOST);
        wizard.pause().stop().restart().start().resume();
        AppDriver.waitUntil("the failure page", 5000, () -> current(host) instanceof ConnectFailFragment);
        assertFailure(host, R.string.search_wifiap_fail_body);
        // Back leaves the wizard.
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void noFeederOnTheAccessPointShowsTheFeederNotFoundPage() {
        String id = StandIns.unique("f") + "_hp";
        // The phone is on the feeder's access point, but nothing listens at its gateway.
        HappyPetMainActivity host = toConnectStep(pairingFeeder(id), false, 0x0200007f);
        AppDriver.waitUntil("the failure page", 10000, () -> current(host) instanceof ConnectFailFragment);
        assertFailure(host, R.string.connect_product_fail_body);
    }

    @Test
    public void backFromTheConnectStepStaysOnTheHotspotPages() {
        HappyPetMainActivity host = toConnectStep(qrOf(StandIns.unique("b") + "_hp"), true, 0x0200007f);

        host.onBackPressed();
        // The connect step's attempt to reach the feeder ends after the step has gone.
        AppDriver.idle(1500);
        assertTrue(current(host) instanceof HotspotIntroFragment);
    }

    @Test
    public void backWhileTheFeederStaysSilentEndsTheConnectSteps() throws IOException {
        // Something at the access point's gateway takes the connection but never answers.
        try (ServerSocket silent = new ServerSocket(MessageKeys.SETUP_PORT, 1, InetAddress.getByName("127.0.0.2"))) {
            HappyPetMainActivity host = toConnectStep(qrOf(StandIns.unique("s") + "_hp"), true, 0x0200007f);
            AppDriver.idle(1500);
            assertTrue(O2obApplication.getInstance().getSocketClientHandler() != null);
            host.onBackPressed();
            // The Wi-Fi list's timeout (10 checks a second apart) would have come by now.
            AppDriver.idle(11000);
            assertTrue(current(host) instanceof HotspotIntroFragment);
        }
    }

    @Test
    public void scanningAQrCodeAddsTheFeederAndAnUnreadableCodeKeepsScanning() {
        String id = StandIns.unique("q") + "_hp";
        StandIns.feeder(id, null);
        HappyPetMainActivity host = openAddFriend();
        QRCodeCaptureFragment capture = (QRCodeCaptureFragment) current(host);
        CameraManager.setCodeInView("HP-0042");
        capture.surfaceCreated(((SurfaceView) host.findViewById(R.id.capture_preview)).getHolder());
        AppDriver.idle(1000);
        assertSame(capture, current(host));
        assertFalse(host.isFinishing());

        CameraManager.setCodeInView(qrOf(id));
        AppDriver.waitUntil("the added feeder", 10000, host::isFinishing);
        AppDriver.waitUntil("the success toast", 1000,
                () -> host.getString(R.string.pairing_add_friends_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(OpenFireManager.isFriendOnline(id));
        backOnTheMainScreen(id);
    }

    @Test
    public void typingTheCodeAddsTheFeederAfterAWrongCodeFails() {
        String name = "m" + StandIns.unique("").substring(0, 5);
        String id = name + "_hp";
        StandIns.feeder(id, null);
        HappyPetMainActivity host = openAddFriend();
        host.findViewById(R.id.pairing_happnisscode_binding).performClick();
        AppDriver.idle(300);
        assertTrue(current(host) instanceof ManualCodeFragment);
        EditText code = host.findViewById(R.id.pairing_type_entry);

        // No feeder has this code: nothing answers the subscription before the wait runs out.
        code.setText("zz" + new StringBuilder(name).reverse().substring(2));
        AppDriver.waitUntil("the failure toast", 15000,
                () -> host.getString(R.string.adding_device_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", code.getText().toString());

        code.setText(new StringBuilder(name).reverse());
        AppDriver.waitUntil("the added feeder", 10000, host::isFinishing);
        AppDriver.waitUntil("the success toast", 1000,
                () -> host.getString(R.string.pairing_add_friends_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(OpenFireManager.isFriendOnline(id));
        backOnTheMainScreen(id);
    }

    /** The wizard has finished, so the main screen comes back to the front and lists the feeder. */
    private void backOnTheMainScreen(String id) {
        ListView list = main.findViewById(R.id.main_device_list);
        assertEquals(-1, AppDriver.deviceRow(list.getAdapter(), id, false));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppDriver.waitUntil("the feeder on the main screen", 15000, () -> AppDriver.deviceRow(list.getAdapter(), id, false) >= 0);
    }

    /** Signs in, then opens the wizard from the right menu's add-device row. */
    private HappyPetMainActivity openWizard() {
        main = AppDriver.signIn(StandIns.unique("pair") + "@example.com", "secret1");
        main.findViewById(R.id.ll_add_device).performClick();
        Intent intent = AppDriver.nextStarted(main, 5000);
        assertEquals("addDevice", intent.getStringExtra("action"));
        return start(intent);
    }

    /** Signs in, then opens the scan page from the right menu's scan row. */
    private HappyPetMainActivity openAddFriend() {
        main = AppDriver.signIn(StandIns.unique("scan") + "@example.com", "secret1");
        main.findViewById(R.id.ll_scan).performClick();
        Intent intent = AppDriver.nextStarted(main, 5000);
        assertEquals("addFriend", intent.getStringExtra("action"));
        return start(intent);
    }

    private HappyPetMainActivity start(Intent intent) {
        wizard = Robolectric.buildActivity(HappyPetMainActivity.class, intent).setup();
        AppDriver.idle(300);
        return wizard.get();
    }

    /** The intro pages, then the feeder's QR code in front of the camera: the hotspot hint page. */
    private HappyPetMainActivity toClickMe(String qr) {
        HappyPetMainActivity host = openWizard();
        host.findViewById(R.id.pairing_intro_btn_continue).performClick();
        AppDriver.idle(300);
        host.findViewById(R.id.pairing_intro_btn_continue_two).performClick();
        AppDriver.idle(300);
        QRCodeCaptureFragment capture = (QRCodeCaptureFragment) current(host);
        CameraManager.setCodeInView(qr);
        // Robolectric creates no surface, so the page is told of it as the system would.
        capture.surfaceCreated(((SurfaceView) host.findViewById(R.id.capture_preview)).getHolder());
        AppDriver.waitUntil("the hotspot hint", 5000, () -> current(host) instanceof PairingClickMeFragment);
        return host;
    }

    /**
     * To the hotspot hint (and its how-to pages), then the phone joins the feeder's access point in
     * the system settings (gateway at {@code gateway}) and comes back: the connect step.
     */
    private HappyPetMainActivity toConnectStep(String qr, boolean howTo, int gateway) {
        HappyPetMainActivity host = toClickMe(qr);
        String accessPoint = ((TextView) host.findViewById(R.id.click_me_desc3)).getText().toString();
        if (howTo) {
            host.findViewById(R.id.pairing_intro_btn_continue).performClick();
            AppDriver.idle(300);
            assertTrue(current(host) instanceof HotspotIntroFragment);
        }
        joinWifi(accessPoint, gateway);
        wizard.pause().stop().restart().start().resume();
        AppDriver.idle(300);
        assertTrue(current(host) instanceof PairingConnectProductFragment);
        return host;
    }

    /** The wizard until the feeder takes the home Wi-Fi, and the app's server from then at {@code serverPort}. */
    private HappyPetMainActivity toHomeWifi(String id, int serverPort) {
        HappyPetMainActivity host = toConnectStep(pairingFeeder(id), false, LOCALHOST);
        toWifiConnect(host, "secret");
        AppDriver.waitUntil("the feeder taking the Wi-Fi", 5000, () -> O2obApplication.getInstance().getSocketClientHandler() == null);
        ServerConfig.getInstance().serverPort = serverPort;
        joinWifi("HomeNet", LOCALHOST);
        return host;
    }

    /** From the connect step: the feeder's Wi-Fi list, HomeNet picked, its password sent. */
    private WifiConnectFragment toWifiConnect(HappyPetMainActivity host, String password) {
        AppDriver.waitUntil("the feeder's Wi-Fi list", 15000, () -> current(host) instanceof WifiListFragment);
        ListView list = host.findViewById(R.id.wifi_list_view);
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppDriver.idle(300);
        assertEquals("HomeNet", ((TextView) host.findViewById(R.id.wifi_type_pwd_ssid)).getText().toString());
        ((EditText) host.findViewById(R.id.wifi_entry)).setText(password);
        host.findViewById(R.id.wifi_type_continue_button).performClick();
        AppDriver.idle(300);
        return (WifiConnectFragment) current(host);
    }

    private static void assertFailure(HappyPetMainActivity host, int body) {
        assertEquals(host.getString(body), ((TextView) host.findViewById(R.id.connect_fail_body)).getText().toString());
    }

    private static Fragment current(HappyPetMainActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The QR code printed on a feeder. */
    private static String qrOf(String id) {
        String reverse = new StringBuilder(id).reverse().toString();
        return "{\"WIFI_AP_TAG\":\"CONTOSO_" + reverse.substring(reverse.length() - 6)
                + "\",\"PRODUCT_ENTRY_KEY\":\"\",\"SECURITY_TYPE\":0,\"DEVICE_USER\":\"" + id + "\"}";
    }

    /** Puts a feeder in pairing mode at the stand-in; returns the text of its QR code. */
    private static String pairingFeeder(String id) {
        return StandIns.get("/standin/pairing?id=" + id);
    }

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone joins a Wi-Fi whose DHCP server is {@code gateway}, as the system reports it. */
    private static void joinWifi(String ssid, int gateway) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager()).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = gateway;
        shadowOf(wifiManager()).setDhcpInfo(dhcp);
        for (NetworkInfo.DetailedState state : new NetworkInfo.DetailedState[]{
                NetworkInfo.DetailedState.CONNECTING, NetworkInfo.DetailedState.CONNECTED}) {
            Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state,
                    ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED
                            ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING));
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
            AppDriver.idle(100);
        }
    }
}
