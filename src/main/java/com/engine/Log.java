package com.engine;

/**
 * This is a static class with methods to
 * output log messages. The main purpose of
 * this class is to avoid any logger if
 * control variable is set to false.
 */
public class Log
{
	/**
	 * Off by default; every output method below does nothing until setEnabled(true).
	 */
	private static boolean enabled = false;
	private static String  tag     = "Game";
	
	public static void setEnabled(boolean enabled)
	{
		Log.enabled = enabled;
	}
	
	public static boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * JniWrapper.init passes the tag read at that moment to native code.
	 */
	public static void setTag(String tag)
	{
		Log.tag = tag;
	}
	
	public static String getTag()
	{
		return tag;
	}
	
	public static void Error(String line)
	{
		if (enabled)
		{
			android.util.Log.e(tag, line);
		}
	}
	
	public static void Info(String line)
	{
		if (enabled)
		{
			android.util.Log.i(tag, line);
		}
	}
	
	public static void Debug(String line)
	{
		if (enabled)
		{
			android.util.Log.d(tag, line);
		}
	}
}
