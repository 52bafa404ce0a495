/*
 * The failure listener is dropped and never called, unlike the real banner when a load fails.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the MoPub banner view, which is not rebuilt here: it reaches no network and shows
 * no ad. It logs each call it gets under the tag "MoPubView".
 */
public class MoPubView extends FrameLayout
{
	public interface OnAdFailedListener
	{
		void OnAdFailed(MoPubView m);
	}
	
	private static final String TAG = "MoPubView";
	
	public MoPubView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setAdUnitId(String adUnitId)
	{
		Log.d(TAG, "setAdUnitId " + adUnitId);
	}
	
	public void loadAd()
	{
		Log.d(TAG, "loadAd");
	}
	
	public void setOnAdFailedListener(OnAdFailedListener listener)
	{
		Log.d(TAG, "setOnAdFailedListener");
	}
	
	public void forceRefresh()
	{
		Log.d(TAG, "forceRefresh");
	}
	
	public void destroy()
	{
		Log.d(TAG, "destroy");
	}
}
