/*
 * A single-choice list dialog that loads a string array chosen by type and locale and sorts its
 * entries by the first letter of their pinyin. A side letter bar jumps the list to the first entry
 * for a letter. Tapping a row selects only that row and writes its name into
 * inputState.defaultText. The shared BaseDialog click handler then passes that name to
 * onTextClicked when the confirm or cancel button is pressed.
 */
package com.galberex.hp.view.dialog;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galberex.hp.R;
import com.galberex.hp.util.AppUtils;
import com.galberex.hp.view.sortlistview.CharacterParser;
import com.galberex.hp.view.sortlistview.PinyinComparator;
import com.galberex.hp.view.sortlistview.SideBar;
import com.galberex.hp.view.sortlistview.SortAdapter;
import com.galberex.hp.view.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountryPickerDialog extends BaseDialog {
    private View contentView;
    private ListView listView;
    private Button confirmButton;
    private Button cancelButton;
    private Activity activity;
    private CharacterParser characterParser;
    private List<SortModel> countries;
    private PinyinComparator comparator;
    private SortAdapter adapter;
    private SideBar sideBar;
    private TextView letterView;
    private int type;
    private LayoutInflater inflater3;

    /**
     * The content view is set before initViews, because initViews looks views up through the
     * dialog itself.
     */
    public CountryPickerDialog(Activity context,int type) {
        super(context);
        activity = context;
        this.type = type;
        // This replaces the holder made by BaseDialog; the click handler reads inputState at click
        // time, so it sees this instance and the name stored in its defaultText.
        inputState = new InputHolder();
        if (inflater3 == null) {
            inflater3 = LayoutInflater.from(context);
        }
        contentView = inflater3.inflate(R.layout.layout_happypet_dialog, null);
        this.setContentView(contentView);
        initViews();
    }

    public void initViews() {
        characterParser = CharacterParser.getInstance();
        comparator = new PinyinComparator();

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        letterView = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(letterView);

        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // A result of -1 is skipped, which leaves the list scrolled where it was.
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        listView = (ListView) findViewById(R.id.country_lvcountry);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row is toggled, then every other row is cleared, so at most one row
                // is selected at a time.
                if (countries.get(position).isSelected()) {
                    countries.get(position).setSelected(false);
                } else {
                    countries.get(position).setSelected(true);
                }
                for (int i = 0; i < countries.size(); i++) {
                    if (position != i) {
                        countries.get(i).setSelected(false);
                    }
                }
                adapter.notifyDataSetChanged();
                // The tapped name becomes defaultText, which the button handler passes to
                // onTextClicked because inputView stays null in this dialog.
                inputState.defaultText = countries.get(position).getName();

            }
        });
        // R.array.dog stays in effect for any type other than 0 or 1.
        int typeOfPet = R.array.dog;
        // 0 selects the dog list, 1 the cat list
        switch (type){
            case 0:
                // Locales are checked in the order China, Taiwan, Portugal, and any other locale
                // falls back to the _en array; for example, type 1 on a Taiwan locale loads
                // R.array.cat_tw.
                if (AppUtils.isChinaLocale()) {
                    typeOfPet = R.array.dog;
                } else if (AppUtils.isTaiwanLocale()) {
                    typeOfPet = R.array.dog_tw;
                }else if(AppUtils.isPortugalLocale()){
                    typeOfPet = R.array.dog_br;
                }else{
                    typeOfPet = R.array.dog_en;
                }
                break;
            case 1:
                if (AppUtils.isChinaLocale()) {
                    typeOfPet = R.array.cat;
                } else if (AppUtils.isTaiwanLocale()) {
                    typeOfPet = R.array.cat_tw;
                }else if(AppUtils.isPortugalLocale()){
                    typeOfPet = R.array.cat_br;
                }else {
                    typeOfPet = R.array.cat_en;
                }
                break;
        }
        String[] countryNames = this.activity.getResources().getStringArray(
                typeOfPet);

        // Entries are built in array order and sorted on the next line, before the adapter gets
        // the list, so section lookups follow the sorted order.
        countries = toSortedItems(countryNames);

        Collections.sort(countries, comparator);
        adapter = new SortAdapter(activity, countries);
        listView.setAdapter(adapter);
    }

    /**
     * Returns this so calls can be chained. The callback travels in the button's tag to the shared
     * click handler, and the button is made visible here.
     */
    public CountryPickerDialog setConfirmButton(String confirm, ClickCallback callback){
        confirmButton = (Button)contentView.findViewById(R.id.confirm);
        confirmButton.setText(confirm);
        confirmButton.setTag(callback);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(this.clickHandler);
        return this;
    }

    public CountryPickerDialog setCancelButton(String cancel, ClickCallback callback){
        cancelButton = (Button)contentView.findViewById(R.id.cancle);
        cancelButton.setText(cancel);
        cancelButton.setTag(callback);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(this.clickHandler);
        return this;
    }

    /**
     * Each name gets a sort letter from the first character of its pinyin, upper-cased: a pinyin
     * starting with "g" gives "G", while one starting with a digit or symbol falls outside A-Z and
     * gets "#".
     */
    private List<SortModel> toSortedItems(String[] countryNames) {
        List<SortModel> models = new ArrayList<SortModel>();
        for (int i = 0; i < countryNames.length; i++) {
            SortModel model = new SortModel();
            model.setName(countryNames[i]);
            String pinyin = characterParser.getPinyin(countryNames[i]);
            String sortString = pinyin.substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                model.setSortLetters(sortString.toUpperCase());
            } else {
                model.setSortLetters("#");
            }
            models.add(model);
        }
        return models;
    }

    /**
     * The dialog is shown first and then resized to four fifths of the display in each direction;
     * a 1080x1920 display gives an 864x1536 dialog.
     */
    public void showFullSize(){
        setupWindow();
        show();
        WindowManager manager = activity.getWindowManager();
        Display displayMetrics = manager.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams params = getWindow().getAttributes();  //获取对话框当前的参数值
        params.width = displayMetrics.getWidth() * 4 / 5;
        params.height = displayMetrics.getHeight() * 4 / 5;
        getWindow().setAttributes(params);
    }

    /**
     * Sets the window animation style, a transparent background so only the layout's own drawing
     * shows, full opacity and centred gravity; it runs before show().
     */
    public void setupWindow(){
        Window dialogWindow=this.getWindow();
        dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
        dialogWindow.setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams lp=dialogWindow.getAttributes();
        lp.alpha=1f;
        lp.gravity=Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }
}
