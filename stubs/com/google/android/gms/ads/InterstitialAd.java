// Stand-in for the Google Mobile Ads SDK, which is not served here: no ad network is reached.
// With no network, every requested ad counts as loaded; showing it uses it up until the next load.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean mLoaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void loadAd(AdRequest request) { mLoaded = true; }

    public boolean isLoaded() { return mLoaded; }

    public void show() { mLoaded = false; }
}
