package com.galberex.hp.bean;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.galberex.hp.core.callback.ResultCallback;

import java.util.regex.Pattern;

/**
 * 类描述 正则过滤输入
 *
 */

public class RegexTextWatcher implements TextWatcher {

	private EditText editText;

	private String pattern = "[\\u0000-\\uffff]+"; // 任意字符
	
	private String lastValid = "";
	private String currentText = "";
	
	public RegexTextWatcher(EditText editText) {
		this.editText = editText;
		pattern = "[\\u0000-\\uffff]+";
	}
	
	private PatternSetter downloader = null;
	
	public RegexTextWatcher(EditText editText, PatternSetter downloader) {
		this.editText = editText;
		this.downloader = downloader;
		pattern = "[\\u0000-\\uffff]+";
		this.downloader.watcher = this;
		
		this.downloader.onCancel();
		
	}

	public String filter(String count) {
		if (Pattern.compile(pattern).matcher(count).matches()) { // 万能匹配符
			lastValid = count;
			return count;
		} else {
			return lastValid;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/** 下面的都执行完了才执行的这个 */
	@Override
	public void afterTextChanged(Editable s) {
		currentText = editText.getText().toString();
		String filtered = filter(currentText).toString(); // 过滤后的输入文字

		if (!currentText.equals(filtered) && "".equals(currentText)) {
			lastValid = currentText;
		} else if (!"".equals(currentText) && !currentText.equals(filtered)) {
			editText.setText(filtered);
			return;
		}
		
		editText.setSelection(editText.length()); // 光标移动到末尾

		if (downloader != null)
			this.downloader.onResult(s.toString());
		
	}// end fo aftertextchanged
	  
	public static abstract class PatternSetter implements ResultCallback {
		private RegexTextWatcher watcher;

		public void setPattern(String p){
			if (watcher != null)
				watcher.pattern = p;
		}
	}
	
}//end class
