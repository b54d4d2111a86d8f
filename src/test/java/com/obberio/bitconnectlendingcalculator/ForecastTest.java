/*
 * Robolectric tests that seed the "InMemory" preferences, start MainActivity and check the HTML
 * forecast it loads into its WebView for the daily, monthly and yearly tabs. Each tab keeps its
 * values under its own key suffix, and the "mode" key picks the tab that opens. The settings tests
 * fill the dialog's fields, press its save button, then read back the toast, the stored
 * preferences and the rebuilt page. This shows which input is refused and that a refused save
 * keeps the old values.
 */
package com.obberio.bitconnectlendingcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {

    /**
     * The store the activity reads; 0 is the value of MODE_PRIVATE.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("InMemory", 0);
    }

    /** Saves one tab's values under its key suffix ("", "_m" or "_y") and opens that tab. */
    private static MainActivity start(int mode, String suffix, int amount, String rate, int reinvest, int term, String startDate) {
        // commit writes synchronously, so the values are in place before the activity is created.
        settings().edit()
                .putInt("mode", mode)
                .putInt("new_editTextAmount" + suffix, amount)
                .putString("new_editTextRate" + suffix, rate)
                .putInt("new_editTextDailyReinvestRate" + suffix, reinvest)
                .putInt("new_editTextLengthOfTerm" + suffix, term)
                .putString("new_editTextStartDate" + suffix, startDate)
                .commit();
        // setupActivity drives the activity through create, start and resume, so the page is built
        // when it returns.
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Holds the HTML passed most recently to loadDataWithBaseURL, so after a rebuild it shows the
     * new table.
     */
    private static ShadowWebView.LoadDataWithBaseURL page(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
    }

    /**
     * Tail of a row after its date cell: profit, the reinvested / paid-out split, the balance and
     * the running paid-out total. The empty style= attribute is matched literally.
     */
    private static String row(String profit, String split, String balance, String total) {
        return "<td>$" + profit + "</td><td>(" + split + ")</td><td>$" + balance + "</td><td style=>$" + total + "</td></tr>";
    }

    private static Dialog openSettings(MainActivity activity) {
        // The button opens the settings dialog of the tab on screen; getLatestDialog then picks it
        // up.
        activity.findViewById(R.id.button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void set(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private static void save(Dialog dialog) {
        // After the click, idle runs any work posted to the main looper, so the toast or rebuilt
        // page is there for the next assertion.
        dialog.findViewById(R.id.buttonset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dailyTableWaitsForAnAmount() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // With no amount saved, the start layout shows and the WebView stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layStart).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.webView).getVisibility());
    }

    @Test
    public void dailyTableCompoundsTheReinvestedShareAndMarksToday() throws Exception {
        // 100 at 1.5% a day, half reinvested, for 3 days from 1 Jan 2024.
        MainActivity activity = start(0, "", 100, "1.5", 50, 3, "01.01.2024");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());
        String html = page(activity).data;
        // Day 1: 1.5% of 100 is 1.50; 0.75 of it lifts the balance to 100.75 and the other 0.75 is
        // paid out.
        assertTrue(html.contains("01.01.2024</td>" + row("1.50", "0.75 / 0.75", "100.75", "0.75")));
        // Day 2 earns 1.5% of 100.75, which is 1.51125, shown as 1.51; the row expects a split of
        // 0.75 / 0.75, a balance of 101.50 and a total of 1.50.
        assertTrue(html.contains("02.01.2024</td>" + row("1.51", "0.75 / 0.75", "101.50", "1.50")));
        // A 3-day term stops after 3 Jan.
        assertFalse(html.contains("04.01.2024"));
        // Today's row id uses ddMMyyyy in the default locale, and the page carries a style rule
        // for that id.
        String today = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(new Date());
        assertTrue(html.contains("#d" + today + "{"));

        // The page loads jquery.min.js from the app's assets.
        assertEquals("file:///android_asset/", page(activity).baseUrl);
        // The script tag is relative, so it resolves against the asset base URL; reading one byte
        // proves the file ships with the app.
        assertTrue(html.contains("<script src=\"jquery.min.js\">"));
        try (InputStream jquery = activity.getAssets().open("jquery.min.js")) {
            assertTrue(jquery.read() >= 0);
        }
    }

    @Test
    public void dailyWeekendRowsAccrueNothingWhenSpinnerSaysSo() {
        // Spinner position 1 is the setting under which weekend rows accrue nothing.
        settings().edit().putInt("new_spinner", 1).commit();
        // 06.01.2024 is a Saturday.
        String html = page(start(0, "", 100, "1.5", 50, 3, "06.01.2024")).data;

        // Weekend rows get a grey style and a Weekend cell in place of the amounts; the row id and
        // anchor use ddMMyyyy.
        assertTrue(html.contains("<tr id =\"d06012024\"style=\"color:#afafb6;\" ><td><a name=\"06012024\"></a>06.01.2024</td><td></td><td>Weekend</td>"));
        assertTrue(html.contains("07.01.2024</td><td></td><td>Weekend</td>"));
        // Monday gives the numbers of a first day, since nothing accrued over the weekend and the
        // balance is still 100.
        assertTrue(html.contains("08.01.2024</td>" + row("1.50", "0.75 / 0.75", "100.75", "0.75")));
    }

    @Test
    public void dailySettingsRejectEmptyFieldsAndBadDatesThenSaveAndRebuild() {
        settings().edit().putInt("new_spinner", 1).commit();
        MainActivity activity = start(0, "", 250, "2", 10, 30, "05.02.2024");
        Dialog dialog = openSettings(activity);
        // The dialog opens filled with the saved values, including the spinner position.
        assertEquals("250", text(dialog, R.id.editTextAmount));
        assertEquals("2", text(dialog, R.id.editTextRate));
        assertEquals("05.02.2024", text(dialog, R.id.editTextStartDate));
        assertEquals("30", text(dialog, R.id.editTextLengthOfTerm));
        assertEquals("10", text(dialog, R.id.editTextDailyReinvestRate));
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.spinner)).getSelectedItemPosition());

        set(dialog, R.id.editTextAmount, "300");
        set(dialog, R.id.editTextRate, "");
        // An empty rate brings a toast naming the field, and nothing is saved: the stored amount
        // stays 250 although the field now says 300.
        save(dialog);
        assertEquals("Daily rate, % is empty", ShadowToast.getTextOfLatestToast());
        assertEquals(250, settings().getInt("new_editTextAmount", 0));

        set(dialog, R.id.editTextRate, "0.7");
        set(dialog, R.id.editTextStartDate, "2024-01-01");
        // A yyyy-MM-dd date is refused the same way.
        save(dialog);
        assertEquals("Start date must look like dd.MM.yyyy", ShadowToast.getTextOfLatestToast());
        assertEquals(250, settings().getInt("new_editTextAmount", 0));

        set(dialog, R.id.editTextStartDate, "01.01.2024");
        set(dialog, R.id.editTextDailyReinvestRate, "0");
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(0);
        // With every field valid, the dialog closes and every field is stored, the rate as its
        // typed text.
        save(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(300, settings().getInt("new_editTextAmount", 0));
        assertEquals("0.7", settings().getString("new_editTextRate", ""));
        assertEquals(0, settings().getInt("new_spinner", 1));
        // A rate of 0.7 earns 0.70 on 300, not the 0.69 of the double's binary expansion.
        assertTrue(page(activity).data.contains("01.01.2024</td>" + row("2.10", "0.00 / 2.10", "300.00", "2.10")));

        // A rate that is no number and a month past 12 are refused; a two-digit year is read
        // near today, and a rate with three decimals holds on every day.
        dialog = openSettings(activity);
        set(dialog, R.id.editTextRate, ".");
        // A lone dot is not empty, but it is refused as not a number, and the saved rate stays
        // 0.7.
        save(dialog);
        assertEquals("Daily rate, % must be a number, like 1.5", ShadowToast.getTextOfLatestToast());
        assertEquals("0.7", settings().getString("new_editTextRate", ""));
        set(dialog, R.id.editTextRate, "1.555");
        set(dialog, R.id.editTextStartDate, "01.13.2024");
        // Month 13 is refused rather than rolled over into the next year.
        save(dialog);
        assertEquals("Start date must look like dd.MM.yyyy", ShadowToast.getTextOfLatestToast());
        set(dialog, R.id.editTextStartDate, "01.01.24");
        set(dialog, R.id.editTextAmount, "10000");
        set(dialog, R.id.editTextLengthOfTerm, "2");
        // 01.01.24 is taken as 2024, so the table starts on 01.01.2024.
        save(dialog);
        String html = page(activity).data;
        // 1.555% of 10000 is 155.50 every day; with nothing reinvested the balance stays 10000.00
        // and the total reaches 311.00 on day 2.
        assertTrue(html.contains("01.01.2024</td>" + row("155.50", "0.00 / 155.50", "10000.00", "155.50")));
        assertTrue(html.contains("02.01.2024</td>" + row("155.50", "0.00 / 155.50", "10000.00", "311.00")));
    }

    @Test
    public void monthlyTableAddsMonthsAndItsDialogRebuildsIt() {
        // A monthly term of 2 rows starting on the last day of January.
        MainActivity activity = start(1, "_m", 100, "1.5", 50, 2, "31.01.2024");
        String html = page(activity).data;
        // Monthly row ids and anchors use MMyyyy.
        assertTrue(html.contains("<tr id =\"d012024\"> <td ><a name=\"012024\"></a>31.01.2024</td>" + row("1.50", "0.75 / 0.75", "100.75", "0.75")));
        // One month after 31 Jan lands on 29 Feb, the last day of February in the leap year 2024.
        assertTrue(html.contains("29.02.2024</td>" + row("1.51", "0.75 / 0.75", "101.50", "1.50")));

        Dialog dialog = openSettings(activity);
        assertEquals("100", text(dialog, R.id.editTextAmount));
        set(dialog, R.id.editTextLengthOfTerm, "");
        save(dialog);
        // In this tab the term field is labelled in months.
        assertEquals("Forecast, months is empty", ShadowToast.getTextOfLatestToast());

        set(dialog, R.id.editTextLengthOfTerm, "1");
        set(dialog, R.id.editTextRate, ",");
        save(dialog);
        // A lone comma is refused as not a number too.
        assertEquals("Monthly rate, % must be a number, like 1.5", ShadowToast.getTextOfLatestToast());
        set(dialog, R.id.editTextRate, "1.5");
        set(dialog, R.id.editTextStartDate, "31.13.2024");
        save(dialog);
        assertEquals("Start date must look like dd.MM.yyyy", ShadowToast.getTextOfLatestToast());
        set(dialog, R.id.editTextStartDate, "31.01.24");
        set(dialog, R.id.editTextAmount, "200");
        // Saved under the _m suffix: 200 at 1.5% with half reinvested gives 3.00, split 1.50 /
        // 1.50, and a balance of 201.50, and a 1-month term leaves out February.
        save(dialog);
        assertEquals(200, settings().getInt("new_editTextAmount_m", 0));
        html = page(activity).data;
        assertTrue(html.contains("31.01.2024</td>" + row("3.00", "1.50 / 1.50", "201.50", "1.50")));
        assertFalse(html.contains("29.02.2024"));
        // Opening the monthly dialog logs open_settings_m, which events reads back from the log.
        assertTrue(MainActivityTest.events().contains("open_settings_m"));
    }

    @Test
    public void yearlyTableAddsYearsAndItsDialogRebuildsIt() {
        // 1000 at 0.7% a year, 40% reinvested, for 2 years from 5 Mar 2024.
        MainActivity activity = start(2, "_y", 1000, "0.7", 40, 2, "05.03.2024");
        String html = page(activity).data;
        // Yearly row ids use only yyyy. 0.7% of 1000 is 7.00: 40% of it, 2.80, is reinvested and
        // 4.20 paid out.
        assertTrue(html.contains("<tr id =\"d2024\"> <td ><a name=\"2024\"></a>05.03.2024</td>" + row("7.00", "2.80 / 4.20", "1002.80", "4.20")));
        // The second year's row is dated 05.03.2025 and builds on the balance of 1002.80.
        assertTrue(html.contains("05.03.2025</td>" + row("7.01", "2.80 / 4.21", "1005.60", "8.41")));

        Dialog dialog = openSettings(activity);
        set(dialog, R.id.editTextStartDate, "5/3/2024");
        save(dialog);
        assertEquals("Start date must look like dd.MM.yyyy", ShadowToast.getTextOfLatestToast());
        // The refused slash date leaves the stored start date as it was.
        assertEquals("05.03.2024", settings().getString("new_editTextStartDate_y", ""));

        set(dialog, R.id.editTextStartDate, "01.01.30");
        set(dialog, R.id.editTextRate, ".");
        // The date is valid now, so the bad rate alone stops this save.
        save(dialog);
        assertEquals("Yearly rate, % must be a number, like 1.5", ShadowToast.getTextOfLatestToast());
        set(dialog, R.id.editTextRate, "0.7");
        // The row 01.01.2031 is the second year of a term that starts 01.01.2030, so 30 was read
        // as 2030.
        save(dialog);
        assertTrue(page(activity).data.contains("01.01.2031</td>"));
    }
}
