/*
 * Animates a feed button through four progress backgrounds while feeding runs, then restores it.
 * start disables the button and creates a RepeatingTask whose ticks post the current progressStep
 * to a Handler. The Handler maps steps 0 to 3 onto progress drawables and any other code,
 * including the -1 sent when the task finishes, onto resetButton. All drawing is skipped while the
 * device is closed or lacks feed permission.
 */
package com.galberex.hp.bean;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.galberex.hp.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.util.timer.RepeatingTask;

public class FeedPetButtonHelper {

	/**
	 * Null until start is called, and resetButton uses it without a check.
	 */
	private Button button;
	/**
	 * Cycles 0, 1, 2, 3: cases 0 to 2 increment it and case 3 sets it back to 0, so the
	 * backgrounds go progress_4, progress_3, progress_2, progress_1 and then repeat.
	 */
	private int progressStep = 0;
	private RepeatingTask timer = null;
	
	private final int startCode = 1001;
	private final int stopCode = 1006;
	private boolean running = false;
	
	private Device device;

	public FeedPetButtonHelper(Device device){
		this.device = device;
	}
	
	/**
	 * @param button
	 * @param fastOrSlow 快速：1；慢速：2
	 */
	public void start(Button button, int fastOrSlow){
		running = true;
		this.button = button;
		this.button.setEnabled(false);
		// Fast mode runs the task with a count of 4 and slow mode with 8, each 700 ms apart; any
		// value other than 1 selects slow.
		if(fastOrSlow == 1)
			startTimer(startCode, 4, 700, stopCode);
		else
			startTimer(startCode, 8, 700, stopCode);
	}
	
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs the helper, and button updates run on that thread.
	 */
	Handler handler = new Handler() {  
        public void handleMessage(Message msg) {
            super.handleMessage(msg); 
            
            // Every message, including the -1 finish code, is dropped while the device is closed
            // or lacks feed permission.
            if (!isFeatureEnabled())
            	return;
			
			switch (msg.what) {
			case 3:
				progressStep = 0;
				button.setTextColor(Color.parseColor("#FFFFFF"));
				button.setBackgroundResource(R.drawable.feedpet_progress_1);
				break;
			case 2:
				progressStep++;
				button.setTextColor(Color.parseColor("#FFFFFF"));
				button.setBackgroundResource(R.drawable.feedpet_progress_2);
				break;
			case 1:
				progressStep++;
				button.setTextColor(Color.parseColor("#FFFFFF"));
				button.setBackgroundResource(R.drawable.feedpet_progress_3);
				break;
			case 0:
				progressStep++;
				button.setTextColor(Color.parseColor("#FFFFFF"));
				button.setBackgroundResource(R.drawable.feedpet_progress_4);
				break;
			default:
				resetButton();
				break;
			}
        }  
            
     };  
	
	private void startTimer(final int startCode, final int maxCount, final int sendInterval, final int stopCode){
		
		// Stopping the previous task keeps two timers from posting steps to the same button when
		// start is called again.
		if (timer != null)
			timer.stop();
		
		timer = new RepeatingTask() {
			public void onTick() {
				if (running){
					handler.sendEmptyMessage(progressStep);
				}else{
					running = false;
					this.stop();
				}
			};

			public void onFinish() {
				this.stop();
				// -1 falls to the default case, which resets the button.
				handler.sendEmptyMessage(-1);
			};
		};
		
		timer.start(maxCount, sendInterval);
	}
	
	private boolean isFeatureEnabled() {
		return device.getOpenStatus() && device.getFeedPermission();
	}
	
	public void resetButton(){
		running = false;
		button.setEnabled(true);
		button.setTextColor(Color.parseColor("#59c079"));
		button.setBackgroundResource(R.drawable.selector_feedpet);
	}
	
}
