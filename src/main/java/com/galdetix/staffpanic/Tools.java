/*
 * Static helpers shared by the activities: toasts, string storage in one private preferences file,
 * switching to another activity, and status bar styling.
 */
package com.galdetix.staffpanic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.HashMap;

public class Tools {
    /**
     * The tests open this same file by name to seed or read values, so a rename would break them.
     */
    private static final String PREFERENCES = "galdetixStaffPanicPrefs";

    public static void showSuccessToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showWarningToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showErrorToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes every entry as a string in one edit. apply updates memory at once and saves to disk
     * in the background, so a read right after sees the new values.
     */
    public static void addToSharedPreferences(Context context, HashMap<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        for (String key : values.keySet()) {
            editor.putString(key, values.get(key));
        }
        editor.apply();
    }

    //null when the key was never stored
    public static String getSharedPreferenceData(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }

    //opens the activity with the given intent flags and finishes the current one
    public static void goToActivity(Activity activity, Class<?> activityClass, int flags) {
        activity.startActivity(new Intent(activity, activityClass).addFlags(flags));
        activity.finish();
    }

    public static void setSystemBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The status bar colour takes effect only when the window draws system bar backgrounds and
        // is not translucent, hence both flag changes before setting it; color is a resource id.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(activity.getResources().getColor(color));
    }

    public static void setSystemBarLight(Activity activity) {
        // The light status bar flag exists from API 23, so older systems keep their dark icons;
        // OR-ing keeps the visibility flags already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View view = activity.getWindow().getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
