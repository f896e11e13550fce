/*
 * Checks the pet info screen reached from the device management list. An admin edits every field,
 * picks a gallery picture that is cropped and uploaded, saves, and then a phone without the local
 * pet reads it back from the server. A user the feeder is shared with sees the screen read-only.
 * setUp makes unique names, openDevices signs in and keeps main so the list can be reopened later,
 * and openPet taps the feeder's row. Server state is read back through the app's own VolleyRequest
 * in server, or by fetching image bytes in serverImage.
 */
package com.galberex.hp.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galberex.hp.AppDriver;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.StandIns;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PetInfoTest {
    private String user;
    private String feeder;
    /**
     * Set only by openDevices, and reused to reopen device management without signing in again.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        StandIns.point();
        user = StandIns.unique("pet") + "@example.com";
        feeder = StandIns.unique("f") + "_hp";
    }

    @Test
    public void adminEditsAndSavesThePetWhichAnotherPhoneThenShows() throws IOException {
        StandIns.feeder(feeder, user);
        EquipmentManagementActivity devices = openDevices();
        PetInfoActivity pet = openPet(devices);
        // The save button shows for the feeder's admin; the shared-user test expects it gone.
        assertEquals(android.view.View.VISIBLE, pet.findViewById(R.id.tv_save_pet_info).getVisibility());

        ((EditText) pet.findViewById(R.id.txt_pet_nickname)).setText("Rex");
        EditText breed = pet.findViewById(R.id.txt_pet_breed);
        long now = SystemClock.uptimeMillis();
        // The breed field reacts to a touch, not a click, so a raw ACTION_DOWN at (0,0) opens the
        // breed chooser dialog.
        breed.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ListView breeds = ShadowDialog.getLatestDialog().findViewById(R.id.country_lvcountry);
        breeds.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The chosen breed's text is kept to compare with the server and with the reopened screen.
        String chosen = breed.getText().toString();
        assertFalse(chosen.isEmpty());

        pet.findViewById(R.id.txt_pet_birthday).performClick();
        AppDriver.idle(100);
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May, and the field shows it as 5 without zero
        // padding.
        birthday.updateDate(2020, 4, 9);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertEquals("2020-5-9", ((TextView) pet.findViewById(R.id.txt_pet_birthday)).getText().toString());
        ((RadioButton) pet.findViewById(R.id.rb_pet_sex_female)).setChecked(true);
        ((EditText) pet.findViewById(R.id.txt_pet_introduce)).setText("Likes fish");

        pet.findViewById(R.id.img_pet_icon).performClick();
        // The gallery choice starts a pick for result; the test answers it with a blue image it
        // wrote itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.mBtn_Txt_GalleryPic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(pet).getNextStartedActivityForResult();
        File picked = AppDriver.picture(new File(FileUploadUtil.getCropDir(), "picked.png"), Color.BLUE);
        shadowOf(pet).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image leads to a crop request whose "output" extra names where the cropped
        // file goes. The test writes it there, then returns OK with no data.
        ShadowActivity.IntentForResult crop = shadowOf(pet).getNextStartedActivityForResult();
        AppDriver.picture(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()), Color.BLUE);
        shadowOf(pet).receiveResult(crop.intent, Activity.RESULT_OK, null);
        File cropped = new File(FileUploadUtil.getPictureCacheDir(), FileUploadUtil.getTempDeviceIconFileName(feeder));
        // The activity keeps the crop under this feeder's temporary icon name; a non-empty file
        // shows the crop result was handled.
        AppDriver.waitUntil("the cropped icon", 5000, () -> cropped.length() > 0);

        pet.findViewById(R.id.tv_save_pet_info).performClick();
        String saved = pet.getString(R.string.save_success);
        // Saving ends in a dialog whose message is save_success; the latest dialog is null until
        // one appears.
        AppDriver.waitUntil("the save confirmed", 5000, () -> {
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(R.id.dialog_message);
            return message != null && saved.equals(message.getText().toString());
        });
        String icon = FileUploadUtil.getDeviceIconFileName(feeder);
        // After saving, the icon exists under its final name on the server and then in the local
        // picture cache.
        AppDriver.waitUntil("the icon on the server", 10000, () -> serverImage(icon) > 0);
        File kept = new File(FileUploadUtil.getPictureCacheDir(), icon);
        AppDriver.waitUntil("the icon kept on the phone", 5000, kept::exists);
        // saving again without a new picture keeps that icon
        pet.findViewById(R.id.tv_save_pet_info).performClick();
        // Three seconds for the second save to finish; the kept icon must survive it.
        AppDriver.idle(3000);
        assertTrue(kept.exists());
        JSONObject info = server("petinfo?method=load", "deviceIdentifer", identifier(pet)).optJSONObject("petInfo");
        assertEquals("Rex", info.optString("deviceName"));
        assertEquals(chosen, info.optString("varieties"));
        assertEquals("2020-5-9", info.optString("birthday"));
        // Female is stored as gender "0".
        assertEquals("0", info.optString("gender"));
        assertEquals("Likes fish", info.optString("introduction"));
        // command 30 gave the feeder its new name
        AppDriver.waitUntil("the feeder renamed", 5000, () -> "Rex".equals(
                server("device?method=loadDeviceInfo", "id", identifier(pet)).optJSONObject("device").optString("deviceName")));

        // a phone that never saved this pet shows what the server holds
        O2obApplication.getInstance().getDaoSession().getPetDao().deleteAll();
        // Deleting local pets and detaching the session's cached Device entities means the
        // reopened screen cannot reuse this phone's saved data and must load the pet from the
        // server.
        for (Device device : DeviceManager.getInstance().findDevicesByUser(user)) {
            O2obApplication.getInstance().getDaoSession().getDeviceDao().detach(device);
        }
        // Reopened from the same MainActivity, without a new sign-in.
        PetInfoActivity again = openPet(openDevicesFrom(main));
        assertEquals(chosen, ((EditText) again.findViewById(R.id.txt_pet_breed)).getText().toString());
        assertEquals("2020-5-9", ((TextView) again.findViewById(R.id.txt_pet_birthday)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.rb_pet_sex_female)).isChecked());
        assertEquals("Likes fish", ((EditText) again.findViewById(R.id.txt_pet_introduce)).getText().toString());
    }

    @Test
    public void aUserTheFeederIsSharedWithSeesThePetReadOnly() throws IOException {
        String admin = StandIns.unique("admin") + "@example.com";
        // Here the feeder belongs to another admin and is shared with the user, so the screen must
        // block editing.
        StandIns.get("/standin/feeder?id=" + feeder + "&admin=" + admin + "&user=" + user);
        PetInfoActivity pet = openPet(openDevices());
        assertEquals(android.view.View.GONE, pet.findViewById(R.id.tv_save_pet_info).getVisibility());
        // One check for each kind of input: unfocusable text, disabled spinner, date field and
        // icon.
        assertFalse(pet.findViewById(R.id.txt_pet_nickname).isFocusable());
        assertFalse(((Spinner) pet.findViewById(R.id.spinner_pet_type)).isEnabled());
        assertFalse(pet.findViewById(R.id.txt_pet_birthday).isEnabled());
        assertFalse(pet.findViewById(R.id.img_pet_icon).isEnabled());
    }

    private EquipmentManagementActivity openDevices() {
        main = AppDriver.signIn(user, "secret1");
        return openDevicesFrom(main);
    }

    private static EquipmentManagementActivity openDevicesFrom(MainActivity main) {
        main.findViewById(R.id.menu_equipment).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(EquipmentManagementActivity.class, intent).setup().get();
    }

    /** Taps the feeder's row (the list's first row is its pull header) and opens the pet info it starts. */
    private static PetInfoActivity openPet(EquipmentManagementActivity devices) {
        ListView list = devices.findViewById(R.id.mList_equipmentmanagement_main);
        // Drains intents already queued so the next one read is the one this tap starts.
        while (shadowOf(devices).getNextStartedActivity() != null) {
            // screens started before this tap
        }
        // Position 1 with a real row view, so the item click handler sees the feeder's row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent intent = AppDriver.nextStarted(devices, 5000);
        PetInfoActivity pet = Robolectric.buildActivity(PetInfoActivity.class, intent).setup().get();
        // Gives the new screen 200 ms to finish loading before callers read its fields.
        AppDriver.idle(200);
        return pet;
    }

    private static String identifier(PetInfoActivity pet) {
        // The Device in the intent extra carries the identifier the server keys the pet and device
        // by.
        return String.valueOf(((Device) pet.getIntent().getSerializableExtra("device")).getDeviceIdentifer());
    }

    /** A signed request to the server as the signed-in user, answered within five seconds. */
    private static JSONObject server(String path, String key, String value) {
        JSONObject[] reply = new JSONObject[1];
        // The one key and value are copied into a mutable HashMap for the request.
        Map<String, String> params = new java.util.HashMap<>(Collections.singletonMap(key, value));
        VolleyRequest.request(path, params, new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject response) {
                reply[0] = response;
            }

            @Override
            public void onError(VolleyError error) {
                // An error stores an empty object so the wait ends; callers then find no nested
                // object in it.
                reply[0] = new JSONObject();
            }
        });
        // Polls up to five seconds for either callback.
        AppDriver.waitUntil(path, 5000, () -> reply[0] != null);
        return reply[0];
    }

    private static int serverImage(String name) {
        try {
            // Returns the byte count of the image fetched by name. An IllegalStateException counts
            // as 0, so a waiting caller keeps polling until the upload is there.
            return StandIns.getBytes("/plugins/ams/image?method=getImage&type=deviceIcon&imageFileName=" + name).length;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

}
