/*
 * Widget provider for favorite routes. onUpdate starts WidgetRouteService, which loads the
 * favorite routes and builds the widget. The next and refresh broadcasts run
 * WidgetRouteService.updateSetting again for the requested route index and partially update every
 * WidgetRoute widget, and main opens MainActivity.
 */
package com.telbefen.nycbustime;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.appspot.nycbustracker.R;

import java.util.ArrayList;

public class WidgetRoute extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		context.startService(new Intent(context, WidgetRouteService.class));
	
		Log.d("Service starts", "WidgetRouteService");
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);

	}

	ArrayList<Route> list;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		
		Log.d("WidgetRoute onReceive", intent.getAction());
		
		if (intent.getAction().equals("next")||intent.getAction().equals("refresh")) {
			
			// next carries the index after the current one and refresh carries the current one; a
			// missing extra gives 0, which updateSetting treats as "use the saved index".
			int index = intent.getIntExtra("index", 0);
			// A fresh layout; updateSetting fills in the title and click intents, which a partial
			// update merges into the views WidgetRouteService set.
			RemoteViews remoteViews = new RemoteViews(
					context.getPackageName(), R.layout.widget_route);
			WidgetRouteService.updateSetting(context,remoteViews, index);
			AppWidgetManager mAppWidgetManager = AppWidgetManager
					.getInstance(context);
			ComponentName thisWidget = new ComponentName(context,
					WidgetRoute.class);
			// Applied to every WidgetRoute instance, so all of them switch to the same route.
			mAppWidgetManager.partiallyUpdateAppWidget(mAppWidgetManager.getAppWidgetIds(thisWidget),
					remoteViews);

		} else if (intent.getAction().equals("main")) {
			try {

				Intent i = new Intent(context, MainActivity.class);
				// NEW_TASK is needed to start an activity from a non-activity context.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);

			} catch (Exception e) {
				Log.e("status", "App open fails: " + e);
			}
		}

	}
}
