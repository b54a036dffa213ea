/*
 * Static helpers the home screen calls: a check that some network is active and connected, long
 * toasts, and the two steps of sharing the app. copyAppIconFromAssetsToSdcard must run before
 * shareTheApp, because the share intent only points at the file the copy writes to the external
 * storage root. Both steps use APP_ICON as asset name and file name, and STORE_PAGE followed by
 * the package name gives the store link.
 */
package com.torvanix.miracast_mirrorcast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for the home screen: network check, toasts, and sharing the app with its icon.
 */
public class MiracastUtils {
    /**
     * The app icon in assets, copied under the same name to the external storage root. Both
     * activities remove that copy in onDestroy.
     */
    static final String APP_ICON = "hdassets.png";
    /** The app's store page, less its package name. */
    static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    /**
     * True only when an active network exists and reports itself connected; getActiveNetworkInfo
     * gives null when there is no active network, which counts as unavailable.
     */
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void displayToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Copies the asset into the same-named file, replacing any earlier copy; try-with-resources
     * closes both streams even when a read or write throws, and the IOException goes to the
     * caller.
     */
    public static void copyAppIconFromAssetsToSdcard(Context context) throws IOException {
        try (InputStream in = context.getAssets().open(APP_ICON);
             OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), APP_ICON))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Writes only the count just read, because the last chunk is usually shorter than
                // the 8192-byte buffer.
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Offers the copied icon with a link to the app's store page through a share chooser.
     */
    public static void shareTheApp(Context context) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        // Nothing here checks that the copy exists; the file URI is built from the same path the
        // copy wrote.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), APP_ICON)));
        share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name)
                + ": " + STORE_PAGE + context.getPackageName());
        context.startActivity(Intent.createChooser(share, "Share via"));
    }
}
