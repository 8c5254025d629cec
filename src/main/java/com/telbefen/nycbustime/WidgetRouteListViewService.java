/*
 * Supplies the rows of the favorite-route widget's list from WidgetRouteService.result.
 * onDataSetChanged points result at that shared list, or at a new empty list when it is null.
 * getViewAt renders each Stop with a color chosen by its direction ID and with its arrival text
 * when there is one. Clicking a row sends the row position through the refresh template set in
 * WidgetRouteService.updateSetting.
 */
package com.telbefen.nycbustime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.appspot.nycbustracker.R;

import java.util.ArrayList;

public class WidgetRouteListViewService extends RemoteViewsService {

	/**
	 * Null until onDataSetChanged runs; after that it is the service's own list object, not a
	 * copy.
	 */
	ArrayList<Stop> result;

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
			return result.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews remoteView = new RemoteViews(
					context.getPackageName(), R.layout.widget_route_item);

			Stop stop = result.get(position);
			remoteView.setTextViewText(R.id.text1, stop.stopName);
			
			// Even direction IDs get #FF9A15 and odd ones #E62020, e.g. "0" gives #FF9A15 and "1"
			// gives #E62020; a non-numeric ID throws NumberFormatException.
			if( Integer.parseInt(stop.directionId) % 2 == 0 )
			{
				remoteView.setTextColor(R.id.text1, Color.parseColor("#FF9A15"));
			}
			else
			{
				remoteView.setTextColor(R.id.text1, Color.parseColor("#E62020"));
			}
			
			// An empty arrival hides the second line so the row shows only the stop name;
			// otherwise the arrival is shown after a leading space.
			if (stop.arrival.equals(""))
				remoteView.setViewVisibility(R.id.text2, View.GONE);
			else
			{
				remoteView.setViewVisibility(R.id.text2, View.VISIBLE);
				remoteView.setTextViewText(R.id.text2, " " + stop.arrival);
			}
				
			Bundle extras = new Bundle();
			// The row extra is merged into the refresh template, which already carries the current
			// route index.
			extras.putInt("row", position);
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			remoteView.setOnClickFillInIntent(R.id.text1, fillInIntent);
			remoteView.setOnClickFillInIntent(R.id.text2, fillInIntent);

			return (remoteView);
		}

		@Override
		public RemoteViews getLoadingView() {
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
			Log.d("WidgetRouteListViewService", "onCreate");

		}

		@Override
		public void onDataSetChanged() {
			if (WidgetRouteService.result == null)
				result = new ArrayList<Stop>();
			else
				result = WidgetRouteService.result;
		}

		@Override
		public void onDestroy() {
		}
	}
}
