/*
 * Static helpers for the Android app: QR bitmap rendering, percentage-change arithmetic, logging,
 * clipboard copying, resource and theme lookups, locale and date formatting, preferences, keyboard
 * hiding and toasts. The methods share no state and can be called in any order. Several catch
 * their own failures and return null, false or nothing instead of throwing.
 */
package com.studio.clubok.cryptobot.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    public static Bitmap createQrBitmap(String text, int size, int backgroundColor, int foregroundColor) {
        try {
            BitMatrix matrix = new BarcodeEncoder().encode(text, BarcodeFormat.QR_CODE, size, size);
            int width = matrix.getWidth(), height = matrix.getHeight();
            int[] pixels = new int[width * height];
            // Pixels are filled in row-major order, so index i maps to column i % width and row i
            // / width. For example, with width 200, i = 450 gives x = 50 and y = 2.
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = matrix.get(i % width, i / width) ? foregroundColor : backgroundColor;
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // An encoding failure is printed and null is returned, so callers must check for null.
            AppUtils.printError(e);
        }
        return null;
    }

    /**
     * Returns the percent move from currentValue to currentValue + delta. For 100 and +50 it gives
     * (150/100 - 1)*100 = 50. For 150 and -50 it gives (100/150 - 1)*100 ≈ -33.3. A zero delta
     * returns 0.
     */
    public static double percentChange(double currentValue, double delta) {
        double nextValue = currentValue + delta;
        double max = Math.max(currentValue, nextValue);
        double min = Math.min(currentValue, nextValue);
        if (currentValue > nextValue)
            return ((min / max) - 1) * 100;
        else if (currentValue < nextValue)
            return ((max / min) - 1) * 100;
        return 0;
    }

    public static void printError(Throwable e) {
        e.printStackTrace();
    }

    public static void logDebug(String logMsg) {
        // Writes through Log.e under the fixed tag LOG, so these messages appear at error
        // priority.
        Log.e("LOG", logMsg);
    }

    /**
     * Only address goes on the clipboard, labelled IWD. The message is used only as toast text,
     * and the toast appears only when the clipboard service exists.
     */
    public static void copyToClipboard(Context context, String address, String message) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("IWD", address);
            clipboard.setPrimaryClip(clip);
            AppUtils.showToast(context, message, Toast.LENGTH_SHORT);
        }
    }

    public static Drawable getDrawableRes(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static boolean getBooleanRes(Context context, int resId) {
        // A missing resource or any other failure is printed, and the method then returns false.
        try {
            return context.getResources().getBoolean(resId);
        } catch (Exception e) {
            printError(e);
        }
        return false;
    }

    public static int getColorRes(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Reads Settings.Secure.ANDROID_ID; the annotation only silences the lint warning about
        // hardware identifiers.
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public static int getDimensionPixels(Context context, int resID) {
        return context.getResources().getDimensionPixelSize(resID);
    }

    /**
     * Get default system locale.
     *
     * @return {Locale}
     */
    public static Locale getSystemLocale() {
        // Uses the system resources rather than the app context, so it gives the device's first
        // configured locale.
        Configuration config = Resources.getSystem().getConfiguration();
        return ConfigurationCompat.getLocales(config).get(0);
    }

    public static String getStringRes(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public static String formatDate(String pattern, long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        String text = sdf.format(new Date(timestamp));
        // Upper-cases only the first character, so "monday" becomes "Monday". Empty formatted text
        // makes substring(0, 1) throw.
        return text.substring(0, 1).toUpperCase() + text.substring(1, text.length());
    }

    public static TypedValue resolveThemeAttr(Context context, int resId) {
        TypedValue tv = new TypedValue();
        // Passing true follows attribute references to their final value. An unresolved attribute
        // leaves the TypedValue at its defaults.
        context.getTheme().resolveAttribute(resId, tv, true);
        return tv;
    }

    public static int getFixedCode() {
        return 249;
    }

    public static SharedPreferences getUserPreferences(Context context) {
        // Every caller gets the same private "UserOptions" preferences file.
        return context.getSharedPreferences("UserOptions", Context.MODE_PRIVATE);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager methodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only while the input method is active, using the given view's window
        // token.
        if (methodManager.isActive())
            methodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showToast(Context context, String text, int duration) {
        // Any exception from building or showing the toast is swallowed, so a failed toast passes
        // silently.
        try {
            Toast.makeText(context, text, duration).show();
        } catch (Exception ex) {
            //empty
        }
    }

}
