/*
 * Shows and edits the pet profile of the device passed in the launching intent, after merging the
 * server pet data from the "petInfo" extra into the local pet and then filling the form. Saving
 * first writes the name and introduction to the local device store and then posts all fields to
 * "petinfo?method=update". Only after that succeeds does it store the pet locally, send the name
 * to the device through OpenFireManager, and upload a changed icon. A new icon comes from the
 * camera or the gallery, passes through the system crop step into a fixed crop file, and is
 * recompressed on a worker thread into a temporary cache file, which is renamed to the final name
 * once the upload reports back. The handler brings that work back to the UI thread, and petType,
 * the date fields, deviceIcon and iconChanged are state shared between these steps.
 */
package com.galberex.hp.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.dao2.DeviceManager;
import com.galberex.hp.SQLiteManager.dao2.PetManager;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.Pet;
import com.galberex.hp.bean.RegexTextWatcher;
import com.galberex.hp.connection.OpenFireManager;
import com.galberex.hp.b.iq.DeviceCommandDispatcher;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.device.FileUploadUtil;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.core.image.ImageLoader;
import com.galberex.hp.core.state.O2obLoginManager;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.chart.ImageUtil;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.CountryPickerDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宠物信息
 */
public class PetInfoActivity extends NetworkBaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Set from the "device" intent extra in loadExtras; every later step reads its pet, ids and
     * names from it, so nothing here works before that.
     */
    private Device device;

    private TextView titleView, birthdayView, saveView;
    private EditText nicknameEdit, introduceEdit;
    EditText breedEdit;
    private ImageView backButton;
    private Spinner typeSpinner;
    private SimpleDraweeView iconView;
    private RadioButton maleRadio, femaleRadio;
    /**
     * Spinner position for dogs, and the fallback when a stored species is not a number.
     */
    private final int typeDog = 0;
    /**
     * Cache file name of the icon on display; after a new crop it names the temporary file, so the
     * preview shows the crop before any upload.
     */
    private String deviceIcon;

    private final int requestCamera = 2;// 头像图片的拍摄
    private final int requestGallery = 3;// 头像的图库选择

    /**
     * Selected spinner position: 0 dog, 1 cat, 2 other, in the order initPetTypeSpinner adds the
     * entries. The same number is sent to the server as the species.
     */
    private int petType = 0;

    /**
     * The date fields use Calendar's zero-based month, so January is 0.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Set once a cropped icon has been written to the temporary file; finishSave clears it and
     * starts the upload.
     */
    private boolean iconChanged = false;
    private File cropImageFile;
    private View rootView;
    /**
     * canEdit is true for a nonzero admin style and adminStyleMissing is true for a null or empty
     * one; either keeps the save button visible.
     */
    boolean canEdit = false, adminStyleMissing = false;

    /**
     * Stores the chosen date and shows it as year-month-day, with the month made one-based and no
     * zero padding; picking 5 March 2020 arrives as month 2 and shows "2020-3-5".
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            PetInfoActivity.this.year = year;
            PetInfoActivity.this.month = month;
            PetInfoActivity.this.day = day;
            updateBirthdayText();
        }

        private void updateBirthdayText() {
            birthdayView.setText(year+"-"+(month+1)+"-"+day);
        }
    };

    /**
     * Built without a Looper, so it runs on the thread that created the activity: 0 opens the date
     * picker, 2 refills the form, and 4 reloads the icon preview once saveCroppedIcon is done on
     * its worker thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showBirthdayPicker();
                    break;
                case 2:
                    fillPetInfo();
                    break;
                case 4:
                    ImageLoader.loadUri(iconView, FileUploadUtil.getPictureCacheUri()+"/"+deviceIcon);
                    break;
            }
        }
    };

    /**
     * Makes the form read-only for a device whose admin style is 0: the text fields stop taking
     * focus, and the spinner, birthday, icon and gender buttons ignore input. No dialog appears.
     */
    private void showOfflineDialog() {
        nicknameEdit.setFocusable(false);
        nicknameEdit.setFocusableInTouchMode(false);
        typeSpinner.setEnabled(false);
        breedEdit.setFocusable(false);
        breedEdit.setFocusableInTouchMode(false);
        introduceEdit.setFocusable(false);
        introduceEdit.setFocusableInTouchMode(false);
        breedEdit.setEnabled(false);
        birthdayView.setEnabled(false);
        iconView.setEnabled(false);
        maleRadio.setEnabled(false);
        femaleRadio.setEnabled(false);
    }

    /**
     * Copies the device's pet into the form and fills nothing when the pet is null. petType is set
     * before setSelection, so when the spinner's listener fires it sees the same position and
     * leaves the breed field alone.
     */
    private void fillPetInfo(){
        deviceIcon = device.getDeviceIcon();
        Pet pet = device.getPet();
        if (pet != null){
            String nickname = device.getDeviceName();
            String birthday = pet.getBirthday();
            // Example: species "1" selects cat, while an empty string, which optString returns for
            // a missing key, or null falls back to dog.
            try {// species不是数字时按狗处理
                petType = Integer.parseInt(pet.getSpecies());
            } catch (NumberFormatException | NullPointerException e) {
                petType = typeDog;
            }
            String breed = pet.getVarieties();
            String sex = pet.getGender();
            // A missing gender counts as "1", which means male; any value other than "1" checks
            // female.
            sex = (sex==null)?"1":sex;
            String introduce = pet.getIntroduction();

            nicknameEdit.setText(translateDeviceName(nickname));
            breedEdit.setText(breed);
            introduceEdit.setText(introduce);
            birthdayView.setText(birthday);
            typeSpinner.setSelection(petType);
            if ("1".equals(sex)) {
                maleRadio.setChecked(true);
                femaleRadio.setChecked(false);
            } else {
                maleRadio.setChecked(false);
                femaleRadio.setChecked(true);
            }
            rootView.setVisibility(View.VISIBLE);
            ImageLoader.loadUri(iconView, FileUploadUtil.getPictureCacheUri()+"/"+deviceIcon);
        }
    }

    /**
     * Replaces the default Chinese device name with an English one outside a Chinese locale; the
     * match is exact, so a renamed device keeps its name.
     */
    private String translateDeviceName(String deviceName){
        if (!AppUtils.isChineseLocale() && "宠物喂食器".equals(deviceName)){
            return "Pet feeder";
        }else {
            return deviceName;
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        AppConfig.getInstance().registerActivity(activity, "PetInfoActivity");
    }

    @Override
    public void initData() {
        rootView = View.inflate(this, R.layout.layout_pet_info, null);
        setContentView(R.layout.layout_pet_info);
        rootView.setVisibility(View.INVISIBLE);
        birthdayView = (TextView) findViewById(R.id.txt_pet_birthday);
        titleView = (TextView) findViewById(R.id.common_title_name);
        nicknameEdit = (EditText) findViewById(R.id.txt_pet_nickname);
        typeSpinner = (Spinner) findViewById(R.id.spinner_pet_type);
        breedEdit = (EditText) findViewById(R.id.txt_pet_breed);
        introduceEdit = (EditText) findViewById(R.id.txt_pet_introduce);
        backButton = (ImageView) findViewById(R.id.common_title_button_left);
        iconView = (SimpleDraweeView) findViewById(R.id.img_pet_icon);
        saveView = (TextView) findViewById(R.id.tv_save_pet_info);
        maleRadio = (RadioButton) findViewById(R.id.rb_pet_sex_male);
        femaleRadio = (RadioButton) findViewById(R.id.rb_pet_sex_female);
        titleView.setText(getString(R.string.pet_info));
    }

    @Override
    public void initListeners() {
        birthdayView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        iconView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        // Touching the breed field opens the variety picker through onTouch, whether or not typing
        // is allowed.
        breedEdit.setOnTouchListener(this);
        // Each text field is filtered by a RegexTextWatcher bound to that same field.
        nicknameEdit.addTextChangedListener(new RegexTextWatcher(nicknameEdit));
        breedEdit.addTextChangedListener(new RegexTextWatcher(breedEdit));
        introduceEdit.addTextChangedListener(new RegexTextWatcher(introduceEdit));
    }

    @Override
    public void loadExtras() {
        device = (Device) getIntent().getSerializableExtra("device");
        // Writes to nicknameEdit right away, so initData must already have bound the views.
        nicknameEdit.setText(translateDeviceName(device.getDeviceName()));
        String adminUserStyle = device.getAdminUserStyle();
        // A null or empty style leaves canEdit false but the form editable; 0 locks the form; any
        // other number enables editing.
        if (adminUserStyle == null || "".equals(adminUserStyle)){
            adminStyleMissing = true;
        }else {
            if (Integer.parseInt(adminUserStyle) == 0){
                canEdit = false;
                showOfflineDialog();
            }else {
                canEdit = true;
            }
        }
        if (canEdit || adminStyleMissing){
            saveView.setVisibility(View.VISIBLE);
        }else {
            saveView.setVisibility(View.GONE);
        }
        // The order matters: the spinner adapter must exist before fillPetInfo selects a position,
        // and the server data must be merged into the pet before fillPetInfo reads it.
        initPetTypeSpinner();
        loadServerPetInfo();
        fillPetInfo();
    }

    /**
     * 把打开本页时加载的服务器宠物信息（"petInfo"）存入本地宠物，本机没保存过的宠物也能显示
     */
    private void loadServerPetInfo() {
        try {
            // The extra is a JSON string whose "petInfo" member holds the pet fields; if that
            // member is absent or empty, the local pet stays as it was.
            JSONObject petInfo = new JSONObject(getIntent().getStringExtra("petInfo")).optJSONObject("petInfo");
            if (petInfo != null && petInfo.length() > 0) {
                Pet pet = device.getPet();
                pet.setBirthday(petInfo.optString("birthday"));
                pet.setSpecies(petInfo.optString("species"));
                pet.setVarieties(petInfo.optString("varieties"));
                pet.setGender(petInfo.optString("gender"));
                pet.setIntroduction(petInfo.optString("introduction"));
                PetManager.getInstance().savePet(pet);
            }
        } catch (JSONException | NullPointerException e) {
            // A missing extra, bad JSON or a device without a pet ends up here and is only logged,
            // so the form shows the pet data stored earlier.
            Logger.logThrowable("PetInfoActivity", e);
        }
    }

    // 初始化宠物类型下拉列表
    private void initPetTypeSpinner() {
        // One map per entry, each with the single key "name", which SimpleAdapter binds to the
        // item layout's text view; the list order fixes the species codes 0, 1 and 2.
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        Map<String, String> map;

        map = new HashMap<String, String>();
        map.put("name", getResources().getString(R.string.petinfo_pettype_dog)); // 狗狗
        data.add(map);

        map = new HashMap<String, String>();
        map.put("name", getResources().getString(R.string.petinfo_pettype_cat)); // 猫猫
        data.add(map);

        map = new HashMap<String, String>();
        map.put("name", getResources().getString(R.string.petinfo_pettype_other)); // 其他
        data.add(map);

        SimpleAdapter adapter = new SimpleAdapter(activity, data,
                R.layout.layout_pet_type_item, new String[] { "name" },
                new int[] { R.id.txt_pet_type_name });
        typeSpinner.setAdapter(adapter);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 切换选中项时，清除上次填写的结果
                if (position != petType) {
                    breedEdit.getText().clear();
                }
                // Only "other" takes typed breeds and shows a cursor; dog and cat breeds come from
                // the picker, so keyboard input is turned off for them.
                if (position == 2) {
                    setCursorColor(breedEdit, R.drawable.color_cursor);
                    enableTextInput(breedEdit);
                } else {
                    setCursorColor(breedEdit, 0);
                    disableTextInput(breedEdit);
                }
                // Assigned last so the comparison above still sees the previous selection.
                petType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void enableTextInput(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    private void disableTextInput(EditText editText) {
        editText.setInputType(InputType.TYPE_NULL);
    }

    /**
     * Sets TextView's private cursor drawable field by reflection, and a drawable id of 0 also
     * hides the cursor. If the field is missing nothing changes; if setting it fails, only the
     * visibility change remains; either error is logged.
     */
    private void setCursorColor(EditText view, int drawableId) {
        try {
            Class<?> cls = TextView.class;
            Field field = cls.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            if (drawableId == 0) {
                view.setCursorVisible(false);
            } else {
                view.setCursorVisible(true);
            }
            field.set(view, drawableId);
        } catch (NoSuchFieldException e) {
            Logger.logThrowable("PetInfoActivity",e);
        } catch (IllegalAccessException e) {
            Logger.logThrowable("PetInfoActivity",e);
        }
    }

    /**
     * Always opens at today's date, not at the saved birthday, and overwrites the year, month and
     * day fields before the user picks.
     */
    private void showBirthdayPicker() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        new BirthdayDialog(activity, dateSetListener, year, month, day).show();
    }

    private void showSaveSuccess(){
        Map<String, String> map = new HashMap<>();
        map.put("title", getString(R.string.message_dialog_system_alert));
        map.put("content", getString(R.string.save_success));
        DialogHelper.showConfirmDialog(activity, map, false, null);
    }

    /**
     * After the pet is stored, the new device name is sent to the device as command 0x1E. The icon
     * is uploaded only if a new crop was saved since the last upload.
     */
    private void finishSave(){
        showSaveSuccess();
        Pet pet = device.getPet();
        PetManager.getInstance().savePet(pet);
        JSONObject object = new JSONObject();
        try {
            object.put("deviceName", device.getDeviceName());
        } catch (JSONException e) {
            Logger.logThrowable("PetInfoActivity",e);
        }
        OpenFireManager.sendMessage(device.getDeviceId(), DeviceCommandDispatcher.buildCommand(
                (byte) 0x1E, object));
        // Cleared before the upload, so a later save uploads again only if a new crop sets the
        // flag.
        if (iconChanged) {
            iconChanged = false;
            // 上传头像
            uploadIcon();
        }
    }

    private void uploadIcon(){
        // The upload reads the temporary file that saveCroppedIcon wrote, while the server
        // receives the final file name.
        final String tempFileName = FileUploadUtil.getTempDeviceIconFileName(device.getDeviceId());
        final String fileName = FileUploadUtil.getDeviceIconFileName(device.getDeviceId());
        // The login manager's auth parameters are appended to the query.
        String uploadUrl = ServerConfig.getInstance().getBaseUrl() + "image?method=uploadDeviceIcon&imageFileName=" + fileName +"&id="+device.getDeviceIdentifer()+
                O2obLoginManager.getInstance().buildAuthQuery();
        final File cacheFile = new File(FileUploadUtil.getPictureCacheDir()+"/"+tempFileName);
        FileUploadUtil.uploadFileWithDialog(activity, uploadUrl, cacheFile, false, null, new TimeoutCallback() {
            @Override
            public void onMessage(String msg) {
                Logger.logError("PetInfoActivity", msg);

                // When the callback fires, the old final file is deleted and its URI evicted from
                // Fresco's cache, then the temporary file is renamed into its place so later loads
                // of the final name show the new icon.
                final File orginaFile = new File(FileUploadUtil.getPictureCacheDir()+"/"+fileName);
                if (orginaFile.exists()) {
                    orginaFile.delete();
                }
                Uri uri = Uri.parse("file://"+orginaFile.getAbsolutePath());
                Fresco.getImagePipeline().evictFromCache(uri);
                boolean rename = cacheFile.renameTo(orginaFile);
                Logger.logError("PetInfoActivity", rename ? "修改成功!" : "修改失败!");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fixed output file for the crop step; the camera writes to this same path.
        cropImageFile = new File(FileUploadUtil.getCropDir(), "crop_img.png");
        // A cancelled or failed result stops here and leaves the current icon in place.
        if (resultCode != RESULT_OK) {
            Logger.logError("crop", "resultCode:" + resultCode);
            return;
        }
        if (resultCode == RESULT_OK) {
            Logger.logError("crop", "resultCode:" + resultCode);
        }
        // Request code 0 is the crop result started below; codes 2 and 3 are the first step and
        // lead into a crop.
        if (requestCode == 0) {
            saveCroppedIcon();
            return;
        }
        Uri contentUri = null;
        if (requestCode == requestCamera) {
            // With no data intent, the photo is already in crop_img.png because of EXTRA_OUTPUT;
            // it is decoded within 512 by 512 bounds and saved back to the same path before
            // cropping.
            if (data != null) {
                contentUri = data.getData();
            } else {
                // 这里需要二次压缩
                contentUri = Uri.fromFile(new File(FileUploadUtil.getCropDir(),"crop_img.png"));
                ImageUtil.saveBitmap(ImageUtil.decodeBitmapFromUri(contentUri, 512, 512),
                        ImageUtil.getPathFromUri(O2obApplication.getInstance(), contentUri), null);
            }
        } else if (requestCode == requestGallery) {
            contentUri = data.getData();
        }

        // The crop activity writes its result to cropImageFile, which saveCroppedIcon reads when
        // request code 0 comes back.
        Intent cropIntent = buildCropIntent(contentUri, Uri.fromFile(cropImageFile));
        startActivityForResult(cropIntent, 0);
    }

    /**
     * Runs on a worker thread because decoding and compressing the bitmap is slow; handler message
     * 4 moves the preview reload back to the UI thread.
     */
    private void saveCroppedIcon() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Switches the shown icon to the temporary name, which uploadIcon later reads and
                // renames.
                deviceIcon = FileUploadUtil.getTempDeviceIconFileName(device.getDeviceId());
                String finalPath = FileUploadUtil.getPictureCacheDir()+"/"+deviceIcon;
                Uri uri = Uri.parse("file://"+finalPath);
                // Every crop reuses the same file URI, so the cached image must be evicted or the
                // preview would keep the old icon.
                Fresco.getImagePipeline().evictFromCache(uri);
                File file = new File(FileUploadUtil.getCropDir(), "crop_img.png");
                // Decoded within 200 by 200 bounds, then written as a JPEG at quality 100.
                Bitmap src = ImageUtil.decodeBitmapFromFile(file.getAbsolutePath(), 200,
                        200);
                FileOutputStream fOut;
                try {
                    fOut = new FileOutputStream(finalPath);
                    src.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (FileNotFoundException e) {
                    Logger.logThrowable("PetInfoActivity",e);
                } catch (IOException e) {
                    Logger.logThrowable("PetInfoActivity",e);
                }

                iconChanged = true;
                handler.sendEmptyMessage(4);
            }
        }).start();
    }

    /**
     * Asks the system crop activity for a square 300 by 300 JPEG written to destination rather
     * than returned in the result intent, which is why the crop result is read back from the file.
     */
    public Intent buildCropIntent(Uri scoure, Uri destination) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(scoure, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        Logger.logError("crop", "getCropImageIntent()");
        return intent;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.txt_pet_breed: {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showVarietyDialog();
                }
                break;
            }
        }
        return false;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.txt_pet_birthday: // 生日
                // Goes through the handler rather than calling the picker directly, so the picker
                // opens after this click has returned.
                handler.sendEmptyMessage(0);
                break;
            case R.id.common_title_button_left:// 返回
                finishPage();
                break;
            case R.id.txt_pet_breed:
                showVarietyDialog();
                break;
            case R.id.tv_save_pet_info: // 保存修改
                save();
                break;
            case R.id.img_pet_icon: {
                // The chooser dialog takes 80% of the screen width and 25% of its height at 90%
                // opacity; on a 1080 by 1920 screen that is 864 by 480 pixels.
                final Dialog dialog = new Dialog(activity, R.style.Dialog);
                dialog.setContentView(R.layout.equipmentmanagement_changeicon_dailog);
                dialog.setCanceledOnTouchOutside(true);
                Window window = dialog.getWindow();
                View cameraPicView = window.findViewById(R.id.mBtn_Txt_CameraPic);
                View galleryPicView = window.findViewById(R.id.mBtn_Txt_GalleryPic);
                cameraPicView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View pView) {
                        dialog.dismiss();
                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // The camera writes straight to crop_img.png, the file onActivityResult
                        // reads when no data intent comes back.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUploadUtil.getCropDir(), "crop_img.png")));
                        startActivityForResult(intent, requestCamera);
                    }
                });
                galleryPicView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.PICK");
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, requestGallery);
                    }
                });
                window.setWindowAnimations(R.style.dialogWindowAnim);
                WindowManager.LayoutParams wl = window.getAttributes();
                window.setGravity(Gravity.CENTER);
                Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
                wl.width = (int) (d.getWidth() * 0.8); // 宽度为屏幕的80%
                wl.height = (int) (d.getHeight() * 0.25); // 高度为屏幕的25%
                wl.alpha = 0.9f;
                window.setAttributes(wl);
                dialog.show();
                break;
            }
        }
    }

    /**
     * 保存设备信息
     */
    private void save() {
        submitPetInfo();
    }

    private void finishPage() {
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        activity.finish();
    }

    private void submitPetInfo() {
        // Declared final because the server callback uses them after this method has returned.
        final String nickname = nicknameEdit.getText().toString();
        final String birthday = birthdayView.getText().toString();

        // 1.保存在本地
        device.setDeviceName(nickname);
        device.setDeviceIntroduce(introduceEdit.getText().toString());
        DeviceManager.getInstance().updateDevice(device);

        // 2.保存在服务器
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceIdentifer", device.getDeviceIdentifer().toString());
        params.put("deviceName", nickname);
        params.put("birthday", birthday);
        params.put("species", String.valueOf(petType));
        params.put("varieties", breedEdit.getText().toString());
        // Gender is sent as 1 for male and 0 otherwise; fillPetInfo reads "1" back as male.
        params.put("gender", String.valueOf(maleRadio.isChecked() ? 1 : 0));
        params.put("introduction", device.getDeviceIntroduce());
        VolleyRequest.request("petinfo?method=update", params,
                new VolleyInterface(this.activity, getString(R.string.dialog_msg_take_picture)) {

                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.logError("updatePetInfo:",response.toString());
                        // Breed, gender and introduction are read from the form again when the
                        // response arrives, and species from petType, so edits made while the
                        // request ran are what get stored.
                        Pet pet = device.getPet();
                        pet.setDeviceName(nickname);
                        pet.setBirthday(birthday);
                        pet.setSpecies(String.valueOf(petType));
                        pet.setVarieties(breedEdit.getText().toString());
                        pet.setGender(String.valueOf(maleRadio.isChecked() ? 1 : 0));
                        pet.setIntroduction(introduceEdit.getText().toString());
                        PetManager.getInstance().savePet(pet);
                        finishSave();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A failure is only logged; finishSave, the device command and the icon
                        // upload do not run.
                        Logger.logThrowable("PetInfoActivity",error);
                    }
                });
    }

    private void showVarietyDialog() {
        // Breeds for "other" are typed by hand, so the picker is skipped; for dog and cat, petType
        // goes to the picker and the confirmed text replaces the breed field.
        if (petType != 2) {
            new CountryPickerDialog(activity, petType)
                    .setConfirmButton(getString(R.string.yes), new BaseDialog(activity).new ClickCallback() {

                        @Override
                        public void onTextClicked(Dialog dialog, View v, String resultInfo) {
                            Logger.logError("Spinner:", "resultInfo:" + resultInfo);
                            breedEdit.setText(resultInfo);
                        }
                    })
                    .setCancelButton(getString(R.string.no), new BaseDialog(activity).new ClickCallback() {

                        @Override
                        public void onClicked(Dialog dialog, View v) {
                        }
                    })
                    .showFullSize();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through finishPage for the slide-out animation, and false is returned
        // whatever the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishPage();
        }
        return false;
    }

    /**
     * Its empty onStop replaces DatePickerDialog's own, so nothing the base class does on stop
     * runs here.
     */
    private class BirthdayDialog extends DatePickerDialog {
        public BirthdayDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }
        @Override
        protected void onStop() {
        }
    }
}
