/*
 * Decides when to ask for a rating from two values kept in the private "RateThisApp" preferences:
 * the time of the first onCreate call and a running count of onCreate calls. init must set the
 * thresholds before showRateDialogIfNeeded runs, because that method reads them from the static
 * config. The dialog's buttons store an opt-out flag that makes every later check return early.
 */
package com.obberio.bitconnectlendingcalculator;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once enough days have passed since the first start and the app
 * has been started often enough. Rating or declining ends the asking; "later" only closes the
 * dialog.
 */
public class RateThisApp {

    /**
     * Milliseconds in one day, used to turn elapsed time into whole days.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Shared by every call; showRateDialogIfNeeded reads its thresholds, so init has to run first.
     */
    private static Config mConfig;

    /**
     * Minimum whole days since the first start and minimum number of starts; both must be reached
     * before the dialog shows.
     */
    public static class Config {
        private final int mDays;
        private final int mLaunches;

        public Config(int days, int launches) {
            mDays = days;
            mLaunches = launches;
        }
    }

    /**
     * Replaces any earlier config, so the last call wins.
     */
    public static void init(Config config) { mConfig = config; }

    /**
     * onCreate, the check and both button handlers use this one file, so their key names must
     * match.
     */
    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
    }

    /** Keeps the time of the first start and counts the starts. */
    public static void onCreate(Context context) {
        SharedPreferences settings = getSettings(context);
        SharedPreferences.Editor editor = settings.edit();
        // Only the first call writes the date, so later starts keep measuring from it; clearing
        // the file restarts the wait.
        if (!settings.contains("install_date")) {
            editor.putLong("install_date", System.currentTimeMillis());
        }
        // Counts up from 0, so 19 earlier calls leave 19 and the next one makes 20.
        editor.putInt("launch_times", settings.getInt("launch_times", 0) + 1);
        // apply updates the in-memory preferences at once, so a check right after already sees the
        // new count.
        editor.apply();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        final SharedPreferences settings = getSettings(context);
        // Integer division truncates, so 4.9 days counts as 4; with no stored date the default is
        // now, giving 0 days.
        long days = (System.currentTimeMillis() - settings.getLong("install_date", System.currentTimeMillis())) / DAY_MILLIS;
        // Any one of opt-out, too few days or too few starts skips the dialog; with thresholds 5
        // and 20, day 5 with 19 starts still returns here.
        if (settings.getBoolean("opt_out", false) || days < mConfig.mDays || settings.getInt("launch_times", 0) < mConfig.mLaunches) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before leaving for the store, so the dialog stays
                        // away whichever link opens.
                        settings.edit().putBoolean("opt_out", true).apply();
                        String id = context.getPackageName();
                        // The market: link needs an app that handles it; without one,
                        // startActivity throws and the https page opens instead.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                        }
                    }
                })
                .setNegativeButton(R.string.rate_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining stores the same flag as rating.
                        settings.edit().putBoolean("opt_out", true).apply();
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .show();
    }
}
