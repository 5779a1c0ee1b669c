package com.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher: starts GameActivity under Robolectric with the engine stand-in and prints the
 * engine's record. Robolectric starts no GL thread, so the launcher plays its part on the renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void run()
	{
		ShadowJniWrapper.reset();
		BillingService store = new BillingService(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", BillingService.class.getName()), store);
		ShadowJniWrapper.settings.put("facebook_app_id", "launcher-app");
		ShadowJniWrapper.settings.put("facebook_namespace", "game");
		ShadowJniWrapper.settings.put("fyber_app_id", "launcher-fyber");
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create().start().resume();
		GameActivity activity = controller.get();
		// Unlike GLSurfaceView, which calls the renderer from its own GL thread with live GL
		// objects, these calls run on the test thread with null for each, sized 480 by 800.
		activity.renderer.onSurfaceCreated(null, null);
		activity.renderer.onSurfaceChanged(null, 480, 800);
		shadowOf(Looper.getMainLooper()).idle();
		activity.renderer.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("billing available: " + activity.billing.isBillingAvailable());
		activity.finish();
		controller.pause().stop().destroy();
	}
}
