/*
 * Widget provider for favorite buses. Each update starts WidgetBusService, which loads the
 * favorites and builds the widget. Broadcasts from the widget either refresh the favorites'
 * timings or open MainActivity.
 */
package com.telbefen.nycbustime;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class WidgetBus extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		context.startService(new Intent(context, WidgetBusService.class));
		Log.d("Service starts", "WidgetBusService");
		super.onUpdate(context, appWidgetManager, appWidgetIds);

	}

	/**
	 * Holds the list last read from WidgetBusService in refresh.
	 */
	ArrayList<Vehicle> list;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Log.d("WidgetBus onReceive", intent.getAction());

		// The refresh and main actions come from the PendingIntents that WidgetBusService attaches
		// to the widget.
		if (intent.getAction().equals("refresh")) {

			refresh(context);
		} else if (intent.getAction().equals("main")) {
			try {

				Intent i = new Intent(context, MainActivity.class);
				// NEW_TASK is needed because a broadcast receiver's context is not an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);

			} catch (Exception e) {
				Log.e("status", "App open fails: " + e);
			}
		}
	}

	public void refresh(Context context) {
		list = WidgetBusService.list;
		// The service may not have filled the list yet
		if (list == null)
			return;
		Log.d("WidgetBus refresh", "list count" + list.size());

		// Starts one DownloadStopTimingTask per favorite, passing the vehicle and a Stop built
		// from its stop ID and name.
		for (Vehicle vehicle : list) {
			Stop stop = new Stop();
			stop.stopId = vehicle.stopId;
			stop.stopName = vehicle.stopName;
			String url = "";
			DownloadStopTimingTask task = new DownloadStopTimingTask(context,vehicle, stop);
			task.execute(new String[] { url });
		}
	}
}
