/*
 * Shows a splash screen with two banner ads while a full-screen ad loads against a 5-second
 * deadline, then opens MainActivity, switching Wi-Fi on first if it is off. The ad listener, the
 * timer task and the pause and resume callbacks share interstitialCanceled. A deadline or a pause
 * sets it; after that a late ad is not shown and the next resume goes straight to MainActivity. A
 * loaded ad is shown instead of moving on, and the move happens when the user comes back to this
 * screen. onDestroy removes the same shared image file as MainActivity.
 */
package com.torvanix.miracast_mirrorcast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {
    WifiManager wifi;
    private AdView mAdView, mAdViewfooter;
    private InterstitialAd interstitial;
    private AdRequest adRequest;
    private Timer waitTimer;
    private boolean interstitialCanceled = false;
    TextView miracast_view;

    /**
     * Deadline for the splash ad, in milliseconds: 5 s.
     */
    private static final int WAIT_TIME = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        miracast_view = findViewById(R.id.miracast_view);
        miracast_view.setOnClickListener(this);

        // Prepare the Interstitial Ad and set the AdWaitMethod
        // interstitial ad
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.full_splash));
        interstitial.setAdListener(new InterstitialListener());
        interstitial.loadAd(new AdRequest.Builder().build());
        waitTimer = new Timer();
        // The race starts at once in onCreate; this is the only timer, and it is never
        // rescheduled.
        waitTimer.schedule(new WaitTimerTask(), WAIT_TIME);


        //admob
        mAdView = findViewById(R.id.adView_splashheader);
        // One request is reused for both banners.
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //admob1
        mAdViewfooter = findViewById(R.id.adView_splashfooter);
        mAdViewfooter.loadAd(adRequest);

    }


    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
            mAdViewfooter.pause();
        }
        // Leaving the screen ends the race: the timer cannot fire in the background, and the flag
        // makes onResume move on to MainActivity unless an ad is ready by then.
        waitTimer.cancel();
        interstitialCanceled = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
            mAdViewfooter.resume();
        }
        // A ready ad is shown. When the screen returns after the ad, nothing is loaded and onPause
        // has set the flag, so MainActivity is started.
        if (interstitial.isLoaded()) {
            interstitial.show();
        } else {
            if (interstitialCanceled)
                startMainActivity();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdViewfooter.destroy();
        }
        File fileBg = new File(Environment.getExternalStorageDirectory(), "hdassets.png");
        if (fileBg.exists()) {
            fileBg.delete();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileBg));
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

    private void startMainActivity() {
        // Both branches open MainActivity and finish the splash; the only difference is that Wi-Fi
        // is enabled first when it is off.
        boolean isWiFiOn = wifi.isWifiEnabled();
        if (isWiFiOn) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            wifi.setWifiEnabled(true);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    class InterstitialListener extends AdListener {
        @Override
        public void onAdLoaded() {
            // Skipped after the deadline or a pause, when MainActivity has been or will be opened
            // instead.
            if (!interstitialCanceled) {
                waitTimer.cancel();
                interstitial.show();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // A failed load goes straight to MainActivity without waiting for the timer, unless
            // the deadline or a pause came first.
            if (!interstitialCanceled) {
                // A failed load ends the race early, unless the deadline or a pause came first.
                waitTimer.cancel();
                startMainActivity();
            }
        }
    }

    class WaitTimerTask extends TimerTask {
        @Override
        public void run() {
            // Set on the Timer thread before the UI thread is reached, so an ad that loads
            // afterwards is not shown.
            interstitialCanceled = true;
            runOnUiThread(new StartMainRunnable());
        }

        class StartMainRunnable implements Runnable {
            @Override
            public void run() {
                startMainActivity();
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.miracast_view:
                // Tapping the view only shows a toast; navigation is driven by the ad race alone.
                Toast.makeText(this, "Loading", Toast.LENGTH_LONG).show();
                default:
                    break;

        }
    }
}
