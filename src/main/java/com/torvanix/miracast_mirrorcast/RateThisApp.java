/*
 * Decides when to show a rating prompt from three stored values: the first launch time, the launch
 * count and an opt-out flag. init must run before showRateDialogIfNeeded, which reads the static
 * config, and onStart should run on each launch so the count grows. The dialog's buttons write
 * back to the same preferences, so a choice made there changes every later check.
 */
package com.torvanix.miracast_mirrorcast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app, on request or by itself once enough days or launches have gone
 * by since the first recorded launch. The first launch date, the launch count and whether the user
 * has rated or declined are kept in SharedPreferences.
 */
public class RateThisApp {
    private static final String PREFS = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_OPT_OUT = "opt_out";
    /**
     * One day in milliseconds; the 24L keeps the product, and every product with it, in long
     * arithmetic.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Null until init is called; showRateDialogIfNeeded dereferences it, so calling that first
     * throws NullPointerException.
     */
    private static Config config;

    /**
     * The prompt is due installDays days after the first recorded launch, or from the
     * launchTimes-th recorded launch on.
     */
    public static class Config {
        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    /**
     * Records the first launch date once and counts this launch.
     */
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the first call stores a time, so later launches never move the start of the waiting
        // period; only Later in the dialog resets it.
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new count.
        editor.apply();
    }

    public static void showRateDialogIfNeeded(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) {
            return;
        }
        // With no stored date the default is the current time, making since about 0, so then only
        // the launch count can trigger the prompt.
        long since = System.currentTimeMillis() - prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        // Either threshold is enough. With Config(3, 5), the fifth counted launch makes the count
        // 5 and the prompt shows even on the first day. Closing the dialog without a button
        // changes no preference, so it shows again on the next check.
        if (prefs.getInt(KEY_LAUNCH_TIMES, 0) >= config.launchTimes || since >= config.installDays * DAY_MILLIS) {
            showRateDialog(context);
        }
    }

    /**
     * Rate now opens the store page and No, thanks stops the prompts; Later starts the count again
     * from now.
     */
    public static void showRateDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy " + context.getString(R.string.app_name)
                        + ", would you mind rating it? Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(MiracastUtils.STORE_PAGE + context.getPackageName())));
                        // Rating also sets the opt-out, so the first check in
                        // showRateDialogIfNeeded stops all later automatic prompts.
                        optOut(context);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Time now and count 0 restart both thresholds: with Config(3, 5) the next
                        // prompt needs five more counted launches or three more days.
                        prefs(context).edit()
                                .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                                .putInt(KEY_LAUNCH_TIMES, 0)
                                .apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        optOut(context);
                    }
                })
                .show();
    }

    private static void optOut(Context context) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
