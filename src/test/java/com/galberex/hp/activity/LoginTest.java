/*
 * Exercises sign-in end to end under Robolectric: a password login that reaches MainActivity's
 * device list, the empty-password dialog, the failure page with its back and retry actions, the
 * forgotten-password reset, and the third-party login buttons. Each test builds fresh account and
 * feeder names with StandIns.unique. It waits on background work through AppDriver.waitUntil with
 * a timeout instead of fixed sleeps. The ViewFlipper's displayed child shows which page is up: 1
 * is the login form, 2 the reset form and 4 the failure page. Taps on guarded buttons go through
 * click, which spaces them past the activity's double-click guard.
 */
package com.galberex.hp.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.StandIns;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.ServerConfig;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() {
        // Runs before every test; the failed-login test calls it again just before its retry,
        // which then succeeds.
        StandIns.point();
    }

    @Test
    public void passwordLoginListsTheServersDevicesForTheUser() {
        String user = StandIns.unique("login") + "@example.com";
        String feeder = StandIns.unique("f") + "_hp";
        // Ties the new feeder to the new user, so the device list after sign-in must contain it.
        StandIns.feeder(feeder, user);
        MainActivity main = AppDriver.signIn(user, "secret1");
        ListView list = main.findViewById(R.id.main_device_list);
        // deviceRow returns a negative index while the feeder is absent; the list fills in
        // asynchronously, so this polls for up to five seconds.
        AppDriver.waitUntil("the feeder in the list", 5000, () -> AppDriver.deviceRow(list.getAdapter(), feeder, false) >= 0);
    }

    @Test
    public void emptyPasswordAndFailedLoginShowTheirPagesWhoseBackAndRetryWork() throws IOException {
        LoginActivity login = AppDriver.openLogin();
        ViewFlipper flipper = login.findViewById(R.id.viewflipper);
        ((EditText) login.findViewById(R.id.emailAdd)).setText(StandIns.unique("fail") + "@example.com");
        // Only the e-mail is filled, so this tap must stop at the password check and show a dialog
        // without connecting.
        click(login.findViewById(R.id.login));
        assertEquals(login.getString(R.string.password_not_empty), AppDriver.dialogMessage());
        // The dialog is dismissed first so the next tap reaches the login form.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        ((EditText) login.findViewById(R.id.passwd)).setText("secret1");
        // Binding port 0 takes a free port, and try-with-resources closes it before the login;
        // nothing then listens on the configured port, so the connection fails and the failure
        // page appears.
        try (ServerSocket free = new ServerSocket(0)) {
            ServerConfig.getInstance().serverSocketPort = free.getLocalPort();
        }
        click(login.findViewById(R.id.login));
        // Fifteen seconds covers the connection attempt and its error handling on a background
        // thread.
        AppDriver.waitUntil("the failure page", 15000, () -> flipper.getDisplayedChild() == 4);
        assertEquals(login.getString(R.string.login_fault),
                ((TextView) login.findViewById(R.id.loading_fail_body)).getText().toString());
        // Back from the failure page must return to the login form, child 1.
        login.findViewById(R.id.log_out_textview).performClick();
        assertEquals(1, flipper.getDisplayedChild());

        click(login.findViewById(R.id.login));
        AppDriver.waitUntil("the failure page again", 15000, () -> flipper.getDisplayedChild() == 4);
        // Called between the second failure and the retry; after it the retry, reusing the e-mail
        // and password still in the form, must end in MainActivity.
        StandIns.point();
        click(login.findViewById(R.id.loading_retry));
        Intent next = AppDriver.nextStarted(login, 15000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneLogsInOnce() {
        String user = StandIns.unique("forgot") + "@example.com";
        LoginActivity login = AppDriver.openLogin();
        ViewFlipper flipper = login.findViewById(R.id.viewflipper);
        ((EditText) login.findViewById(R.id.emailAdd)).setText(user);
        // The typed e-mail is carried over to the reset page, which is checked below.
        click(login.findViewById(R.id.forgetPasswd));
        assertEquals(2, flipper.getDisplayedChild());
        View page = flipper.getCurrentView();
        assertEquals(user, ((EditText) page.findViewById(R.id.forgetPasswdUsername)).getText().toString());

        TextView getCode = page.findViewById(R.id.getPhoneSecurityCode);
        click(getCode);
        // After the tap the button shows a countdown. The pattern accepts 50 to 59 followed by the
        // localized seconds word, so it matches during the first ten seconds of the count.
        AppDriver.waitUntil("the code countdown", 5000,
                () -> getCode.getText().toString().matches("5[0-9]" + login.getString(R.string.second)));
        // A one-element array lets the lambda pass the polled code out, since captured locals must
        // be effectively final.
        String[] code = new String[1];
        // lastCode gives null until a code exists for this user; the assignment inside the
        // condition both polls and keeps the value.
        AppDriver.waitUntil("the e-mailed code", 5000, () -> (code[0] = StandIns.lastCode(user)) != null);
        ((EditText) page.findViewById(R.id.changePwdSecurityCode)).setText(code[0]);
        ((EditText) page.findViewById(R.id.changePsw1)).setText("newsecret");
        ((EditText) page.findViewById(R.id.changePsw2)).setText("newsecret");
        click(page.findViewById(R.id.changepwd_ok));

        // A successful reset signs in with the new password and moves to MainActivity, with a
        // success dialog on top.
        Intent next = AppDriver.nextStarted(login, 15000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(login.getString(R.string.message_dialog_content_pastwordchangesucess), AppDriver.dialogMessage());
        AppDriver.waitUntil("the session", 10000, LoginTest::signedIn);
        AppDriver.idle(500);
        // Once the session is authenticated and half a second has passed, no second MainActivity
        // intent may be queued, so the reset must sign in exactly once.
        assertNull("MainActivity opens once", shadowOf(login).getNextStartedActivity());
        O2obUser stored = O2obUserManager.getInstance().getUser();
        assertEquals(user, stored.getUsername());
        assertEquals("newsecret", stored.getPassword());
    }

    @Test
    public void thirdPartyLoginLogsInAsTheHostsAccountAndACancelReturnsToLogin() {
        LoginActivity login = AppDriver.openLogin();
        ViewFlipper flipper = login.findViewById(R.id.viewflipper);
        // No outcome is set for these two buttons; after each press the login form, child 1, must
        // still be displayed.
        for (int id : new int[]{R.id.dsf_weibo_login, R.id.dsf_weixin_login}) {
            View button = login.findViewById(id);
            assertTrue(button.isShown());
            button.performClick();
            AppDriver.idle(200);
            assertEquals("a cancel returns to the login page", 1, flipper.getDisplayedChild());
        }

        String openId = StandIns.unique("qq");
        // Fixes what the QQ login reports: open id, token, nickname and avatar address. The open
        // id then becomes the XMPP user name checked below.
        ShareSDK.setOutcome(QQ.NAME, openId, "token-" + openId, "Qi", "http://example.com/qi.png");
        login.findViewById(R.id.dsf_qq_login).performClick();
        Intent next = AppDriver.nextStarted(login, 15000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(signedIn());
        // The connection's user starts with the open id and a domain follows, so the session
        // belongs to the QQ account rather than to an e-mail.
        assertTrue(XmppConnecManager.getInstance().getCurrentConnection().getUser().startsWith(openId + "@"));
        O2obUser stored = O2obUserManager.getInstance().getUser();
        assertEquals("QQ", stored.getUsertype());
        assertEquals("Qi", stored.getNickname());
    }

    /**
     * True only with a current connection that has authenticated; used both as a polled condition
     * and as a direct assertion.
     */
    private static boolean signedIn() {
        XMPPConnection connection = XmppConnecManager.getInstance().getCurrentConnection();
        return connection != null && connection.isAuthenticated();
    }

    /** LoginActivity ignores a second click within 500 ms. */
    private static void click(View view) {
        // 550 ms clears the 500 ms guard with a margin, and the 100 ms afterwards lets the work
        // posted by the click run before the caller checks.
        AppDriver.idle(550);
        view.performClick();
        AppDriver.idle(100);
    }
}
