/*
 * Drives the favourite-bus stack widget. An update starts WidgetSingleService, which loads the
 * favourite buses and builds the widget views. Taps on those views come back here as broadcasts. A
 * "refresh" broadcast reloads the timing for one card, using the list the service stored in a
 * static field. A "main" broadcast opens MainActivity.
 */
package com.telbefen.nycbustime;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class WidgetSingle extends AppWidgetProvider {
	
	ArrayList<Vehicle> list;

	@Override
	public void onUpdate(Context context,
	AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		 context.startService(new Intent(context, WidgetSingleService.class));
	     Log.d("Service starts","WidgetSingleService");
		 super.onUpdate(context, appWidgetManager, appWidgetIds);
	  }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Log.d("WidgetSingle onReceive",intent.getAction());
		if (intent.getAction().equals("refresh"))
		{
			// A stack card's fill-in intent supplies the row and widget id. The header refresh
			// button sends neither, so it falls back to row 0, the first card.
			int row = intent.getIntExtra("row", 0);
			int appWidgetId = intent.getIntExtra("appWidgetId", 0);
			refresh(context, row, appWidgetId);
		}
		else if (intent.getAction().equals("main"))
		{
			try {
				Intent i = new Intent(context, MainActivity.class);
				// The context here belongs to a broadcast receiver, not an activity, so starting
				// an activity from it needs a new task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			} catch (Exception e) {
				Log.e("status", "App open fails: " + e);
			}
		}
	}
	
	public void refresh(Context context,int row, int appWidgetId)
	{
		list = WidgetSingleService.list;
		// The service may not have filled the list yet, or it holds no card at this row
		if (list == null || row >= list.size())
			return;
        Log.d("WidgetSingle refresh","list count" + list.size());
        Vehicle vehicle = list.get(row);
		Stop stop = new Stop();
		stop.stopId = vehicle.stopId;
		stop.stopName = vehicle.stopName;
		String url = "";
		new DownloadStopTimingTask(context, vehicle, stop, appWidgetId).execute(url);
	}

}
