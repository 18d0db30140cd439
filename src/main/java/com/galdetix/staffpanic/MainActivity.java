/*
 * Lets a signed-in staff user raise a panic alert with their location and review their past
 * panics. onCreate loads the user's data and asks the server for their panic history. onResume
 * refreshes the last known location. The add dialog sends an initial panic with the chosen type
 * and coordinates. A successful reply stores the returned panic_uuid and opens a description
 * dialog that sends an update for that panic. All three server calls carry a request code, and
 * their replies come back through requestFinished, which switches on that code and shares the
 * dialog, coordinates and panic fields with the dialogs.
 */
package com.galdetix.staffpanic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the server handler so each ServerManager reply comes back to requestFinished or
 * requestFailed together with the request code it was sent with.
 */
public class MainActivity extends AppCompatActivity implements ServerManager.ServerResponseHandler {

    private static final String LOG_TAG = MainActivity.class.getName();
    /**
     * Request code for location permission request.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Request codes passed with each server call; requestFinished switches on them to decide how
     * to read the reply.
     */
    private static final int INITIAL_PANIC_REQUEST = 10001;
    private static final int UPDATE_INITIAL_PANIC_REQUEST = 10002;
    private static final int FETCH_USER_PANIC_REQUEST = 10003;


    /**
     * Flag indicating whether a requested permission has been denied after returning in
     * {@link #onRequestPermissionsResult(int, String[], int[])}.
     */
    private boolean mPermissionDenied = false;

    /**
     * the Fused Location Provider Client for getting the current location
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Latitude and Longitude to be gotten from current device
     */
    private Double latitude, longitude;

    private ServerManager mServerManager;

    private ProgressDialog progressDialog;

    /* user's data read from Shared Preferences*/
    private String userFullName, userAccountID, userAccountType, userDescription;

    /**
     * Index 0 is a prompt, not a real type; the spinner listener ignores position 0, so it can
     * never become selectedPanicType.
     */
    private String[] panicTypes = {"Select Panic Type", "Fire", "Abduction", "Sexual Assault", "Others"};

    private Spinner panicTypeSpinner;
    private ArrayAdapter<String> panicTypeAdapter;
    /**
     * Null until the user picks a real type in the current add dialog; the submit handler refuses
     * to send while it is null.
     */
    private String selectedPanicType;
    /**
     * Filled from the panic_type of a successful initial-panic reply and shown in the description
     * dialog.
     */
    private String userCurrentPanicType;
    private LinearLayout layoutPanicOthers;
    private EditText panicOthersText;

    /**
     * a dialog to be maintained across all functions in the activity*/
    private Dialog dialog;

    /**
     * panicUUID comes from the initial-panic reply and is sent with the description update;
     * activePanic is the type actually sent, either the chosen type or the trimmed Others text.
     */
    private String panicUUID, activePanic;

    /*Views for handling previous Panic caused by application user*/
    private ListView panicHistoryListView;
    /**
     * Rebuilt from scratch on every successful history fetch; list row positions index into it
     * directly.
     */
    private List<Panic> panicList;
    private PanicListAdapter panicListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Created before onResume runs, which calls getLastKnownLocation through this client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Must run before the widget check below, because it loads the user's name and ID from
        // shared preferences and creates the server manager and progress dialog.
        initToolbar();

        // Only the presence of this extra matters; its value is never read.
        if (getIntent().hasExtra("triggerInitialPanic")) {
            triggerPanicFromWidget();
        }
    }

    private void triggerPanicFromWidget() {

        // The check catches only null preference values; any non-null name and ID open the add
        // dialog.
        if (userFullName == null || userAccountID == null) {
            Tools.showWarningToast(MainActivity.this, "User account unauthenticated");
            Intent intent = new Intent(this, OnboardingActivity.class);
            // The 2000 ms delay leaves time for the warning toast before onboarding starts and
            // this activity finishes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        } else {
            showAddPanicDialog();
        }

    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Raise a Panic");

        // Created here, so any code that uses the server manager or the progress dialog must run
        // after initToolbar.
        mServerManager = new ServerManager(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
         /* get the user full name, account ID and account type used in the panic dialogs and requests*/
        userFullName = Tools.getSharedPreferenceData(this, "full_name");
        userAccountID = Tools.getSharedPreferenceData(this, "user_id");
        userAccountType = Tools.getSharedPreferenceData(this, "user_type");
        // Fixed label shown under the user's name in the add dialog; it is not read from
        // preferences.
        userDescription = "Staff";

        FloatingActionButton fab = findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddPanicDialog();
            }
        });

        /*fetch user previous panic from server*/
        mServerManager.fetchUserPanic(userAccountID, FETCH_USER_PANIC_REQUEST);
    }

    /**
     * Fills latitude and longitude from the fused provider's last known location. If neither fine
     * nor coarse permission is held, it asks for fine location and then still calls
     * getLastLocation. A null result, when there is no cached fix, goes to the warning branch and
     * leaves the earlier coordinates unchanged.
     */
    @SuppressLint("LongLogTag")
    private void getLastKnownLocation() {
        Log.d("getLastKnownLocation", "getLastKnownLocation : Called");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        }

        // The result arrives asynchronously, so latitude and longitude can still be null when a
        // dialog is submitted; the add dialog's submit handler checks for this.
        mFusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    Location curLocation = task.getResult();
                    Log.i("curLocation", curLocation.toString());

                    String locationDetails = curLocation.toString();

                    // Coordinates are updated only inside this branch, so a failed lookup keeps
                    // whatever fix was stored before.
                    if (locationDetails.length()>0){
                        /*get application user current location*/
                        latitude = curLocation.getLatitude();
                        longitude = curLocation.getLongitude();
                    }
                }else{
                    Tools.showWarningToast(MainActivity.this, "Could not get your Location at the moment");
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Replies for any other request code are ignored.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Get the device location once the permission has been granted.
            getLastKnownLocation();
        } else {
            // Display the missing permission error dialog when the fragments resume.
            mPermissionDenied = true;
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onResume() {
        super.onResume();
        // Resetting the flag shows the error once per denial; the next resume tries for a location
        // again.
        if (mPermissionDenied) {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            mPermissionDenied = false;
        } else {
            // Runs on every resume, so the coordinates refresh each time the user comes back to
            // this screen.
            getLastKnownLocation();
        }
    }

    /**
     * Displays a dialog with error message explaining that the location permission is missing.
     */
    private void showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog
                .newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The dialog field is shared by every dialog in this activity. Each show replaces
     * it, so later dismiss calls close the most recently created dialog.
     */
    public void showAddPanicDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_panic);
        // Cleared so a type chosen in an earlier dialog cannot carry over into this one.
        selectedPanicType = null;
        dialog.setCancelable(true);
        // Copies the window's current attributes and then sets both dimensions to wrap content;
        // they are applied once the dialog is shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView user_full_name = dialog.findViewById(R.id.user_full_name);

        /*set the text for the views in the dialog*/
        user_full_name.setText(userFullName);
        ((TextView) dialog.findViewById(R.id.user_full_description)).setText(userDescription);

        /*set Panic Type selection dropdown*/
        panicTypeSpinner = dialog.findViewById(R.id.panicType);
        // The adapter is built over panicTypes, so spinner positions match array indexes, with 0
        // as the prompt.
        panicTypeAdapter = new ArrayAdapter<String>(this, R.layout.selector_row_item, panicTypes);
        layoutPanicOthers = dialog.findViewById(R.id.layoutPanicOthers);
        panicOthersText = dialog.findViewById(R.id.panicTypeOthers);

        /*set Panic Type selection dropdown*/
        panicTypeSpinner.setAdapter(panicTypeAdapter);
        panicTypeAdapter.notifyDataSetChanged();

        panicTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Position 0 is the "Select Panic Type" prompt and is ignored. When it is chosen,
                // selectedPanicType keeps the type chosen before in this dialog, or null, as each
                // new dialog clears it.
                if (position > 0) {
                    // Only Others shows the free-text row; picking any other type hides it again.
                    if (panicTypes[position].equals("Others")) {
                        layoutPanicOthers.setVisibility(View.VISIBLE);
                    } else {
                        layoutPanicOthers.setVisibility(View.GONE);
                    }

                    selectedPanicType = panicTypes[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        /*bt_cancel button click listener*/
        dialog.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        /*bt_submit button click listener*/
        dialog.findViewById(R.id.bt_submit).setOnClickListener(v -> {

            // Trimmed so that input made only of spaces counts as empty in the Others check below.
            String otherPanicText = panicOthersText.getText().toString().trim();

            /*get the latitude and longitudes in one string, ensure it's not empty*/
            if (latitude != null && longitude != null) {
                // Example: latitude 6.5 and longitude 3.4 give "6.5, 3.4".
                String user_location = latitude + ", " + longitude;

                /*send a panic request to the server here*/

                if (selectedPanicType == null) {
                    Tools.showWarningToast(MainActivity.this, "You need to select a Panic Type");
                } else if ("Others".equals(selectedPanicType)) {
                    if (otherPanicText.length() < 1) {
                        Tools.showWarningToast(MainActivity.this, "The Other Panic field cannot be empty");
                    } else {
                        // For Others, the typed text rather than the word Others is sent as the
                        // panic type.
                        activePanic = otherPanicText;
                        // Tagged INITIAL_PANIC_REQUEST, so on success requestFinished stores
                        // panic_uuid and opens the description dialog.
                        mServerManager.sendInitialPanic(user_location, activePanic, userAccountID, userFullName, userAccountType, INITIAL_PANIC_REQUEST);

                        // The progress dialog cannot be cancelled and stays up until
                        // requestFinished or requestFailed dismisses it.
                        progressDialog.setTitle("Sending your Panic request");
                        progressDialog.setMessage("Please wait . . .");
                        progressDialog.show();
                    }
                } else {
                    activePanic = selectedPanicType;
                    mServerManager.sendInitialPanic(user_location, activePanic, userAccountID, userFullName, userAccountType, INITIAL_PANIC_REQUEST);
                    progressDialog.setTitle("Sending your Panic request");
                    progressDialog.setMessage("Please wait . . .");
                    progressDialog.show();
                }


            } else {
                Tools.showWarningToast(MainActivity.this, "Please turn on location in settings to send panic");
            }

        });

        // The add dialog stays open after submit; after a successful reply, the delayed runnable
        // dismisses it through the shared dialog field.
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Opened only from a successful initial-panic reply. It shows the type the server returned,
     * and its submit sends the typed description for panicUUID.
     */
    public void showDescribePanicDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_panic_description);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView user_full_name = dialog.findViewById(R.id.user_full_name);

        /*set the text for the views in the dialog*/
        user_full_name.setText(userFullName);
        ((TextView) dialog.findViewById(R.id.user_panic_type)).setText("Panic Type : " + userCurrentPanicType);

        // A local variable, so each description dialog reads its own input field.
        EditText panic_desc_text = dialog.findViewById(R.id.panic_description);

        /*bt_cancel button click listener*/
        dialog.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        /*bt_submit button click listener*/
        dialog.findViewById(R.id.bt_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /*get the latitude and longitudes in one string*/
                String user_location = latitude + ", " + longitude;
                String panic_description_input = panic_desc_text.getText().toString().trim();

                /*send a panic request to the server here*/
                if (panic_description_input.length() < 1) {
                    Tools.showWarningToast(MainActivity.this, "Panic Description cannot be empty");
                } else {
                    // Tagged UPDATE_INITIAL_PANIC_REQUEST; panicUUID is the identifier stored from
                    // the initial-panic reply.
                    mServerManager.updateInitialPanic(user_location, panicUUID, panic_description_input, UPDATE_INITIAL_PANIC_REQUEST);

                    progressDialog.setTitle("Sending your Panic description");
                    progressDialog.setMessage("Please wait . . .");
                    progressDialog.show();

                }
            }
        });

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void requestFinished(String response, int requestCode) {

        // Dismissed before parsing, so a reply that cannot be parsed still clears the blocking
        // progress dialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            JSONObject responseEnvelope = new JSONObject(response);
            Log.i("PANICResponse", responseEnvelope.toString());

        /*get response from staff panic webportal here.*/
            JSONObject responsePayload = new JSONObject(responseEnvelope.optString("response"));

            switch (requestCode) {
                case INITIAL_PANIC_REQUEST:
                    // Status is compared as a string; optString turns a numeric 200 into "200" as
                    // well, and any other status leaves the screen as it is.
                    switch (responseEnvelope.optString("status")) {
                        case "200":
                            // Refreshes the history list so the new panic appears in it.
                            mServerManager.fetchUserPanic(userAccountID, FETCH_USER_PANIC_REQUEST);

                            Tools.showSuccessToast(this, responsePayload.optString("message"));
                            panicUUID = responsePayload.optString("panic_uuid");
                            // The panic field is also JSON text and needs its own parse.
                            JSONObject panic_object = new JSONObject(responsePayload.optString("panic"));
                            userCurrentPanicType = panic_object.optString("panic_type");

                            // After 2000 ms the dialog field, which still holds the add dialog, is
                            // dismissed and the description dialog opens in its place.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    showDescribePanicDialog();
                                }
                            }, 2000);

                            break;
                    }
                    break;

                case UPDATE_INITIAL_PANIC_REQUEST:
                    switch (responseEnvelope.optString("status")) {
                        case "200":
                            // Refreshes the history so it shows the new description.
                            mServerManager.fetchUserPanic(userAccountID, FETCH_USER_PANIC_REQUEST);

                            Tools.showSuccessToast(this, responsePayload.optString("message"));
                            // Dismisses whatever dialog the field holds when the runnable runs,
                            // which is normally the description dialog.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 2000);

                            break;
                    }

                    break;

                case FETCH_USER_PANIC_REQUEST:
                    switch (responseEnvelope.optString("status")) {

                        case "200":

                            // A new list and adapter replace the old ones on every fetch, so
                            // earlier rows never carry over.
                            panicList = new ArrayList<>();
                            panicListAdapter = new PanicListAdapter(this, panicList);

                            panicHistoryListView = findViewById(R.id.panicHistoryListView);
                            panicHistoryListView.setAdapter(panicListAdapter);

                            panicList.clear();

                            JSONArray panicArray = new JSONArray(responsePayload.optString("panics"));
                            // With an empty array, the list and the empty-state text keep the
                            // visibility they already had, and no click listener is set.
                            if (panicArray.length() > 0) {
                                panicHistoryListView.setVisibility(View.VISIBLE);
                                findViewById(R.id.noPanicDescription).setVisibility(View.GONE);

                                for (int i = 0; i < panicArray.length(); i++) {

                                    JSONObject jsonObject = panicArray.getJSONObject(i);

                                    String panicType = jsonObject.optString("panic_type");
                                    String panicLocation = jsonObject.optString("location");
                                    String panicStatus = jsonObject.optString("status");
                                    String panicDescription = jsonObject.optString("description");
                                    String panicCreatedAt = jsonObject.optString("created_at");
                                    String panicUpdatedAt = jsonObject.optString("updated_at");
                                    String panicActionTaken = jsonObject.optString("action_taken");

                                    // The constructor order is type, location, description,
                                    // status, created, updated and action taken; this differs from
                                    // the order the fields are read above.
                                    panicList.add(new Panic(panicType, panicLocation, panicDescription, panicStatus, panicCreatedAt, panicUpdatedAt, panicActionTaken));

                                }

                                // Position i indexes panicList directly, because the adapter was
                                // built over that same list.
                                panicHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                        String panicDescription = panicList.get(i).getPanicDescription();
                                        String panicActionTaken = panicList.get(i).getPanicActionTaken();

                                        // Replaces the shared dialog field, so later dismiss calls
                                        // act on this details dialog.
                                        dialog = new Dialog(MainActivity.this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.dialog_panic_details);
                                        dialog.setCancelable(true);
                                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

                                        lp.copyFrom(dialog.getWindow().getAttributes());
                                        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                                        /*set the text for the views in the dialog*/
                                        ((TextView) dialog.findViewById(R.id.dialog_panic_description)).setText(panicDescription);
                                        ((TextView) dialog.findViewById(R.id.dialog_panic_action_taken)).setText(panicActionTaken);

                                        dialog.findViewById(R.id.bt_cancel).setOnClickListener(v -> {
                                            dialog.dismiss();
                                        });

                                        dialog.show();
                                        dialog.getWindow().setAttributes(lp);

                                    }
                                });

                            }

                            break;

                        // A 404 status changes nothing on screen.
                        case "404":

                            break;
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestFailed(String response, int requestCode) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
