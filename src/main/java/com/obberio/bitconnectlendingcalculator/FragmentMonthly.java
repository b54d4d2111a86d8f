/*
 * Builds a month-by-month lending forecast as an HTML table in a WebView, from values kept in a
 * private SharedPreferences file, and lets the user edit those values in a settings dialog.
 * onCreateView wires the views and calls BuildTable. BuildTable either shows the start layout when
 * the saved amount is zero, or computes one row per month and loads the page with jQuery from the
 * app's assets. The settings button opens OpenSettings, whose dialog validates the fields, writes
 * them back under the same keys and calls BuildTable again.
 */
package com.obberio.bitconnectlendingcalculator;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FragmentMonthly extends Fragment implements View.OnClickListener {


    private ImageView mSettingsButton;
    private View mView;
    private WebView mWebView;
    /**
     * Holds the row HTML of the current build; BuildTable empties it first, so rebuilding after a
     * settings change does not append to the old rows.
     */
    private StringBuffer result;
    /**
     * Formats dates for display, for row ids and for the default start date, always with a
     * four-digit year.
     */
    private SimpleDateFormat myFormat;
    private SimpleDateFormat parseFormat;
    /**
     * Start date parsed by BuildTable, then advanced one month per row; OpenSettings reads it for
     * its default date, so BuildTable must have run before the dialog opens.
     */
    private Calendar mDate;
    private SharedPreferences mSettings;
    private RelativeLayout mLayStart;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.table, null);
        mWebView = mView.findViewById(R.id.webView);
        mLayStart = mView.findViewById(R.id.layStart);
        mSettingsButton = mView.findViewById(R.id.button);
        mSettingsButton.setOnClickListener(this);
        result = new StringBuffer();
        // All settings live in this one preferences file under keys ending in _m; the dialog
        // writes and BuildTable reads the same keys.
        mSettings = mView.getContext().getSharedPreferences("InMemory", Context.MODE_PRIVATE);
        myFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        // Reads start dates: "yy" puts a two-digit year within 80 years before and 20 after today
        // and takes a four-digit one as written; not lenient, so a day or month out of range fails.
        parseFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        parseFormat.setLenient(false);
        // Built once on creation; later rebuilds come only from saving the settings dialog.
        BuildTable();
        return mView;
    }

    /**
     * Reads the saved amount, rate, reinvest percentage, term and start date, and appends one HTML
     * row per month to result. It then wraps the rows with styles, script and a header and loads
     * them into the WebView.
     */
    private void BuildTable() {
        result.setLength(0);
        mDate = Calendar.getInstance();
        // If the saved date can't be parsed, the error is only printed and the table starts from
        // today; with no saved date, today's date in myFormat is parsed back.
        try {
            mDate.setTime(parseFormat.parse(mSettings.getString("new_editTextStartDate_m", myFormat.format(mDate.getTime()))));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        BigDecimal balance = new BigDecimal(mSettings.getInt("new_editTextAmount_m", 0));

        // The amount defaults to 0 here, unlike 100 in the dialog, so before anything is saved the
        // start layout is shown and no page is loaded.
        if (balance.compareTo(BigDecimal.ZERO) == 0) {

            mLayStart.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
            return;
        }
        mLayStart.setVisibility(View.INVISIBLE);
        mWebView.setVisibility(View.VISIBLE);
        int term = mSettings.getInt("new_editTextLengthOfTerm_m", 24);
        // valueOf keeps the entered decimal digits instead of the binary expansion of the double
        BigDecimal rate = BigDecimal.valueOf(Double.parseDouble(mSettings.getString("new_editTextRate_m", "1.5")));
        // A whole-number percentage of each month's profit that is added back to the balance.
        BigDecimal reinvesRate = new BigDecimal(mSettings.getInt("new_editTextDailyReinvestRate_m", 0));
        BigDecimal totalSum = BigDecimal.ZERO;
        // Runs term times; a term of 0 gives a table with only the header row.
        for (int i = 0; i != term; i++) {
            String date = myFormat.format(mDate.getTime());
            // Drops the dots and then the day, so the id is month and year: 15.03.2024 becomes
            // 032024. Every date in the same month shares one id.
            String id = date.replaceAll("\\.", "").substring(2);
            // Dividing by 100 only moves the decimal point, so divide without a rounding mode
            // can't fail on a non-terminating result. Example: a balance of 1000 at rate 1.5 gives
            // a profit of 15.0; with reinvest 50, the reinvested part is 7.5 and the withdrawal
            // 7.5.
            BigDecimal profit = balance.multiply(rate).divide(new BigDecimal(100));
            BigDecimal reinves = profit.multiply(reinvesRate).divide(new BigDecimal(100));
            BigDecimal withdrawal = profit.subtract(reinves);
            // Truncation to cents happens after withdrawal is taken from the unrounded values, so
            // the shown parts need not add up to the shown profit. For a profit of 0.015 at 50
            // percent, the table shows 0.01 but 0.00 and 0.00.
            profit = profit.setScale(2, BigDecimal.ROUND_DOWN);
            reinves = reinves.setScale(2, BigDecimal.ROUND_DOWN);
            withdrawal = withdrawal.setScale(2, BigDecimal.ROUND_DOWN);
            // Running total of the truncated withdrawals; in the example it reads 7.50 after the
            // first month.
            totalSum = totalSum.add(withdrawal).setScale(2, BigDecimal.ROUND_DOWN);
            result.append("<tr id =\"d" + id + "\"> ");
            result.append("<td ><a name=\"" + id + "\"></a>" + date + "</td>");
            result.append("<td>$" + profit + "</td>");
            result.append("<td>(" + reinves + " / " + withdrawal + ")</td>");
            // Shows the balance after this month's reinvestment, 1007.50 in the example, which is
            // also the next month's starting balance.
            result.append("<td>$" + balance.add(reinves) + "</td>");
            result.append("<td style=>$" + totalSum + "</td></tr>");
            // mDate is moved in place, so a clamped day stays clamped: a start of 31.01 in a
            // non-leap year gives 28.02, then 28.03, not 31.03.
            mDate.add(Calendar.MONTH, 1);
            // The balance grows only by the truncated reinvested amount; the withdrawn part never
            // adds to it.
            balance = balance.add(reinves);
        }

        WebSettings webViewSettings = mWebView.getSettings();
        webViewSettings.setDefaultTextEncodingName("utf-8");
        // JavaScript must be on for the jQuery header script and for the jump to the current
        // month.
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        Calendar calendar = Calendar.getInstance();
        String date = myFormat.format(calendar.getTime());
        // Today's id is built the same way as the row ids, so it picks the current month's row to
        // highlight in the CSS and the anchor to jump to. If no row falls in this month, nothing
        // is highlighted.
        String id = date.replaceAll("\\.", "").substring(2);
        String head = "<style>body{\n" +
                "  font:1.2em normal Arial,sans-serif;\n" +
                "  color:#34495E;\n" +
                "  margin-top:0;" +
                "  margin-left:0;" +
                "  margin-right:0;" +
                "  margin-bottom:70;" +
                "}\n" +
                "table{\n" +
                "  border-collapse:collapse;\n" +
                "  width:100%;\n" +
                "}\n" +
                "\n" +
                ".blue{\n" +
                "  border:2px solid #58ba70;\n" +
                "}\n" +
                "\n" +
                ".blue thead{\n" +
                "  background:#58ba70;\n" +
                "}\n" +
                "\n" +
                ".purple{\n" +
                "  border:2px solid #9B59B6;\n" +
                "}\n" +
                "\n" +
                ".purple thead{\n" +
                "  background:#9B59B6;\n" +
                "}\n" +
                "\n" +
                "thead{\n" +
                "  color:white;\n" +
                "}\n" +
                "\n" +
                "th,td{\n" +
                "  text-align:center;\n" +
                "  padding:5px 0;\n" +
                "}\n" +
                "\n" +
                "tbody tr:nth-child(even){\n" +
                "  background:#ECF0F1;\n" +
                "}\n" +
                "\n" +
                "tbody tr:hover{\n" +
                "background:#58ba70;\n" +
                "  color:#FFFFFF;\n" +
                "}\n" +
                "\n" +
                ".fixed{\n" +
                "  bottom:0;\n" +
                "  position:fixed;\n" +
                "  width:100%;\n" +
                "  display:none;\n" +
                "  border:none;" +
                "  font-size: small;\n" +
                "}\n" +
                "\n" +
                ".scrollMore{\n" +
                "  margin-top:600px;\n" +
                "}\n" +
                "\n" +
                ".up{\n" +
                "  cursor:pointer;\n" +
                "}" +
                "#d" + id + "{\n" +
                "background:#58ba70;\n" +
                "  color:#FFFFFF;\n" +
                "}</style>";
        String script = "<script src=\"jquery.min.js\"></script><script>\n" +
                ";(function($) {\n" +
                "   $.fn.fixMe = function() {\n" +
                "      return this.each(function() {\n" +
                "         var $this = $(this),\n" +
                "            $t_fixed;\n" +
                "         function init() {\n" +
                "            $this.wrap('<div class=\"container\" />');\n" +
                "            $t_fixed = $this.clone();\n" +
                "            $t_fixed.find(\"tbody\").remove().end().addClass(\"fixed\").insertBefore($this);\n" +
                "            resizeFixed();\n" +
                "         }\n" +
                "         function resizeFixed() {\n" +
                "            $t_fixed.find(\"th\").each(function(index) {\n" +
                "               $(this).css(\"width\",$this.find(\"th\").eq(index).outerWidth()+\"px\");\n" +
                "            });\n" +
                "         }\n" +
                "         function scrollFixed() {\n" +
                "            var offset = $(this).scrollTop(),\n" +
                "            tableOffsetTop = $this.offset().top,\n" +
                "            tableOffsetBottom = tableOffsetTop + $this.height() - $this.find(\"thead\").height();\n" +
                "            if(offset < tableOffsetTop || offset > tableOffsetBottom)\n" +
                "               $t_fixed.hide();\n" +
                "            else if(offset >= tableOffsetTop && offset <= tableOffsetBottom && $t_fixed.is(\":hidden\"))\n" +
                "               $t_fixed.show();\n" +
                "         }\n" +
                "         $(window).resize(resizeFixed);\n" +
                "         $(window).scroll(scrollFixed);\n" +
                "         init();\n" +
                "      });\n" +
                "   };\n" +
                "})(jQuery);\n" +
                "\n" +
                "$(document).ready(function(){\n" +
                "   $(\"table\").fixMe();\n" +
                "   $(\".up\").click(function() {\n" +
                "      $('html, body').animate({\n" +
                "      scrollTop: 0\n" +
                "   }, 2000);\n" +
                " });\n" +
                "});\n" +
                "    window.onload = function() {" +
                "    window.location.href = \"#" + id + "\";\n" +
                "\n" +
                "    }</script>";
        // Header labels come from string resources, so they follow the app's locale.
        String thead = "<thead><tr><td>" + getString(R.string.date) + "</td><td>" + getString(R.string.amount_nostart) + "</td><td>" + getString(R.string.profitperday) + "</td><td>" + getString(R.string.lendingwalletbalance) + "</td><td>" + getString(R.string.reinvest) + "</td></tr></thead>";
        String data = head + script + "<table  class=\"blue\" cellspacing = 0 width = 100% bordercolor= \"dadada\"><tbody>" + thead + result + "</tbody></table>";
        // The asset base URL lets the relative jquery.min.js reference load from the app's assets
        // folder.
        mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
        // Passes the event name and context to Statistic on every build, including rebuilds after
        // saving settings.
        Statistic.SendStart("open_table_m",mView.getContext());
    }

    /**
     * Fills the dialog with the saved values or the same defaults BuildTable uses, except the
     * amount, which shows 100 instead of 0.
     */
    public void OpenSettings() {
        final Dialog dialog = new Dialog(mView.getContext());
        dialog.setTitle(getResources().getString(R.string.setttings));
        dialog.setContentView(R.layout.dialog_settings_monthly);
        Button buttonSet = dialog.findViewById(R.id.buttonset);
        final EditText editTextAmount = dialog.findViewById(R.id.editTextAmount);
        final EditText editTextRate = dialog.findViewById(R.id.editTextRate);
        final EditText editTextStartDate = dialog.findViewById(R.id.editTextStartDate);
        final EditText editTextLengthOfTerm = dialog.findViewById(R.id.editTextLengthOfTerm);
        final EditText editTextDailyReinvestRate = dialog.findViewById(R.id.editTextDailyReinvestRate);
        editTextAmount.setText(String.valueOf(mSettings.getInt("new_editTextAmount_m", 100)));
        editTextRate.setText(mSettings.getString("new_editTextRate_m", "1.5"));
        // Without a saved date, this falls back to mDate as BuildTable last left it.
        editTextStartDate.setText(mSettings.getString("new_editTextStartDate_m", myFormat.format(mDate.getTime())));
        editTextStartDate.setHint(mSettings.getString("new_editTextStartDate_m", myFormat.format(mDate.getTime())));
        editTextLengthOfTerm.setText(String.valueOf(mSettings.getInt("new_editTextLengthOfTerm_m", 24)));
        editTextDailyReinvestRate.setText(String.valueOf(mSettings.getInt("new_editTextDailyReinvestRate_m", 0)));
        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in field order and stop at the first empty field with a toast naming
                // it; nothing is saved until every check passes.
                if (editTextAmount.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.amount) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editTextRate.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.rate_m) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editTextStartDate.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.startdate) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editTextLengthOfTerm.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.forecast_m) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editTextDailyReinvestRate.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.daily_reinvest_rate_m) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The format check runs only after all fields are known to be non-empty. It
                // accepts one or two digit day and month and a two or four digit year, naming a day
                // that exists.
                if (!editTextStartDate.getText().toString().matches("^[0-3]?[0-9]\\.[0-3]?[0-9]\\.(?:[0-9]{2})?[0-9]{2}$") || parseFormat.parse(editTextStartDate.getText().toString(), new ParsePosition(0)) == null) {
                    Toast.makeText(mView.getContext(), getString(R.string.startdate) + " " + getString(R.string.datewarn), Toast.LENGTH_SHORT).show();
                    return;
                }
                // BuildTable parses the saved rate, so only digits with at most one dot are kept.
                if (!editTextRate.getText().toString().matches("^(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)$")) {
                    Toast.makeText(mView.getContext(), getString(R.string.rate_m) + " " + getString(R.string.ratewarn), Toast.LENGTH_SHORT).show();
                    return;
                }
                SharedPreferences.Editor editor = mSettings.edit();
                // Amount, term and reinvest rate are stored as ints, while the rate and date keep
                // the typed strings, which BuildTable parses again.
                editor.putInt("new_editTextLengthOfTerm_m", Integer.parseInt(editTextLengthOfTerm.getText().toString()));
                editor.putInt("new_editTextAmount_m", Integer.parseInt(editTextAmount.getText().toString()));
                editor.putString("new_editTextRate_m", editTextRate.getText().toString());
                editor.putString("new_editTextStartDate_m", editTextStartDate.getText().toString());
                editor.putInt("new_editTextDailyReinvestRate_m", Integer.parseInt(editTextDailyReinvestRate.getText().toString()));
                // apply writes to disk later but updates the in-memory preferences at once, so the
                // BuildTable call below already reads the new values.
                editor.apply();
                dialog.dismiss();
                BuildTable();
            }
        });
        dialog.show();
        Statistic.SendStart("open_settings_m",mView.getContext());

    }

    @Override
    public void onClick(View view) {
        // Only the settings button is registered with this listener, so other ids fall through.
        switch (view.getId()) {
            case R.id.button:
                OpenSettings();
                break;
        }
    }

}
