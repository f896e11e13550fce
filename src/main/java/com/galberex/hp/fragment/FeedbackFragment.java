/*
 * Shows a feedback form with a message field and a contact field, checks both and posts them to
 * the server. onCreateView inflates the layout, initViews finds the title bar and the two fields,
 * and bindListeners sends clicks from the back button, the submit text and the FAQ entry to
 * onClick. Submitting checks the inputs in a fixed order and stops at the first failure with an
 * alert dialog. Only when every check passes does it hide the keyboard and send the request, whose
 * callbacks either clear the form or show a failure toast.
 */
package com.galberex.hp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galberex.hp.R;
import com.galberex.hp.bean.RegexTextWatcher;
import com.galberex.hp.core.http.VolleyInterface;
import com.galberex.hp.core.http.VolleyRequest;
import com.galberex.hp.util.ArrayUtils;
import com.galberex.hp.util.DialogHelper;
import com.galberex.hp.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener {
    private View titleLeftButton, rootView;
    private EditText contentEdit, contactEdit;
    private TextView titleText, submitText;
    private final int codeOne = 1;
    private final int codeTwo = 2;

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three calls must run in this order, because bindListeners uses the view fields that
        // initViews fills in.
        rootView = inflater.inflate(R.layout.help_list, container, false);
        initViews();
        bindListeners();
        initExtras();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_button_left:
                // Back closes the whole host activity rather than popping a fragment, and the
                // slide-right exit animation is applied after finish.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            case R.id.common_title_text_right:
                submitFeedback();
                break;
            case R.id.tv_faq:
                showFaqPage();
                break;
            default:
                break;
        }
    }

    /**
     * Swaps a new FaqFragment into the activity's fragment_container and adds the swap to the back
     * stack, so Back brings the user to this form again with its typed text.
     */
    private void showFaqPage() {
        FaqFragment faqFragment = new FaqFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                R.anim.push_right_in, R.anim.push_right_out);
        transaction.replace(R.id.fragment_container, faqFragment);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state, but a swap committed that late can be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    private void submitFeedback() {
        String contentStr = contentEdit.getText().toString().trim();
        String contactStr = contactEdit.getText().toString().trim();
        // The body sent to the server joins both trimmed fields as two labelled parts separated by
        // a blank line. It is built before the checks but is used only if all of them pass.
        String content = "返回内容:" + contentStr + "\n\n" + "联系方式:" + contactStr;
        // Both fields are trimmed first, so text made only of spaces counts as empty. Only one
        // alert appears per tap: with the message and the contact both blank, only the
        // empty-feedback alert is shown.
        if (TextUtils.isEmpty(contentStr)) {
            Map<String, String> message = new HashMap<String, String>();
            message.put("title", getResources().getString(R.string.message_dialog_system_alert));
            message.put("content", getResources().getString(R.string.feedback_cannote_empty));
            DialogHelper.showConfirmDialog(getActivity(), message, false, null);
            return;
        } else if (TextUtils.isEmpty(contactStr)) {
            Map<String, String> message = new HashMap<String, String>();
            message.put("title", getResources().getString(R.string.message_dialog_system_alert));
            message.put("content", getResources().getString(R.string.mail_not_null));
            DialogHelper.showConfirmDialog(getActivity(), message, false, null);
            return;
        } else if (!ArrayUtils.isEmailAddress(contactStr)) {
            Map<String, String> message = new HashMap<String, String>();
            message.put("title", getResources().getString(R.string.message_dialog_system_alert));
            message.put("content", getResources().getString(R.string.mail_error));
            DialogHelper.showConfirmDialog(getActivity(), message, false, null);
            return;
        }

        // Hides the keyboard using the message field's window token before the request goes out.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("contactInfo", contactStr);
        params.put("message", content);
        // The request goes to the user endpoint with method feedBack. The fields are cleared only
        // on success, so after a failed send the typed text stays for another try.
        VolleyRequest.request("user?method=feedBack", params, new VolleyInterface(getActivity(), getActivity().getString(R.string.message_dialog_submit_feedback)) {
            @Override
            public void onSuccess(JSONObject obj) {
                contentEdit.setText("");
                contactEdit.setText("");
                ToastUtils.showToastMessage(getString(R.string.feed_result_success));
            }
            @Override
            public void onError(VolleyError error) {
                ToastUtils.showToastMessage(getString(R.string.feed_result_failure));
                error.printStackTrace();
            }
        });

    }

    /**
     * Shows the right-hand submit text and the left back button, sets the title, and stores the
     * two input fields that submitFeedback reads.
     */
    public void initViews() {
        submitText =  (TextView) rootView.findViewById(R.id.common_title_text_right);
        submitText.setText(getString(R.string.feedback_commit));
        contentEdit = (EditText) rootView.findViewById(R.id.ed_main);
        contactEdit = (EditText) rootView.findViewById(R.id.ed_bottom);
        titleLeftButton = rootView.findViewById(R.id.common_title_button_left);
        titleText = (TextView) rootView.findViewById(R.id.common_title_name);
        titleText.setText(getString(R.string.feedback_title));
        titleLeftButton.setVisibility(View.VISIBLE);
        submitText.setVisibility(View.VISIBLE);
    }

    public void bindListeners() {
        submitText.setOnClickListener(this);
        titleLeftButton.setOnClickListener(this);
        // The RegexTextWatcher is attached only to the message field, not to the contact field.
        contentEdit.addTextChangedListener(new RegexTextWatcher(contentEdit));
        rootView.findViewById(R.id.tv_faq).setOnClickListener(this);
        if("hoison".equals("happypet")){
            rootView.findViewById(R.id.tv_faq).setVisibility(View.GONE);
        }
    }

    public void initExtras() {}
}
