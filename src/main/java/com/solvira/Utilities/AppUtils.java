/*
 * Static helpers that the app's screens and services share: logging, checks on running services,
 * the network and the overlay permission, toasts, snackbars and a single progress dialog, plus two
 * file helpers. The only state kept is the progress dialog, and showProgressDialog always closes
 * the previous one before opening another, so at most one is tracked at a time.
 * resizeAndRotateImage rewrites a picture file in place, and getRealPathFromUri turns a picked URI
 * into a file path that such a call can take.
 */
package com.solvira.Utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.io.FileOutputStream;
import java.io.IOException;

public class AppUtils {
    /**
     * The one dialog opened by showProgressDialog, or null when none is tracked; being static, it
     * keeps a reference to the activity it was shown on until hideProgressDialog clears it.
     */
    private static ProgressDialog progressDialog;

    public static void logError(String tag, String message) {
        // String.valueOf turns a null message, such as a null getMessage() from an exception, into
        // the text "null".
        Log.e(tag, String.valueOf(message));
    }

    /** Whether a service of this class runs, matched by class name among the running services. */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service with no cap, and a match is made on the
        // fully qualified class name alone.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Opens this app's details screen in the system settings. */
    public static void openAppSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showProgressDialog(Activity activity, String message) {
        // Closing any earlier dialog first keeps a single dialog tracked, so none is left open
        // without a reference.
        hideProgressDialog();
        progressDialog = ProgressDialog.show(activity, null, message);
    }

    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so the next show starts from a clean
        // state.
        progressDialog = null;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives false, and so does an active one that is not yet connected.
        return info != null && info.isConnected();
    }

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static void showShortSnackbar(View view, String message, int colour) {
        showSnackbar(view, message, Snackbar.LENGTH_SHORT, colour);
    }

    /**
     * Returned so the caller can dismiss it, since an indefinite snackbar stays until it is
     * dismissed.
     */
    public static Snackbar showIndefiniteSnackbar(View view, String message, int colour) {
        return showSnackbar(view, message, Snackbar.LENGTH_INDEFINITE, colour);
    }

    private static Snackbar showSnackbar(View view, String message, int duration, int colour) {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        snackbar.setTextColor(colour);
        snackbar.show();
        return snackbar;
    }

    /**
     * Turns the picture upright from its EXIF orientation, scales it down to the screen's size and
     * writes it back to the same file.
     */
    public static void resizeAndRotateImage(String path) {
        try {
            int rotation;
            // Only the three plain rotations are handled; mirrored orientations and a missing tag,
            // which is read as normal, leave the picture unrotated.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // A file that can't be decoded is left untouched.
            if (bitmap == null) {
                return;
            }
            // For 90 or 270 degrees the width and height swap after rotation, so the fit to the
            // screen is computed on the upright size.
            boolean sideways = rotation % 180 != 0;
            int width = sideways ? bitmap.getHeight() : bitmap.getWidth();
            int height = sideways ? bitmap.getWidth() : bitmap.getHeight();
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            // The scale fits the upright picture inside the screen and is capped at 1, so small
            // pictures are never enlarged. Example: a 4000x3000 photo tagged ROTATE_90 is
            // 3000x4000 upright; on a 1080x2340 screen the factors are 0.36 and 0.585, so the
            // scale is 0.36 and the result is 1080x1440.
            float scale = Math.min(1f, Math.min((float) screen.widthPixels / width, (float) screen.heightPixels / height));
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            matrix.postScale(scale, scale);
            // createBitmap applies the rotation and then the scale to the whole source bitmap,
            // with filtering on.
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The file at path is overwritten as a JPEG at quality 90, whatever format it had
            // before; an IOException here or while reading the EXIF data is only logged.
            try (FileOutputStream out = new FileOutputStream(path)) {
                upright.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException e) {
            logError("AppUtils", e.getMessage());
        }
    }

    /** A file path for a file: or content: URI, or null when none is known. */
    public static String getRealPathFromUri(Uri uri, Context context) {
        // A file: URI already carries the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Any other URI is queried for the MediaStore DATA column, and the first row's value is
        // the path; a null cursor or an empty result gives null, and try-with-resources closes the
        // cursor on every path.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
