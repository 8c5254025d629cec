/*
 * Loads the favourite stops from the database into a static list and rebuilds every WidgetStop
 * instance to show one selected stop. onStart fills stops first. Then, for each instance,
 * updateWidget builds the list adapter and the open-app clicks. updateSetting, called with index
 * 0, picks the saved stop, starts its timing download and sets the refresh and next buttons.
 * WidgetStop also calls updateSetting for button taps, so stops must already be filled by an
 * earlier start for it to act. The stop it selects is what WidgetStopListViewService reads.
 */
package com.telbefen.nycbustime;

import android.app.PendingIntent;
import android.app.Service;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetStopService extends Service {

	
	 /**
	  * The stop on display, read by WidgetStopListViewService for its rows. Only updateSetting
	  * assigns it.
	  */
	 public static Stop stop;
	 /**
	  * Favourite stops in the order the database returns them. Each start replaces the list, and
	  * it is indexed by the saved widgetStopIndex.
	  */
	 public static ArrayList<Stop> stops;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	     try
	     {
	    	DBAdapter db = new DBAdapter(this);
			db.open();
			JSONArray favoriteStopListData = db.getFavoriteStopJson();
			db.close();
		    // If a record lacks a key, the JSONException stops the loop, leaving only the records
		    // before it.
		    stops = new ArrayList<Stop>();
			for (int i = 0; i < favoriteStopListData.length(); i++) {
				JSONObject item = favoriteStopListData.getJSONObject(i);
				String stopId = item.getString("stopId");
				String stopName = item.getString("stopName");
				String towards = item.getString("towards");
				Stop stop = new Stop();
				stop.stopId = stopId;
				stop.stopName = stopName;
				stop.towards = towards;
				stops.add(stop);
			}
	     }
	     catch(JSONException e)
	     {
	     	Log.e("WidgetStopService Oncreate", e.toString());
	     }
		
    	  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	  	  int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, WidgetStop.class));
	  	  for (int appWidgetId : appWidgetIds) {
	  		  RemoteViews remoteViews = updateWidget(this, appWidgetId);
	  		  
	  		// Index 0 means "use the saved index", so a rebuild keeps the stop the user last moved
	  		// to.
	  		updateSetting(this, remoteViews,0);
	  		  
	  		  
	  		  appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	  	  }
	     
		
	}
	
	private RemoteViews updateWidget(Context context, int appWidgetId) {
		
		RemoteViews remoteViews= new RemoteViews(context.getPackageName(), R.layout.widget_stop);
		
		Intent svcIntent=new Intent(context, WidgetStopListViewService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
		// The URI includes the widget id extra, and using it as data keeps each instance's adapter
		// intent distinct.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		
		remoteViews.setRemoteAdapter(appWidgetId, R.id.listView, svcIntent);
		remoteViews.setEmptyView(R.id.listView, R.id.emptyView);
		
		Intent intentMain = new Intent(context, WidgetStop.class);
		intentMain.setAction("main");
		PendingIntent pendingIntentMain = PendingIntent.getBroadcast(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.title, pendingIntentMain);
		remoteViews.setOnClickPendingIntent(R.id.icon, pendingIntentMain);
		remoteViews.setOnClickPendingIntent(R.id.emptyView, pendingIntentMain);
		
		return remoteViews;
	}
	
	public static void updateSetting(Context context,RemoteViews remoteViews, int index){
		// With no favourites, or none loaded yet, nothing is set here, so only the views and clicks
		// from updateWidget apply.
		if (stops != null && stops.size()>0) {
			SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = sp.edit();
			// 0 serves both as the first stop and as the "use saved" value, so a tap carrying 0
			// reads the saved index instead.
			if (index == 0) {
				index = sp.getInt("widgetStopIndex", 0);
			}
			// With three stops and index 2 showing, next carries 3, which wraps here to 0. A saved
			// index left past the end of a shrunk list wraps the same way.
			if (index >= stops.size()) {
				index = 0;
			}
			// Saved so that a later rebuild or refresh with index 0 stays on this stop.
			e.putInt("widgetStopIndex", index);
			e.commit();
			
			
			stop = stops.get(index);
			
			remoteViews.setTextViewText(R.id.title, stop.stopName);
			String url = "";
			new DownloadStopTimingTask(context,stop).execute(url);
			
			// Set the intent that will be fired when any of the items in the ListView are tapped
			Intent templateIntent = new Intent(context, WidgetStop.class);
			templateIntent.setAction("refresh");
			templateIntent.putExtra("index", index);
			// The URI carries the index extra. Using it as data keeps this PendingIntent separate
			// from the next button's, which also uses request code 0 but has no data.
			templateIntent.setData(Uri.parse(templateIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent templatePendingIntent = PendingIntent.getBroadcast(context, 0, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setPendingIntentTemplate(R.id.listView, templatePendingIntent);
			// The refresh button reuses the list template, so it rebuilds with the current index.
			remoteViews.setOnClickPendingIntent(R.id.refresh, templatePendingIntent);
			
			Intent nextIntent = new Intent(context, WidgetStop.class);
			nextIntent.setAction("next");
			nextIntent.putExtra("index", index + 1);
			
			// FLAG_UPDATE_CURRENT replaces the extras of any earlier next PendingIntent, so the
			// button carries the index after the stop just selected.
			PendingIntent pendingIntentFavorite = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.next, pendingIntentFavorite);
			
		}
	}

}
