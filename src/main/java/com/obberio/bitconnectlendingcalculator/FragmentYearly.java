/*
 * Shows a year-by-year lending forecast in a WebView and lets the user change its inputs in a
 * dialog. onCreateView finds the views, opens the preferences file and builds the date formats,
 * then calls BuildTable. BuildTable reads the saved amount, yearly rate, reinvest percent, term
 * and start date, computes one HTML row per year and loads the rows with CSS and a jQuery script.
 * The settings button leads to OpenSettings, whose dialog checks the input, writes it to the same
 * preference keys and calls BuildTable again. mDate and the two formats are shared by both
 * methods, so BuildTable must have run before the dialog opens.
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
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FragmentYearly extends Fragment implements View.OnClickListener {

    /**
     * HTML rows for the table body. The buffer is reused across builds, so BuildTable empties it
     * first.
     */
    private StringBuffer result;
    private View mView;
    /**
     * Date of the row being built. BuildTable resets it to the start date and moves it one year
     * per row, and OpenSettings reads it for the default start date.
     */
    private Calendar mDate;
    /**
     * Formats dates with a four-digit year. It is used for row labels, for the default start date
     * of today, and for the year ids.
     */
    private SimpleDateFormat myFormat;
    private SimpleDateFormat parseFormat;
    private SharedPreferences mSettings;

    private ImageView mSettingsButton;
    private RelativeLayout mLayStart;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.table, null);

        mWebView = mView.findViewById(R.id.webView);

        mLayStart = mView.findViewById(R.id.layStart);
        mSettingsButton = mView.findViewById(R.id.button);
        mSettingsButton.setOnClickListener(this);

        result = new StringBuffer();

        // Same preferences file that MainActivity uses for the last selected mode; the yearly
        // values use keys ending in _y.
        mSettings = mView.getContext().getSharedPreferences("InMemory", Context.MODE_PRIVATE);

        myFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        // Reads start dates: "yy" puts a two-digit year within 80 years before and 20 after today
        // and takes a four-digit one as written; not lenient, so a day or month out of range fails.
        parseFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        parseFormat.setLenient(false);

        BuildTable();
        return mView;
    }


    private void BuildTable() {
        // Without this, a rebuild after saving settings would append the new rows to the old ones.
        result.setLength(0);
        mDate = Calendar.getInstance();


        // Without a saved start date the default is today's date, which parses back to today. A
        // saved date that fails to parse leaves mDate at today.
        try {
            mDate.setTime(parseFormat.parse(mSettings.getString("new_editTextStartDate_y", myFormat.format(mDate.getTime()))));
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // An amount of 0, the default when nothing was saved, shows the start layout instead of
        // the table.
        BigDecimal amount = new BigDecimal(mSettings.getInt("new_editTextAmount_y", 0));
        if (amount.compareTo(BigDecimal.ZERO) == 0) {

            mLayStart.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
            return;
        } else {
            mLayStart.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.VISIBLE);
        }

        int termlength = mSettings.getInt("new_editTextLengthOfTerm_y", 10);
        // The rate is stored as text and goes through a double, so "1.5" gives 1.5. The reinvest
        // percent is stored as a whole number.
        BigDecimal yearlyrate = BigDecimal.valueOf(Double.parseDouble(mSettings.getString("new_editTextRate_y", "1.5")));

        BigDecimal dailyreinrate = new BigDecimal(mSettings.getInt("new_editTextDailyReinvestRate_y", 0));


        BigDecimal totalProfit = BigDecimal.ZERO;


        // One row per year of the term, which is 10 when unset.
        for (int i = 0; i != termlength; i++) {
            String date = myFormat.format(mDate.getTime());
            // Removing the dots from dd.MM.yyyy leaves eight digits, and substring(4) keeps the
            // four year digits. These become the row id and the anchor name, and each row is a
            // year later, so ids stay distinct.
            String id = date.replaceAll("\\.", "").substring(4);

            // Division by 100 always terminates, so divide needs no rounding mode. Profit,
            // reinvest and payout are worked out unrounded and then each is cut down to two
            // decimals. Example: amount 1000, rate 1.5 and reinvest 50 give profit 15.00, reinvest
            // 7.50, payout 7.50, balance 1007.50 and running total 7.50.
            BigDecimal profit = amount.multiply(yearlyrate).divide(new BigDecimal(100));
            BigDecimal reinvest_b = profit.multiply(dailyreinrate).divide(new BigDecimal(100));
            BigDecimal payout_b = profit.subtract(reinvest_b);
            profit = profit.setScale(2, BigDecimal.ROUND_DOWN);
            reinvest_b = reinvest_b.setScale(2, BigDecimal.ROUND_DOWN);
            payout_b = payout_b.setScale(2, BigDecimal.ROUND_DOWN);

            // The running total counts only the paid-out part; the reinvested part goes into the
            // amount instead.
            totalProfit = totalProfit.add(payout_b).setScale(2, BigDecimal.ROUND_DOWN);
            result.append("<tr id =\"d" + id + "\"> ");

            result.append("<td ><a name=\"" + id + "\"></a>" + date + "</td>");
            result.append("<td>$" + profit + "</td>");
            result.append("<td>(" + reinvest_b + " / " + payout_b + ")</td>");
            result.append("<td>$" + amount.add(reinvest_b) + "</td>");
            result.append("<td style=>$" + totalProfit + "</td></tr>");
            // The rounded reinvest compounds into next year's amount.
            amount = amount.add(reinvest_b);
            mDate.add(Calendar.YEAR, 1);


        }
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        // JavaScript is needed for the jQuery script that pins the header copy and jumps to this
        // year's row.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        Calendar c = Calendar.getInstance();
        // The current year, found the same way as id, so the CSS rule and the onload anchor below
        // pick out this year's row.
        String todayId = myFormat.format(c.getTime()).replaceAll("\\.", "").substring(4);
        String script = "<style>body{\n" +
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
                "#d" + todayId + "{\n" +
                "background:#58ba70;\n" +
                "  color:#FFFFFF;\n" +
                "}" +
                "</style>" +
                "<script src=\"jquery.min.js\"></script>" +
                "<script>\n" +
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
                "})(jQuery);" +
                "\n" +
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
                "    window.location.href = \"#" + todayId + "\";\n" +
                "\n" +
                "    }" +
                "</script>";

        // Column labels come from string resources, so they follow the app's language.
        String head = MessageFormat.format("<thead><tr><td>{0}</td><td>{1}</td><td>{2}</td><td>{3}</td><td>{4}</td></tr></thead>", getString(R.string.date), getString(R.string.amount_nostart), getString(R.string.profitperday), getString(R.string.lendingwalletbalance), getString(R.string.reinvest));

        // The asset base URL lets the relative jquery.min.js script load from the app's assets
        // folder.
        mWebView.loadDataWithBaseURL("file:///android_asset/", script + "<table  class=\"blue\" cellspacing = 0 width = 100% bordercolor= \"dadada\"><tbody>" + head + result + "</tbody></table>", "text/html", "utf-8", null);

        // Passes the event key open_table_y to Statistic, once per build that gets past the
        // zero-amount check.
        Statistic.SendStart("open_table_y", mView.getContext());
    }

    /**
     * Builds a settings dialog prefilled with the saved values, or with defaults when a key is
     * missing. The amount defaults to 100 here, while BuildTable treats a missing amount as 0.
     */
    public void OpenSettings() {
        final Dialog settingsDialog = new Dialog(mView.getContext());
        settingsDialog.setTitle(getResources().getString(R.string.setttings));
        settingsDialog.setContentView(R.layout.dialog_settings_yearly);

        Button buttonSettApply = settingsDialog.findViewById(R.id.buttonset);
        final EditText amount = settingsDialog.findViewById(R.id.editTextAmount);
        final EditText yearlyrate = settingsDialog.findViewById(R.id.editTextRate);
        final EditText startDate = settingsDialog.findViewById(R.id.editTextStartDate);
        final EditText lengthofterm = settingsDialog.findViewById(R.id.editTextLengthOfTerm);
        final EditText dailyrate = settingsDialog.findViewById(R.id.editTextDailyReinvestRate);
        amount.setText(String.valueOf(mSettings.getInt("new_editTextAmount_y", 100)));
        yearlyrate.setText(mSettings.getString("new_editTextRate_y", "1.5"));
        // mDate is set by BuildTable. Its formatted value is the default, used only when no date
        // was saved.
        startDate.setText(mSettings.getString("new_editTextStartDate_y", myFormat.format(mDate.getTime())));
        startDate.setHint(mSettings.getString("new_editTextStartDate_y", myFormat.format(mDate.getTime())));
        lengthofterm.setText(String.valueOf(mSettings.getInt("new_editTextLengthOfTerm_y", 10)));
        dailyrate.setText(String.valueOf(mSettings.getInt("new_editTextDailyReinvestRate_y", 0)));

        buttonSettApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks run in order, and the first failing one shows its message and leaves the
                // dialog open. Nothing is saved until every check passes.
                if (amount.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.amount) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                } else if (yearlyrate.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.rate_y) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                } else if (startDate.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.startdate) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                } else if (lengthofterm.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.forecast_y) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                } else if (dailyrate.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.daily_reinvest_rate_y) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                } else if (!startDate.getText().toString().matches("^[0-3]?[0-9]\\.[0-3]?[0-9]\\.(?:[0-9]{2})?[0-9]{2}$") || parseFormat.parse(startDate.getText().toString(), new ParsePosition(0)) == null) {
                    Toast.makeText(mView.getContext(), getString(R.string.startdate) + " " + getString(R.string.datewarn), Toast.LENGTH_SHORT).show();
                } else if (!yearlyrate.getText().toString().matches("^(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)$")) {
                    // BuildTable parses the saved rate, so only digits with at most one dot are kept.
                    Toast.makeText(mView.getContext(), getString(R.string.rate_y) + " " + getString(R.string.ratewarn), Toast.LENGTH_SHORT).show();

                } else {
                    SharedPreferences.Editor ed = mSettings.edit();


                    ed.putInt("new_editTextLengthOfTerm_y", Integer.parseInt(lengthofterm.getText().toString()));
                    ed.putInt("new_editTextAmount_y", Integer.parseInt(amount.getText().toString()));
                    ed.putString("new_editTextRate_y", yearlyrate.getText().toString());
                    ed.putString("new_editTextStartDate_y", startDate.getText().toString());
                    ed.putInt("new_editTextDailyReinvestRate_y", Integer.parseInt(dailyrate.getText().toString()));

                    // apply writes to disk later but updates the in-memory values at once, so the
                    // BuildTable call below already reads the new settings.
                    ed.apply();
                    settingsDialog.dismiss();

                    BuildTable();
                }
            }
        });
        settingsDialog.show();
        // Passes open_settings_y when the dialog opens, whether or not the user saves.
        Statistic.SendStart("open_settings_y", mView.getContext());
    }

    @Override
    public void onClick(View v) {
        // Only the settings button is registered with this listener, and the id check keeps any
        // other view from opening the dialog.
        if (v.getId() == R.id.button) {
            OpenSettings();
        }

    }

}
