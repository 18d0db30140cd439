/*
 * Walks a new user through five tutorial pages in a ViewPager, then starts Google Sign-In from the
 * last page's button. The sign-in result comes back through onActivityResult to handleSignInResult
 * and then updateUI. updateUI accepts only addresses in the staff domain, saves the user's
 * details, sets the firstRun flag that SplashActivity reads, and moves on to MainActivity. onStart
 * runs the same check against any account that is already signed in, so a returning user skips the
 * pages. The page titles, images, progress dots and the button's look all follow the current page
 * index, and the ServerManager callbacks store server-returned user details in the same
 * preferences.
 */
package com.galdetix.staffpanic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingActivity extends AppCompatActivity implements ServerManager.ServerResponseHandler {
    /**
     * Page images, read by position alongside about_title_array; the two arrays must be the same
     * length, since instantiateItem reads both at every position up to the title count.
     */
    private int[] about_images_array = {
            R.drawable.ic_map_marker,
            R.drawable.ic_add_circle,
            R.drawable.ic_create_panic,
            R.drawable.ic_describe_panic,
            R.drawable.ic_user_avatar
    };
    /**
     * Page titles; their count sets the adapter's page count and the last-page test in
     * onPageSelected.
     */
    private String[] about_title_array = {
            "Grant location access",
            "Click the button with the '+' Symbol",
            "Select the Panic Type and Submit",
            "Give brief Description and Submit",
            "Login with your Campus Staff Email address"
    };

    private Button btnNext;
    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    /**
     * Page count assumed by the dots and the Next button; it must equal about_title_array.length,
     * or the button would start sign-in too early or too late and the dot index could fall out of
     * range.
     */
    private static final int MAX_STEP = 5;
    private SharedPreferences preferences;

    //oAuth
    private static final String TAG = "oAuthActivity";
    /**
     * Request code sent with the sign-in intent so onActivityResult can pick out its result.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient;

    //Loading dialog
    private ProgressDialog progressDialog;

    //Handler
    private Handler mHandler;

    //Server Manager
    private static final int VERIFY_USER_ACCOUNT_CODE = 10001;
    /**
     * Sends its callbacks to this activity, which is why the class implements
     * ServerResponseHandler.
     */
    private ServerManager serverManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        //initialize viewpager and buttons
        this.initComponent();

        Tools.setSystemBarColor(this, android.R.color.white);
        Tools.setSystemBarLight(this);

        // Same preferences file that SplashActivity reads firstRun from.
        preferences = this.getSharedPreferences("galdetixStaffPanicPrefs", Context.MODE_PRIVATE);

        serverManager = new ServerManager(this);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so back cannot hide it while a request runs; only the server callbacks
        // dismiss it.
        progressDialog.setCancelable(false);

        //Handler Initialization
        mHandler = new Handler();

        // Initialize oAuth
        mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.server_client_id))
            .requestEmail()
            .build()
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Check if user is signed in (non-null) and update UI accordingly.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // A previously signed-in account goes through the same domain check and, if accepted,
        // leaves this screen at once; with no account, updateUI does nothing and the pages stay.
        if (account != null) {
            updateUI(account);
        } else {
            updateUI(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // Reads either the signed-in account or the sign-in error out of the returned intent.
            Task<GoogleSignInAccount> googleUser = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(googleUser);
        }
    }

    //manually check for call backs
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, so both cases
            // land in the catch, and the user can press the button again.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            updateUI(account);

        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            Log.w(TAG, "signInResult:failed message=" + e.getMessage());
            Tools.showErrorToast(OnboardingActivity.this, "Sign in failed, please try again");
        }
    }

    private void updateUI(@Nullable GoogleSignInAccount account) {
        // A null account is ignored without any message.
        if (account != null) {
            //only accounts of the staff email domain may use the app
            String email = account.getEmail();
            // Accepts the staff domain itself or any subdomain of it; the second test also
            // requires an @, so there must be a local part before the subdomain.
            if (email != null && (email.endsWith("@campus.example") || (email.contains("@") && email.endsWith(".campus.example")))) {

                HashMap<String, String> userDetails = new HashMap<>();
                userDetails.put("full_name", account.getDisplayName());
                userDetails.put("user_id", account.getEmail());
                userDetails.put("user_type", "staff");

                Tools.addToSharedPreferences(this, userDetails);

                //set firstRun to true
                SharedPreferences.Editor editor = preferences.edit();
                // Setting firstRun to true makes SplashActivity go straight to MainActivity on
                // later launches.
                editor.putBoolean("firstRun", true);
                editor.apply();

                Tools.showSuccessToast(OnboardingActivity.this, "Welcome, " + account.getGivenName());
                Tools.goToActivity(this, MainActivity.class, 0);

            } else {
                Tools.showWarningToast(OnboardingActivity.this, "Unauthorized access to use this app");
            }
        }
    }

    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result arrives in onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void initComponent() {
        viewPager = findViewById(R.id.view_pager);
        btnNext = findViewById(R.id.btn_next);

        // The page change listener does not run for the first page, so the dots for page 0 are
        // drawn here.
        bottomProgressDots(0);

        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index of the page after the current one. For example, on the fifth page (index
                // 4) it is 5, which is not below MAX_STEP, so sign-in starts instead of paging.
                int current = viewPager.getCurrentItem() + 1;
                if (current < MAX_STEP) {
                    // move to next screen
                    viewPager.setCurrentItem(current);
                } else {
                    //last screen: start Google sign in
                    signIn();
                }
            }
        });
    }

    private void bottomProgressDots(int current_index) {
        LinearLayout dotsLayout = findViewById(R.id.layoutDots);
        ImageView[] dots = new ImageView[MAX_STEP];

        // The dots are rebuilt on every call, so the old ones are removed first to stop them
        // piling up.
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);
            // These sizes and margins are raw pixels, not density-scaled values.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(15, 15));
            params.setMargins(10, 10, 10, 10);
            dots[i].setLayoutParams(params);
            dots[i].setImageResource(R.drawable.shape_circle);
            dots[i].setColorFilter(getResources().getColor(R.color.grey_20), PorterDuff.Mode.SRC_IN);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0) {
            // current_index must lie between 0 and MAX_STEP - 1; callers pass a pager position.
            dots[current_index].setImageResource(R.drawable.shape_circle);
            dots[current_index].setColorFilter(getResources().getColor(R.color.colorGaldetix), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Keeps the dots and the button in step with the page shown, whether it was reached by swiping
     * or by the button.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            bottomProgressDots(position);

            // On the last page the button takes the highlighted get-started style, and the click
            // handler then starts sign-in; every other page restores the plain Next style.
            if (position == about_title_array.length - 1) {
                btnNext.setText(getString(R.string.GET_STARTED));
                btnNext.setBackgroundColor(getResources().getColor(R.color.colorGaldetix));
                btnNext.setTextColor(Color.WHITE);
            } else {
                btnNext.setText(getString(R.string.NEXT));
                btnNext.setBackgroundColor(getResources().getColor(R.color.grey_10));
                btnNext.setTextColor(getResources().getColor(R.color.grey_90));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Builds each tutorial page on demand from the title and image at its position.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.item_stepper_wizard, container, false);
            ((TextView) view.findViewById(R.id.title)).setText(about_title_array[position]);
            ((ImageView) view.findViewById(R.id.image)).setImageResource(about_images_array[position]);
            // The page view is added to the container and also returned as its key, which is why
            // isViewFromObject compares by identity and destroyItem casts the key back to a View.
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return about_title_array.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

    /**
     * Receives the replies that ServerManager routes here; only replies tagged
     * VERIFY_USER_ACCOUNT_CODE are acted on.
     */
    @Override
    public void requestFinished(String responseString, int serverRequestCode) {
        //disable loading  if it shows
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        try {
            // The body must be a JSON object; anything else throws JSONException, which is only
            // printed.
            JSONObject response = new JSONObject(responseString);

            Log.i("USERResponse", response.toString());

            // optString returns a nested object as its JSON text, so this works whether the
            // response field holds an object or a string of JSON. A missing field gives an empty
            // string, which throws into the catch.
            JSONObject responseInfo = new JSONObject(response.optString("response"));

            JSONObject userdetails;

            switch (serverRequestCode) {
                case VERIFY_USER_ACCOUNT_CODE:
                    // The status is compared as text, and optString turns a numeric 200 into the
                    // text 200; status values other than 200 and 404 are ignored.
                    switch (response.optString("status")) {
                        case "200":
                            userdetails = new JSONObject(responseInfo.optString("user"));

                            Tools.showSuccessToast(OnboardingActivity.this, "Hello, " + userdetails.optString("firstname"));

                            // Waits 2000 ms, then saves firstRun and the returned user object;
                            // commit writes synchronously before MainActivity is opened.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //set firstRun to true
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("firstRun", true);
                                    editor.putString("user_details", userdetails.toString());
                                    editor.commit();

                                    Tools.goToActivity(OnboardingActivity.this, MainActivity.class, 0);
                                }
                            }, 2000);

                            break;
                        case "404":
                            Tools.showErrorToast(OnboardingActivity.this, responseInfo.optString("message"));
                            break;
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the dialog is hidden; the failure message is not shown to the user.
     */
    @Override
    public void requestFailed(String responseString, int serverRequestCode) {
        //disable loading if it shows
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
