package com.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * This class used to play
 * audio and video.
 */
public class Media implements SurfaceHolder.Callback
{
	// Current video/audio player
	private static Media current = null;
	
	// Media player
	private final MediaPlayer player = new MediaPlayer();

	// Main activity
	private final Activity activity;
	
	// Parent container (for video)
	private final ViewGroup container;
	
	// Application handler
	private final Handler  handler;
	
	// File descriptor for
	// bundle and future
	// media player preparation
	private AssetFileDescriptor dataSource;
	
	// For video playback
	private SurfaceView surfaceView;
	
	// Set by stop: the player
	// is prepared again before it starts
	private boolean stopped = false;
	
	// Constructor is used
	// by factory method only
	protected Media(Activity activity, Handler handler, ViewGroup container)
	{
		this.activity = activity;
		this.handler  = handler;
		this.container = container;
	}
	
	/**
	 * Only stores the descriptor. The player is prepared on first playback or when the video
	 * surface is created, and the descriptor is then closed.
	 */
	public static Media load(Activity activity, AssetFileDescriptor fd, Handler handler, ViewGroup container)
	{
		Media media = new Media(activity, handler, container);
		media.dataSource = fd;
		return media;
	}
	
	public static void stopCurrent()
	{
		if (current != null)
		{
			current.stop();
		}
	}
	
	/**
	 * stop runs first, so the completion task is still posted and native code is told about this
	 * media before the player is freed.
	 */
	public void release()
	{
		stop();
		player.release();
		// A descriptor that no playback used is closed here.
		try
		{
			if (dataSource != null)
			{
				dataSource.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	/*
	 * Play video in the container, or audio
	 * recurrently when there is no container.
	 */
	public void play()
	{
		// With a container, playback waits for surfaceCreated. Only one video can be current, and
		// a play call while another is current is ignored.
		if (container != null)
		{
			if (current == null)
			{
				surfaceView = new SurfaceView(activity);
				surfaceView.setZOrderMediaOverlay(true);
				surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				surfaceView.getHolder().addCallback(this);
				container.addView(surfaceView);
				// setSystemUiVisibility exists from API 11.
				if (Build.VERSION.SDK_INT >= 11)
				{
					surfaceView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
				}
				current = this;
			}
		}
		else
		{
			startPlayback(true);
		}
	}

	/*
	 * Play audio/video once.
	 */
	public void playOnce()
	{
		startPlayback(false);
	}

	/*
	 * Prepare the data source if needed and start playback.
	 */
	private void startPlayback(boolean isLooping)
	{
		try
		{
			// The descriptor is used once; later calls skip setup and restart the player, prepared
			// again after a stop. All exceptions are swallowed, so a failed start is silent.
			if (dataSource != null)
			{
				player.setDataSource(dataSource.getFileDescriptor(), dataSource.getStartOffset(), dataSource.getLength());
				player.prepare();
				dataSource.close();
				dataSource = null;
			}
			else if (stopped)
			{
				player.prepare();
			}
			stopped = false;
			player.setLooping(isLooping);
			player.start();
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (IllegalStateException e)
		{
		}
		catch (IOException e)
		{
		}
	}
	
	/*
	 * One-time completion handler.
	 */
	private final Runnable completionTask = new Runnable() {
		@Override
		public void run()
		{
			if (surfaceView != null)
			{
				surfaceView.getHolder().removeCallback(Media.this);
				if (container != null)
				{
					container.removeView(surfaceView);
				}
				surfaceView = null;
			}
			// Native code receives this object's hashCode as the media id.
			JniWrapper.nativeMediaComplete(Media.this.hashCode());
			// Cleared when the current video completes, so a later video play can attach a surface.
			if (current == Media.this)
			{
				current = null;
			}
		}
	};
	
	/*
	 * Stop audio/video playback.
	 */
	public void stop()
	{
		player.stop();
		stopped = true;
		// The completion task touches views, so it runs on the UI thread. It fires on every stop,
		// even if playback never started.
		activity.runOnUiThread(completionTask);
	}
	
	/*
	 * Pause audio/video playback.
	 */
	public void pause()
	{
		player.pause();
	}

	/*
	 * Returns true if currently audio/video is playing.
	 */
	public boolean isPlaying()
	{
		return player.isPlaying();
	}
	
	public void setVolume(float value)
	{
		player.setVolume(value, value);
	}

	/*
	 * Start video playback when
	 * the corresponding surface is created.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			// Each play has a new surface.
			player.setDisplay(holder);
			if (dataSource != null)
			{
				player.setDataSource(dataSource.getFileDescriptor(), dataSource.getStartOffset(), dataSource.getLength());
				player.prepare();
				// Video plays once; when it ends, the listener removes the surface and reports
				// completion.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer)
					{
						activity.runOnUiThread(completionTask);
					}
				});
				player.setLooping(false);
				dataSource.close();
				dataSource = null;
			}
			else if (stopped)
			{
				player.prepare();
			}
			stopped = false;
			player.start();
		}
		catch (IllegalStateException e1)
		{
			// On failure the completion task still runs, so the surface is removed and completion
			// is reported.
			handler.post(completionTask);
		}
		catch (IOException e2)
		{
			handler.post(completionTask);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
