/*
 * Tests SplashActivity's ways out under Robolectric, with the ad stub's load always failing. Each
 * test launches the splash from the manifest's launcher intent with Wi-Fi off. Whether the posted
 * failure arrives, the deadline task runs, or the splash is paused and resumed, MainActivity must
 * start exactly once, Wi-Fi must be on and the splash must be finishing.
 */
package com.torvanix.miracast_mirrorcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private ActivityController<SplashActivity> controller;
    private SplashActivity splash;

    private void launch() {
        // Wi-Fi starts off so assertMainStarted shows the splash turned it on.
        wifi.setWifiEnabled(false);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher activity is the splash.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        // Not made visible, which would idle the main looper: the failed ad load waits for idle().
        controller = Robolectric.buildActivity(SplashActivity.class, launcher).create().start().resume();
        splash = controller.get();
    }

    private void assertMainStarted() {
        // getNextStartedActivity removes the intent it reads, so a later peek only sees a second
        // start.
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wifi.isWifiEnabled());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedAdLoadTurnsWifiOnAndOpensMain() {
        launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertMainStarted();
    }

    @Test
    public void passedDeadlineAloneOpensMainOnce() {
        launch();
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // Runs the deadline task at once instead of waiting for its timer.
        splash.new WaitTimerTask().run();
        assertMainStarted();
        // The ad failure the stub posted arrives now and must not start MainActivity a second
        // time.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void leavingSplashOpensMainOnReturnNotBefore() {
        launch();
        controller.pause();
        // The ad failure arrives while paused, and nothing may start until the splash resumes.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).peekNextStartedActivity());
        controller.resume();
        assertMainStarted();
    }

    @Test
    public void tapOnTextShowsLoading() {
        launch();
        // A tap on the text only shows a toast; it starts nothing.
        splash.findViewById(R.id.miracast_view).performClick();
        assertEquals("Loading", ShadowToast.getTextOfLatestToast());
    }
}
