/*
 * Feeds the rows of the WidgetStop list from the arrivals of the stop that WidgetStopService
 * selected. onDataSetChanged points the service's arrivals field at that stop's list, or at an
 * empty list when no stop is selected yet. getCount and getViewAt then read that field. Each row
 * shows route and direction with its timing text. It attaches a fill-in carrying its row, which
 * completes the refresh template that updateSetting sets on the list.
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

public class WidgetStopListViewService extends RemoteViewsService {
	
	ArrayList<Route> arrivals;

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ListProvider(this.getApplicationContext(), intent);
	}
	
	class ListProvider implements RemoteViewsService.RemoteViewsFactory
	{
		
		private int appWidgetId;
		private Context context = null;

		public ListProvider(Context context, Intent intent){
		this.context = context;
		}
		
		
		
		@Override
		public int getCount() {
			
			// Before any data change, arrivals is unset; after one, an empty list gives a count of
			// zero and the empty view shows.
			return arrivals.size();
			
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;

		}

		@Override
		public RemoteViews getViewAt(int position) {

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_stop_item);
			Route item = arrivals.get(position);
			
			remoteViews.setTextViewText(R.id.text1, item.routeName + " " + item.direction);
			remoteViews.setTextViewText(R.id.text2, item.timing);
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The row is only added to the template's own extras; the refresh template's index
			// decides which stop is rebuilt.
			bundle.putInt("row", position);
			intent.putExtras(bundle);
			
			remoteViews.setOnClickFillInIntent(R.id.text1, intent);
			remoteViews.setOnClickFillInIntent(R.id.text2, intent);
							
			return remoteViews;
			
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
			Log.d("WidgetStopListViewService","onCreate");
			
		}

		@Override
		public void onDataSetChanged() {

			if(WidgetStopService.stop == null)
			{
				arrivals = new ArrayList<Route>();
			}
			else
			{
				// Reads the static stop that updateSetting last selected, so the rows follow the
				// stop shown in the title.
				arrivals = WidgetStopService.stop.arrivals;
			}
		}

		@Override
		public void onDestroy() {


		}
	}
}
