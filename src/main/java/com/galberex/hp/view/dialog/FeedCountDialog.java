/*
 * A dialog for picking a count from 1 to 5 using five image buttons. The constructor parses the
 * starting count, highlights the matching image and stores the same number in
 * inputState.selectedIndex. Tapping an image resets all five images and highlights the tapped one
 * through selectCount, which updates selectedIndex. The confirm or cancel button then hands that
 * index to the callback's onIndexClicked through the BaseDialog click handler, and the dialog
 * dismisses itself by default.
 */
package com.galberex.hp.view.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberex.hp.R;

public class FeedCountDialog extends BaseDialog {
    private Context context4;
    /**
     * Holds the count given to the constructor; later taps change inputState.selectedIndex, not
     * this field.
     */
    public int count;
    private View contentView;
    private Button confirmButton;
    private Button cancelButton;
    private TextView titleView;
    /**
     * This initializer runs after the Dialog constructor, so getWindow() already returns the
     * dialog's window here.
     */
    Window window = getWindow();

    public FeedCountDialog(Context context, String mCount){
        super(context);
        inputState = new InputHolder();
        context4 = context;
        // Integer.parseInt throws NumberFormatException for a non-numeric string, so callers must
        // pass digits.
        count = Integer.parseInt(mCount);
        contentView = inflater.inflate(R.layout.layout_dialog_feedcount, null);
        setContentView(contentView);
        // This overrides the BaseDialog setting, so a tap outside closes this dialog without
        // running any ClickCallback.
        setCanceledOnTouchOutside(true);
        // Counts 1 to 5 preselect the matching image and index; any other value leaves the images
        // as the layout defines them and selectedIndex at 0.
        if(count == 1) {
            inputState.selectedIndex = 1;
            ImageView mImg = (ImageView)contentView.findViewById(R.id.mImg_food_count1);
            mImg.setImageResource(R.drawable.feed_one_press);
        }else if(count == 2) {
            inputState.selectedIndex = 2;
            ImageView mImg = (ImageView)contentView.findViewById(R.id.mImg_food_count2);
            mImg.setImageResource(R.drawable.feed_two_press);
        }else if(count == 3) {
            inputState.selectedIndex = 3;
            ImageView mImg = (ImageView)contentView.findViewById(R.id.mImg_food_count3);
            mImg.setImageResource(R.drawable.feed_three_press);
        }else if(count == 4) {
            inputState.selectedIndex = 4;
            ImageView mImg = (ImageView)contentView.findViewById(R.id.mImg_food_count4);
            mImg.setImageResource(R.drawable.feed_four_press);
        }else if(count == 5) {
            inputState.selectedIndex = 5;
            ImageView mImg = (ImageView)contentView.findViewById(R.id.mImg_food_count5);
            mImg.setImageResource(R.drawable.feed_five_press);
        }
        bindCountClicks();
    }

    public FeedCountDialog setTitle(String title) {
        titleView = (TextView)contentView.findViewById(R.id.layout_feed_dialog_title);
        titleView.setText(title);
        return this;
    }

    /**
     * The callback in the tag gets onClicked, then onIndexClicked with the chosen count, then
     * onTextClicked with defaultText, because no inputView is set.
     */
    public FeedCountDialog setConfirmButton(String confirm, ClickCallback callback) {
        confirmButton = (Button)contentView.findViewById(R.id.layout_feed_confirm);
        confirmButton.setText(confirm);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setTag(callback);
        confirmButton.setOnClickListener(this.clickHandler);
        return this;
    }

    public FeedCountDialog setCancelButton(String cancel, ClickCallback callback) {
        cancelButton = (Button)contentView.findViewById(R.id.layout_tjjh_cancle);
        cancelButton.setText(cancel);
        cancelButton.setTag(callback);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(this.clickHandler);
        return this;
    }

    /**
     * All five images behave the same way: each passes its own view id to selectCount.
     */
    private void bindCountClicks() {
        View btnOne = contentView.findViewById(R.id.mImg_food_count1);
        View btnTwo = contentView.findViewById(R.id.mImg_food_count2);
        View btnThree = contentView.findViewById(R.id.mImg_food_count3);
        View btnFour = contentView.findViewById(R.id.mImg_food_count4);
        View btnFive = contentView.findViewById(R.id.mImg_food_count5);
        btnOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCount(v.getId());
            }
        });
        btnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCount(v.getId());
            }
        });
        btnThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCount(v.getId());
            }
        });
        btnFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCount(v.getId());
            }
        });
        btnFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCount(v.getId());
            }
        });
    }

    /**
     * Resets all count images and highlights the one with the given view id.
     */
    private void selectCount(int viewId) {
        ImageView countImagesImageView1 = (ImageView)contentView.findViewById(R.id.mImg_food_count1);
        ImageView countImagesImageView2 = (ImageView)contentView.findViewById(R.id.mImg_food_count2);
        ImageView countImagesImageView3 = (ImageView)contentView.findViewById(R.id.mImg_food_count3);
        ImageView countImagesImageView4 = (ImageView)contentView.findViewById(R.id.mImg_food_count4);
        ImageView countImagesImageView5 = (ImageView)contentView.findViewById(R.id.mImg_food_count5);
        countImagesImageView1.setImageResource(R.drawable.feed_one_norm);
        countImagesImageView2.setImageResource(R.drawable.feed_two_norm);
        countImagesImageView3.setImageResource(R.drawable.feed_three_norm);
        countImagesImageView4.setImageResource(R.drawable.feed_four_norm);
        countImagesImageView5.setImageResource(R.drawable.feed_five_norm);

        // The ids map in order to indexes 1 to 5, so tapping the third image sets selectedIndex to
        // 3, which onIndexClicked later receives. An unmatched id leaves every image in its normal
        // state and the index unchanged.
        switch (viewId) {
            case R.id.mImg_food_count1:
                countImagesImageView1.setImageResource(R.drawable.feed_one_press);inputState.selectedIndex=1;break;
            case R.id.mImg_food_count2:
                countImagesImageView2.setImageResource(R.drawable.feed_two_press);inputState.selectedIndex=2;break;
            case R.id.mImg_food_count3:
                countImagesImageView3.setImageResource(R.drawable.feed_three_press);inputState.selectedIndex=3;break;
            case R.id.mImg_food_count4:
                countImagesImageView4.setImageResource(R.drawable.feed_four_press);inputState.selectedIndex=4;break;
            case R.id.mImg_food_count5:
                countImagesImageView5.setImageResource(R.drawable.feed_five_press);inputState.selectedIndex=5;break;
        }
    }

    /**
     * The width is two thirds of the screen, for example 720 px on a 1080 px display, and it is
     * written into the window attributes before show() is called.
     */
    public void showWithSize(){
        setupWindow();
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        window.getAttributes().width = dm.widthPixels * 2 / 3;
        show();
    }

    public void setupWindow(){
        // Sets the animation style, a transparent background, full opacity and centred gravity on
        // the window captured in the field.
        window.setWindowAnimations(R.style.dialogWindowAnim);
        window.setBackgroundDrawableResource(R.color.transparent);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1f;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
    }
}
