/*
 * Drives the favourite-stop widget. An update starts WidgetStopService, which loads the favourite
 * stops and builds every instance. "next" and "refresh" broadcasts carry a stop index. Both
 * rebuild the title, list template and button intents through WidgetStopService.updateSetting and
 * apply the result to all instances. "main" opens MainActivity.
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

public class WidgetStop extends AppWidgetProvider {
	
	ArrayList<Stop> list;

	@Override
	public void onUpdate(Context context,
	AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		 context.startService(new Intent(context, WidgetStopService.class));
	     Log.d("Service starts","WidgetStopService");
		 super.onUpdate(context, appWidgetManager, appWidgetIds);
	  }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Log.d("WidgetStop onReceive",intent.getAction());
		if (intent.getAction().equals("next") || intent.getAction().equals("refresh")) {
			// An index of 0, which is also the default when no extra is present, makes
			// updateSetting fall back to the saved stop index.
			int index = intent.getIntExtra("index", 0);
			RemoteViews remoteViews= new RemoteViews(context.getPackageName(),
					R.layout.widget_stop);
			WidgetStopService.updateSetting(context,remoteViews,index);
		
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			ComponentName thisWidget = new ComponentName(context,WidgetStop.class);
			
			// A partial update of every WidgetStop instance keeps the list adapter and clicks that
			// WidgetStopService set.
			appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), remoteViews);
		} else if (intent.getAction().equals("main")) {
			try {
				Intent i = new Intent(context, MainActivity.class);
				// Starting an activity from a receiver's context needs a new task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} catch (Exception e) {
				Log.e("status", "App open fails: " + e);
			}
		}
	}

}
