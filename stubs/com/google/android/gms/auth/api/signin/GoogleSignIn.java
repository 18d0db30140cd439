/*
 * Stand-in for Google sign-in (play-services-auth), a sign-in service that is not rebuilt here.
 * The sign-in intent stands for the service's account picker: whoever answers it (a test, or the
 * service on a device) returns the chosen account in the result intent's extras "email",
 * "displayName" and "givenName". No extras means the sign-in was cancelled.
 * The last account signed in is kept in the app's preferences.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String PREFERENCES = "com.google.android.gms.signin";
    //the app whose sign-in client was made last keeps the signed-in account
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!preferences.contains("email")) {
            return null;
        }
        return new GoogleSignInAccount(preferences.getString("email", null),
                preferences.getString("displayName", null), preferences.getString("givenName", null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra("email")) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("email"),
                data.getStringExtra("displayName"), data.getStringExtra("givenName"));
        appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("email", account.getEmail())
                .putString("displayName", account.getDisplayName())
                .putString("givenName", account.getGivenName())
                .apply();
        return Tasks.forResult(account);
    }
}
