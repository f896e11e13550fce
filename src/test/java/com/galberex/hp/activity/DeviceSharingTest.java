/*
 * Drives the device sharing screen of a signed-in account through its flipper pages: storing and
 * changing the sharing password, looking up and sharing with another account, editing and stopping
 * that share, and claiming the admin role with a code. Each test signs in with fresh ids from
 * StandIns, so its user and feeder records are its own. open() reads the user and feeder fields to
 * fetch the Device, so it works only after those fields are set. Waits go through
 * AppDriver.waitUntil because results come back asynchronously and show up as toasts, stored
 * preferences or flipper pages.
 */
package com.galberex.hp.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.StandIns;
import com.galberex.hp.bean.SharingAccount;
import com.galberex.hp.core.device.AccountManager;
import com.galberex.hp.core.device.AppPreferences;
import com.galberex.hp.fragment.VideoPageSlidingMenu;
import com.galberex.hp.view.SwipeListView;
import com.galberex.hp.view.dialog.HappyCodeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceSharingTest {
    /**
     * Set by signInWithFeeder or by the admin test; open() looks up the Device with this pair.
     */
    private String user;
    private String feeder;
    /**
     * Null until a test signs in, so tearDown can tell whether there is a session to log out.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        StandIns.point();
    }

    @After
    public void tearDown() {
        // A test that fails before signing in leaves main null, and there is nothing to log out.
        if (main != null) {
            AccountManager.getInstance().logout(main);
        }
    }

    @Test
    public void sharingPasswordIsSetThenChangedWithTheOldOne() {
        DeviceSharingActivity sharing = openSharing("fillSharingPsd");
        ViewFlipper flipper = sharing.findViewById(R.id.mFlipper_function_device_share);
        // The "fillSharingPsd" action opens the flipper at page 3, the password entry page.
        assertEquals(3, flipper.getDisplayedChild());

        ((EditText) sharing.findViewById(R.id.device_share_fill_device_password)).setText("1234");
        sharing.findViewById(R.id.device_share_save_sharing_psd).performClick();
        // Both parts must hold: the password is saved and the flipper has gone back to page 0.
        AppDriver.waitUntil("the sharing password stored", 5000,
                () -> "1234".equals(AppPreferences.getSharingPassword(user, feeder)) && flipper.getDisplayedChild() == 0);

        // With a password already stored, the same button now leads to page 4 to change it.
        sharing.findViewById(R.id.device_share_save_sharing_psd).performClick();
        assertEquals(4, flipper.getDisplayedChild());
        // A wrong old password ("9999" against the stored "1234") must give the error toast and
        // leave "1234" stored.
        changePassword(sharing, "9999", "5678");
        String wrongOld = sharing.getString(R.string.message_popwindow_oldpasswordiserror);
        AppDriver.waitUntil("the wrong old password toast", 5000, () -> wrongOld.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1234", AppPreferences.getSharingPassword(user, feeder));

        changePassword(sharing, "1234", "5678");
        AppDriver.waitUntil("the new sharing password stored", 5000,
                () -> "5678".equals(AppPreferences.getSharingPassword(user, feeder)));
        // A correct change also returns the flipper to page 0.
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void sharesWithAFoundUserThenChangesAndStopsTheSharing() {
        String invitee = StandIns.unique("invitee") + "@example.com";
        // Binds a separate feeder to the invitee at StandIns, so the username typed below belongs
        // to an account the lookup can find.
        StandIns.feeder(StandIns.unique("f") + "_hp", invitee);
        DeviceSharingActivity first = openSharing("fillSharingPsd");
        first.findViewById(R.id.common_title_text_right).performClick();
        ((EditText) first.findViewById(R.id.edit_shared_username)).setText(invitee);
        first.findViewById(R.id.device_share_next_step).performClick();
        AppDriver.idle(200);
        // No sharing password is stored yet, so the next step gives the sharing_device_not_empty
        // toast rather than moving on; the left button then returns to the password page.
        assertEquals(first.getString(R.string.sharing_device_not_empty), ShadowToast.getTextOfLatestToast());
        first.findViewById(R.id.common_title_button_left).performClick();
        ((EditText) first.findViewById(R.id.device_share_fill_device_password)).setText("1234");
        first.findViewById(R.id.device_share_save_sharing_psd).performClick();
        AppDriver.waitUntil("the sharing password stored", 5000, () -> "1234".equals(AppPreferences.getSharingPassword(user, feeder)));

        DeviceSharingActivity sharing = open("sharing");
        ViewFlipper flipper = sharing.findViewById(R.id.mFlipper_function_device_share);
        sharing.findViewById(R.id.common_title_text_right).performClick();
        ((EditText) sharing.findViewById(R.id.edit_shared_username)).setText(invitee);
        sharing.findViewById(R.id.device_share_next_step).performClick();
        // Page 2 holds the permission checkboxes and appears only after the lookup for the invitee
        // succeeds.
        AppDriver.waitUntil("the found user's permissions", 5000, () -> flipper.getDisplayedChild() == 2);
        // Turns video off; the listing later expects video false and feed true.
        sharing.findViewById(R.id.linearLayout_sharing_authority).findViewById(R.id.checkbox_open_video_authority).performClick();
        // Another phone changed the sharing password: the feeder refuses the share and the page stays.
        AppPreferences.setSharingPassword(user, feeder, "0000");
        sharing.findViewById(R.id.device_share_share).performClick();
        String refused = sharing.getString(R.string.share_failed);
        AppDriver.waitUntil("the share refused", 5000, () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // A refused share keeps the permissions page open so the user can try again.
        assertEquals(2, flipper.getDisplayedChild());
        AppPreferences.setSharingPassword(user, feeder, "1234");
        sharing.findViewById(R.id.device_share_share).performClick();
        String sent = sharing.getString(R.string.share_request_send_result);
        AppDriver.waitUntil("the share sent", 5000, () -> sent.equals(ShadowToast.getTextOfLatestToast()));

        DeviceSharingActivity list = open("sharing");
        SwipeListView accounts = list.findViewById(R.id.mList_swipeListView);
        // Checking only the count could pass too early; the pass filled in for the row shows that
        // the listing has finished loading.
        AppDriver.waitUntil("the invitee listed with the pass from getUserInfo", 5000, () -> accounts.getAdapter().getCount() == 1
                && !TextUtils.isEmpty(((SharingAccount) accounts.getAdapter().getItem(0)).getUserPass()));
        SharingAccount account = (SharingAccount) accounts.getAdapter().getItem(0);
        assertEquals(invitee, account.getUsername());
        assertFalse(account.getVideoPermission());
        assertTrue(account.getFeedPermission());
        // Each account's row is laid out whole within the list's height.
        AppDriver.idle(100);
        // Every account must have a child view, which the loop below then checks against the
        // list's height.
        assertEquals(accounts.getAdapter().getCount(), accounts.getChildCount());
        for (int i = 0; i < accounts.getChildCount(); i++) {
            assertTrue("row " + i + " within the list", accounts.getChildAt(i).getBottom() <= accounts.getHeight());
        }

        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        ViewFlipper listFlipper = list.findViewById(R.id.mFlipper_function_device_share);
        // Clicking a row opens page 5, where that account's permissions are edited.
        assertEquals(5, listFlipper.getDisplayedChild());
        // Turns video back on, so the reopened screen below should report getVideoPermission()
        // true.
        list.findViewById(R.id.layout_modify_authority).findViewById(R.id.checkbox_open_video_authority).performClick();
        list.findViewById(R.id.common_title_img_edit).performClick();
        AppDriver.waitUntil("back on the list", 5000, () -> listFlipper.getDisplayedChild() == 0);
        // Once the edit is saved, the title's right text is shown again.
        assertEquals(View.VISIBLE, list.findViewById(R.id.common_title_text_right).getVisibility());

        DeviceSharingActivity changed = open("sharing");
        SwipeListView changedAccounts = changed.findViewById(R.id.mList_swipeListView);
        AppDriver.waitUntil("the account listed", 5000, () -> changedAccounts.getAdapter().getCount() == 1);
        assertTrue(((SharingAccount) changedAccounts.getAdapter().getItem(0)).getVideoPermission());
        // The row's right part starts the unbind, and the dialog's confirm button sends it.
        changedAccounts.getAdapter().getView(0, null, changedAccounts).findViewById(R.id.sharing_device_list_item_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        String stopped = changed.getString(R.string.sharing_device_unbind_user_success);
        AppDriver.waitUntil("the sharing stopped", 5000, () -> stopped.equals(ShadowToast.getTextOfLatestToast()));
        // The adapter of this same screen empties without reopening it.
        assertEquals(0, changedAccounts.getAdapter().getCount());
    }

    @Test
    public void adminRoleIsClaimedWithTheCodeFromTheDeviceId() {
        user = StandIns.unique("claim") + "@example.com";
        feeder = StandIns.unique("f") + "_hp";
        // Only this test sets up its own feeder, one that no account has claimed as admin, so the
        // admin code dialog opens along with the screen.
        feederWithoutAdmin(feeder, user);
        main = AppDriver.signIn(user, "secret1");
        DeviceSharingActivity sharing = open("sharing");
        AppDriver.waitUntil("the admin code dialog", 5000, () -> sharing.happyCodeDialog != null && sharing.happyCodeDialog.isShowing());
        HappyCodeDialog dialog = sharing.happyCodeDialog;
        EditText code = dialog.findViewById(R.id.happycode_eidtext);
        code.setText("000000");
        dialog.findViewById(R.id.confirm_pass).performClick();
        String wrong = sharing.getString(R.string.happy_code_errer);
        AppDriver.waitUntil("the wrong code toast", 3000, () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code shows the error toast but keeps the dialog open for another attempt.
        assertTrue(dialog.isShowing());

        // The accepted code is the first six characters of the feeder id, reversed; an id starting
        // "f12345" would give "54321f".
        code.setText(new StringBuilder(feeder.substring(0, 6)).reverse().toString());
        dialog.findViewById(R.id.confirm_pass).performClick();
        // getAdminUserStyle() becomes "1" once the claim is stored.
        AppDriver.waitUntil("the admin role stored", 5000,
                () -> "1".equals(DeviceManager.getInstance().getDevice(user, feeder).getAdminUserStyle()));
        assertEquals(sharing.getString(R.string.pass_admin), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    /**
     * Fills the confirmation field with the new password, so only the old-password check can fail.
     */
    private void changePassword(DeviceSharingActivity sharing, String oldPassword, String newPassword) {
        ((EditText) sharing.findViewById(R.id.mEdit_old_psd)).setText(oldPassword);
        ((EditText) sharing.findViewById(R.id.mEdit_new_psd)).setText(newPassword);
        ((EditText) sharing.findViewById(R.id.mEdit_confirm_psd)).setText(newPassword);
        sharing.findViewById(R.id.btn_change_userpwd).performClick();
    }

    private void signInWithFeeder() {
        // Fresh unique names keep tests from sharing accounts or feeders on the server.
        user = StandIns.unique("share") + "@example.com";
        feeder = StandIns.unique("f") + "_hp";
        StandIns.feeder(feeder, user);
        // main is stored so that tearDown logs this session out.
        main = AppDriver.signIn(user, "secret1");
    }

    private DeviceSharingActivity openSharing(String action) {
        signInWithFeeder();
        return open(action);
    }

    /** The sharing screen with the intent the room's drawer builds for {@code action}, after its share row set sharingMode 0. */
    private DeviceSharingActivity open(String action) {
        // Reads the local Device row for the current user and feeder; it is passed as an extra for
        // the activity to load.
        Device device = DeviceManager.getInstance().getDevice(user, feeder);
        // sharingMode is static, so it is reset here before every open, whatever value an earlier
        // screen left behind.
        VideoPageSlidingMenu.sharingMode = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSharingActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("device", device);
        // setup() takes the activity through create, start and resume before the test touches its
        // views.
        DeviceSharingActivity sharing = Robolectric.buildActivity(DeviceSharingActivity.class, intent).setup().get();
        AppDriver.foreground(DeviceSharingActivity.class);
        return sharing;
    }

    /** A feeder bound to {@code username} that nobody has claimed as admin yet. */
    private static void feederWithoutAdmin(String deviceId, String username) {
        // Both the feeder id and the username are URL-encoded before they go into the query.
        StandIns.get("/standin/feeder?id=" + StandIns.encode(deviceId) + "&user=" + StandIns.encode(username));
    }
}
