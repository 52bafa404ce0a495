/*
 * onCreate drops its delegate, which thus never hears of ad events, unlike the real SDK.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Chartboost ad service, which is not rebuilt here: it reaches no network and
 * shows no ad. It logs each call it gets under the tag "Chartboost".
 */
public class Chartboost
{
	private static final String TAG = "Chartboost";
	private static Chartboost shared;
	
	public static Chartboost sharedChartboost()
	{
		if(shared == null) shared = new Chartboost();
		return shared;
	}
	
	public void onCreate(Activity activity, String appId, String appSignature, Object delegate)
	{
		Log.d(TAG, "onCreate " + appId);
	}
	
	public void startSession()
	{
		Log.d(TAG, "startSession");
	}
	
	public void showInterstitial()
	{
		Log.d(TAG, "showInterstitial");
	}
	
	public void onStart(Activity activity)
	{
		Log.d(TAG, "onStart");
	}
	
	public void onStop(Activity activity)
	{
		Log.d(TAG, "onStop");
	}
	
	/** No ad is ever shown, so Back is never consumed. */
	public boolean onBackPressed()
	{
		Log.d(TAG, "onBackPressed");
		return false;
	}
}
