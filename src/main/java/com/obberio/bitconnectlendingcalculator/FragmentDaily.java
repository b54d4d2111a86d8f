/*
 * Builds a day-by-day lending forecast as an HTML table and shows it in a WebView. The inputs are
 * amount, daily rate, start date, term, reinvest percent and a weekend option, all kept in the
 * private "InMemory" preferences. BuildTable reads them, compounds the reinvested part of each
 * day's profit into the amount, and loads the page. OpenSettings shows a dialog that validates and
 * saves new values, then calls BuildTable again; the settings button reaches it through onClick.
 * BuildTable must run before OpenSettings, because the dialog's default start date comes from the
 * date field that BuildTable sets.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The fragment is also the click listener for the settings button wired up in onCreateView.
 */
public class FragmentDaily extends Fragment implements View.OnClickListener {

    private RelativeLayout lay_start;
    private SharedPreferences settings;
    private SimpleDateFormat myFormat;
    private SimpleDateFormat parseFormat;
    /**
     * Cursor date for the table. BuildTable sets it to the start date and moves it one day per
     * row, and OpenSettings reads it for its default start date.
     */
    private Calendar date;
    private WebView mWebView;
    /**
     * Collects the table rows as HTML. It is reused across rebuilds, so BuildTable empties it
     * first.
     */
    private StringBuffer result;
    private ImageView settings_button;
    private View mView;


    public FragmentDaily() {}

    /**
     * Views, preferences and both formats are set up before BuildTable is called, because it uses
     * all of them, so this order must stay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.table, null);

        mWebView = mView.findViewById(R.id.webView);

        lay_start = mView.findViewById(R.id.layStart);

        settings_button = mView.findViewById(R.id.button);
        settings_button.setOnClickListener(this);

        result = new StringBuffer();
        // Table inputs live in this private preferences file, not the default one, and the dialog
        // writes the same keys.
        settings = mView.getContext().getSharedPreferences("InMemory", Context.MODE_PRIVATE);

        // Formats every displayed date and every row id, always with a four-digit year.
        myFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        // Reads start dates: "yy" puts a two-digit year within 80 years before and 20 after today
        // and takes a four-digit one as written; not lenient, so a day or month out of range fails.
        parseFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        parseFormat.setLenient(false);

        BuildTable();

        return mView;
    }

    private void BuildTable() {

        // Drops rows from an earlier build, so a rebuild after saving settings does not append to
        // them.
        result.setLength(0);
        date = Calendar.getInstance();

        // With no saved start date, today is formatted and parsed back, which keeps today. If the
        // saved text fails to parse, the exception is printed and date stays at today.
        try {
            date.setTime(parseFormat.parse(settings.getString("new_editTextStartDate", myFormat.format(date.getTime()))));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The amount is stored as a whole number. Zero, which is also the default when nothing is
        // saved, shows the start layout instead of the table and ends the build.
        BigDecimal Amount = new BigDecimal(settings.getInt("new_editTextAmount", 0));

        if (Amount.compareTo(BigDecimal.ZERO) == 0) {
            lay_start.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
            return;
        } else {
            lay_start.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.VISIBLE);
        }

        // Number of calendar days in the forecast, 90 by default. Weekend rows count toward it,
        // since both branches advance i, and with 0 only the header appears.
        int LengthOfTerm = settings.getInt("new_editTextLengthOfTerm", 90);

        // The rate is stored as text so decimals survive. valueOf keeps the typed digits rather
        // than the double's exact binary value.
        BigDecimal rate = BigDecimal.valueOf(Double.parseDouble(settings.getString("new_editTextRate", "1.5")));
        // Share of each day's profit that is reinvested, as a whole percent.
        BigDecimal ReinvestRate = new BigDecimal(settings.getInt("new_editTextDailyReinvestRate", 0));

        BigDecimal daily;
        BigDecimal reinvest;
        BigDecimal payout;
        BigDecimal Total = BigDecimal.ZERO;

        for (int i = 0; i != LengthOfTerm; ) {

            String dateText = myFormat.format(date.getTime());
            String id = dateText.replaceAll("\\.", "");

            // Weekends are skipped only when the saved spinner position is 1. Saturday and Sunday
            // rows then show no figures and leave Amount and Total unchanged.
            if ((settings.getInt("new_spinner", 0) == 1) && ((date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) || (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))) {
                // Weekend row: no profit accrued
                result.append("<tr id =\"d" + id + "\"style=\"color:#afafb6;\" >");
                result.append("<td><a name=\"" + id + "\"></a>" + dateText + "</td>");
                result.append("<td></td>");
                result.append("<td>" + getString(R.string.weekend) + "</td>");
                result.append("<td></td>");
                result.append("<td style=");
                result.append("></td></tr>");

                i = i + 1;
                date.add(Calendar.DAY_OF_MONTH, 1);

            } else {

                // Dividing by 100 always gives a terminating decimal, so divide without a rounding
                // mode cannot throw here. Example with amount 100, rate 1.5 and reinvest 50: daily
                // 1.5, reinvest 0.75, payout 0.75.
                daily = Amount.multiply(rate).divide(new BigDecimal(100));
                reinvest = daily.multiply(ReinvestRate).divide(new BigDecimal(100));
                payout = daily.subtract(reinvest);

                // Values are cut to cents only after payout is taken from the unrounded figures.
                // On the next day, with amount 100.75, daily 1.51125 becomes 1.51, and reinvest
                // 0.755625 and payout 0.755625 both become 0.75.
                daily = daily.setScale(2, BigDecimal.ROUND_DOWN);
                reinvest = reinvest.setScale(2, BigDecimal.ROUND_DOWN);
                payout = payout.setScale(2, BigDecimal.ROUND_DOWN);
                // Running sum of the truncated payouts, shown in the last column.
                Total = Total.add(payout).setScale(2, BigDecimal.ROUND_DOWN);

                // The id "d" plus the date lets the stylesheet highlight today's row, and the
                // anchor lets the page jump to it. id is dd.MM.yyyy with the dots removed,
                // giving eight digits.
                result.append("<tr id =\"d" + id + "\"> ");
                result.append("<td ><a name=\"" + id + "\"></a>" + dateText + "</td>");
                result.append("<td>$" + daily + "</td>");
                result.append("<td>(" + reinvest + " / " + payout + ")</td>");
                // Balance cell shows the amount after today's reinvest is added, which is the same
                // value Amount takes for the next day.
                result.append("<td>$" + Amount.add(reinvest) + "</td>");
                result.append("<td style=>$" + Total + "</td></tr>");

                i = i + 1;

                date.add(Calendar.DAY_OF_MONTH, 1);

                // Only the truncated reinvest compounds, so Amount never carries more than two
                // decimal places.
                Amount = Amount.add(reinvest);
            }
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        // JavaScript is needed for the jQuery header code and for the onload jump to today's row.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Today's id has the same form as the row ids, so it matches a row only when today falls
        // inside the forecast range.
        Calendar today = Calendar.getInstance();
        String todayId = myFormat.format(today.getTime()).replaceAll("\\.", "");

        String css = "<style>body{\n" +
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
                "}"+ "#d"+todayId+"{\n" +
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
                "    window.onload = function() {"+
                "    window.location.href = \"#"+todayId+"\";\n" +
                "\n" +
                "    }"+
                "</script>";

        // MessageFormat fills the five header cells, in order, from string resources.
        String header = MessageFormat.format("<thead><tr><td>{0}</td><td>{1}</td><td>{2}</td><td>{3}</td><td>{4}</td></tr></thead>",
                getString(R.string.date),
                getString(R.string.amount_nostart),
                getString(R.string.profitperday),
                getString(R.string.lendingwalletbalance),
                getString(R.string.reinvest)
        );

        mWebView.loadDataWithBaseURL("file:///android_asset/", css + "<table  class=\"blue\" cellspacing = 0 width = 100% bordercolor= \"dadada\"><tbody>" + header + result + "</tbody></table>", "text/html", "utf-8", null);

        // Passes "open_table_d" to Statistic.SendStart, only on builds that reach the table and
        // not when the start layout is shown.
        Statistic.SendStart("open_table_d", mView.getContext());

    }

    /**
     * Shows a settings dialog prefilled from the saved values. Its button validates the input,
     * saves it and rebuilds the table.
     */
    public void OpenSettings() {

        final Dialog dialog = new Dialog(mView.getContext());
        dialog.setTitle(getResources().getString(R.string.setttings));

        dialog.setContentView(R.layout.dialog_settings_daily);

        Button settingsbutton = dialog.findViewById(R.id.buttonset);
        final EditText editTextAmount = dialog.findViewById(R.id.editTextAmount);
        final EditText editTextRate = dialog.findViewById(R.id.editTextRate);
        final EditText editTextStartDate = dialog.findViewById(R.id.editTextStartDate);
        final EditText editTextLengthOfTerm = dialog.findViewById(R.id.editTextLengthOfTerm);
        final EditText editTextDailyReinvestRate = dialog.findViewById(R.id.editTextDailyReinvestRate);
        final Spinner spinner = dialog.findViewById(R.id.spinner);

        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mView.getContext(), R.array.spinnerYesNo, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        // The spinner position is saved as the weekend flag, so position 1 turns on weekend
        // skipping in BuildTable.
        spinner.setSelection(settings.getInt("new_spinner", 0));

        // The amount field defaults to 100 here, while BuildTable treats a missing amount as 0 and
        // shows the start layout.
        editTextAmount.setText(String.valueOf(settings.getInt("new_editTextAmount", 100)));
        editTextRate.setText(settings.getString("new_editTextRate", "1.5"));
        // Without a saved start date, the text and hint come from the date field, so they depend
        // on where the last BuildTable left it.
        editTextStartDate.setText(settings.getString("new_editTextStartDate", myFormat.format(date.getTime())));
        editTextStartDate.setHint(settings.getString("new_editTextStartDate", myFormat.format(date.getTime())));
        editTextLengthOfTerm.setText(String.valueOf(settings.getInt("new_editTextLengthOfTerm", 90)));
        editTextDailyReinvestRate.setText(String.valueOf(settings.getInt("new_editTextDailyReinvestRate", 0)));

        settingsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first problem with a toast, and nothing is
                // saved until all of them pass.
                if (editTextAmount.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.amount) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editTextRate.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.rate_d) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editTextStartDate.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.startdate) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editTextLengthOfTerm.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.forecast_d) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editTextDailyReinvestRate.getText().toString().equals("")) {
                    Toast.makeText(mView.getContext(), getString(R.string.daily_reinvest_rate_d) + " " + getString(R.string.emply), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Accepts a one or two digit day and month and a two or four digit year, separated
                // by dots, naming a day that exists.
                if (!editTextStartDate.getText().toString().matches("^[0-3]?[0-9]\\.[0-3]?[0-9]\\.(?:[0-9]{2})?[0-9]{2}$") || parseFormat.parse(editTextStartDate.getText().toString(), new ParsePosition(0)) == null) {
                    Toast.makeText(mView.getContext(), getString(R.string.startdate) + " " + getString(R.string.datewarn), Toast.LENGTH_SHORT).show();
                    return;
                }
                // BuildTable parses the saved rate, so only digits with at most one dot are kept.
                if (!editTextRate.getText().toString().matches("^(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)$")) {
                    Toast.makeText(mView.getContext(), getString(R.string.rate_d) + " " + getString(R.string.ratewarn), Toast.LENGTH_SHORT).show();
                    return;
                }

                SharedPreferences.Editor editor = settings.edit();
                // Amount, term and reinvest rate are stored as ints through Integer.parseInt,
                // while rate and start date stay text for BuildTable to parse.
                editor.putInt("new_editTextLengthOfTerm", Integer.parseInt(editTextLengthOfTerm.getText().toString()));
                editor.putInt("new_editTextAmount", Integer.parseInt(editTextAmount.getText().toString()));
                editor.putString("new_editTextRate", editTextRate.getText().toString());
                editor.putString("new_editTextStartDate", editTextStartDate.getText().toString());
                // For an ArrayAdapter the item id equals the position, so the stored value is the
                // selected index.
                editor.putInt("new_spinner", (int) spinner.getSelectedItemId());
                editor.putInt("new_editTextDailyReinvestRate", Integer.parseInt(editTextDailyReinvestRate.getText().toString()));
                editor.apply();

                dialog.dismiss();
                // apply updates the in-memory preferences at once, so BuildTable reads the values
                // just saved.
                BuildTable();
            }
        });

        dialog.show();

        // Passes "open_settings" to Statistic.SendStart each time the dialog opens.
        Statistic.SendStart("open_settings", mView.getContext());

    }

    /**
     * Only the settings button id leads anywhere. Any other id is printed and then ignored.
     */
    @Override
    public void onClick(View v) {

        System.out.println(v.getId());
        switch (v.getId()) {
            case R.id.button:
                OpenSettings();
                break;
            default:
                break;
        }
    }


}
