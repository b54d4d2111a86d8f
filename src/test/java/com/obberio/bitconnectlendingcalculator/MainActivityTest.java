/*
 * Robolectric tests for MainActivity's tabs, the ad cover it shows on resume, the store link of
 * its remove-ads button and the rating prompt's thresholds. Events the activity reports are read
 * back from the Android log under the Statistic tag; events is also used by ForecastTest. The ad
 * tests use real sleeps followed by running the main looper, so they take several seconds.
 */
package com.obberio.bitconnectlendingcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Messages logged under Statistic, in the order they were logged.
     */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Statistic")) {
            events.add(item.msg);
        }
        return events;
    }

    private static BottomNavigationView nav(MainActivity activity) {
        return activity.findViewById(R.id.bottom_navigation_mode);
    }

    /**
     * Looks up the platform fragment manager's fragment in the R.id.fragment container, which the
     * tabs swap.
     */
    private static Object shownFragment(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Waits out the 2 s that onResume gives the ad, then runs what its thread posted. */
    private static void waitForAd() throws InterruptedException {
        // 2300 ms leaves 300 ms beyond the 2 s delay; idle then runs what the ad thread posted to
        // the main looper.
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startOpensDailyTabAndReportsIt() {
        // A saved amount gives the daily tab data to show.
        RuntimeEnvironment.getApplication().getSharedPreferences("InMemory", 0).edit().putInt("new_editTextAmount", 100).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(shownFragment(activity) instanceof FragmentDaily);
        assertTrue(nav(activity).getMenu().findItem(R.id.action_daily).isChecked());
        assertTrue(events().contains("start_app"));
        assertTrue(events().contains("open_table_d"));
    }

    @Test
    public void tabsSwapFragmentsAndNextStartReopensTheLast() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        nav(activity).setSelectedItemId(R.id.action_monthly);
        // setSelectedItemId calls the selection listener; idle lets the fragment swap finish
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof FragmentMonthly);
        assertTrue(nav(activity).getMenu().findItem(R.id.action_monthly).isChecked());

        nav(activity).setSelectedItemId(R.id.action_yearly);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownFragment(activity) instanceof FragmentYearly);

        // The last tab outlives the first activity: a new one opens on yearly with its item
        // checked.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shownFragment(again) instanceof FragmentYearly);
        assertTrue(nav(again).getMenu().findItem(R.id.action_yearly).isChecked());
    }

    @Test
    public void resumeCoversScreenWhileAdLoadsAndEveryFourthShowsIt() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View loading = controller.get().findViewById(R.id.loadingLay);
        // The loading cover is up right after the first resume.
        assertEquals(View.VISIBLE, loading.getVisibility());

        // These two resumes, with the one in setup, make three; once the delay runs out the cover
        // is down and no ad was shown.
        controller.pause().resume();
        controller.pause().resume();
        waitForAd();
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertFalse(events().contains("show_ads"));

        // Leaving within the 2 s shows no ad over what comes next; the next resume shows it.
        controller.pause().resume();
        // The fourth resume raises the cover again.
        assertEquals(View.VISIBLE, loading.getVisibility());
        controller.pause();
        waitForAd();
        // Even once the delay has passed, a paused activity logs no show_ads.
        assertFalse(events().contains("show_ads"));
        // The next resume shows the ad and logs show_ads once its delay runs out.
        controller.resume();
        waitForAd();
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertTrue(events().contains("show_ads"));
    }

    /**
     * Depth-first search of the view tree for the first Button labelled exactly "Remove ads";
     * returns null if there is none.
     */
    private static Button findRemoveAds(View view) {
        if (view instanceof Button && ((Button) view).getText().toString().equals("Remove ads")) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findRemoveAds(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void removeAdsOpensStoreLinkOrWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Button removeAds = findRemoveAds(activity.getWindow().getDecorView());

        removeAds.performClick();
        // Without activity checks, Robolectric records the market: intent as started even though
        // no app is registered for it.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.calculatorpro", market.getDataString());

        // With activities checked, only the web page has a handler.
        String page = "https://play.google.com/store/apps/details?id=com.example.calculatorpro";
        // Only the https page gets a handler. With checks on, the market: intent throws
        // ActivityNotFoundException and the button falls back to the page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(app).checkActivities(true);
        removeAds.performClick();
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static boolean rateDialogShown(MainActivity activity) {
        // The latest alert dialog may be left over from an earlier call, so it must also still be
        // showing to count.
        RateThisApp.showRateDialogIfNeeded(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }

    private static void installedDaysAgo(int days) {
        RuntimeEnvironment.getApplication().getSharedPreferences("RateThisApp", 0).edit()
                .putLong("install_date", System.currentTimeMillis() - days * 24L * 60 * 60 * 1000).commit();
    }

    @Test
    public void rateDialogWaitsForFiveDaysAndTwentyStartsUntilDeclined() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With the start counted when the activity was created, these calls bring the count to 20.
        for (int i = 0; i < 19; i++) {
            RateThisApp.onCreate(app);
        }
        installedDaysAgo(4);
        // 4 days is under the 5-day minimum.
        assertFalse(rateDialogShown(activity));

        installedDaysAgo(5);
        assertTrue(rateDialogShown(activity));
        // Later stores nothing, so the next check shows the dialog again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rateDialogShown(activity));
        // No thanks sets opt_out, so no dialog shows even though both thresholds hold.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rateDialogShown(activity));

        // Five days after install, 19 starts are not enough.
        app.getSharedPreferences("RateThisApp", 0).edit().clear().commit();
        // After clearing, no activity is created, so only these 19 calls count.
        for (int i = 0; i < 19; i++) {
            RateThisApp.onCreate(app);
        }
        installedDaysAgo(5);
        assertFalse(rateDialogShown(activity));
    }
}
