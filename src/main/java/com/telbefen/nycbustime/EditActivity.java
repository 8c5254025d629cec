/*
 * A screen for reordering and deleting saved favorites. onCreate opens DBAdapter, loads every
 * favorite into one Cursor and shows it through AdapterEdit in a ListView that is a
 * TouchInterceptor. After a drag, the drop listener rewrites ranks in the database; each row's
 * delete icon removes its entry. Both actions then requery that shared cursor. The Up button
 * restarts any running widget service and notifies its widgets before closing the screen, and
 * onDestroy closes the cursor and then the database.
 */
package com.telbefen.nycbustime;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.appspot.nycbustracker.R;

public class EditActivity extends Activity{
	ListView listView;
	DBAdapter db;
	Cursor cursor;
	SimpleCursorAdapter adapter;
	/**
	 * Cursor column index that holds a favorite's rank.
	 */
	protected static final int RANK = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setupActionBar();
		invalidateOptionsMenu();

		setContentView(R.layout.edit);
	
		// The layout's list must be a TouchInterceptor, since it is cast to one to receive drop
		// events.
		listView = (ListView)findViewById(R.id.listView);
		((TouchInterceptor) listView).setDropListener(mDropListener);
		
		db = new DBAdapter(this);
		db.open();
	
		// The same cursor is given to the adapter and read by the drop listener, so a single
		// requery updates both.
		cursor = db.getAllFavorite();

		adapter = new AdapterEdit(this,R.layout.edit_item,cursor,new String[]{"stopName"},new int[]{R.id.text});
		listView.setAdapter(adapter);
	
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the database it came from.
		cursor.close();
		db.close();
		super.onDestroy();
	}
	
	@TargetApi(11)
	private void setupActionBar() {
	    // getActionBar exists only from API 11, so older versions skip the Up arrow.
	    if (Build.VERSION.SDK_INT >= 11)
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
	  switch (item.getItemId()) {
		case android.R.id.home:	
				ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE); 
				// Scans every running service; only widget services that are already running are
				// restarted, each followed by a notify so its list or stack view reloads.
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
				{    
					Log.d("service",service.service.getClassName() );
					if (WidgetSingleService.class.getName().equals(service.service.getClassName())) 
					{    
						this.startService(new Intent(this,WidgetSingleService.class));
						AppWidgetManager appManager = AppWidgetManager.getInstance(this);
						int[] appIds = appManager.getAppWidgetIds(new ComponentName(this,WidgetSingle.class));
						appManager.notifyAppWidgetViewDataChanged(appIds, R.id.stackView);
					}
					if (WidgetBusService.class.getName().equals(service.service.getClassName())) 
					{    
						this.startService(new Intent(this,WidgetBusService.class));
						AppWidgetManager appManager = AppWidgetManager.getInstance(this);
						int[] appIds = appManager.getAppWidgetIds(new ComponentName(this,WidgetBus.class));
						appManager.notifyAppWidgetViewDataChanged(appIds, R.id.listView);
					}
					if (WidgetRouteService.class.getName().equals(service.service.getClassName())) 
					{    
						this.startService(new Intent(this,WidgetRouteService.class));
						AppWidgetManager appManager = AppWidgetManager.getInstance(this);
						int[] appIds = appManager.getAppWidgetIds(new ComponentName(this,WidgetRoute.class));
						appManager.notifyAppWidgetViewDataChanged(appIds, R.id.listView);
					}
					if (WidgetStopService.class.getName().equals(service.service.getClassName())) 
					{    
						this.startService(new Intent(this,WidgetStopService.class));
						AppWidgetManager appManager = AppWidgetManager.getInstance(this);
						int[] appIds = appManager.getAppWidgetIds(new ComponentName(this,WidgetStop.class));
						appManager.notifyAppWidgetViewDataChanged(appIds, R.id.listView);
					}
				}
				    		
				// Closes the screen whether or not any widget service was running.
				this	.finish();
	
				return true;
	    default:
	
	        return super.onOptionsItemSelected(item);
	  }
	
	}
	
	private TouchInterceptor.DropListener mDropListener =
			new TouchInterceptor.DropListener() {
				@Override
				public void drop(int from, int to) 
				{
					Log.d("EditActivity Touch","onDrop" );
					// Dragging down, e.g. from 1 to 3: the moved row takes row 3's rank, and rows
					// 2 and 3 get ranks 1 and 2, which are their old positions minus one.
					if(from<to)
					{							
						// Every position refers to the old order, because the cursor is not
						// requeried until all updates are written.
						cursor.moveToPosition(to);
						int toRank = cursor.getInt(RANK);
						
						cursor.moveToPosition(from);												
						db.reorderFavorite(cursor.getInt(0),toRank);
						
						for(int i=from+1;i<=to;i++)
						{
							cursor.moveToPosition(i);							
							db.reorderFavorite(cursor.getInt(0),i-1);							
						}
						
					}
					else if (from>to)
					{
						cursor.moveToPosition(to);
						int toRank = cursor.getInt(RANK);
						
						cursor.moveToPosition(from);												
						db.reorderFavorite(cursor.getInt(0),toRank);
						
						for(int i=from-1;i>=to;i--)
						{
							cursor.moveToPosition(i);							
							db.reorderFavorite(cursor.getInt(0),i+1);
						}
					}						
					cursor.requery(); 
					adapter.notifyDataSetChanged();
				}	
			};
	
	/**
	 * getView reads cursor columns by index and binds the label and delete icon itself, instead of
	 * using the from/to column mapping.
	 */
	public class AdapterEdit extends SimpleCursorAdapter
	{
		Context context;
	  	int resource;
	  	Cursor cursor;
	  	
	  	public AdapterEdit(Context context, int resource,Cursor cursor, String[] from,int[] to)
	  	{
	  		// A flags value of 0 registers no automatic requery, so the code calls requery itself
	  		// after every change.
	  		super(context, resource, cursor, from, to,0);
	  		this.context=context;
	  		this.resource=resource;
	  		this.cursor = cursor;
	  	}
	  	
	  	@Override
	  	public View getView(int position, View convertView, ViewGroup parent)
	  	{
	  		LinearLayout projectView;					
	  		
	  		// A recycled row is reused as it is; a new row is a LinearLayout with the row layout
	  		// inflated into it.
	  		if (convertView == null) 
	  		{
	  			projectView = new LinearLayout(context);
	  			
	  			String inflater = Context.LAYOUT_INFLATER_SERVICE;
	  			LayoutInflater vi = (LayoutInflater)context.getSystemService(inflater);
	  			vi.inflate(resource, projectView, true);  			
	  		} 
	  		else 
	  		projectView = (LinearLayout) convertView;
	  		
	  		cursor.moveToPosition(position);
	  		final int rowid =cursor.getInt(0);
	  		String stopId =cursor.getString(1); //stopid
	  		String stopName =cursor.getString(2); //stopname
	  		String routeName =cursor.getString(5);
	  		String direction =cursor.getString(6);
	  		// Label choice: route and direction when a direction is stored, else stop id and name,
	  		// else the route name alone.
	  		if(direction!=null)
	  			((TextView)projectView.findViewById(R.id.text)).setText(routeName +" "+direction);
	  		else if(stopId!=null)
	  			((TextView)projectView.findViewById(R.id.text)).setText(stopId +" "+stopName);
	  		else if(routeName!=null)
	  			((TextView)projectView.findViewById(R.id.text)).setText(routeName);
	  		
	  		ImageView image = (ImageView)projectView.findViewById(R.id.delete);	        	        	        
	        // A new listener is set on every getView call, so a recycled row deletes the rowid of
	        // its current position.
	        image.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Uses its own DBAdapter, opened and closed around the delete, instead of the
	            	// activity's.
	            	DBAdapter db = new DBAdapter(context);
	 				db.open();		                        	   	            	 	            
	                db.deleteFavorite(rowid);                       
	     	        
	     	        // Reloads the shared cursor so the deleted row disappears from the list.
	     	        cursor.requery();
	                notifyDataSetChanged();
	            	db.close();            	    	
	            }
	        });
	  		
	  		return projectView;
	  	}
	}
	

}
