/*
 * Builds the favorite-route widget and keeps the list of routes it cycles through. onStart resets
 * the static directions and result lists, loads the favorite route names from the database, looks
 * each one up in the application's service dictionary to fill routes, then builds RemoteViews for
 * every WidgetRoute instance. updateSetting, also called from WidgetRoute on next and refresh
 * broadcasts, picks the route to show, saves its index in preferences, and starts
 * DownloadDirectionMtaTask with the shared directions and result lists. It also wires the refresh,
 * row and next clicks. WidgetRouteListViewService renders result.
 */
package com.telbefen.nycbustime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.appspot.nycbustracker.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetRouteService extends android.app.Service {

	/**
	 * Static so that WidgetRoute can reach them through updateSetting without the service
	 * instance.
	 */
	public static ArrayList<Route> routes;
	public static ArrayList<Direction> directions;
	/**
	 * Rows read by WidgetRouteListViewService; replaced by a new empty list on each start.
	 */
	public static ArrayList<Stop> result;

	@Override
	public void onStart(Intent intent, int startId) {

		try {
			directions = new ArrayList<Direction>();
			result = new ArrayList<Stop>();

			DBAdapter db = new DBAdapter(this);

			db.open();
			JSONArray favoriteRouteListData = db.getFavoriteRouteJson();
			db.close();

			routes = new ArrayList<Route>();
			for (int i = 0; i < favoriteRouteListData.length(); i++) {
				JSONObject row = favoriteRouteListData.getJSONObject(i);
				String routeName = row.getString("routeName");

				Common common = (Common) getApplication();

				Map<String, Route> serviceDict = common.getServiceDict();

				// If items don't get retained in memory, get them again
				if (serviceDict.size() == 0) {
					common.loadServiceDict();
				}
				// A route name missing from the dictionary adds null to routes.
				routes.add(serviceDict.get(routeName));

			}

		} catch (JSONException e) {
			Log.e("WidgetRouteService Oncreate", e.toString());
		}

		AppWidgetManager manager = AppWidgetManager.getInstance(this);

		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(this,
				WidgetRoute.class));

		for (int appWidgetId : appWidgetIds) {
			RemoteViews updateViews = updateWidget(this, appWidgetId);
			// Index 0 makes updateSetting use the saved index, so a restart keeps the route last
			// shown.
			int index = 0;
			updateSetting(this, updateViews, index);
			manager.updateAppWidget(appWidgetId, updateViews);
		}
	}

	private RemoteViews updateWidget(Context context, int appWidgetId) {

		@SuppressWarnings("deprecation")
		RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_route);

		// Set up the intent that starts the WidgetRouteListViewService, which
		// will provide the views for the list.
		Intent intent = new Intent(context, WidgetRouteListViewService.class);

		// Add the app widget ID to the intent extras.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Extras are ignored when intents are compared, so the data URI keeps each widget's
		// adapter intent distinct.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		mRemoteViews.setRemoteAdapter(appWidgetId, R.id.listView, intent);

		mRemoteViews.setEmptyView(R.id.listView, R.id.emptyView);

		Intent intentMain = new Intent(context, WidgetRoute.class);
		intentMain.setAction("main");
		PendingIntent pendingIntentMain = PendingIntent.getBroadcast(context, 0,
				intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.title, pendingIntentMain);
		mRemoteViews.setOnClickPendingIntent(R.id.icon, pendingIntentMain);
		mRemoteViews.setOnClickPendingIntent(R.id.emptyView, pendingIntentMain);

		return mRemoteViews;
	}

	/**
	 * Picks the route for index, saves that index, and sets the title, download and click intents
	 * on the given views; when no routes are loaded it leaves the views untouched.
	 */
	public static void updateSetting(Context context, RemoteViews mRemoteViews,
			int index) {

		// The service may not have loaded the routes yet
		if (routes != null && routes.size() > 0) {

			SharedPreferences sharedpreferences;
			sharedpreferences = context.getSharedPreferences("setting",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedpreferences.edit();
			
			// 0 means "use the saved index", so a request for the first route also reads the saved
			// value.
			if (index == 0)
				index = sharedpreferences.getInt("widgetRouteIndex", 0);

			// Wraps past the end, e.g. with 3 routes, next from index 2 sends 3, which becomes 0;
			// this also resets a saved index left over from a longer list.
			if (index >= routes.size())
				index = 0;
			editor.putInt("widgetRouteIndex", index);
			// commit writes synchronously, so the saved index is already stored when the next
			// broadcast reads it.
			editor.commit();

			Route route = routes.get(index);

			mRemoteViews.setTextViewText(R.id.title, route.routeName );

			// The query takes the route ID; the task receives the shared directions and result
			// lists that the list view reads.
			String url = "http://bustime.mta.info/m/?q=" + route.routeId;
			DownloadDirectionMtaTask task = new DownloadDirectionMtaTask(context,
					directions, result);
			task.execute(new String[] { url });

			Intent templateIntent = new Intent(context, WidgetRoute.class);
			templateIntent.setAction("refresh");
			// Carrying the current index lets refresh and row clicks reload the same route.
			templateIntent.putExtra("index", index);
			templateIntent.setData(Uri.parse(templateIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent templatePendingIntent = PendingIntent.getBroadcast(context,
					0, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mRemoteViews.setPendingIntentTemplate(R.id.listView,
					templatePendingIntent);
			mRemoteViews.setOnClickPendingIntent(R.id.refresh, templatePendingIntent);
			
			
			Intent intentFavorite = new Intent(context, WidgetRoute.class);
			intentFavorite.setAction("next");
			// Asks for the following route; updateSetting wraps it to 0 past the end.
			intentFavorite.putExtra("index", index + 1);
			PendingIntent pendingIntentFavorite = PendingIntent.getBroadcast(
					context, 0, intentFavorite,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mRemoteViews.setOnClickPendingIntent(R.id.next, pendingIntentFavorite);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
