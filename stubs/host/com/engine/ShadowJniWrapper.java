package com.engine;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the engine's native library "hal": a Robolectric shadow of JniWrapper. Each native
 * method that the Java code calls is recorded in order as "name(arguments)" and printed.
 * nativeGetParam answers from the settings that the host fills.
 */
@Implements(JniWrapper.class)
public class ShadowJniWrapper
{
	public static final List<String> calls = new ArrayList<String>();
	public static final Map<String, String> settings = new HashMap<String, String>();

	/**
	 * Clears the record and the settings, and the engine's gating flags, between tests.
	 */
	public static void reset()
	{
		calls.clear();
		settings.clear();
		ReflectionHelpers.setStaticField(JniWrapper.class, "resumed", false);
		ReflectionHelpers.setStaticField(JniWrapper.class, "rendering", false);
	}

	/**
	 * The last recorded call of that name, or null.
	 */
	public static String last(String name)
	{
		for (int i = calls.size() - 1; i >= 0; i--)
		{
			// Matching the name plus "(" keeps a query for nativeFbGetRequests from returning a
			// nativeFbGetRequestsIds call.
			if (calls.get(i).startsWith(name + "("))
			{
				return calls.get(i);
			}
		}
		return null;
	}

	private static void record(String name, Object... args)
	{
		String text = Arrays.deepToString(args);
		// Strips the outer brackets of deepToString's list: arguments "a" and 3 give "nativeX(a,
		// 3)", nested arrays print their elements, and no arguments give "nativeX()".
		String call = name + "(" + text.substring(1, text.length() - 1) + ")";
		calls.add(call);
		System.out.println(call);
	}

	@Implementation
	protected static void nativeInit(String tag) { record("nativeInit", tag); }

	@Implementation
	protected static void nativeResume() { record("nativeResume"); }

	@Implementation
	protected static void nativePause() { record("nativePause"); }

	@Implementation
	protected static void nativeRestart() { record("nativeRestart"); }

	@Implementation
	protected static void nativeLowMemory() { record("nativeLowMemory"); }

	@Implementation
	protected static void nativeResumeRender(float width, float height, float xDpi, float yDpi) { record("nativeResumeRender", width, height, xDpi, yDpi); }

	@Implementation
	protected static void nativePauseRender() { record("nativePauseRender"); }

	@Implementation
	protected static void nativeDestroy() { record("nativeDestroy"); }

	@Implementation
	protected static void nativeDraw() { record("nativeDraw"); }

	@Implementation
	protected static void nativeInput(long time, int[] type, float[] x, float[] y) { record("nativeInput", time, type, x, y); }

	@Implementation
	protected static void nativeBack() { record("nativeBack"); }

	@Implementation
	protected static void nativeTimer(int timerId) { record("nativeTimer", timerId); }

	@Implementation
	protected static void nativeMediaComplete(int mediaId) { record("nativeMediaComplete", mediaId); }

	@Implementation
	protected static String nativeGetParam(String key)
	{
		record("nativeGetParam", key);
		// A key the host did not put gives null.
		return settings.get(key);
	}

	@Implementation
	protected static void nativeNetStatus(boolean connected) { record("nativeNetStatus", connected); }

	@Implementation
	protected static void nativeFbSession(boolean isSuccess) { record("nativeFbSession", isSuccess); }

	@Implementation
	protected static void nativeFbInfo(boolean isSuccess, String userId, String name, String picture) { record("nativeFbInfo", isSuccess, userId, name, picture); }

	@Implementation
	protected static void nativeFbFriends(boolean isSuccess, String[] ids, String[] names, String[] pictures) { record("nativeFbFriends", isSuccess, ids, names, pictures); }

	@Implementation
	protected static void nativeFbInvite(boolean isSuccess, String[] ids) { record("nativeFbInvite", isSuccess, ids); }

	@Implementation
	protected static void nativeFbSetScore(boolean isSuccess) { record("nativeFbSetScore", isSuccess); }

	@Implementation
	protected static void nativeFbScores(boolean isSuccess, String[] ids, String[] names, int[] scores) { record("nativeFbScores", isSuccess, ids, names, scores); }

	@Implementation
	protected static void nativeFbGetAchievements(boolean isSuccess, String[] achievementIds) { record("nativeFbGetAchievements", isSuccess, achievementIds); }

	@Implementation
	protected static void nativeFbSetAchievement(boolean isSuccess, String achievementId) { record("nativeFbSetAchievement", isSuccess, achievementId); }

	@Implementation
	protected static void nativeFbDelAchievement(boolean isSuccess, String achievementId) { record("nativeFbDelAchievement", isSuccess, achievementId); }

	@Implementation
	protected static void nativeFbSendRequests(boolean isSuccess, String[] ids, long requestId) { record("nativeFbSendRequests", isSuccess, ids, requestId); }

	@Implementation
	protected static void nativeFbGetRequestsIds(boolean isSuccess, String[] ids, String[] senderNames, String[] senderIds, String[] messages) { record("nativeFbGetRequestsIds", isSuccess, ids, senderNames, senderIds, messages); }

	@Implementation
	protected static void nativeFbGetRequests(boolean isSuccess, String[] ids, String[] senderNames, String[] senderIds, String[] datas) { record("nativeFbGetRequests", isSuccess, ids, senderNames, senderIds, datas); }

	@Implementation
	protected static void nativeFbDelRequest(boolean isSuccess, String id) { record("nativeFbDelRequest", isSuccess, id); }

	@Implementation
	protected static void nativePlayCenterSession(boolean isSuccess) { record("nativePlayCenterSession", isSuccess); }

	@Implementation
	protected static void nativePlayCenterAchievement(boolean isSuccess, String achievementId) { record("nativePlayCenterAchievement", isSuccess, achievementId); }

	@Implementation
	protected static boolean nativeBilling(boolean isSuccess, String sku, String purchaseJsonString, String signatureString)
	{
		record("nativeBilling", isSuccess, sku, purchaseJsonString, signatureString);
		// Answers true for every purchase, whatever its success flag, sku, JSON or signature.
		return true;
	}

	@Implementation
	protected static void nativeBillingDirect(int status, int id) { record("nativeBillingDirect", status, id); }

	@Implementation
	protected static void nativeBillingInfo(boolean isSupported, String[] skus, String[] prices) { record("nativeBillingInfo", isSupported, skus, prices); }

	@Implementation
	protected static void nativeCloudSaveLoadResult(byte[] data, byte[] header) { record("nativeCloudSaveLoadResult", data, header); }

	@Implementation
	protected static void nativeCloudSaveUpdateResult(boolean isSuccess) { record("nativeCloudSaveUpdateResult", isSuccess); }

	@Implementation
	protected static void nativeConstruct(Activity activity, String appVersion, String appFile, long apkAssets, long apkSize,
			String internalPath, String externalPath, String locale, String country, String encodedImei, String model,
			String manufacturer)
	{
		// Records the activity only as its class name.
		record("nativeConstruct", activity.getClass().getName(), appVersion, appFile, apkAssets, apkSize, internalPath,
				externalPath, locale, country, encodedImei, model, manufacturer);
	}

	@Implementation
	protected static void nativeInputText(boolean isFinished, String text) { record("nativeInputText", isFinished, text); }
}
