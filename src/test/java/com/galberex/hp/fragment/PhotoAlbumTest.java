/*
 * Robolectric tests of the photo album screen, which is HappyPetMainActivity opened with action
 * "PictureFolder". They cover deleting selected photos, sharing one, and paging through the
 * full-screen viewer. snapshot and writePng write small PNG files into the album folder, and
 * optionally into the photo folder, each with a later modification time than the one before.
 * openAlbum then builds the activity, and each test drives the grid by clicks before checking the
 * adapter, the files on disk, the share popup and toasts, or the pager. The tests rely on the grid
 * listing album files newest first, which the shared clock field sets up.
 */
package com.galberex.hp.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.StandIns;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.image.ImageController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.ShareSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumTest {
    /**
     * Epoch milliseconds shared by snapshot and writePng. JUnit makes a new instance for every
     * test, so each test starts again from this value. snapshot names the file by clock/1000 and
     * then adds 1000, so names never repeat within a test and modification times strictly
     * increase.
     */
    private long clock = 1_600_000_000_000L;

    @Before
    public void setUp() {
        StandIns.point();
    }

    @After
    public void tearDown() {
        // Resets the share outcome for Facebook.NAME after every test, so the values or error one
        // test sets are overwritten before the next test runs.
        ShareSDK.setOutcome(Facebook.NAME, null, null, null, null);
    }

    @Test
    public void selectedSnapshotsAreDeletedFromBothFolders() throws IOException {
        String oldest = snapshot(true);
        String middle = snapshot(true);
        String newest = snapshot(true);
        HappyPetMainActivity album = openAlbum(null);
        GridView grid = album.findViewById(R.id.photo_gridview);
        // Every snapshot here also has a copy in the album folder, so the grid holds all three.
        assertEquals(3, grid.getAdapter().getCount());
        // The newest file has the latest modification time and is expected first, with the oldest
        // last at position 2.
        assertEquals(new File(FileUploadUtil.getAlbumPicDir(), newest).getAbsolutePath(), pathAt(grid, 0));
        assertEquals(new File(FileUploadUtil.getAlbumPicDir(), oldest).getAbsolutePath(), pathAt(grid, 2));

        // The right title button is clicked twice: once before the taps, which select items 0 and
        // 2, and once after them, which asks for the confirmation dialog.
        album.findViewById(R.id.common_title_button_right).performClick();
        tapItem(grid, 0);
        tapItem(grid, 2);
        album.findViewById(R.id.common_title_button_right).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm).performClick();
        // Gives the deletion time to run before the adapter and the files are checked.
        AppDriver.idle(200);

        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(new File(FileUploadUtil.getAlbumPicDir(), middle).getAbsolutePath(), pathAt(grid, 0));
        // A selected photo must be gone from both folders, while the unselected middle one keeps
        // its photo-folder copy.
        for (String gone : new String[] { oldest, newest }) {
            assertFalse(new File(FileUploadUtil.getAlbumPicDir(), gone).exists());
            assertFalse(new File(FileUploadUtil.getPhotoDir(), gone).exists());
        }
        assertTrue(new File(FileUploadUtil.getPhotoDir(), middle).exists());
    }

    @Test
    public void selectedSnapshotIsSharedWithTheOutcomeTheHostSetAlsoFromAReopenedAlbum() throws IOException {
        snapshot(true);
        snapshot(true);
        // Sets the result the share platform reports, so the first share succeeds.
        ShareSDK.setOutcome(Facebook.NAME, "fb-1", "token", "Pet Owner", null);
        // A uniquely named signed-in user with a feeder is set up before the album opens.
        String user = StandIns.unique("album") + "@example.com";
        StandIns.feeder(StandIns.unique("f") + "_hp", user);
        AppDriver.signIn(user, "secret1");
        // The "extra" value "share" is passed in the intent that opens the album.
        HappyPetMainActivity album = openAlbum("share");
        AppDriver.foreground(HappyPetMainActivity.class);
        PopupWindow popup = shareFromGrid(album, 1);
        AppDriver.waitUntil("the share outcome", 3000,
                () -> album.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
        // The popup must have closed once the success toast appears.
        assertFalse(popup.isShowing());
        album.onBackPressed();
        assertTrue(album.isFinishing());

        // From here on the same platform fails. A second album instance is then opened, to check
        // that progress and the failure toast reach the reopened screen and not the finished one.
        ShareSDK.setError(Facebook.NAME, new IllegalStateException("offline"));
        HappyPetMainActivity again = openAlbum("share");
        shareFromGrid(again, 0);
        assertTrue("progress shown on the open album", ShadowDialog.getLatestDialog().isShowing());
        AppDriver.waitUntil("the share failure", 3000,
                () -> again.getString(R.string.share_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Marks the photo at position for sharing, opens the share popup and picks its first platform. */
    private static PopupWindow shareFromGrid(HappyPetMainActivity album, int position) {
        // The flag view inside the grid child is clicked directly. getChildAt(position) is used
        // unadjusted, so this assumes the first visible position is 0, unlike tapItem.
        GridView grid = album.findViewById(R.id.photo_gridview);
        grid.getChildAt(position).findViewById(R.id.rl_image_flag).performClick();
        album.findViewById(R.id.common_title_text_right).performClick();
        AppDriver.idle(200);
        // The popup is read from the application's shadow, because it is not part of the
        // activity's view tree.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        GridView platforms = popup.getContentView().findViewById(R.id.share_pop_gridview);
        // A fresh view for platform 0 is built through getView with no recycled view, and passed
        // with position 0 and id 0 to pick the first platform.
        platforms.performItemClick(platforms.getAdapter().getView(0, null, platforms), 0, 0);
        return popup;
    }

    @Test
    public void viewerOpensOnTheTappedSnapshotAndPagesOn() throws IOException {
        String oldest = snapshot(true);
        // This file exists only in the album folder. The grid and pager read that folder, so it
        // still counts among the three.
        String albumOnly = snapshot(false);
        snapshot(true);
        HappyPetMainActivity album = openAlbum(null);
        GridView grid = album.findViewById(R.id.photo_gridview);
        // By modification time, position 1 is albumOnly. The viewer must open on exactly the photo
        // that was tapped.
        tapItem(grid, 1);
        AppDriver.idle(300);

        ViewPager pager = album.findViewById(R.id.photoopen_viwepage);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertShows(pager, new File(FileUploadUtil.getAlbumPicDir(), albumOnly));
        // The page jumps without animation, so after the short idle the pager's scroll position
        // lands exactly on item 2, which is the oldest file.
        pager.setCurrentItem(2, false);
        AppDriver.idle(200);
        assertShows(pager, new File(FileUploadUtil.getAlbumPicDir(), oldest));
    }

    /**
     * The page now in view is the child whose left edge equals the pager's scrollX. For example,
     * with pages of width W and no page margin, item 2 sits at left 2W while scrollX is 2W.
     */
    private static void assertShows(ViewPager pager, File photo) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                SimpleDraweeView image = page.findViewById(R.id.photo_viewpage_image);
                assertTrue(photo.getName(), image.getController().isSameImageRequest(
                        ImageController.createController(Uri.parse("file://" + photo.getAbsolutePath()))));
                return;
            }
        }
        // No child lined up with the scroll position, so no page is fully in view.
        throw new AssertionError("no page in view");
    }

    private HappyPetMainActivity openAlbum(String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HappyPetMainActivity.class);
        intent.putExtra("action", "PictureFolder");
        if (extra != null) {
            intent.putExtra("extra", extra);
        }
        // setup() takes the activity through create, start and resume, and the idle then lets the
        // album load its photos.
        HappyPetMainActivity activity = Robolectric.buildActivity(HappyPetMainActivity.class, intent).setup().get();
        AppDriver.idle(200);
        return activity;
    }

    /** Writes a PNG snapshot as the camera does: one copy in each folder, each newer than the last. */
    private String snapshot(boolean inPhotoDir) throws IOException {
        // The name carries the current clock in seconds. For example, the first call gives
        // hoison_photo_1600000000.png and leaves clock at 1600000001000, which writePng then
        // stamps as its modification time.
        String name = "hoison_photo_" + (clock / 1000) + ".png";
        clock += 1000;
        writePng(new File(FileUploadUtil.getAlbumPicDir(), name));
        // Leaving the photo-folder copy out makes an album-only picture.
        if (inPhotoDir) {
            writePng(new File(FileUploadUtil.getPhotoDir(), name));
        }
        return name;
    }

    private void writePng(File file) throws IOException {
        // An 8 by 8 image is enough to make a valid PNG that the viewer can load. The quality
        // value 90 has no effect, because PNG compression is lossless.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        // The time is set after writing, because writing would update it. Both copies of one
        // snapshot get the same time, and the assert stops a test from running on unordered files.
        assertTrue(file.setLastModified(clock));
    }

    @SuppressWarnings("unchecked")
    private static String pathAt(GridView grid, int position) {
        // Each adapter item is a map whose "path" entry holds the absolute file path.
        return (String) ((Map<String, Object>) grid.getAdapter().getItem(position)).get("path");
    }

    private static void tapItem(GridView grid, int position) {
        // getChildAt counts only the visible children, so the adapter position is turned into a
        // child index by subtracting the first visible position.
        View item = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(item, position, grid.getAdapter().getItemId(position));
    }
}
