/*
 * Supplies the rows of the favorite-bus widget's list. onDataSetChanged points the service's list
 * at WidgetBusService.list, or at a new empty list when that is null, and getCount and getViewAt
 * then read it. Each row shows route, direction and stop name above the timing. Clicking either
 * text sends the row position through the template intent set by WidgetBusService.
 */
package com.telbefen.nycbustime;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.appspot.nycbustracker.R;

import java.util.ArrayList;

public class WidgetBusListViewService extends RemoteViewsService {

	/**
	 * Shared by every ListProvider of this service; set only in onDataSetChanged and null until it
	 * first runs.
	 */
	ArrayList<Vehicle> list;

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return (new ListProvider(this.getApplicationContext(), intent));
	}

	class ListProvider implements RemoteViewsService.RemoteViewsFactory {
		private Context context = null;
		private int appWidgetId;

		public ListProvider(Context context, Intent intent) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews remoteView = new RemoteViews(
					context.getPackageName(), R.layout.widget_bus_item);
			
			Vehicle vehicle = list.get(position);
			
			remoteView.setTextViewText(R.id.text1,  vehicle.routeName + " " + vehicle.direction + " "
					+ vehicle.stopName);
			
			// A timing stored as the text "null" shows as a blank second line.
			if(!vehicle.timing.equals(null)&&!vehicle.timing.equals("null"))
			 	 remoteView.setTextViewText(R.id.text2, vehicle.timing);
			else
				remoteView.setTextViewText(R.id.text2, "");
					
			Bundle extras = new Bundle();
			// The row extra is merged into the widget's refresh template, so a click on either
			// text sends a refresh broadcast that carries the row.
			extras.putInt("row", position);
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			remoteView.setOnClickFillInIntent(R.id.text1, fillInIntent);
			remoteView.setOnClickFillInIntent(R.id.text2, fillInIntent);
			
			return (remoteView);
		}
		@Override
		public  RemoteViews getLoadingView() {
			return null;
		}
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		@Override
		public void onCreate() {
			Log.d("WidgetDepartureService", "onCreate");

		}
		@Override
		public void onDataSetChanged() {
			// The service's list is shared, not copied, so items the service changes later show up
			// here on the next redraw.
			if (WidgetBusService.list==null)
				list = new ArrayList<Vehicle>();
			else
				list = WidgetBusService.list;
		}
		
		@Override
		public void onDestroy() {
		}
	}
}
