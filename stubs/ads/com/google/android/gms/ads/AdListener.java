/*
 * Stand-in for the ad service's listener: the callbacks the banner reports to, doing nothing
 * unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}
}
