/*
 * Runs onTimeout once on a Timer background thread after the delay set at construction. Calling
 * cancel before then stops it, and repeated cancels do nothing.
 */
package com.galberex.hp.util.timer;

import java.util.Timer;
import java.util.TimerTask;

public abstract class DelayedTask 
{
	private Timer timer = null;
	
	public DelayedTask(int delayMillis)
	{		
		timer = new Timer();
		timer.schedule(new TimerTask(){      
			@Override
			public void run() 
			{
				onTimeout();
			}
		}, delayMillis);
	}
	
	public void cancel()
	{
		if(timer != null)
		{
			timer.purge();
			timer.cancel();
			timer = null;
		}
	}
	
	public abstract void onTimeout();

}
