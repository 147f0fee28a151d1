// Stand-in for the ad SDK's banner size; only the size that the game asks for.
package com.google.ads;

public class AdSize
{
	/**
	 * Carries no width or height, unlike the SDK's BANNER of 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize();
}
