package com.galdetix.staffpanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import example.campus.api.CampusPortal;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CampusPortal portal;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signedInStaffAndPortal() throws Exception {
        portal = new CampusPortal(0);
        System.setProperty("staffpanic.portal", portal.address());
        //each request runs at once; its answer comes when the main looper is idled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RuntimeEnvironment.getApplication().getSharedPreferences("galdetixStaffPanicPrefs", Context.MODE_PRIVATE).edit()
                .putString("full_name", "Ada Obi").putString("user_id", "ada.obi@campus.example")
                .putString("user_type", "staff").commit();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private void locationFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void launch(boolean permission) {
        if (permission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog openAddPanic() {
        activity.findViewById(R.id.fab_add).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void submit(Dialog dialog, int type, String otherText) {
        ((Spinner) dialog.findViewById(R.id.panicType)).setSelection(type);
        idle();
        ((EditText) dialog.findViewById(R.id.panicTypeOthers)).setText(otherText);
        dialog.findViewById(R.id.bt_submit).performClick();
        idle();
    }

    private Dialog raise(int type, String otherText) {
        submit(openAddPanic(), type, otherText);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return ShadowDialog.getLatestDialog();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void locationIsReadOnResumeAndLetsAPanicThrough() throws Exception {
        locationFix(6.5244, 3.3792);
        launch(true);
        submit(openAddPanic(), 1, "");
        JSONObject panic = portal.panics().get(0);
        assertEquals("6.5244, 3.3792", panic.getString("location"));
        assertEquals("Fire", panic.getString("panic_type"));
        assertEquals("ada.obi@campus.example", panic.getString("user_id"));
        assertEquals("Ada Obi", panic.getString("full_name"));
        assertEquals("staff", panic.getString("user_type"));
    }

    @Test
    public void withoutPermissionAsksForFineLocation() {
        launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertEquals("Could not get your Location at the moment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalShowsTheMissingPermissionDialogOnceOnNextResume() {
        launch(false);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        activity.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogFragment);
        controller.pause().resume();
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void grantReadsTheLocation() {
        launch(false);
        locationFix(1.5, 2.5);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        submit(openAddPanic(), 2, "");
        assertEquals("1.5, 2.5", portal.panics().get(0).optString("location"));
    }

    @Test
    public void noFixWarnsAndBlocksThePanic() {
        launch(true);
        assertEquals("Could not get your Location at the moment", ShadowToast.getTextOfLatestToast());
        submit(openAddPanic(), 1, "");
        assertEquals("Please turn on location in settings to send panic", ShadowToast.getTextOfLatestToast());
        assertTrue(portal.panics().isEmpty());
    }
}
