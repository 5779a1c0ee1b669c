package com.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This is a broadcast receiver to detect
 * network status. It monitors every connectivity
 * change and sends a message to JNI whenever
 * the active network type changes.
 */
class NetworkReceiver extends BroadcastReceiver
{
	/**
	 * Null means no active network. register records the state first, so later broadcasts report
	 * only changes from it.
	 */
	private Integer networkType = null;
	
	/**
	 * Register as a connectivity change broadcast receiver
	 */
	void register(Context context)
	{
		// Update connection
		this.networkType = currentNetworkType(context);
		
		// Register for connectivity action
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * Unregister
	 */
	void unregister(Context context)
	{
		// Android throws IllegalArgumentException if the receiver is not registered.
		context.unregisterReceiver(this);
	}
	
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Integer networkType = currentNetworkType(context);
        if (networkType != this.networkType)
        {
        	this.networkType = networkType;
        	// Native code gets only connected or not; a switch between network types reports true
        	// again.
        	JniWrapper.nativeNetStatus(networkType != null);
        }
    }
    
    private Integer currentNetworkType(Context context)
    {
        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
        return (networkInfo != null) ? networkInfo.getType() : null;
    }
}
