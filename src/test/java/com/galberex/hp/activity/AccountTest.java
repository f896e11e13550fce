/*
 * Drives the account management screen end to end against the local server. Each test signs in a
 * new unique user through AppDriver and opens the screen from the main menu with openAccount. It
 * then clicks through one setting and checks the result on screen, in toasts and in the user that
 * O2obUserManager stores. Server replies arrive in the background, so checks use
 * AppDriver.waitUntil with a deadline instead of asserting right after a click. serverImage asks
 * the server directly whether an uploaded avatar arrived.
 */
package com.galberex.hp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.StandIns;
import com.galberex.hp.connection.XmppConnecManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.device.FileUploadUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() {
        StandIns.point();
    }

    @Test
    public void changeNicknameSavesItOnTheServerAndShowsIt() {
        AccountManagementActivity account = openAccount(StandIns.unique("nick") + "@example.com");
        account.findViewById(R.id.mBtn_layout_nickname).performClick();
        ((EditText) account.findViewById(R.id.mEdit_accnikname_new_name)).setText("Rex owner");
        account.findViewById(R.id.btn_change_user_nikename).performClick();
        TextView shown = account.findViewById(R.id.mTxt_nickname);
        // The label changes only after the server replies, so the test polls for up to five
        // seconds rather than asserting at once.
        AppDriver.waitUntil("the new nickname shown", 5000, () -> "Rex owner".equals(shown.getText().toString()));
        assertEquals(account.getString(R.string.message_dialog_content_usernamechangesucess), ShadowToast.getTextOfLatestToast());
        // The new nickname must also be saved in the local user, not only shown on screen.
        assertEquals("Rex owner", O2obUserManager.getInstance().getUser().getNickname());
    }

    @Test
    public void changePasswordChecksTheFieldsThenChangesIt() {
        AccountManagementActivity account = openAccount(StandIns.unique("pass") + "@example.com");
        account.findViewById(R.id.mBtn_layout_changepsd).performClick();
        ((EditText) account.findViewById(R.id.mEdit_old_psd)).setText("secret1");
        ((EditText) account.findViewById(R.id.mEdit_new_psd)).setText("secret2");
        ((EditText) account.findViewById(R.id.mEdit_confirm_psd)).setText("secret3");
        // The new and confirm fields differ (secret2 against secret3), so the mismatch toast is
        // expected. The short idle lets that toast be posted.
        account.findViewById(R.id.btn_change_userpwd).performClick();
        AppDriver.idle(100);
        assertEquals(account.getString(R.string.message_popwindow_newpassworddisaffinity), ShadowToast.getTextOfLatestToast());

        ((EditText) account.findViewById(R.id.mEdit_confirm_psd)).setText("secret2");
        // Only the confirm field was corrected; the old and new fields keep their earlier values.
        account.findViewById(R.id.btn_change_userpwd).performClick();
        String changed = account.getString(R.string.message_dialog_content_pastwordchangesucess);
        AppDriver.waitUntil("the password changed", 5000, () -> changed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret2", O2obUserManager.getInstance().getUser().getPassword());
        // After a successful change, the new-password field is expected to be empty.
        assertEquals("", ((EditText) account.findViewById(R.id.mEdit_new_psd)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarFromTheGalleryIsCroppedAndUploaded() throws IOException {
        AccountManagementActivity account = openAccount(StandIns.unique("icon") + "@example.com");
        account.findViewById(R.id.mBtn_layout_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mBtn_Txt_GalleryPic).performClick();
        // The gallery pick is started for a result. Robolectric records it instead of launching
        // anything, so the test answers it with receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // the gallery hands back a picture, the crop app writes its result where it was asked to
        File picked = AppDriver.picture(new File(FileUploadUtil.getCropDir(), "picked.png"), Color.RED);
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The crop request names its output file in the "output" extra. The test writes the
        // cropped picture there itself, then reports success with no data, so the app must find
        // the result by that path.
        ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        AppDriver.picture(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()), Color.RED);
        shadowOf(account).receiveResult(crop.intent, Activity.RESULT_OK, null);

        // The same avatar file name is used to look up the upload on the server and the local
        // cache copy.
        String name = AppConfig.getInstance().getAvatarFileName();
        // The upload runs in the background; the test allows up to ten seconds for the server to
        // hold a non-empty image.
        AppDriver.waitUntil("the avatar on the server", 10000, () -> serverImage("userIcon", name) > 0);
        assertTrue(new File(FileUploadUtil.getPictureCacheDir(), name).length() > 0);
    }

    @Test
    public void bindAndUnbindAThirdPartyAccount() {
        AccountManagementActivity account = openAccount(StandIns.unique("bind") + "@example.com");
        TextView qq = account.findViewById(R.id.txt_qq_bind);
        // Sets what the next QQ authorization returns. The id comes from unique("qq"), so it
        // starts with "qq" and no earlier run's binding clashes with it.
        ShareSDK.setOutcome(QQ.NAME, StandIns.unique("qq"), "token", "QQ user", null);
        qq.performClick();
        String unbind = account.getString(R.string.unbind_user);
        // The row's label switching to the unbind text is taken as the sign that binding finished.
        AppDriver.waitUntil("the QQ account bound", 5000, () -> unbind.equals(qq.getText().toString()));
        // Only a substring is checked. After binding, the entry under "2" starts with the qq id;
        // after unbinding, the same entry is empty.
        assertTrue(O2obUserManager.getInstance().getUser().getUserBindInfo().contains("\"2\":\"qq"));

        // A second click on the same row, now labelled unbind, removes the binding.
        qq.performClick();
        String bind = account.getString(R.string.bind_user);
        AppDriver.waitUntil("the QQ account unbound", 5000, () -> bind.equals(qq.getText().toString()));
        assertTrue(O2obUserManager.getInstance().getUser().getUserBindInfo().contains("\"2\":\"\""));
    }

    @Test
    public void logoutReturnsToLoginAndClearsTheSession() {
        String user = StandIns.unique("exit") + "@example.com";
        AccountManagementActivity account = openAccount(user);
        account.findViewById(R.id.mBtn_layout_exit).performClick();
        // The exit row opens a dialog, and the logout is confirmed through its confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppDriver.idle(200);
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", O2obUserManager.getInstance().getUser().getUsername());
        XMPPConnection connection = XmppConnecManager.getInstance().getCurrentConnection();
        // Either no connection is left or the one left is no longer authenticated; both count as a
        // cleared session.
        assertTrue(connection == null || !connection.isAuthenticated());
        assertTrue(account.isFinishing());
    }

    /** Signs in and opens the account screen from the main screen's menu. */
    private static AccountManagementActivity openAccount(String user) {
        // Every account signs in with secret1, which changePasswordChecksTheFieldsThenChangesIt
        // uses as the old password.
        MainActivity main = AppDriver.signIn(user, "secret1");
        main.findViewById(R.id.menu_account).performClick();
        // The menu click only records the started intent. The activity is then built from that
        // intent with Robolectric.
        Intent intent = shadowOf(main).getNextStartedActivity();
        AccountManagementActivity account = Robolectric.buildActivity(AccountManagementActivity.class, intent).setup().get();
        AppDriver.idle(200);
        AppDriver.foreground(AccountManagementActivity.class);
        return account;
    }

    /** Size of an image the stand-in server holds, 0 when it has none. */
    private static int serverImage(String type, String name) {
        try {
            // Any non-200 reply, such as for an image the server does not have, throws in
            // getBytes. It is read here as size 0, which keeps waitUntil polling.
            return StandIns.getBytes("/plugins/ams/image?method=getImage&type=" + type + "&imageFileName=" + StandIns.encode(name)).length;
        } catch (IllegalStateException e) {
            return 0;
        }
    }
}
