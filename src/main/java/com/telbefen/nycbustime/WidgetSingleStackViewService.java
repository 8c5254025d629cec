/*
 * Supplies the cards of the WidgetSingle stack from the vehicles that WidgetSingleService loaded.
 * On each onDataSetChanged, the factory points the service's field at the shared list, and
 * getCount and getViewAt read it. Each card shows route, direction and stop with the arrival text.
 * It also carries a fill-in with its row and widget id, which completes the refresh template set
 * by WidgetSingleService.
 */
package com.telbefen.nycbustime;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.appspot.nycbustracker.R;

import java.util.ArrayList;

public class WidgetSingleStackViewService extends RemoteViewsService {
	
	/**
	 * Set only in onDataSetChanged, and read by getCount and getViewAt.
	 */
	ArrayList<Vehicle> list ;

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
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
		
		AppWidgetManager.INVALID_APPWIDGET_ID);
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
		public RemoteViews getLoadingView() {
			return null;

		}

		@Override
		public RemoteViews getViewAt(int position) {

			RemoteViews remoteViews = new RemoteViews(
			
			context.getPackageName(), R.layout.widget_single_item);
			Vehicle item = list.get(position);
			
			remoteViews.setTextViewText(R.id.text1, item.routeName + " " +item.direction + " "+  item.stopName);
			// The string "null" is treated like a missing value, so the timing line stays blank.
			if(item.timing != null&&!item.timing.equals("null"))
			{
				// For example, "3 min 7 min" first becomes "3,7 min" and then "3,7".
				remoteViews.setTextViewText(R.id.text2,item.timing.replace(" min ", ",").replace(" min", ""));
			}
			else
			{
				remoteViews.setTextViewText(R.id.text2,"");
			}
			
			
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// WidgetSingle.refresh uses the row to pick this vehicle and passes the widget id on
			// to the download task.
			bundle.putInt("row", position );
			bundle.putInt("appWidgetId", appWidgetId);
			intent.putExtras(bundle);
			// Set the fill-in intent which will be used to fill in the pending intent
					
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
		
		}

		@Override
		public void onDataSetChanged() {

			// Before the service has run, an empty list keeps getCount at zero, so the empty view
			// shows.
			if(WidgetSingleService.list == null)
			{
				list = new ArrayList<Vehicle>();
			}
			else
			{
				list = WidgetSingleService.list;
			}
			

		}

		@Override
		public void onDestroy() {


		}
	}
}
