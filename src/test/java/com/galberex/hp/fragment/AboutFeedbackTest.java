/*
 * Drives the about page and the help-and-feedback page through a signed-in main screen under
 * Robolectric. Each test registers a fresh feeder for a fresh user, signs in, and clicks a
 * left-menu entry. Robolectric only records the start request, so the test builds the started
 * HappyPetMainActivity from the captured intent itself. The about test checks the version label,
 * the back button and the FAQ web view. The feedback test checks the empty-message dialog, then
 * reads the sent message back from the server by its unique contact.
 */
package com.galberex.hp.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.StandIns;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackTest {
    @Before
    public void setUp() {
        // Called before every test; signIn and feedbackFrom both go through StandIns, so this has
        // to run first.
        StandIns.point();
    }

    @Test
    public void aboutShowsTheVersionAndFaqShowsItsPage() throws PackageManager.NameNotFoundException {
        MainActivity main = signIn();
        HappyPetMainActivity about = openFromMenu(main, R.id.menu_about);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertNotNull(version);
        // The label is the app name, two spaces, a capital V and the versionName; for a
        // versionName of 1.2 the text is the app name followed by "  V1.2", and the double space
        // must match exactly.
        assertEquals(about.getString(R.string.app_name) + "  V" + version,
                ((TextView) about.findViewById(R.id.txt_appVersion)).getText().toString());
        // On the about page the title bar's back button finishes the activity itself, which is why
        // isFinishing turns true.
        about.findViewById(R.id.common_title_button_left).performClick();
        assertTrue(about.isFinishing());

        HappyPetMainActivity help = openFromMenu(main, R.id.menu_help_feedback);
        help.findViewById(R.id.tv_faq).performClick();
        // Idling lets the work posted by the FAQ click run before the web view's last loaded URL
        // is read.
        AppDriver.idle(300);
        WebView web = help.findViewById(R.id.webView);
        assertEquals(help.getString(R.string.faq_url), shadowOf(web).getLastLoadedUrl());
        // On the help page, back pops the FAQ instead of finishing: the web view leaves the
        // hierarchy and the feedback form's main text box is shown again.
        help.findViewById(R.id.common_title_button_left).performClick();
        assertNull(help.findViewById(R.id.webView));
        assertNotNull(help.findViewById(R.id.ed_main));
    }

    @Test
    public void feedbackIsCheckedThenSentWithRealLineBreaks() {
        MainActivity main = signIn();
        HappyPetMainActivity help = openFromMenu(main, R.id.menu_help_feedback);
        // A unique contact means feedbackFrom can only find this run's feedback, even if other
        // tests also send feedback to the same server.
        String contact = StandIns.unique("fb") + "@example.com";
        ((EditText) help.findViewById(R.id.ed_bottom)).setText(contact);
        // With only the contact filled in, sending does not go out; it opens a dialog with the
        // empty-feedback message instead.
        help.findViewById(R.id.common_title_text_right).performClick();
        Dialog empty = ShadowDialog.getLatestDialog();
        assertEquals(help.getString(R.string.feedback_cannote_empty),
                ((TextView) empty.findViewById(R.id.dialog_message)).getText().toString());
        // The dialog is confirmed so the form is usable again before the real message is typed.
        empty.findViewById(R.id.confirm).performClick();

        ((EditText) help.findViewById(R.id.ed_main)).setText("The bowl stays empty\nat noon");
        // The typed message contains a real newline character, and the final assertion requires
        // the server copy to keep it as a line break.
        help.findViewById(R.id.common_title_text_right).performClick();
        String thanks = help.getString(R.string.feed_result_success);
        // The success toast only appears after the network round trip, so the test polls for up to
        // 5 seconds instead of asserting at once.
        AppDriver.waitUntil("the feedback sent", 5000, () -> thanks.equals(ShadowToast.getTextOfLatestToast()));
        // A successful send empties the message box.
        assertEquals("", ((EditText) help.findViewById(R.id.ed_main)).getText().toString());
        // The stored feedback is the labelled message, then two newline characters, then the
        // labelled contact.
        assertEquals("返回内容:The bowl stays empty\nat noon\n\n联系方式:" + contact, feedbackFrom(contact));
    }

    /**
     * Registers a feeder under a new unique user, then signs that user in with the fixed password
     * and returns the resulting main screen.
     */
    private MainActivity signIn() {
        String user = StandIns.unique("help") + "@example.com";
        StandIns.feeder(StandIns.unique("f") + "_hp", user);
        return AppDriver.signIn(user, "secret1");
    }

    /** Opens the page the main screen's left menu entry starts, as the app's screen on top. */
    private static HappyPetMainActivity openFromMenu(MainActivity main, int entry) {
        // The click only records a start request; nextStarted waits up to 3 seconds for that
        // intent.
        main.findViewById(entry).performClick();
        Intent next = AppDriver.nextStarted(main, 3000);
        // setup runs the whole create-start-resume sequence, so the page's views exist before
        // findViewById is used on them.
        HappyPetMainActivity page = Robolectric.buildActivity(HappyPetMainActivity.class, next).setup().get();
        AppDriver.foreground(HappyPetMainActivity.class);
        AppDriver.idle(200);
        return page;
    }

    /** The message of the last feedback the stand-in server got with this contact. */
    private static String feedbackFrom(String contact) {
        // The contact contains an "@", so it is encoded before going into the query string; the
        // reply is the stored message text.
        return StandIns.get("/standin/feedback?contact=" + StandIns.encode(contact));
    }
}
