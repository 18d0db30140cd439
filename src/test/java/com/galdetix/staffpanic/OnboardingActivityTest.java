/*
 * Robolectric tests of the first-run walkthrough and sign-in. Each test starts a CampusPortal,
 * points staffpanic.portal at it and builds OnboardingActivity. Sign-in is played by stepping
 * through all five pages to the for-result request the last Next sends. That request is then
 * answered with an intent carrying email, displayName and givenName. Results are checked in the
 * shared preferences file, in the toasts and in the activities the screen starts.
 */
package com.galdetix.staffpanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import example.campus.api.CampusPortal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    private CampusPortal portal;
    private OnboardingActivity activity;

    @Before
    public void startPortal() throws Exception {
        portal = new CampusPortal(0);
        System.setProperty("staffpanic.portal", portal.address());
        // The property is set before the activity is built so that its startup sees the portal's
        // address.
        activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("galdetixStaffPanicPrefs", Context.MODE_PRIVATE);
    }

    //Next through every step; the last one asks the sign-in service, which answers with the account
    private ShadowActivity.IntentForResult walkToSignIn() {
        Button next = activity.findViewById(R.id.btn_next);
        // The first four clicks turn pages; the fifth, on GET STARTED, has to be the only one that
        // starts a sign-in request.
        for (int step = 0; step < 5; step++) {
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            next.performClick();
        }
        // The sign-in request is also recorded as a plain start. Draining it here leaves later
        // getNextStartedActivity checks seeing only what follows the answer.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answerSignIn(String email) {
        ShadowActivity.IntentForResult request = walkToSignIn();
        Intent account = new Intent().putExtra("email", email).putExtra("displayName", "Ada Obi").putExtra("givenName", "Ada");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, account);
        // Idling delivers any portal answer and the toast or activity start that follows it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void walkThroughShowsFiveStepsDotsAndButtonWords() {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        LinearLayout dots = activity.findViewById(R.id.layoutDots);
        Button next = activity.findViewById(R.id.btn_next);
        int brand = activity.getResources().getColor(R.color.colorGaldetix);
        assertEquals(5, pager.getAdapter().getCount());
        for (int step = 0; step < 5; step++) {
            assertEquals(step, pager.getCurrentItem());
            assertEquals(5, dots.getChildCount());
            for (int dot = 0; dot < 5; dot++) {
                // PorterDuffColorFilter compares colour and mode, so only the dot for the current
                // page may carry the brand tint.
                boolean current = ((ImageView) dots.getChildAt(dot)).getColorFilter().equals(new PorterDuffColorFilter(brand, PorterDuff.Mode.SRC_IN));
                assertEquals(dot == step, current);
            }
            View page = (View) pager.getAdapter().instantiateItem(pager, step);
            assertFalse(((TextView) page.findViewById(R.id.title)).getText().toString().isEmpty());
            assertNotNull(((ImageView) page.findViewById(R.id.image)).getDrawable());
            // The button reads GET STARTED on the last page only; no click is made there, since it
            // would start sign-in.
            assertEquals(step == 4 ? "GET STARTED" : "NEXT", next.getText().toString());
            if (step < 4) {
                next.performClick();
            }
        }
    }

    @Test
    public void staffAccountIsStoredWelcomedAndOpensMain() {
        answerSignIn("ada.obi@campus.example");
        SharedPreferences preferences = preferences();
        assertEquals("Ada Obi", preferences.getString("full_name", null));
        assertEquals("ada.obi@campus.example", preferences.getString("user_id", null));
        assertEquals("staff", preferences.getString("user_type", null));
        // firstRun is stored as a boolean true, the value SplashActivityTest seeds to route to
        // main.
        assertTrue(preferences.getBoolean("firstRun", false));
        assertEquals("Welcome, Ada", ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Building MainActivity with the started intent checks that the stored name reaches the
        // add dialog.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        mainActivity.findViewById(R.id.fab_add).performClick();
        assertEquals("Ada Obi", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.user_full_name)).getText().toString());
    }

    @Test
    public void accountSignedInEarlierGoesStraightToMain() {
        // A subdomain of the staff domain is accepted too.
        answerSignIn("ada.obi@it.campus.example");
        shadowOf(activity).getNextStartedActivity();
        // With the preferences wiped, a fresh activity still finds the earlier account, writes
        // user_id back and opens main straight away.
        preferences().edit().clear().commit();
        OnboardingActivity again = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertEquals("ada.obi@it.campus.example", preferences().getString("user_id", null));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyStaffDomainAccountsAreAccepted() {
        // These are refused: another domain, a domain that merely ends in the staff name without a
        // dot, and the staff domain with a further suffix.
        for (String email : new String[]{"ada@gmail.com", "ada@notcampus.example", "ada@campus.example.org"}) {
            answerSignIn(email);
            // The email is the assertion message, so a failure names the address. The pager goes
            // back to page 0 so the next walk can start again.
            assertEquals(email, "Unauthorized access to use this app", ShadowToast.getTextOfLatestToast());
            assertNull(preferences().getString("user_id", null));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());
            ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        }
    }

    @Test
    public void cancelledSignInWarnsAndLeavesTheScreenAsItWas() {
        ShadowActivity.IntentForResult request = walkToSignIn();
        // A cancelled sign-in comes back with no data intent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sign in failed, please try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
