/*
 * Returns true on every fourth call to isShow, counting calls under "countstart" in the default
 * shared preferences so the count carries over between runs.
 */
package com.obberio.bitconnectlendingcalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Adsclass {

    private int mAdsCount = 4;
    private SharedPreferences mSettings;

    public Adsclass(Context context){mSettings = PreferenceManager.getDefaultSharedPreferences(context);}

    private int Get() { return mSettings.getInt("countstart", 1); }

    private void Set(int count){
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt("countstart", count);
        editor.apply();
    }

    /**
     * The count starts at 1: calls see 1, 2 and 3 (false), then 4 (true), then 8, 12 and so on.
     * Both branches increment it.
     */
    public boolean isShow() {
        if (Get()%mAdsCount == 0) {
            Set(Get() + 1);
            return true;
        }
        Set(Get() + 1);
        return false;
    }
}
