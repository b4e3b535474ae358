// Stand-in for the Google Mobile Ads SDK (not served here): only the members MainActivity calls.
// No network, no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	public static void initialize(Context context, String appId) {
	}
}
