/*
 * Static bridge between the Java side and the native library "hal", which init loads before
 * handing it the log tag, so init must run before any native method is called. Two flags order the
 * lifecycle: onResumeRender sets rendering, onResume is forwarded only once rendering is set, and
 * onPause and onPauseRender clear them again. onDraw forwards only while rendering and onTimer
 * only while resumed. The remaining natives carry results from platform services, such as network,
 * HTTP, billing, ads and cloud saves, back to the engine.
 */
package com.engine;

import android.app.Activity;

/**
 * A class for contain all native methods
 * in one place.
 */
public class JniWrapper
{
	/**
	 * True from a forwarded onResume until the next onPause; it gates timer ticks and blocks
	 * onResumeRender while set.
	 */
	private static boolean resumed   = false;
	/**
	 * True from a forwarded onResumeRender until onPauseRender; draws are forwarded only while it
	 * is set, and onResume needs it.
	 */
	private static boolean rendering = false;

	public static void init()
	{
		// On Android this loads libhal.so; without it every native call below fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("hal");
		nativeInit(Log.getTag());
	}

	private static native void nativeInit(String tag);

	public static void onResume()
	{
		// A call before any render resume is dropped, and so is a second call while already
		// resumed, so nativeResume runs once per pause cycle.
		if ((!resumed) && rendering)
		{
			resumed = true;
			nativeResume();
		}
	}
	private static native void nativeResume();

	public static void onPause()
	{
		// The flag is cleared and nativePause is called even when the engine is already paused.
		resumed = false;
		nativePause();
	}
	private static native void nativePause();

	public static void onRestart()
	{
		nativeRestart();
	}
	private static native void nativeRestart();

	public static native void nativeLowMemory();

	public static void onResumeRender(float width, float height, float xDpi, float yDpi)
	{
		// Both flags must be clear: after onPauseRender, while resumed is still set, a new surface
		// size is not forwarded until onPause runs.
		if ((!rendering) && (!resumed))
		{
			rendering = true;
			nativeResumeRender(width, height, xDpi, yDpi);
		}
	}
	private static native void nativeResumeRender(float width, float height, float xDpi, float yDpi);

	public static void onPauseRender()
	{
		rendering = false;
		nativePauseRender();
	}
	private static native void nativePauseRender();

	public static native void nativeDestroy();

	public static void onDraw()
	{
		// Frames that arrive outside a render-resume and render-pause pair never reach the engine.
		if (rendering)
		{
			nativeDraw();
		}
	}
	private static native void nativeDraw();

	public static native void nativeInput(long time, int[] type, float[] x, float[] y);

	public static native void nativeBack();

	public static void onTimer(int timerId)
	{
		// Ticks that arrive while paused are dropped, not queued.
		if (resumed)
		{
			nativeTimer(timerId);
		}
	}
	private static native void nativeTimer(int timerId);

	public static native void nativeMediaComplete(int mediaId);

	public static native String nativeGetParam(String key);

	public static native void nativeNetStatus(boolean connected);

	public static native void nativeHttpResponse(int httpRequestId, boolean isSuccess, String response);

	public static native void nativeHttpDownload(boolean isSuccess, String url, String fileName);

	public static native void nativeHttpDownloadProgress(String url, int received, int total);

	public static native void nativeProfile(boolean isSuccess);

	public static native void nativeFbSession(boolean isSuccess);

	public static native void nativeFbInfo(boolean isSuccess, String userId, String name, String picture);

	public static native void nativeFbFriends(boolean isSuccess, String[] ids, String[] names, String[] pictures);

	public static native void nativeFbInvite(boolean isSuccess, String[] ids);

	public static native void nativeFbSetScore(boolean isSuccess);

	public static native void nativeFbScores(boolean isSuccess, String[] ids, String[] names, int[] scores);

	public static native void nativeFbGetAchievements(boolean isSuccess, String[] achievementIds);

	public static native void nativeFbSetAchievement(boolean isSuccess, String achievementId);

	public static native void nativeFbDelAchievement(boolean isSuccess, String achievementId);

	public static native void nativeFbSendRequests(boolean isSuccess, String[] ids, long requestId);

	public static native void nativeFbGetRequestsIds(boolean isSuccess, String[] ids, String[] senderNames, String[] senderIds, String[] messages);

	public static native void nativeFbGetRequests(boolean isSuccess, String[] ids, String[] senderNames, String[] senderIds, String[] datas);

	public static native void nativeFbDelRequest(boolean isSuccess, String id);

	public static native void nativePlayCenterSession(boolean isSuccess);

	public static native void nativePlayCenterAchievement(boolean isSuccess, String achievementId);

	public static native void nativeGameCircleSession(boolean isSuccess);

	public static native void nativeGameCircleAchievement(boolean isSuccess, String achievementId);

	public static native boolean nativeBilling(boolean isSuccess, String sku, String purchaseJsonString, String signatureString);

	public static native void nativeBillingDirect(int status, int id);

	public static native void nativeBillingInfo(boolean isSupported, String[] skus, String[] prices);

	public static native void nativeOfferwallResult(boolean isFinished, String message);

	public static native void nativeCloudSaveLoadResult(byte[] data, byte[] header);

	public static native void nativeCloudSaveUpdateResult(boolean isSuccess);

	public static native void nativeConsole(String command);

	public static native void nativeVungleVideoOfferResult(boolean isFinished);

	public static native void nativeUnityAdsVideoOfferResult(boolean isFinished);

	public static native void nativeConstruct(Activity activity, String appVersion, String appFile,
			long apkAssets, long apkSize, String internalPath, String externalPath, 
			String locale, String country, String encodedImei, String model,
			String manufacturer);

	public static native void nativeInputText(boolean isFinished, String text);
}
