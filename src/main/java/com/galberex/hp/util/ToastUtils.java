/*
 * Shows short toasts from any thread by posting the work to the main looper. The toast is built
 * with ContextHolder.appContext and shown only if AppUtils.isAppInForeground reports the app in
 * front when the posted work runs. The text and string-resource variants differ only in which
 * Toast.makeText overload they call.
 */
package com.galberex.hp.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.ContextHolder;

public class ToastUtils
{
	public static void showToast(final String text)
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			public void run()
			{
				// The foreground check runs on the main thread when the toast is due, not at the
				// call, so a toast queued just before the app leaves the foreground is dropped.
				if(AppUtils.isAppInForeground(O2obApplication.getInstance()))
				{
					Toast.makeText(ContextHolder.appContext,text,Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static void showToastMessage(final String text)
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (AppUtils.isAppInForeground(O2obApplication.getInstance()))
				{
					Toast.makeText(ContextHolder.appContext, text, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static void showToastResource(final int id)
	{

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			public void run()
			{
				if(AppUtils.isAppInForeground(O2obApplication.getInstance()))
				{
					Toast.makeText(ContextHolder.appContext,id,Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
