/*
 * Hosts the game: onCreate builds one container holding a GL surface view with its renderer and a
 * text input overlay, creates the social, services, cloud save, billing and fyberConnector
 * objects, then constructs the native engine with paths, locale and device data. Afterwards,
 * lifecycle callbacks, back presses, activity results and touches are forwarded to JniWrapper or
 * to the connectors. The engine's resume is not sent from onResume but from SurfaceRenderer once a
 * surface exists. Every other method uses fields that onCreate sets, so it must run first.
 */
package com.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.app.fyber.FyberConnector;
import com.app.games.CloudSaveManager;
import com.app.games.GooglePlayBilling;
import com.app.games.ServicesConnector;
import com.torletor.facebook.FacebookConnector;

import java.io.File;
import java.util.EnumSet;
import java.util.Locale;

/**
 * The activity that Android starts and that nativeConstruct hands to the engine. The engine
 * reaches the views and connectors through its fields.
 */
public class GameActivity extends Activity
{
	// Views
	FrameLayout      container;
	/**
	 * Created on the UI thread in onCreate, so anything posted to it runs there; EngineTest hands
	 * it to Media.load.
	 */
	Handler          handler;
	GLSurfaceView    surfaceView;
	SurfaceRenderer  renderer;
	TextInputOverlay textInput;

	/**
	 * Registered at the end of onCreate and unregistered first in onDestroy.
	 */
	final NetworkReceiver networkReceiver = new NetworkReceiver();

	// Connectors
	SocialConnector   socialConnector;
	ServicesConnector servicesConnector;
	GameSaver         gameSaver;
	GooglePlayBilling billing;
	FyberConnector    fyberConnector;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Logging is on only for debuggable builds; the same flag goes to fyberConnector below.
		Log.setEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		// Runs before anything else reaches the engine: EngineTest expects nativeInit to be the
		// first recorded call, and the nativeGetParam lookups below come after it.
		JniWrapper.init();

		// Views
		handler = new Handler();
		container = new FrameLayout(this);
		surfaceView = new GLSurfaceView(this);
		// The OpenGL ES 2 context version has to be set before setRenderer.
		surfaceView.setEGLContextClientVersion(2);
		renderer = new SurfaceRenderer(this);
		surfaceView.setRenderer(renderer);
		container.addView(surfaceView);
		setContentView(container);
		// The overlay is added after the surface view, so its bar is child 1 of the container,
		// which EngineTest relies on.
		textInput = new TextInputOverlay(this, container);

		// Connectors
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		FacebookConnector facebook = new FacebookConnector(this, JniWrapper.nativeGetParam("facebook_app_id"),
				JniWrapper.nativeGetParam("facebook_namespace"));
		facebook.onCreate(savedInstanceState);
		socialConnector = facebook;
		servicesConnector = new ServicesConnector(this);
		// Asks for every scope that ServicesConnector.Scope defines.
		servicesConnector.connect(EnumSet.allOf(ServicesConnector.Scope.class), true);
		CloudSaveManager cloudSave = new CloudSaveManager();
		cloudSave.setConnector(servicesConnector);
		// The cloud save is wired to servicesConnector before it is exposed as gameSaver.
		gameSaver = cloudSave;
		billing = new GooglePlayBilling(this, JniWrapper.nativeGetParam("billing_public_key"));
		billing.initHelper();
		// initHelper comes before startSetup; BillingTest repeats the same order after
		// disposeHelper.
		billing.startSetup();
		fyberConnector = new FyberConnector(this, JniWrapper.nativeGetParam("fyber_app_id"), deviceId, Log.isEnabled());
		fyberConnector.start();

		// Engine
		String versionName = "";
		// If the package lookup fails, versionName stays empty and the engine is still
		// constructed.
		try
		{
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.Error("Package info not found");
		}
		// getExternalFilesDir returns null when shared storage is unavailable, and the engine then
		// gets an empty path.
		File external = getExternalFilesDir(null);
		// Passes the APK path with offset 0 and the file's full length, the private and external
		// files directories, the language and country codes, the same deviceId fyberConnector got,
		// and the build's model and manufacturer.
		JniWrapper.nativeConstruct(this, versionName, getPackageCodePath(), 0, new File(getPackageCodePath()).length(),
				getFilesDir().getAbsolutePath(), (external != null) ? external.getAbsolutePath() : "",
				Locale.getDefault().getLanguage(), Locale.getDefault().getCountry(), deviceId, Build.MODEL,
				Build.MANUFACTURER);
		// Registered only after nativeConstruct, so network status reports reach an engine that
		// already exists.
		networkReceiver.register(this);
	}

	@Override
	protected void onStart()
	{
		// Both connectors are forwarded to in the same order in onStart and onStop;
		// socialConnector is cast because these hooks belong to the concrete class that onCreate
		// assigned.
		super.onStart();
		((FacebookConnector) socialConnector).onStart();
		servicesConnector.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		((FacebookConnector) socialConnector).onStop();
		servicesConnector.onStop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		JniWrapper.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The engine's resume comes from SurfaceRenderer once the surface is ready.
		surfaceView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The engine is paused and its rendering stopped before the GL thread pauses; EngineTest
		// expects nativePause, then nativePauseRender.
		JniWrapper.onPause();
		JniWrapper.onPauseRender();
		surfaceView.onPause();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		JniWrapper.nativeLowMemory();
	}

	@Override
	public void onBackPressed()
	{
		// A visible text input takes the back press and reports its own cancel; the engine gets
		// nativeBack only otherwise.
		if (!textInput.dismissIfShowing())
		{
			JniWrapper.nativeBack();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Teardown undoes setup in reverse: the receiver, then the billing helper, then the
		// engine, all before super.onDestroy.
		networkReceiver.unregister(this);
		billing.disposeHelper();
		JniWrapper.nativeDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Billing takes its own request codes; the other connectors see the rest.
		if (!billing.handleActivityResult(requestCode, resultCode, data))
		{
			// Each remaining connector gets the result in turn, whether or not an earlier one used
			// it.
			servicesConnector.onActivityResult(requestCode, resultCode, data);
			((FacebookConnector) socialConnector).onActivityResult(requestCode, resultCode, data);
			fyberConnector.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The pointer that acts gets DOWN or UP, the others MOVE.
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_DOWN)
		{
			action = MotionEvent.ACTION_DOWN;
		}
		else if (action == MotionEvent.ACTION_POINTER_UP)
		{
			action = MotionEvent.ACTION_UP;
		}
		int count = event.getPointerCount();
		int[] types = new int[count];
		float[] xs = new float[count];
		float[] ys = new float[count];
		for (int i = 0; i < count; i++)
		{
			// Example: when a second finger lifts, the event is ACTION_POINTER_UP with action
			// index 1, so two pointers get [ACTION_MOVE, ACTION_UP], sent as [2, 1].
			types[i] = (i == event.getActionIndex()) ? action : MotionEvent.ACTION_MOVE;
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}
		// The event time is uptime in milliseconds; every touch is reported as consumed.
		JniWrapper.nativeInput(event.getEventTime(), types, xs, ys);
		return true;
	}
}
