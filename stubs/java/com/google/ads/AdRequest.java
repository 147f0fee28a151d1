// Stand-in for the ad SDK's request: a generic request with nothing in it.
package com.google.ads;

public class AdRequest
{
}
