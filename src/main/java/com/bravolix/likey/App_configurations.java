/*
 * Static, mutable switches for interstitial and banner ads, plus the ids handed to the ad
 * services.
 */
package com.bravolix.likey;

/**
 * Switches and ids of the ad services. The ids are placeholders.
 */
public class App_configurations
{
	public static boolean showInterstitials = true;
	public static String cbAppID = "chartboost-app-id";
	public static String cbAppSig = "chartboost-app-signature";
	
	public static boolean showAdBanner = true;
	public static String moPubBannerID = "mopub-banner-id";
}
