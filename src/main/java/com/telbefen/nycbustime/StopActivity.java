/*
 * Shows upcoming arrivals at one stop, received as the "stop" extra, in a two-line list whose rows
 * open SubsequentActivity with the chosen route and the stop. onCreate replaces stop.arrivals with
 * an empty list and uses that same list as the adapter's data. It then starts DownloadStopInfo
 * with the stop, and DownloadStopTimingTask with the stop, the adapter and the timestamp view. The
 * refresh action starts another timing task on the same stop and adapter, so arrivals must stay
 * the adapter's list. Save stores the stop as a favorite and refreshes the stop widget when its
 * service is running; the other actions open the map or the vehicle list.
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

public class StopActivity extends ListActivity{

	Stop stop;
	ArrayAdapter<Route> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop);
		setupActionBar();
		invalidateOptionsMenu();
		
		stop  = (Stop) getIntent().getSerializableExtra("stop");
		// Starts empty and becomes the adapter's backing list, so loaded arrivals appear through
		// this same object.
		stop.arrivals = new ArrayList<Route>();
		// With towards X and name Y the title is "(X) Y"; when towards is empty it is "Stop Y".
		if (stop.towards.equals("")) this.setTitle("Stop "+stop.stopName);
		else this.setTitle("("+stop.towards+") "+stop.stopName);
		
		adapter = new ArrayAdapter<Route>(this, android.R.layout.simple_list_item_2, android.R.id.text1, stop.arrivals) {
			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View view = super.getView(position, convertView, parent);
		        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
		        text1.setLines(1);
		        TextView text2 = (TextView) view.findViewById(android.R.id.text2);
		        text2.setLines(1);
		        // Each row shows route and direction on top, then timing with the distance in
		        // parentheses below.
		        final Route route = stop.arrivals.get(position);
		        text1.setText((route.routeName)+" "+(route.direction));
		        
		        text2.setText(route.timing+" ("+route.presentableDistance+")");
				// A new listener is made on each call, so a recycled row opens the route it now
				// shows, together with the whole stop.
				View.OnClickListener listener = new View.OnClickListener() {
		            @Override
		            public void onClick(View arg0) {
		            	Log.d("StopActivity onClick","");
		        		Intent intent = new Intent(StopActivity.this, SubsequentActivity.class);
		        		intent.putExtra("route", route);
		        		intent.putExtra("stop", stop);
		        		startActivity(intent);
		            }
		        };
		        view.setOnClickListener(listener);
		        return view;
		    }
		};
		setListAdapter(adapter);       
		new DownloadStopInfo(this, stop).execute("http://bustime.mta.info/api/where/stop/MTA_" + stop.stopId + ".json?key=YOUR_MTA_API_KEY");
		TextView timeStampView = (TextView) findViewById(R.id.timeStampView);

		String url= "";
		// Timing loads apart from the stop info; this task is given the stop, the adapter and the
		// timestamp view.
		new DownloadStopTimingTask(timeStampView, stop, adapter).execute(url);
	}

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stop, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean flag=true;
	    switch (item.getItemId()) {
	    case R.id.action_save:
			Log.d("StopActivity onClick","Save");
			DBAdapter db = new DBAdapter(this.getApplicationContext());
	        db.open();
	        // Stop favorites keep id, name and direction, while route favorites keep only the
	        // route name.
	        db.insertFavorite(stop.stopId, stop.stopName, stop.towards);
			CharSequence text = "Stop " + stop.stopName + " added to favorite!";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this.getApplicationContext(), text, duration);
			toast.show();
	        db.close();		    	
			
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Starts WidgetStopService again only if it is already running, then marks the list of
			// every WidgetStop widget as changed.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			    Log.d("service",service.service.getClassName());
			    if (WidgetStopService.class.getName().equals(service.service.getClassName())) {
					Intent intent = new Intent(this, WidgetStopService.class);
			    	startService(intent);

					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
					int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(this, WidgetStop.class));
					appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.listView);
			    }
			}
			break;
	    case R.id.action_map:
	    	Log.d("StopActivity onClick","Map");
	    	Intent intent = new Intent(this, StopMapActivity.class);
			intent.putExtra("stop", stop);
			startActivity(intent);
			break;
	    // action_more lists the vehicles heading to this stop, with the arrivals loaded here.
	    case R.id.action_more:
	    	startActivity(new Intent(this, VehicleActivity.class).putExtra("stop", stop));
	    	break;
	    case R.id.action_refresh:
	    	// Refresh repeats the timing download from onCreate, with the same stop and adapter.
	    	String url= "";
			TextView timeStampView = (TextView) findViewById(R.id.timeStampView);
			new DownloadStopTimingTask(timeStampView, stop, adapter).execute(url);
	    	break;
		case android.R.id.home:
			finish();
			break;
	    default:
	    	// Other items go to the framework, and its result is returned.
	    	flag=super.onOptionsItemSelected(item);
	    	break;
	    }
	    
        return flag;
	}
	
}
