/*
 * Shows a splash screen for 2000 ms, then opens either the onboarding flow or MainActivity,
 * depending on the firstRun flag that OnboardingActivity sets after sign-in. The flag is read in
 * onCreate after the delayed task is posted; this works because the task runs on the main thread
 * only after onCreate returns. Either route finishes this activity, so back does not return to it.
 */
package com.galdetix.staffpanic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

public class SplashActivity extends AppCompatActivity {
    private LinearLayout lyt_no_connection;
    private ProgressBar progress_bar;
    private AppCompatButton bt_retry;
    private SharedPreferences preferences;
    /**
     * Stays false until onboarding sets it; false sends the user to onboarding.
     */
    private boolean firstRun;
    /**
     * Kept in a field so that onDestroy can cancel the pending task on the same handler.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        this.initComponent();

        preferences = this.getSharedPreferences("galdetixStaffPanicPrefs", Context.MODE_PRIVATE);

        //get all values stored in shared preference
        firstRun = preferences.getBoolean("firstRun", false);
    }

    private void initComponent() {
        //start application on activity
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!firstRun) {
                    //open tutorial activity and finish
                    Intent intent = new Intent(SplashActivity.this,OnboardingActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    goToMain();
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        //a splash left before the delay opens nothing
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
