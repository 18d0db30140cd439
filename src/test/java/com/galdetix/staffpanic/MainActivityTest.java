/*
 * Robolectric tests of the main screen, run against a local CampusPortal. Each test starts the
 * portal, seeds a signed-in staff account in preferences, sets a location fix and the permission,
 * then builds MainActivity and works its dialogs. Requests run on the calling thread, but their
 * answers land only when the main looper is idled, so the helpers idle after each click. What was
 * sent is read back through panics(). Timed steps, such as the dialog switch after a raise, are
 * reached by advancing the clock two seconds.
 */
package com.galdetix.staffpanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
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

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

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
        // Port 0 is passed and the real address is read back, then put in staffpanic.portal before
        // any activity is built.
        portal = new CampusPortal(0);
        System.setProperty("staffpanic.portal", portal.address());
        //each request runs at once; its answer comes when the main looper is idled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // commit, unlike apply, writes before returning, so the activity sees the account when it
        // starts.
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
        // Sets only the GPS provider's last known location. Call it before the activity reads the
        // location, or before the grant as grantReadsTheLocation does.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void launch(boolean permission) {
        if (permission) {
            // Granting must come before setup, which runs create, start and resume, where the
            // permission is checked.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Flushes work posted during startup, such as the location toast.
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
        // Idling lets the spinner deliver its selection before the text is typed and submit is
        // clicked; for the Other choice that selection shows the other-text field.
        idle();
        ((EditText) dialog.findViewById(R.id.panicTypeOthers)).setText(otherText);
        dialog.findViewById(R.id.bt_submit).performClick();
        // The second idle delivers the portal's answer and the toast that follows it.
        idle();
    }

    private Dialog raise(int type) {
        submit(openAddPanic(), type, "");
        // Two seconds after a successful send the add dialog closes and the describe dialog opens,
        // so the returned dialog is the describe step.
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
        // The fix's coordinates are sent as one string joined by a comma and a space, and spinner
        // position 1 is the Fire type.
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
        // The request uses code 1, which the other tests pass back to onRequestPermissionsResult.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertEquals("Could not get your Location at the moment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalShowsTheMissingPermissionDialogOnceOnNextResume() {
        launch(false);
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A denial is fed straight into the callback with code 1; the missing-permission dialog is
        // expected under the tag dialog after the next resume.
        activity.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogFragment);
        // A second pause and resume must not add another dialog, so exactly one fragment remains.
        controller.pause().resume();
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void grantReadsTheLocation() {
        launch(false);
        locationFix(1.5, 2.5);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is set before the grant so that the location read on the grant path finds it.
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
        // With the permission but no fix, the panic is refused with a toast and nothing reaches
        // the portal.
        assertEquals("Please turn on location in settings to send panic", ShadowToast.getTextOfLatestToast());
        assertTrue(portal.panics().isEmpty());
    }

    private View historyRow(int position) {
        ListView history = activity.findViewById(R.id.panicHistoryListView);
        // A null convertView makes the adapter build a fresh row for the position.
        return history.getAdapter().getView(position, null, history);
    }

    /**
     * Returns the first ProgressDialog among every dialog shown so far, or null when none was
     * shown.
     */
    private ProgressDialog progressDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void historyListsTheUsersPanics() {
        locationFix(6.5, 3.3);
        launch(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noPanicDescription).getVisibility());
        raise(3);
        assertEquals(View.GONE, activity.findViewById(R.id.noPanicDescription).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panicHistoryListView).getVisibility());
        View row = historyRow(0);
        // The first raised panic is listed with id 1. Position 3 is Sexual Assault, and an empty
        // description falls back to a fixed sentence.
        assertEquals("1", text(row, R.id.panic_id));
        assertEquals("Sexual Assault", text(row, R.id.panic_type));
        assertEquals("You didn't provide a Panic Description", text(row, R.id.panic_description));
        assertEquals("Pending", text(row, R.id.panic_status));
        // The expected date is today's in MMM dd, yyyy form under the default locale.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date()), text(row, R.id.panic_date));
    }

    @Test
    public void historyRowsShowStatusWordsAndDates() {
        launch(true);
        // Status codes 0 to 3 map to these words and colours in this order; any other code, here
        // 7, reads Unresolved and hides the status view.
        String[] statuses = {"0", "1", "2", "3", "7"};
        String[] words = {"Pending", "Rejected", "Completed", "In Progress", "Unresolved"};
        int[] colours = {Color.parseColor("#FFA500"), Color.RED, Color.BLUE, Color.GREEN};
        Panic[] panics = new Panic[5];
        for (int i = 0; i < 5; i++) {
            // Each row also checks that the description is shown with its first letter capitalized
            // and that the timestamp is reformatted to MMM dd, yyyy.
            panics[i] = new Panic("Fire", "1, 2", "smoke", statuses[i], "2026-03-04 15:20:00", "", "null");
        }
        PanicListAdapter adapter = new PanicListAdapter(activity, Arrays.asList(panics));
        for (int i = 0; i < 5; i++) {
            View row = adapter.getView(i, null, null);
            TextView status = row.findViewById(R.id.panic_status);
            assertEquals(words[i], status.getText().toString());
            assertEquals(i < 4 ? View.VISIBLE : View.INVISIBLE, status.getVisibility());
            if (i < 4) {
                assertEquals(colours[i], status.getCurrentTextColor());
            }
            assertEquals("Smoke", text(row, R.id.panic_description));
            assertEquals("Mar 04, 2026", text(row, R.id.panic_date));
        }
        //a row reused for a known status is shown again
        View reused = adapter.getView(0, adapter.getView(4, null, null), null);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.panic_status).getVisibility());
        // A timestamp that does not parse is shown as given.
        View undated = new PanicListAdapter(activity, Arrays.asList(new Panic("Fire", "", "null", "0", "yesterday", "", "null"))).getView(0, null, null);
        assertEquals("yesterday", text(undated, R.id.panic_date));
    }

    @Test
    public void tappingARowShowsItsDetails() {
        locationFix(6.5, 3.3);
        launch(true);
        raise(2);
        ListView history = activity.findViewById(R.id.panicHistoryListView);
        // Clicking the row opens a details dialog, where a missing description and an action not
        // yet recorded each get a fixed default sentence.
        history.performItemClick(historyRow(0), 0, 0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("You didn't provide a Panic Description", text(details.getWindow().getDecorView(), R.id.dialog_panic_description));
        assertEquals("Not attended to", text(details.getWindow().getDecorView(), R.id.dialog_panic_action_taken));
        details.findViewById(R.id.bt_cancel).performClick();
        assertFalse(details.isShowing());
    }

    @Test
    public void raiseSendsTheTypedOtherPanicThenOffersTheDescribeStep() throws Exception {
        locationFix(6.5, 3.3);
        launch(true);
        Dialog add = openAddPanic();
        // Position 4 is the Other choice; its typed text is sent as the panic type in place of a
        // type name.
        submit(add, 4, "Gas leak");
        assertEquals("Your panic has been sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Gas leak", portal.panics().get(0).getString("panic_type"));
        // Right after the send the add dialog is still up; only after two more seconds does it
        // close and the describe dialog open.
        assertTrue(add.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(add.isShowing());
        Dialog describe = ShadowDialog.getLatestDialog();
        assertTrue(describe.isShowing());
        assertEquals("Ada Obi", text(describe.getWindow().getDecorView(), R.id.user_full_name));
        assertEquals("Panic Type : Gas leak", text(describe.getWindow().getDecorView(), R.id.user_panic_type));
    }

    @Test
    public void submitWarnsForAMissingTypeOrOtherTextAndCancelCloses() {
        locationFix(6.5, 3.3);
        launch(true);
        Dialog add = openAddPanic();
        submit(add, 0, "");
        assertEquals("You need to select a Panic Type", ShadowToast.getTextOfLatestToast());
        // A single space counts as empty for the Other field, and neither refused submit sends
        // anything.
        submit(add, 4, " ");
        assertEquals(View.VISIBLE, add.findViewById(R.id.layoutPanicOthers).getVisibility());
        assertEquals("The Other Panic field cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(portal.panics().isEmpty());
        add.findViewById(R.id.bt_cancel).performClick();
        assertFalse(add.isShowing());
    }

    @Test
    public void eachAddDialogStartsWithNoTypeChosen() {
        locationFix(6.5, 3.3);
        launch(true);
        raise(1).findViewById(R.id.bt_cancel).performClick();
        // Each new add dialog has to start at position 0, even after a successful raise or after
        // Other was chosen and the dialog cancelled; only the first raise reaches the portal.
        submit(openAddPanic(), 0, "");
        assertEquals("You need to select a Panic Type", ShadowToast.getTextOfLatestToast());
        Dialog others = openAddPanic();
        submit(others, 4, "");
        others.findViewById(R.id.bt_cancel).performClick();
        submit(openAddPanic(), 0, "");
        assertEquals("You need to select a Panic Type", ShadowToast.getTextOfLatestToast());
        assertEquals(1, portal.panics().size());
    }

    @Test
    public void describeSendsTheDescriptionForTheRaisedPanic() throws Exception {
        locationFix(6.5, 3.3);
        launch(true);
        Dialog describe = raise(1);
        // An empty description is refused with a toast before any request is made.
        describe.findViewById(R.id.bt_submit).performClick();
        assertEquals("Panic Description cannot be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) describe.findViewById(R.id.panic_description)).setText("smoke in block b");
        describe.findViewById(R.id.bt_submit).performClick();
        idle();
        assertEquals("Your panic description has been sent", ShadowToast.getTextOfLatestToast());
        // The description is attached to the panic already raised rather than to a new one, and
        // the history row shows it capitalized.
        assertEquals("smoke in block b", portal.panics().get(0).getString("description"));
        assertEquals("Smoke in block b", text(historyRow(0), R.id.panic_description));
        // The describe dialog closes two seconds after the description is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(describe.isShowing());
    }

    @Test
    public void failedRequestOnlyClosesTheProgressDialog() {
        locationFix(6.5, 3.3);
        launch(true);
        Dialog add = openAddPanic();
        // Stopping the portal before submit makes the request fail. The progress dialog shown for
        // the request then has to close, while the add dialog stays open with its choice kept.
        portal.stop();
        submit(add, 1, "");
        assertFalse(progressDialog().isShowing());
        assertTrue(add.isShowing());
        assertEquals("Fire", ((Spinner) add.findViewById(R.id.panicType)).getSelectedItem());
    }
}
