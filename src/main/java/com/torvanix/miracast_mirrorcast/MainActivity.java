/*
 * Runs the home screen. It shows build details, three banner ads and cards that open a wireless
 * display screen, a store page, a rating dialog or a share flow. Many user actions call
 * interstitialAd, which races a full-screen ad load against a timer. The ad listener, the timer
 * task and onResume share the interstitialCanceled flag and the count gate, and use them to decide
 * between showing the ad and relaunching this activity in a fresh task. Sharing needs both storage
 * permissions, requested at runtime with a retry dialog, and onDestroy removes a shared image from
 * external storage and stops the timer.
 */
package com.torvanix.miracast_mirrorcast;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent action that wifidisplay tries first to open the Wi-Fi display screen.
     */
    public static final String ACTION_WIFI_DISPLAY_SETTINGS = "android.settings.WIFI_DISPLAY_SETTINGS";
    WifiManager wifi;
    private AdView mAdView, mAdViewfooter, mAdViewmiddle;
    private InterstitialAd interstitial;
    private AdRequest adRequest;

    /**
     * Holds the deadline of the latest ad race; interstitialAd cancels it before replacing it, and
     * onAdLoaded and onDestroy cancel it as well.
     */
    private Timer waitTimer;
    /**
     * Deadline in milliseconds used by interstitialAd; every caller in this class sets it to 15000
     * just before calling, so each race lasts 15 s.
     */
    private int WAIT_TIME = 30000;
    /**
     * Gate for restartActivity: 1 allows a relaunch, and onBackPressed sets it to 0 for the rest
     * of this instance, so a timeout or failed load after the exit dialog opens does not relaunch.
     */
    int count = 1;
    /**
     * Set by WaitTimerTask when a deadline expires and never cleared in this instance; once true,
     * onAdLoaded stops showing ads and onResume relaunches when no ad is loaded. A relaunch
     * creates a new instance, which starts again at false.
     */
    private boolean interstitialCanceled = false;

    /**
     * Shared by requestPermission and RetryPermissionListener so that onRequestPermissionsResult
     * handles the results of both.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling);

        final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Created once here and shown again on every FAB tap.
        final BottomSheetDialogFragment myBottomSheet = MyBottomSheetDialogFragment.newInstance("Modal Bottom Sheet");

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WAIT_TIME = 15000;
                interstitialAd();
                myBottomSheet.show(getSupportFragmentManager(), myBottomSheet.getTag());
            }
        });
        // The palette is generated asynchronously and the scrims are colored in the callback; if
        // the image has no muted or dark muted swatch, the theme's primary colors are used
        // instead.
        Palette.from(BitmapFactory.decodeResource(getResources(), R.drawable.amsterdam)).generate(new Palette.PaletteAsyncListener() {
            public void onGenerated(Palette palette) {
                int muted = palette.getMutedColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                int darkMuted = palette.getDarkMutedColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));

                collapsingToolbarLayout.setContentScrimColor(muted);
                collapsingToolbarLayout.setStatusBarScrimColor(darkMuted);
            }
        });
        CardView cardView = findViewById(R.id.card_view_start);
        cardView.setOnClickListener(this);
        CardView card_view_more = findViewById(R.id.card_view_more);
        card_view_more.setOnClickListener(this);
        CardView card_view_share = findViewById(R.id.card_view_share);
        card_view_share.setOnClickListener(this);
        CardView card_view_rateus = findViewById(R.id.card_view_rateus);
        card_view_rateus.setOnClickListener(this);
        // The device info panel is filled straight from Build fields; VERSION.SDK is the API level
        // in string form.
        TextView brand = findViewById(R.id.brand);
        brand.setText(Build.BRAND);
        TextView model = findViewById(R.id.model);
        model.setText(Build.MODEL);
        TextView product = findViewById(R.id.product);
        product.setText(Build.VERSION.INCREMENTAL);
        TextView host = findViewById(R.id.host);
        host.setText(Build.HOST);
        TextView sdkapi = findViewById(R.id.sdk_api);
        sdkapi.setText(Build.VERSION.SDK);
        TextView osversion = findViewById(R.id.os_version);
        osversion.setText(Build.VERSION.RELEASE);

        // Initialised here so it precedes the RateThisApp calls in onStart, which the lifecycle
        // always runs after onCreate.
        RateThisApp.Config config = new RateThisApp.Config(3, 5);
        RateThisApp.init(config);

        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        //Top ad
        mAdView = findViewById(R.id.adView_mainheader);
        // One request object is reused for all three banners.
        adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        //footer ad
        mAdViewfooter = findViewById(R.id.adView_mainfotter);
        mAdViewfooter.loadAd(adRequest);

        //middleadd
        mAdViewmiddle = findViewById(R.id.adView_mainmedle);
        mAdViewmiddle.loadAd(adRequest);

        //Back page full screen ad
        interstitial = new InterstitialAd(this);
        // Only the ad unit is set here; the interstitial is first loaded by interstitialAd.
        interstitial.setAdUnitId(getString(R.string.full_main));
    }

    /**
     * Races an ad load against the WAIT_TIME deadline. If the load wins, the listener cancels the
     * timer and shows the ad. If the timer wins, the ad is marked canceled and restartActivity
     * runs. Each call cancels the previous Timer, then creates a new Timer and a new load.
     */
    public void interstitialAd() {
        // A new listener is attached on every call; its callbacks read the shared flag and timer
        // fields when they fire, not at this call.
        interstitial.setAdListener(new InterstitialListener());
        interstitial.loadAd(new AdRequest.Builder().build());
        // Keeps at most one pending deadline, so an earlier race cannot relaunch the screen after
        // a newer one has started.
        if (waitTimer != null)
            waitTimer.cancel();
        waitTimer = new Timer();
        // The Timer runs WaitTimerTask on its own background thread after WAIT_TIME ms, for
        // example 15000 ms after a FAB tap.
        waitTimer.schedule(new WaitTimerTask(), WAIT_TIME);
    }


    /**
     * Turns Wi-Fi on if it is off, then opens the display settings on both paths.
     */
    public void enablingWiFiDisplay() {
        boolean isWiFiOn = wifi.isWifiEnabled();
        if (isWiFiOn) {
            wifidisplay();
        } else {
            wifi.setWifiEnabled(true);
            wifidisplay();
        }
    }

    /**
     * Tries four routes in order: the settings action above, a launch intent for one vendor
     * package name, the cast settings action, then a launch intent for a second vendor package
     * name. An exception in any step moves on to the next, and the toast appears only when all
     * four fail.
     */
    public void wifidisplay() {
        try {
            Intent intent = new Intent(ACTION_WIFI_DISPLAY_SETTINGS);
            startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            e1.printStackTrace();
            try {
                // open WiFi display settings in Samsung
                Log.d("DEBUG", "open WiFi display settings in Samsung");
                Intent intent = getPackageManager().getLaunchIntentForPackage(
                        "com.samsung.wfd.LAUNCH_WFD_PICKER_DLG");
                startActivity(intent);
            } catch (Exception e2) {
                try {
                    startActivity(new Intent("android.settings.CAST_SETTINGS"));
                } catch (Exception e3) {
                    e3.printStackTrace();
                    try {
                        Intent intent = getPackageManager()
                                .getLaunchIntentForPackage(
                                        "com.htc.wifidisplay.CONFIGURE_MODE_NORMAL");
                        startActivity(intent);
                    } catch (Exception e4) {
                        e4.printStackTrace();
                        Toast.makeText(this, "No compatible device were found on your network." ,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scrolling, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection, Home/Up included, starts an ad race before the item itself is
        // handled.
        WAIT_TIME = 15000;
        interstitialAd();


        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            // For the settings item this second call cancels the timer from the call above and
            // starts another load, so only this race's deadline remains.
            WAIT_TIME = 15000;
            interstitialAd();

            showHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        // Each card checks connectivity through MiracastUtils first and shows the same toast when
        // none is available; only the rate and share cards also start an ad race.
        switch (view.getId()) {
            case R.id.card_view_start:
                if (MiracastUtils.isNetAvailable(this)) {
                    enablingWiFiDisplay();
                } else
                    MiracastUtils.displayToast(this, "Network not available. Please check your network settings and try again.");
                break;

            case R.id.card_view_more:
                if (MiracastUtils.isNetAvailable(this)) {
                    Intent playstorIntentMore = new Intent(Intent.ACTION_VIEW);
                    playstorIntentMore.setData(Uri.parse("https://play.google.com/store/apps/developer?id=SampleStudio"));
                    startActivity(playstorIntentMore);
                } else
                    MiracastUtils.displayToast(this, "Network not available. Please check your network settings and try again.");
                break;

            case R.id.card_view_rateus:

                WAIT_TIME = 15000;
                interstitialAd();
                if (MiracastUtils.isNetAvailable(this)) {
                    RateThisApp.showRateDialog(MainActivity.this);
                } else
                    MiracastUtils.displayToast(this, "Network not available. Please check your network settings and try again.");
                break;

            case R.id.card_view_share:
                WAIT_TIME = 15000;
                interstitialAd();

                if (MiracastUtils.isNetAvailable(this)){
                    // Both storage permissions must already be granted; otherwise the share
                    // resumes from onRequestPermissionsResult once the user grants them.
                    if (checkPermission()){
                        shareApp();
                    } else {
                        requestPermission();
                    }
                } else
                    MiracastUtils.displayToast(this, "Network not available. Please check your network settings and try again.");
                break;
        }

    }

    /**
     * The network is checked again because this method is also reached from
     * onRequestPermissionsResult, after the user has spent time in the permission dialog.
     */
    private void shareApp() {
        if (MiracastUtils.isNetAvailable(this)) {

            // A failed icon copy is only logged, and shareTheApp still runs.
            try {
                MiracastUtils.copyAppIconFromAssetsToSdcard(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            MiracastUtils.shareTheApp(MainActivity.this);
        } else
            MiracastUtils.displayToast(this, "Network not available. Please check your network settings and try again.");
    }

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        // True only when read and write are both granted.
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED ;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array, as when the request is interrupted, ends with no share
                // and no message. Index 0 is read and index 1 is write, matching the order in
                // which both request sites list them.
                if (grantResults.length > 0) {
                    boolean read_accepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean write_accepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (read_accepted && write_accepted) {
                        MiracastUtils.displayToast(MainActivity.this,"Permission Granted, Now you can access storage.");
                        shareApp();
                    } else {
                        MiracastUtils.displayToast(MainActivity.this,"Permission Denied, You cannot access storage.");
                        // The rationale check exists only from API 23 onward; on older versions a
                        // denial ends with the toast alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // When the system reports that a rationale should be shown, the dialog
                            // lets the user request again through RetryPermissionListener.
                            if (shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
                                showMessageOKCancel("You need to allow access to both the permissions",
                                        new RetryPermissionListener());
                                return;
                            }
                        }
                    }
                }
                break;
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * OK handler of the rationale dialog; it requests the same two permissions with the shared
     * code, so the answer returns to onRequestPermissionsResult.
     */
    class RetryPermissionListener implements DialogInterface.OnClickListener {
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onClick(DialogInterface dialog, int which) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_CODE);
            }
        }
    }


    // How to use
    public void showHelp() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                MainActivity.this);
        alertDialogBuilder
                .setMessage("Miracast Help instructions:"+ "\n"+"\n"
                        +"1. Enable the TV Miracast"+"\n"
                        +"2. Tap on the Start WIFI of the application."+"\n"
                        +"3. TV and Phone Should be on Same wifi network."+"\n"
                        +"4. Miracast application should be enable." + "\n"
                        +"5. Make Sure WIFI coonection should be enable."+"\n"
                        +"6. Both will connect automatically to each other then you can enjoy the AllCast Screen Mirorring.");

        alertDialogBuilder.setPositiveButton("Ok", new HelpOkListener());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Dismissing the help dialog with Ok starts another ad race.
     */
    class HelpOkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            WAIT_TIME = 15000;
            interstitialAd();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The three banners are assigned together in onCreate, so one null check covers all of
        // them.
        if (mAdView != null) {
            mAdView.resume();
            mAdViewfooter.resume();
            mAdViewmiddle.resume();
        }

        // An ad that finished loading while the screen was away is shown on return; otherwise,
        // once a deadline has expired, the screen is relaunched, subject to the count gate.
        if (interstitial.isLoaded()) {
            interstitial.show();
        } else {
            if (interstitialCanceled)
                restartActivity();
        }
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
            mAdViewfooter.pause();
            mAdViewmiddle.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdViewfooter.destroy();
            mAdViewmiddle.destroy();
        }

        // Removes hdassets.png from the external storage root if it is there, and broadcasts a
        // media scan of its path so the media index can drop the entry.
        File fileBg = new File(Environment.getExternalStorageDirectory(), "hdassets.png");
        if (fileBg.exists()) {
            fileBg.delete();
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileBg));
            sendBroadcast(intent);
        }
        // Stops a pending deadline so WaitTimerTask does not fire against a destroyed activity.
        if (waitTimer != null)
            waitTimer.cancel();
        super.onDestroy();
    }

    @SuppressLint("WrongConstant")
    public void restartActivity() {
        // count is 0 after a back press, so no relaunch happens once the exit dialog has been
        // opened.
        if (count == 1) {
            Intent intent = getIntent();
            // Relaunches the same intent in a cleared new task and finishes this instance, so the
            // replacement starts with fresh fields: interstitialCanceled false and count 1.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    class InterstitialListener extends AdListener {
        @Override
        public void onAdLoaded() {
            // A load that finishes after the deadline is not shown, because the relaunch has
            // already been posted; when the ad wins, cancelling the timer stops the deadline.
            if (!interstitialCanceled) {
                waitTimer.cancel();

                interstitial.show();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // A failed load relaunches straight away without waiting for the deadline.
            restartActivity();
        }
    }

    class WaitTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so the flag is set here and the relaunch is posted to the
            // UI thread through runOnUiThread.
            interstitialCanceled = true;
            runOnUiThread(new RestartRunnable());
        }

        class RestartRunnable implements Runnable {
            @Override
            public void run() {
                restartActivity();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The gate is cleared first, so a race started from the No button, or one already running,
        // cannot relaunch the screen.
        count = 0;
        backToPrevious();
    }

    private void backToPrevious() {
        final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Are you want to close this application?");
        builder1.setCancelable(true);
        builder1.setPositiveButton("Yes", new YesClickListener());
        builder1.setNegativeButton("No", new NoClickListener());

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    class YesClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // Yes closes the screen; WAIT_TIME is set, but no race is started.
            WAIT_TIME = 15000;
            finish();
            dialog.cancel();
        }
    }

    class NoClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            // No starts an ad race; because count is already 0, its timeout or failure does not
            // relaunch the screen.
            WAIT_TIME = 15000;
            interstitialAd();
            dialog.cancel();
        }
    }

}
