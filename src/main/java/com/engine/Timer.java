/*
 * Each start replaces any earlier java.util.Timer. Ticks move to the UI thread and reach
 * JniWrapper.onTimer with this object's hashCode as the id.
 */
package com.engine;

import android.app.Activity;

import java.util.TimerTask;

public class Timer
{
	private final Activity activity;
	private java.util.Timer timer;
	private Runnable tickTask = new Runnable()
	{
		public void run()
		{
			JniWrapper.onTimer(Timer.this.hashCode());
		}
	};

	public Timer(Activity activity)
	{
		this.activity = activity;
	}
	
	private TimerTask createTask()
	{
		return new TimerTask()
		{
			public void run()
			{
				activity.runOnUiThread(tickTask);
			}
		};
	}
	
	public void start(long intervalMills, boolean isRecurrent)
	{
		cancelTask();

		timer = new java.util.Timer();
		if (isRecurrent)
		{
			// A fixed rate fires catch-up ticks after delays.
			timer.scheduleAtFixedRate(createTask(), intervalMills, intervalMills);
		}
		else
		{
			timer.schedule(createTask(), intervalMills);
		}
	}
	
	public void stop()
	{
		cancelTask();
	}
	
	private void cancelTask()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
}
