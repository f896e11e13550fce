/*
 * Drives the sign-up pages of LoginActivity under Robolectric: email registration with its field
 * checks, phone registration with an SMS code, and the service agreement and country code links.
 * Each test opens the login screen through AppDriver and taps Sign up to flip the ViewFlipper to a
 * register page. A successful registration is confirmed in its dialog and the flipper returns to
 * child 1 with the new account filled in. Taps go through click, which idles around each one.
 * Views are found through shown, which searches only the page on show, so ids reused across pages
 * resolve correctly. setUp calls StandIns.point before every test.
 */
package com.galberex.hp.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Before
    public void setUp() {
        StandIns.point();
    }

    @Test
    public void emailRegistrationChecksItsFieldsAndFillsTheAccount() {
        LoginActivity login = AppDriver.openLogin();
        click(login, R.id.signUp);
        // In the default locale Sign up shows child 6 of the flipper. Child 1 is the page that a
        // successful registration returns to, as checked at the end.
        assertEquals(6, ((ViewFlipper) login.findViewById(R.id.viewflipper)).getDisplayedChild());
        // StandIns.unique builds the local part from the "reg" prefix. The test waits for a
        // success reply, so the address must not already be registered.
        String email = StandIns.unique("reg") + "@example.com";

        // The checks are tried in order: empty, malformed, then mismatched passwords. Each
        // assertDialog closes its dialog, so the next click starts with no dialog on show.
        click(login, R.id.signUpRegister);
        assertDialog(login, R.string.emailnumber_not_empty);
        fill(login, "not-an-address", "secret1", "secret1");
        click(login, R.id.signUpRegister);
        assertDialog(login, R.string.email_not_invalid);
        fill(login, email, "secret1", "secret2");
        click(login, R.id.signUpRegister);
        assertDialog(login, R.string.email_psd_not_difference);
        fill(login, email, "secret1", "secret1");
        click(login, R.id.signUpRegister);
        // The reply comes asynchronously, so the dialog message is polled for up to 10 s rather
        // than asserted at once.
        AppDriver.waitUntil("the registration reply", 10000,
                () -> login.getString(R.string.register_succeed_email).equals(AppDriver.dialogMessage()));
        confirm();

        // Confirming success flips back to child 1 and copies the registered email into emailAdd.
        assertEquals(1, ((ViewFlipper) login.findViewById(R.id.viewflipper)).getDisplayedChild());
        assertEquals(email, ((EditText) shown(login, R.id.emailAdd)).getText().toString());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void phoneRegistrationWithTheSmsCodeFillsThePhoneNumber() {
        LoginActivity login = AppDriver.openLogin();
        click(login, R.id.signUp);
        // 138 plus 8 random digits gives an 11-digit number, for example 13812345678.
        String phone = "138" + digits(8);
        register(login, phone);
        assertEquals(phone, ((EditText) shown(login, R.id.emailAdd)).getText().toString());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void registerPageOpensTheAgreementAndThePickedCountryCodeIsTheOneRegistrationUses() {
        LoginActivity login = AppDriver.openLogin();
        click(login, R.id.signUp);

        click(login, R.id.serviceAgreement);
        Intent agreement = shadowOf(login).getNextStartedActivity();
        assertEquals("serviceAgreement", agreement.getStringExtra("action"));
        // Robolectric only records started activities, so the intent is built into a
        // HappyPetActivity by hand. Its WebView must then have loaded the URL from the
        // service_agreement_url resource.
        HappyPetActivity agreementHost = Robolectric.buildActivity(HappyPetActivity.class, agreement).setup().get();
        WebView page = agreementHost.findViewById(R.id.service_agreement);
        assertEquals(agreementHost.getString(R.string.service_agreement_url), shadowOf(page).getLastLoadedUrl());

        shown(login, R.id.registerCountryCode).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("CountryGet", pick.intent.getStringExtra("action"));
        HappyPetActivity picker = Robolectric.buildActivity(HappyPetActivity.class, pick.intent).setup().get();
        ListView countries = picker.findViewById(R.id.clCountry);
        // The US name in the default locale is compared with column 0 of each String[] row in the
        // picker's adapter.
        String unitedStates = new Locale("", "US").getDisplayCountry();
        // Stays -1 if no row matches. If several rows match, the last one wins.
        int position = -1;
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            Object item = countries.getAdapter().getItem(i);
            if (item instanceof String[] && unitedStates.equals(((String[]) item)[0])) {
                position = i;
            }
        }
        // Picking a row must finish the picker. Its result code and intent are then passed back to
        // login with receiveResult, after which the code field must read +1.
        countries.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        shadowOf(login).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+1", ((TextView) login.findViewById(R.id.registerCountryCode)).getText().toString());

        // 202 plus 7 random digits gives a 10-digit number, registered with the +1 code picked
        // above.
        register(login, "202" + digits(7));
    }

    /** From the phone register page: asks for the SMS code, waits for its countdown, registers and confirms. */
    private static void register(LoginActivity login, String phone) {
        ((EditText) shown(login, R.id.phoneNumber)).setText(phone);
        // Fetched before the click so that the countdown lambda below can poll its text.
        TextView getCode = shown(login, R.id.getPhoneSecurityCode);
        click(login, R.id.getPhoneSecurityCode);
        // Matches a count in the 50s followed by the second string, for example 59 and the suffix.
        // The button must stay disabled while the countdown runs.
        AppDriver.waitUntil("the code countdown", 5000,
                () -> getCode.getText().toString().matches("5[0-9]" + login.getString(R.string.second)));
        assertFalse(getCode.isEnabled());
        // A one-element array lets the lambda pass the code out. lastCode is polled until it gives
        // a non-null code for this phone.
        String[] code = new String[1];
        AppDriver.waitUntil("the SMS code", 5000, () -> (code[0] = StandIns.lastCode(phone)) != null);
        ((EditText) shown(login, R.id.phoneSecurityCode)).setText(code[0]);
        ((EditText) shown(login, R.id.passwdRegisterForPhone)).setText("secret1");
        // The phone page reuses the signUpRegister id, which shown resolves on the current page.
        click(login, R.id.signUpRegister);
        AppDriver.waitUntil("the registration reply", 10000, () -> login.getString(R.string.register_succeed).equals(AppDriver.dialogMessage()));
        confirm();
        assertEquals(1, ((ViewFlipper) login.findViewById(R.id.viewflipper)).getDisplayedChild());
    }

    /**
     * Sets the three fields of the email page. Each call overwrites what the previous attempt
     * typed.
     */
    private static void fill(LoginActivity login, String email, String password, String again) {
        ((EditText) shown(login, R.id.emailNumber)).setText(email);
        ((EditText) shown(login, R.id.passwdRegisterForEmail)).setText(password);
        ((EditText) shown(login, R.id.passwdRegisterForEmail2)).setText(again);
    }

    /** LoginActivity ignores a second click within 500 ms. */
    private static void click(LoginActivity login, int id) {
        // Waiting 550 ms clears the 500 ms window after any earlier click. The 100 ms afterwards
        // lets the click's work run before the caller checks anything.
        AppDriver.idle(550);
        shown(login, id).performClick();
        AppDriver.idle(100);
    }

    /** The view of the page on show: the forget and register pages share some ids. */
    private static <T extends View> T shown(LoginActivity login, int id) {
        // Searching only the flipper's current child keeps hidden pages that share the id from
        // being matched.
        return ((ViewFlipper) login.findViewById(R.id.viewflipper)).getCurrentView().findViewById(id);
    }

    /** Confirms the dialog on show, after the time a person takes to read it. */
    private static void confirm() {
        // The 550 ms wait also clears the click window described on click.
        AppDriver.idle(550);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppDriver.idle(200);
    }

    /**
     * Checks the message and then confirms at once, without the waits that confirm adds.
     */
    private static void assertDialog(LoginActivity login, int message) {
        assertEquals(login.getString(message), AppDriver.dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    /**
     * Each digit is drawn from 0 to 9 on its own, so a leading zero can occur.
     */
    private static String digits(int count) {
        Random random = new Random();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }
}
