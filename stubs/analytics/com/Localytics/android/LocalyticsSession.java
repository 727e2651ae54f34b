package com.Localytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Localytics analytics SDK, which no registry here serves. It has only the
 * members that Main calls; each logs its call and nothing is sent anywhere.
 */
public class LocalyticsSession
	{
	static final String TAG = "LocalyticsSession";

	public LocalyticsSession(Context context, String appKey)
		{
		Log.i(TAG, "new session for " + appKey);
		}

	public void open()
		{
		Log.i(TAG, "open");
		}

	public void upload()
		{
		Log.i(TAG, "upload");
		}

	public void tagEvent(String event)
		{
		Log.i(TAG, "tagEvent " + event);
		}

	public void close()
		{
		Log.i(TAG, "close");
		}
	}
