/*
 * Drives MainActivity under Robolectric through clicks, menu items, dialog buttons, permission
 * results and lifecycle calls, and reads the outcome from Robolectric's records: started intents,
 * the latest toast and dialog, requested permissions and broadcasts. @Before builds a fresh
 * activity through setup for every test, so each one begins at a resumed home screen that has
 * already counted one start. The helpers share that activity; started consumes the intents it
 * reads, so each test reads a given intent only once.
 */
package com.torvanix.miracast_mirrorcast;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String NO_NETWORK = "Network not available. Please check your network settings and try again.";
    /**
     * The link MiracastUtils builds from STORE_PAGE and this app's package name.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.torvanix.miracast_mirrorcast";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same path copyAppIconFromAssetsToSdcard writes to and shareTheApp shares.
     */
    private final File icon = new File(Environment.getExternalStorageDirectory(), "hdassets.png");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first started activity whose action or class is the given name; null when none is. */
    private Intent started(String name) {
        // getNextStartedActivity removes each intent it returns, so the match and every intent
        // skipped before it are gone for later calls.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents chosen by action, such as ACTION_VIEW, may carry no component, hence the
            // null check before the class name; && binds before ||.
            if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog() {
        // Robolectric's record of the most recently shown AlertDialog; null when none was shown
        // since the last ShadowAlertDialog.reset.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Work a button posts to the main looper runs here, before the test checks its results.
        idle();
    }

    @Test
    public void homeScreenShowsTitleCardsDeviceFieldsAndPaletteColours() throws Exception {
        assertEquals("Miracast Screen Mirroring", activity.getSupportActionBar().getTitle());
        for (int card : new int[]{R.id.card_view_start, R.id.card_view_more, R.id.card_view_share, R.id.card_view_rateus}) {
            assertTrue(((TextView) ((ViewGroup) activity.findViewById(card)).getChildAt(0)).getText().length() > 0);
        }
        assertEquals(Build.BRAND, text(R.id.brand));
        assertEquals(Build.MODEL, text(R.id.model));
        assertEquals(Build.VERSION.INCREMENTAL, text(R.id.product));
        assertEquals(Build.HOST, text(R.id.host));
        assertEquals(Build.VERSION.SDK, text(R.id.sdk_api));
        assertEquals(Build.VERSION.RELEASE, text(R.id.os_version));

        CollapsingToolbarLayout toolbarLayout = activity.findViewById(R.id.toolbar_layout);
        // The Palette colours arrive later, not within setup; this polls at most 200 times, about
        // two seconds, until the content scrim is set.
        for (int i = 0; toolbarLayout.getContentScrim() == null && i < 200; i++) {
            idle();
            Thread.sleep(10);
        }
        // Recomputes the header image's muted swatch, with 0 as the fallback, to get the colour
        // the activity is expected to apply.
        int muted = Palette.from(BitmapFactory.decodeResource(activity.getResources(), R.drawable.amsterdam)).generate().getMutedColor(0);
        // Makes the comparison meaningful: a result of 0 or colorPrimary would let a scrim that
        // was never recoloured pass.
        assertTrue(muted != 0 && muted != ContextCompat.getColor(app, R.color.colorPrimary));
        // The scrims keep their colour but fade with the toolbar: compare without alpha.
        assertEquals(muted & 0xFFFFFF, ((ColorDrawable) toolbarLayout.getContentScrim()).getColor() & 0xFFFFFF);
        // The status bar scrim is expected at colorPrimaryDark, compared without alpha like the
        // content scrim.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimaryDark) & 0xFFFFFF,
                ((ColorDrawable) toolbarLayout.getStatusBarScrim()).getColor() & 0xFFFFFF);
    }

    @Test
    public void startCardTurnsWifiOnAndOpensWifiDisplaySettings() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so the next assertion shows the click turned it on.
        wifi.setWifiEnabled(false);
        click(R.id.card_view_start);
        assertTrue(wifi.isWifiEnabled());
        assertNotNull(started(MainActivity.ACTION_WIFI_DISPLAY_SETTINGS));
    }

    @Test
    public void startCardWithNoSettingsScreenEndsInToast() {
        // With checkActivities on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent, as on a device; the activity must catch that and show the toast.
        shadowOf(app).checkActivities(true);
        click(R.id.card_view_start);
        assertEquals("No compatible device were found on your network.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreCardViewsDeveloperStorePage() {
        click(R.id.card_view_more);
        assertEquals("https://play.google.com/store/apps/developer?id=SampleStudio", started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void cardWithNetworkDownShowsToast() {
        // A null active network makes MiracastUtils.isNetAvailable return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.card_view_more);
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        // The store page must not open when the network is down.
        assertNull(started(Intent.ACTION_VIEW));
    }

    @Test
    public void rateCardShowsDialogWhoseRateButtonViewsStorePage() {
        click(R.id.card_view_rateus);
        assertEquals("Rate this app", shadowOf(dialog()).getTitle());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Rate now starts ACTION_VIEW on the store link RateThisApp builds.
        assertEquals(STORE_PAGE, started(Intent.ACTION_VIEW).getDataString());
    }

    /** Starts the activity again until it prompts by itself; the number of starts, or 0 when ten do not. */
    private int startsUntilPrompt() {
        for (int start = 1; start <= 10; start++) {
            // Clears the last dialog so a prompt from an earlier start isn't counted for this one.
            ShadowAlertDialog.reset();
            // Takes the activity through stop and back to the foreground, as leaving and reopening
            // the app would.
            controller.pause().stop().restart().resume();
            if (dialog() != null) {
                return start;
            }
        }
        return 0;
    }

    @Test
    public void rateDialogShowsByItselfOnFifthStartAgainAfterLaterNeverAfterNoThanks() {
        assertNull(dialog());
        // Setup counted as the first start, so the prompt due at the fifth start comes on the
        // fourth restart here.
        assertEquals(4, startsUntilPrompt());
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        // Later reset the count to 0, so five more starts are needed before the next prompt.
        assertEquals(5, startsUntilPrompt());
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // No, thanks set the opt-out, so ten starts bring no prompt and the helper returns 0.
        assertEquals(0, startsUntilPrompt());
    }

    @Test
    public void shareAsksForStorageThenCopiesIconAndSharesIt() throws Exception {
        click(R.id.card_view_share);
        // The first click only asks for storage; nothing is copied or shared until the result
        // arrives.
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Robolectric grants through the shadow but never calls back the request, so the result is
        // delivered by hand with request code 200.
        activity.onRequestPermissionsResult(200, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        try (InputStream asset = app.getAssets().open("hdassets.png")) {
            // The copy must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(icon.toPath()));
        }
        // The chooser wraps the share intent in its EXTRA_INTENT extra.
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(icon), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE_PAGE));
    }

    @Test
    public void deniedStorageShowsToastAndExplanationThatAsksAgain() {
        // With the rationale flag set for READ_EXTERNAL_STORAGE, the activity shows its
        // explanation dialog after the denial toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(200, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied, You cannot access storage.", ShadowToast.getTextOfLatestToast());
        // A denial must leave no copied icon behind.
        assertFalse(icon.exists());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The explanation's positive button asks again with the same request code 200.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void fabShowsBottomSheetWithItsText() {
        click(R.id.fab);
        idle();
        // The sheet is the only fragment, added by a transaction that the idle() above ran.
        MyBottomSheetDialogFragment sheet = (MyBottomSheetDialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(sheet.getDialog().isShowing());
        // R.id.text is the bottom_sheet layout's root TextView, filled from the fragment's
        // arguments.
        assertEquals("Modal Bottom Sheet", ((TextView) sheet.getDialog().findViewById(R.id.text)).getText());
    }

    @Test
    public void helpItemShowsInstructions() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Miracast Help instructions:"));
    }

    @Test
    public void backAsksToCloseYesFinishesNoStaysWithoutRestart() {
        activity.onBackPressed();
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // Staying must not restart MainActivity.
        assertNull(started(MainActivity.class.getName()));

        activity.onBackPressed();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedAdLoadRestartsMain() {
        // The stub InterstitialAd always fails, and posts that failure to the main looper; idle()
        // delivers it.
        activity.interstitialAd();
        idle();
        Intent restart = started(MainActivity.class.getName());
        // Masks the two flags so any other flags on the intent don't affect the comparison.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(activity.isFinishing());
    }

    /** The activity's current deadline timer. */
    private Timer waitTimer() throws Exception {
        // Reads the private field by name, so renaming waitTimer in MainActivity breaks this test.
        Field field = MainActivity.class.getDeclaredField("waitTimer");
        field.setAccessible(true);
        return (Timer) field.get(activity);
    }

    /** A cancelled Timer refuses new tasks. */
    private static void assertCancelled(Timer timer) {
        // Timer.schedule throws IllegalStateException once the timer is cancelled, which is how
        // cancellation is detected here.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void newAttemptAndDestroyCancelThePendingDeadline() throws Exception {
        // The rate card starts a deadline timer; opening help starts another, which must cancel
        // the first.
        click(R.id.card_view_rateus);
        Timer first = waitTimer();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertCancelled(first);
        Timer last = waitTimer();
        // Destroying the activity must cancel the timer that is still pending.
        controller.pause().stop().destroy();
        assertCancelled(last);
    }

    @Test
    public void destroyRemovesCopiedIcon() throws Exception {
        MiracastUtils.copyAppIconFromAssetsToSdcard(activity);
        controller.pause().stop().destroy();
        assertFalse(icon.exists());
        // Removing the copy is followed by a media scanner broadcast, the first broadcast this
        // test records.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
