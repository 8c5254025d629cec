/*
 * Rebuilds the favorite-bus widget each time the service is started. onStart reads the favorite
 * buses from the database as JSON, turns each row into a Vehicle in the static list, and starts a
 * DownloadStopTimingTask for each one. WidgetBusListViewService and WidgetBus.refresh read that
 * static list. The service then gives every WidgetBus instance fresh RemoteViews whose list is fed
 * by WidgetBusListViewService and whose buttons send refresh and main broadcasts back to
 * WidgetBus.
 */
package com.telbefen.nycbustime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.appspot.nycbustracker.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetBusService extends android.app.Service {

	/**
	 * Replaced by a new list on each start; readers holding the old reference keep seeing the old
	 * list until they read this field again.
	 */
	public static ArrayList<Vehicle> list;
	
	@Override
	public void onStart(Intent intent, int startId) {
		
		try {
			// The database is closed right after reading, before any download starts.
			DBAdapter db = new DBAdapter(this);

			db.open();
			JSONArray favoriteBusListData = db.getFavoriteBusJson();
			db.close();
					
			// Created before parsing, so a JSON error part-way leaves only the rows read so far.
			list = new ArrayList<Vehicle>();
			for (int i = 0; i < favoriteBusListData.length(); i++) 
			{
				JSONObject row = favoriteBusListData.getJSONObject(i);
				String routeName = row.getString("routeName");
				String stopId = row.getString("stopId");
				String stopName = row.getString("stopName");
				String direction = row.getString("direction");
				// Each row needs all five keys; a missing one throws JSONException, which ends the
				// loop but still lets the widgets update below.
				String timing = row.getString("timing");
				
				Vehicle vehicle = new Vehicle();
				vehicle.routeName = routeName;
				vehicle.stopId = stopId;
				vehicle.stopName = stopName;
				vehicle.direction = direction;
				vehicle.timing = timing;
				list.add(vehicle);
				
				
				Stop stop = new Stop();
				stop.stopId = vehicle.stopId;
				stop.stopName = vehicle.stopName;
				String url = "";	
				DownloadStopTimingTask task = new DownloadStopTimingTask(this, vehicle, stop);
				// execute returns at once, so the widget below is built before these downloads
				// finish.
				task.execute(new String[] { url });
			}

		} catch (JSONException e) {
			Log.e("WidgetBusService onStart", e.toString());
		}
		
		AppWidgetManager manager = AppWidgetManager.getInstance(this);

		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(this,
				WidgetBus.class));

		// Each placed widget gets its own RemoteViews and an adapter intent keyed by its ID.
		for (int appWidgetId : appWidgetIds) {
			RemoteViews updateViews = updateWidget(this, appWidgetId);

			manager.updateAppWidget(appWidgetId, updateViews);
		}
	}
		

	private RemoteViews updateWidget(Context context, int appWidgetId) {
		
		@SuppressWarnings("deprecation")
		RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_bus);

		// Set up the intent that starts the WidgetBusListViewService, which
		// will provide the views for the list.
		Intent intent = new Intent(context, WidgetBusListViewService.class);

		// Add the app widget ID to the intent extras.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Extras are ignored when intents are compared, so putting the intent's own URI in its
		// data keeps intents for different widget IDs distinct; otherwise the widgets would share
		// one adapter factory.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		mRemoteViews.setRemoteAdapter(appWidgetId, R.id.listView, intent);

		mRemoteViews.setEmptyView(R.id.listView, R.id.emptyView);
		
		Intent intentRefresh = new Intent(context, WidgetBus.class);
		intentRefresh.setAction("refresh");
		// The refresh and main intents differ by action, so both can use request code 0 without
		// one PendingIntent replacing the other.
		PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, 0,
				intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.refresh, pendingIntentRefresh);
		
		Intent intentMain = new Intent(context, WidgetBus.class);
		intentMain.setAction("main");
		PendingIntent pendingIntentMain = PendingIntent.getBroadcast(context, 0,
				intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.title, pendingIntentMain);
		mRemoteViews.setOnClickPendingIntent(R.id.icon, pendingIntentMain);
		mRemoteViews.setOnClickPendingIntent(R.id.emptyView, pendingIntentMain);

		// Clicking a list item sends a refresh broadcast
		Intent templateIntent = new Intent(context, WidgetBus.class);
		templateIntent.setAction("refresh");
		// The data URI keeps this template distinct from the refresh button's intent above, so
		// each gets its own PendingIntent.
		templateIntent.setData(Uri.parse(templateIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent templatePendingIntent = PendingIntent.getBroadcast(context,
				0, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Row clicks merge the row extra from WidgetBusListViewService into this template.
		mRemoteViews.setPendingIntentTemplate(R.id.listView, templatePendingIntent);

		return mRemoteViews;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so there is no binder.
		return null;
	}

}
