/*
 * Shows the stops of one bus route, received as the "route" extra, in a two-line list whose rows
 * open StopActivity for the tapped stop. onCreate connects an ArrayAdapter directly to the result
 * list. It then passes the directions list, result and the adapter to DownloadDirectionMtaTask,
 * with a URL built from the route name. The direction menu action cycles through the directions by
 * refilling that same result list and notifying the adapter, so the list and the adapter must stay
 * the same objects. The save action stores the route as a favorite and refreshes the route widget
 * when its service is running.
 */
package com.telbefen.nycbustime;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.appspot.nycbustracker.R;

import java.util.ArrayList;

public class RouteActivity extends ListActivity{
	Route route;
	ArrayList<Stop> result;
	ArrayList<Direction> directions;
	ArrayAdapter<Stop> adapter;
	/**
	 * Index into directions of the stop list now shown; the direction action advances it and wraps
	 * it back to zero.
	 */
	int directionIndex = 0;
	String routeId;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route);
		setupActionBar();
		invalidateOptionsMenu(); 

		directions = new ArrayList<Direction>();
		result = new ArrayList<Stop>();
		// The adapter keeps a reference to result itself, so the shown list changes by clearing or
		// refilling result and then calling notifyDataSetChanged.
		adapter = new ArrayAdapter<Stop>(this, android.R.layout.simple_list_item_2, android.R.id.text1, result) {

			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View view = super.getView(position, convertView, parent);
		        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
		        text1.setLines(1);
		        TextView text2 = (TextView) view.findViewById(android.R.id.text2);
		        text2.setLines(1);
		        // Row text is read from result by position and replaces the default toString text
		        // that super.getView put in the row.
		        final Stop stop = result.get(position);
		        text1.setText(stop.stopName);
		        text2.setText(stop.arrival);
				// A new listener is set on every call, so a recycled row always opens the stop it
				// now shows, not the one it showed before.
				View.OnClickListener listener = new View.OnClickListener() {
		            @Override
		            public void onClick(View arg0) {
		            	Log.d("StopActivity onClick","");
		        		Intent intent = new Intent(RouteActivity.this, StopActivity.class);
		        		intent.putExtra("stop", stop);
		        		startActivity(intent);
		            }
		        };
		        view.setOnClickListener(listener);
		        
		        return view;
		    }
		};
		setListAdapter(adapter);       
		
		// The route extra is required here, since its name is read at once for the title and the
		// URL.
		route = (Route) getIntent().getSerializableExtra("route");
		this.setTitle(route.routeName);

		String url= "http://bustime.mta.info/m/?q=" + route.routeName;
		new DownloadDirectionMtaTask(directions, result, adapter, this).execute(url);
			
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.route, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag=true;
		
	    switch (item.getItemId()) {
	    case R.id.action_save:
			Log.d("RouteActivity onClick","Save");
			DBAdapter db = new DBAdapter(this.getApplicationContext());
	        db.open();
	        db.insertFavorite(route.routeName);
			CharSequence text = "Route " + route.routeName + " added to favorite!";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this.getApplicationContext(), text, duration);
			toast.show();
	        db.close();	
	        
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Scans every running service; only when WidgetRouteService is among them is it
			// started again and the list of each WidgetRoute widget marked as changed.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			    Log.d("service",service.service.getClassName());
			    if (WidgetRouteService.class.getName().equals(service.service.getClassName())) {
			    	Log.d("service","Running WidgetRouteService");
					Intent intent = new Intent(this, WidgetRouteService.class);
			    	startService(intent);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
					int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(this, WidgetRoute.class));
					appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.listView);
			    }
			}
			break;
	    case R.id.action_map:
	    	Intent intent = new Intent(this, RouteMapActivity.class);
			intent.putExtra("route", route);
			startActivity(intent);
			break;
	    case R.id.action_direction:
        	// There is nothing to cycle until directions has entries; without this guard, get()
        	// would fail on an empty list.
        	if (directions.size()==0){
        		break;
        	}
	    	// Steps to the next direction and wraps: with two directions, index 1 becomes 2, which
	    	// equals the size, so it resets to 0.
	    	directionIndex=directionIndex+1;
	    	if (directionIndex==directions.size()) directionIndex=0;
        	setTitle(directions.get(directionIndex).directionName);
        	// Refills the adapter's own backing list in place instead of replacing it, so the
        	// adapter sees the new stops.
        	result.clear();
        	result.addAll(directions.get(directionIndex).stops);
        	adapter.notifyDataSetChanged();
        	break;
		case android.R.id.home:
			finish();
			break;
	    default:
	    	// Items not handled here go to the framework, and its return value is passed back.
	    	flag=super.onOptionsItemSelected(item);
	    	break;
	    }
	    
	    
        return flag;
	}
	
}
