/*
 * Loads the favourite buses from the database into a shared static list, then rebuilds every
 * WidgetSingle instance. Each stored JSON record becomes a Vehicle, and a DownloadStopTimingTask
 * is started for each one. The list is published before the views are built, because
 * WidgetSingle.refresh and the stack factory both read WidgetSingleService.list. updateWidget
 * connects the stack to WidgetSingleStackViewService and sends header and card taps back to
 * WidgetSingle as broadcasts.
 */
package com.telbefen.nycbustime;

import android.app.PendingIntent;
import android.app.Service;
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

public class WidgetSingleService extends Service {

	
	 /**
	  * Shared with WidgetSingle and the stack factory. Each start replaces it with a new list, and
	  * it stays null until onStart first assigns it.
	  */
	 public static ArrayList<Vehicle> list;
	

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
			JSONArray favoriteBusListData = db.getFavoriteBusJson();
			db.close();
		     // If a record lacks one of these keys, getString throws and the loop stops there. The
		     // list then keeps only the records before it, and the widgets are still rebuilt
		     // below.
		     list = new ArrayList<Vehicle>();
			for (int i = 0; i < favoriteBusListData.length(); i++) {
				JSONObject item = favoriteBusListData.getJSONObject(i);
				String routeName = item.getString("routeName");
				String stopId = item.getString("stopId");
				String stopName = item.getString("stopName");
				String direction = item.getString("direction");
				String timing = item.getString("timing");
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
				new DownloadStopTimingTask(this, vehicle, stop, 1).execute(url);
			}
	     }
	     catch(JSONException e)
	     {
	     	Log.e("WidgetSingleService onStart", e.toString());
	     }
		
     	  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	  	  int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, WidgetSingle.class));
	  	  // getAppWidgetIds returns an empty array when no instance is placed, so nothing is
	  	  // updated.
	  	  for (int appWidgetId : appWidgetIds) {
	  		  RemoteViews remoteViews = updateWidget(this, appWidgetId);
	  		  appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	  	  }
	     
		
	}
	
	private RemoteViews updateWidget(Context context, int appWidgetId) {
		
		RemoteViews remoteViews= new RemoteViews(context.getPackageName(), R.layout.widget_single);
		
		Intent svcIntent=new Intent(context, WidgetSingleStackViewService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
		// Intent comparison ignores extras. The intent's own URI includes the widget id extra, so
		// setting it as data gives each widget a distinct adapter intent.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		
		remoteViews.setRemoteAdapter(appWidgetId, R.id.stackView, svcIntent);
		remoteViews.setEmptyView(R.id.stackView, R.id.emptyView);
		
		Intent intentRefresh = new Intent(context, WidgetSingle.class);
		intentRefresh.setAction("refresh");
		// This uses the same request code as the template below, but carries no row extra, so a
		// tap on the refresh button refreshes row 0.
		PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, 0, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.refresh, pendingIntentRefresh);
		
		
		Intent intentMain = new Intent(context, WidgetSingle.class);
		intentMain.setAction("main");
		PendingIntent pendingIntentMain = PendingIntent.getBroadcast(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.title, pendingIntentMain);
		remoteViews.setOnClickPendingIntent(R.id.icon, pendingIntentMain);
		remoteViews.setOnClickPendingIntent(R.id.emptyView, pendingIntentMain);
		
		// Set the intent that will be fired when any of the items in the StackView are tapped
		Intent templateIntent = new Intent(context, WidgetSingle.class);
		templateIntent.setAction("refresh");
		// The data makes this PendingIntent distinct from the refresh button's one. Both share
		// action "refresh" and request code 0, so without the data one would overwrite the other.
		templateIntent.setData(Uri.parse(templateIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent templatePendingIntent = PendingIntent.getBroadcast(context, 0, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setPendingIntentTemplate(R.id.stackView, templatePendingIntent);
		
		
		return remoteViews;
	}

}
