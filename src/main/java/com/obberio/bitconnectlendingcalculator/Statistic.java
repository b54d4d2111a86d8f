package com.obberio.bitconnectlendingcalculator;

import android.content.Context;
import android.util.Log;

/**
 * Reports usage events by name. No analytics service is reached from here, so each event goes to
 * the Android log under the tag "Statistic".
 */
public class Statistic {

    public static void SendStart(String event, Context context) {
        Log.i("Statistic", event);
    }
}
