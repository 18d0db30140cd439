/*
 * Robolectric tests of the home-screen widget. A widget is created through the shadow
 * AppWidgetManager and its button is tapped. MainActivity is then built from the intent that tap
 * started, once with a stored account and once without.
 */
package com.galdetix.staffpanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import example.campus.api.CampusPortal;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanicWidgetTest {
    private CampusPortal portal;

    @Before
    public void startPortal() throws Exception {
        portal = new CampusPortal(0);
        System.setProperty("staffpanic.portal", portal.address());
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    //the button of the widget as the home screen shows it, tapped
    private MainActivity tapWidget() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget runs the provider's onUpdate and inflates the layout, so the click action
        // set there is on the button.
        int widget = widgets.createWidget(PanicWidget.class, R.layout.widget_panic);
        widgets.getViewFor(widget).findViewById(R.id.widget_panic_button).performClick();
        // The pending intent is started from the application, so the started intent is read from
        // the application's shadow rather than an activity's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("triggerInitialPanic"));
        // Setup runs the activity's full startup with the widget's extra, which triggers the
        // immediate panic flow.
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    @Test
    public void widgetOpensTheAddPanicDialogForASignedInUser() {
        // Only the name and user id are stored, which is enough for the add dialog to open showing
        // the name.
        RuntimeEnvironment.getApplication().getSharedPreferences("galdetixStaffPanicPrefs", Context.MODE_PRIVATE).edit()
                .putString("full_name", "Ada Obi").putString("user_id", "ada.obi@campus.example").commit();
        tapWidget();
        assertEquals("Ada Obi", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.user_full_name)).getText().toString());
    }

    @Test
    public void widgetWithoutAUserWarnsThenOpensOnboarding() {
        MainActivity activity = tapWidget();
        assertTrue(ShadowToast.showedToast("User account unauthenticated"));
        // With no account, the activity warns at once but opens onboarding and finishes only after
        // two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(OnboardingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
