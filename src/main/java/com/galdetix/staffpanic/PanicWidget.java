/*
 * Gives each widget id passed to onUpdate the same click action: tapping the widget's button
 * starts MainActivity with the triggerInitialPanic extra set.
 */
package com.galdetix.staffpanic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

//home-screen widget: its button opens MainActivity, which raises a panic at once
public class PanicWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("triggerInitialPanic", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across updates and
        // replaces its extras; FLAG_IMMUTABLE keeps the receiver from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_panic);
        views.setOnClickPendingIntent(R.id.widget_panic_button, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
