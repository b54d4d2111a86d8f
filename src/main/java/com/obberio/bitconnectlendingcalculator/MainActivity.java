/*
 * Hosts the three forecast fragments under a bottom navigation bar and shows an interstitial ad
 * behind a loading overlay. onCreate sets up ads and the rate prompt, wires the navigation items
 * to SetMode, and restores the last mode saved in preferences. SetMode swaps in a new fragment and
 * saves the mode, so the next launch opens the same screen. Each onResume shows the overlay and
 * requests an ad. About two seconds later it tries to show the ad and hides the overlay.
 */
package com.obberio.bitconnectlendingcalculator;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {
    private InterstitialAd mInterstitialAd;
    private SharedPreferences mSettings;


    private FragmentDaily dailyFragment;
    private FragmentMonthly monthlyFragment;
    private FragmentYearly yearlyFragment;
    private FragmentTransaction fTrans;
    private BottomNavigationView bottomNavigationView;
    private RelativeLayout mLoadingLay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mLoadingLay = findViewById(R.id.loadingLay);



        bottomNavigationView = findViewById(R.id.bottom_navigation_mode);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The same preferences file the fragments read; here it holds only the last mode.
        mSettings = getSharedPreferences("InMemory", MODE_PRIVATE);

        RateThisApp.init(new RateThisApp.Config(5,20));
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Items map to modes as daily 0, monthly 1 and yearly 2. Returning false for any
                // other item leaves the selection unchanged.
                switch (item.getItemId()) {
                    case R.id.action_daily:
                        SetMode(0);
                        return true;
                    case R.id.action_monthly:
                        SetMode(1);
                        return true;
                    case R.id.action_yearly:
                        SetMode(2);
                        return true;
                }
                return false;
            }
        });

        // On first launch there is no saved mode, so the daily screen opens.
        int lastMode = mSettings.getInt("mode", 0);
        SetMode(lastMode);
    }

    /**
     * A new fragment is created on each switch, so the fragment starts afresh each time. The menu
     * item index must equal the mode, which holds while the menu keeps the daily, monthly, yearly
     * order. Any other mode commits an empty transaction but is still saved.
     */
    private void SetMode(int mode) {
        fTrans = getFragmentManager().beginTransaction();
        switch (mode){
            case 0:
                dailyFragment = new FragmentDaily();
                fTrans.replace(R.id.fragment, dailyFragment);
                bottomNavigationView.getMenu().getItem(mode).setChecked(true);
                break;
            case 1:
                monthlyFragment = new FragmentMonthly();
                fTrans.replace(R.id.fragment, monthlyFragment);
                bottomNavigationView.getMenu().getItem(mode).setChecked(true);

                break;
            case 2:
                yearlyFragment = new FragmentYearly();
                fTrans.replace(R.id.fragment, yearlyFragment);
                bottomNavigationView.getMenu().getItem(mode).setChecked(true);

                break;
        }
        fTrans.commit();
        SharedPreferences.Editor ed = mSettings.edit();

        ed.putInt("mode",mode);
        ed.apply();

    }

    @Override
    public void onResume(){
        mLoadingLay.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad loads while the thread below waits. An ad that has not loaded by then is not
        // shown on this resume.
        mInterstitialAd.loadAd(adRequest);
        new Thread() {
            public void run() {
                try {
                    super.run();
                    // A fixed two-second wait before the ad and the overlay are handled.
                    sleep(2000);
                }
                catch (Exception e) {
                } finally {
                    // Runs in finally, so the overlay is hidden even if the sleep is interrupted.
                    // The view work goes on the UI thread, and only while the screen is still in
                    // front: after leaving it, the next onResume shows the overlay and starts again.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
                            ShowAds();
                            mLoadingLay.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }.start();
        Statistic.SendStart("start_app", this);
        super.onResume();
    }

    private void ShowAds(){
        Adsclass adsclass = new Adsclass(this);
        // Adsclass decides whether ads are shown at all, and the ad must also have finished
        // loading.
        if(adsclass.isShow() && mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
            Statistic.SendStart("show_ads", this);
        }
    }
    /**
     * Opens the app's store listing in the store app. When no app handles the market scheme, it
     * falls back to the web page in a browser.
     */
    public void OpenRemoveAds(View v){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.calculatorpro")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.calculatorpro")));
        }
    }
}
