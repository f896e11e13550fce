/*
 * A dialog base class that sends button clicks to a ClickCallback stored in each button's tag,
 * together with the selection state kept in an InputHolder. Subclasses put a callback in a
 * button's tag and set clickHandler as the button's listener. On a click the handler calls
 * onClicked, then onIndexClicked with selectedIndex, then onTextClicked with either the EditText's
 * text or defaultText. It then dismisses the dialog unless dismissOnClick is false. Both
 * constructors turn off cancel-on-outside-touch and create the shared inflater, input state and
 * click handler.
 */
package com.galberex.hp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.galberex.hp.R;

public class BaseDialog extends Dialog {

    protected Context context;
    protected LayoutInflater inflater;
    /**
     * When true, each click routed through clickHandler ends by dismissing the dialog, after its
     * callbacks have run; set it to false to keep the dialog open after a button press.
     */
    public boolean dismissOnClick = true;
    /**
     * Holds the selection that the click handler reads at click time; subclasses may replace the
     * instance, and the handler always sees the current field value.
     */
    public InputHolder inputState;
    protected ButtonClickListener clickHandler;
    protected BackPressListener backListener;

    public BaseDialog(Context context) {
        super(context, R.style.MyDialog);
        this.setCanceledOnTouchOutside(false);
        inputState = new InputHolder();
        this.context = context;
        inflater = LayoutInflater.from(context);
        clickHandler = new ButtonClickListener(this);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        this.setCanceledOnTouchOutside(false);
        inputState = new InputHolder();
        this.context = context;
        inflater = LayoutInflater.from(context);
        clickHandler = new ButtonClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The back listener runs after the default handling, so it still fires when the dialog is
        // not cancelable.
        super.onBackPressed();
        if(backListener != null) {
            backListener.onBack();
        }
    }

    public class InputHolder{
        public View inputView;
        public int selectedIndex = 0;
        public String defaultText = "";
    }

    private class ButtonClickListener implements View.OnClickListener{

        private Dialog dialog;

        public ButtonClickListener(Dialog dialog){
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            // A button with no tag, such as one given a null callback, skips every callback and
            // only reaches the dismiss step.
            if(view.getTag()!=null) {
                ClickCallback callback = (ClickCallback) view.getTag();
                callback.onClicked(dialog, view);

                if(view.getTag()!=null && inputState!=null) {
                    callback.onIndexClicked(dialog, view, inputState.selectedIndex);
                    // Text comes from the EditText when inputView is one, and from defaultText
                    // when inputView is null; an inputView of any other type gets no text
                    // callback.
                    if(inputState.inputView!=null){
                        if (inputState.inputView instanceof EditText) {
                            EditText edit = (EditText)inputState.inputView;
                            callback.onTextClicked(dialog, view, edit.getText().toString());
                        }
                    }
                    else {
                        callback.onTextClicked(dialog, view, inputState.defaultText);
                    }
                }
            }

            if(dismissOnClick)
                dialog.dismiss();
        }
    }

    /**
     * This is an inner, non-static class, so callers create it through a dialog instance
     * (dialog.new ClickCallback(){...}); they override only the hooks they need, because all three
     * do nothing by default.
     */
    public class ClickCallback{
        public void onClicked(Dialog dialog, View button){}
        public void onTextClicked(Dialog dialog, View button, String text){}
        public void onIndexClicked(Dialog dialog, View button, int index){}
    }

    public interface BackPressListener{
        public void onBack();
    }

}
