package com.engine;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Graphic renderer class.
 * Forwards surface changes and
 * frame drawing to the engine.
 */
class SurfaceRenderer implements GLSurfaceView.Renderer
{
	// Main activity
	private final Activity activity;
		
	private boolean initialized = false;
	
	/**
	 * Largest sizes seen so far; used only on Amazon Kindle devices.
	 */
	private int maxWidth  = 0;
	private int maxHeight = 0;
	
	public SurfaceRenderer(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Callback when OpenGL ES environment has been
	 * created.
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	private static boolean isAmazonKindle()
	{
	    return Build.MANUFACTURER.equals("Amazon") && (
	    		Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
	}
	
	/**
	 * Callback when the drawing surface
	 * changes its size (resume).
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// Keep width as the larger dimension
		if (width < height)
		{
			// The engine always gets landscape sizes: 480x800 becomes 800x480.
			int temp = width;
			width = height;
			height = temp;
		}
		
		// Fixed height for Kindle Fire
		if (Build.MODEL.equals("Kindle Fire"))
		{
			// Set after the swap, so a Kindle Fire always reports height 580 whatever the surface
			// gives.
			height = 580;
		}
		
		// Keep the largest dimensions seen on Amazon Kindle
		if (isAmazonKindle())
		{
			// Sizes only grow: after 1024x600 and then 1024x552, the engine still gets 1024x600.
			maxWidth  = Math.max(width, maxWidth);
			maxHeight = Math.max(height, maxHeight);
			width  = maxWidth;
			height = maxHeight;
		}

		// Obtain metrics
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Runs once per renderer object, even when the GL surface is recreated.
		if (!initialized)
		{
			initRenderer(gl, dm);
			initialized = true;
		}

		// Notify the engine
		JniWrapper.onResumeRender(width, height, dm.xdpi, dm.ydpi);
		// This callback runs on the GL thread. The resume is posted to the UI thread and passes
		// only because onResumeRender has already set rendering.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				JniWrapper.onResume();
			}
		});
	}

	/*
	 * One-time render initialization hook.
	 */
	private void initRenderer(GL10 gl, DisplayMetrics dm)
	{
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		JniWrapper.onDraw();
	}
}
