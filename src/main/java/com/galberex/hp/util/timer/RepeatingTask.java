/*
 * Calls onTick at a fixed interval on its own thread, then onFinish, until stop sets the flag.
 * start sets the count and interval and launches the thread, so it can run only once.
 */
package com.galberex.hp.util.timer;

import com.galberex.hp.util.Logger;

public abstract class RepeatingTask 
{
	private int count = 0;
	private int maxCount = 1;
	private long intervalMillis = 1000;
	private  boolean stopped = false;
	private Thread thread = null;
	
	public RepeatingTask()
	{
		this.thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while(!stopped)
				{
					count++;
					// count is incremented first, so maxCount 3 gives two ticks. After that,
					// onFinish repeats without sleeping until stop is called.
					if(count < maxCount)
					{
						onTick();
						try
						{
							Thread.sleep(intervalMillis);
						}
						catch (InterruptedException e)
						{
							Logger.logThrowable("TimerCheckTask",e);					
							stop();
						}
					}
					else
					{
						onFinish();
					}
				}
			}				
		});
	}
	
	public void start(int maxCount, int intervalMillis)
	{
		this.maxCount = maxCount;
		this.intervalMillis = intervalMillis;
		this.thread.start();
	}
	
	public void stop()
	{
		stopped = true;
	}
	
	public abstract void onTick();
	public abstract void onFinish();	
}
