// Stand-in for the ad SDK's banner view, which this repository does not hold: an empty layout
// that loads and shows no ads and uses no network.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout
{
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
	}

	public void loadAd(AdRequest request)
	{
	}

	/**
	 * Does nothing here, where the SDK's destroy releases the banner's web view.
	 */
	public void destroy()
	{
	}
}
