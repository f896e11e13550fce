/*
 * Dialog for entering a time as four HHMM digits on a DigitInputTable keypad. The constructor
 * copies a four-character initial time into digits, and onCreate shows it split into hour and
 * minute views. Each key press then edits digits and digitCount, and refreshDisplay redraws both
 * views from digitCount: keys 0 to 9 fill the next position with padding and range checks, -1
 * deletes and 10 confirms. getTime returns the digits only after a confirm that passes validation.
 * setTitle must be called before the dialog is created, because onCreate reads title.
 */
package com.galberex.hp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galberex.hp.R;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.DigitInputTable;

public class TimeInputDialog extends Dialog {

	
	private Context context;
	private String title = "", initialTime;
	
	private TextView hourView, minuteView;
	
	private int firstDigit, secondDigit;
	/**
	 * The HHMM characters; digitCount is how many positions of the current entry are filled, from
	 * 0 to 4.
	 */
	private char[] digits = new char[4];
	private int digitCount = 0;
	/**
	 * Set only by a confirm that passes the final range check; getTime depends on it.
	 */
	private boolean confirmed = false;
	
	
	public TimeInputDialog(Context _context, String theTime, int style) {
		super(_context, style);
		
		context = _context;
		initialTime = theTime;
		
		// Any other length only logs, leaving digits at their default characters.
		if(theTime.length() != 4) {
			Logger.logError("mLog", "Time display error !");
		}
		else {
			for(int i = 0; i < 4; i++) {
				digits[i] = theTime.charAt(i);
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_timeinput);
		
		Window dialogWindow=this.getWindow();
		dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
		WindowManager.LayoutParams lp=dialogWindow.getAttributes();
	    dialogWindow.setGravity(Gravity.CENTER);
	    lp.alpha = 0.9f;
	    dialogWindow.setAttributes(lp);
	    
	    TextView titleView = (TextView)findViewById(R.id.timeDialogTitle);
	    // title is read once here, so a later setTitle has no effect on the shown dialog.
	    titleView.setText(title);
	    
	    hourView = (TextView) this.findViewById(R.id.hourinput);
	    hourView.setText(digits[0] + "" + digits[1]);
	    
	    minuteView = (TextView) this.findViewById(R.id.minuteinput);
	    minuteView.setText(digits[2] + "" + digits[3]);
	    
	    
	    final DigitInputTable inputTable = (DigitInputTable) this.findViewById(R.id.numinputtable_time);
	    
	    inputTable.setOnInputListener(new DigitInputTable.OnInputListener() {
			
			@Override
			public void onDigitInput(int digit) {
				if(digit >= 0 && digit <= 9) {
					// Once all four positions are filled, further digits are ignored until one is
					// deleted.
					if(digitCount > 3) {
						return;
					}
					else {
						// A first digit of 0 to 2 is stored as typed, while 3 to 9 is padded;
						// typing 7 first stores "07" and digitCount becomes 2.
						if(digitCount == 0 && digit <= 2)
							firstDigit = digit;
						else if(digitCount == 0 && digit > 2) {
							firstDigit = 0;
							secondDigit = digit;
							digits[digitCount] = '0';
							digitCount++;
						}
						else if(digitCount == 1 && firstDigit == 2 && digit > 4) {
							Toast.makeText(context, context.getResources().getString(R.string.message_time_setting_error), Toast.LENGTH_SHORT).show();
							return;
						}
						else if(digitCount == 1)
							secondDigit = digit;
						else if(digitCount == 2 && firstDigit == 2 && secondDigit == 4 && digit > 0) {
							Toast.makeText(context, context.getResources().getString(R.string.message_time_setting_error), Toast.LENGTH_SHORT).show();
							return;
						}
						else if(digitCount == 2 && digit > 5) {
							digits[digitCount] = '0';
							digitCount++;
						}
						
						// Adding 48 turns 0 to 9 into the characters '0' to '9'.
						digits[digitCount] = (char)(digit + 48);
						digitCount++;
					}
				}
				else if(digit == -1) {
					//删除
					if(digitCount == 0) {
						// Delete with nothing entered just redraws and returns.
						if(minuteView.getText() != null)
							refreshDisplay();
						return;
					}
					else {
						// Only the count drops, and the old character is overwritten by the next
						// digit; a padding zero stays counted after its digit is deleted.
						digitCount--;
					}
				}
				else if(digit == 10) {
					//完毕
					if(digitCount < 4) {
						Toast.makeText(context, context.getResources().getString(R.string.message_time_setting_incomplete), Toast.LENGTH_SHORT).show();
						return;
					}
					else {
						// With four digits entered, the views show exactly the contents of digits.
						int hour = Integer.parseInt(hourView.getText().toString());
						int minute = Integer.parseInt(minuteView.getText().toString());
						// "2400" passes, while "2401" or "2560" shows the invalid message and
						// keeps the dialog open.
						if(hour > 24 || minute > 59 || (hour == 24 && minute > 0))
						{
							
							Toast.makeText(context, context.getResources().getString(R.string.message_time_setting_invalid), Toast.LENGTH_SHORT).show();
						}
						else {
							confirmed = true;
							TimeInputDialog.this.dismiss();
						}
					}
				}
				// Runs after each digit, delete and confirm branch that did not return early.
				refreshDisplay();
			}
		});
	}
	
	
	/**
	 * Counts 3 and 4 leave the hour view as an earlier call set it.
	 */
	public void refreshDisplay() {
		if(digitCount == 0) {
			hourView.setText("");
			minuteView.setText("");
		}
		else if(digitCount == 1) {
			hourView.setText(digits[0] + " ");
			minuteView.setText("");
		}
		else if(digitCount == 2) {
			hourView.setText(digits[0] + "" + digits[1]);
			minuteView.setText("");
		}
		else if(digitCount == 3) {
			minuteView.setText(digits[2] + " ");
		}
		else {
			minuteView.setText(digits[2] + "" + digits[3]);
		}
	}
	
	
	/**
	 * Returns, for example, "0730" after a valid confirm, and "" if the dialog closed any other
	 * way.
	 */
	public String getTime() {
		if(confirmed)
			return String.valueOf(this.digits);
		return "";
	}
	
	public void setTitle(String _title) {
		title = _title;
	}
	
}
