/*
 * Shows the stops still ahead of one bus on a route, starting from the stop the user picked.
 * onCreate reads the Route and Stop extras, resolves an empty route id and starts two background
 * downloads. DownloadSubsequentTask parses vehicles from a stop-monitoring response into the
 * shared vehicles list, then copies one vehicle's onward stops into result, the list behind the
 * adapter. When no stops come back, it starts a DownloadDirectionTask against a second provider
 * instead. The menu passes the same route, stop, result and vehicles on to the map screen, or
 * saves the route and stop as a favorite.
 */
package com.telbefen.nycbustime;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubsequentActivity extends ListActivity {
	
	/**
	 * Vehicles parsed by DownloadSubsequentTask. They are appended only on the UI thread, in
	 * onPostExecute, and are later sent to the map screen.
	 */
	ArrayList<Vehicle> vehicles;
	ArrayList<Direction> directions;
	/**
	 * Stops shown in the list. This same list object backs adapter, so tasks fill it and then call
	 * notifyDataSetChanged.
	 */
	ArrayList<Stop> result;
	ArrayAdapter<Stop> adapter;
	/**
	 * Route from the intent. Its routeId and vehicleID are filled in here and by
	 * DownloadSubsequentTask, which holds the same object.
	 */
	Route route;
	/**
	 * The stop the user chose. Its stopId is the MonitoringRef of the stop-monitoring request.
	 */
	Stop stop;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route);
		setupActionBar();
		invalidateOptionsMenu();
		vehicles = new ArrayList<Vehicle>();
		directions = new ArrayList<Direction>();
		result = new ArrayList<Stop>();
		// Two-line rows: the stop name on top, and below it either the arrival estimate with
		// distance or, when distance is empty, the routes serving the stop.
		adapter = new ArrayAdapter<Stop>(this,android.R.layout.simple_list_item_2,android.R.id.text1,result) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                text1.setLines(1);
                TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                text2.setLines(1);
                // The final local shadows the stop field, so each click listener captures its own
                // row's stop.
                final Stop stop = result.get(position);
                text1.setText(stop.stopName);
                // equals requires distance to be non-null for every stop placed in result.
                if (!stop.distance.equals(""))
                	text2.setText(stop.arrival+" ("+stop.distance+")");
                else
                	text2.setText(stop.routesString);
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d("StopActivity onClick", "");
						// Opens StopActivity with the tapped stop, passed as a Serializable extra.
						Intent nextIntent = new Intent(SubsequentActivity.this, StopActivity.class);
						nextIntent.putExtra("stop", stop);
						startActivity(nextIntent);
					}
				};
				view.setOnClickListener(listener);
                return view;
            }
        };
        setListAdapter(adapter);
		// Both extras are required: a missing route or stop throws at its first use below.
		route = (Route) getIntent().getSerializableExtra("route");
		stop = (Stop) getIntent().getSerializableExtra("stop");
		
		// An empty routeId is looked up by routeName in the application's service dictionary. When
		// there is no entry, the name itself becomes the id; for example, a route named M15 with
		// no entry gets routeId M15.
		if (route.routeId.equals("")) {
			Common common = (Common) getApplication();
    		Route routeCommon = common.getServiceDict().get(route.routeName);
    		if (routeCommon != null)
    			route.routeId = routeCommon.routeId;
    		else
    			route.routeId = route.routeName;
		}
        		
		// The title shows the vehicle in parentheses once one is known, e.g. "B63 (7582)".
		if (route.vehicleID.equals(""))
			setTitle(route.routeName);
		else
			setTitle(route.routeName+" ("+route.vehicleID+")");
		
		// The calls detail level is requested because downloadUrl reads OnwardCalls from each
		// journey.
		String url = "http://bustime.mta.info/api/siri/stop-monitoring.json?key=YOUR_MTA_API_KEY&LineRef=MTA%20NYCT_"+route.routeId+"&StopMonitoringDetailLevel=calls&MonitoringRef="+stop.stopId;
		// A literal + in a query string is read as a space, so it is percent-encoded; an id like
		// X+ is sent as X%2B.
		url = url.replace("+", "%2B");
		// The task gets the activity's own lists and route, so what it parses lands in the fields
		// the map menu later passes on.
		DownloadSubsequentTask task = new DownloadSubsequentTask(vehicles,adapter,result,route);
		task.execute(new String[] { url });
		
		// The same + encoding, applied to the id alone because here it goes into the path.
		String routeId = route.routeId.replace("+", "%2B");
		url = "http://bustime.mta.info/api/where/stops-for-route/MTA%20NYCT_"+routeId+".json?key=YOUR_MTA_API_KEY"; 	 	
		// Runs alongside the vehicle download; the code sets no order between the two.
		DownloadStopDictTask stopDictTask = new DownloadStopDictTask(route);
		stopDictTask.execute(new String[] { url });
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// The action bar and its up arrow exist only from Honeycomb on, so older devices skip
		// this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.subsequent, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow just finishes, returning to whichever screen started this one.
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_map:
				Log.d("SubsequentActivity onClick", "Map");
				// Sends whatever result and vehicles hold at this moment; before the download
				// completes, both are empty.
				Intent nextIntent = new Intent(this, SubsequentMapActivity.class);
				nextIntent.putExtra("stop", stop);
				nextIntent.putExtra("stops", result);
				nextIntent.putExtra("route", route);
				nextIntent.putExtra("vehicles", vehicles);
				startActivity(nextIntent);
			   	return true;
			case R.id.action_save:
				Log.d("SubsequentActivity onClick", "Save");
				// The toast is shown before the store is closed, and the insert takes the route's
				// direction along with the stop.
				DBAdapter db = new DBAdapter(getApplicationContext());
				db.open();
				db.insertFavorite(route.routeName,stop.stopId,stop.stopName,route.direction);
				Toast.makeText(getApplicationContext(), "Route "+route.routeName+" at stop "+stop.stopName+" added to favorite!", Toast.LENGTH_SHORT).show();
				db.close();
				
				// Refresh any running widget services so they pick up the new favorite
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
				// Integer.MAX_VALUE asks for all running services. Each is matched by class name,
				// so only widget services already running are restarted and their widgets told to
				// reload.
				for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {  
        			Log.d("service",service.service.getClassName());
        			if (WidgetSingleService.class.getName().equals(service.service.getClassName())) {  
        				// Restarts the service and marks the stackView collection of every
        				// WidgetSingle instance as changed, so the new favorite shows up.
        				startService(new Intent(this, WidgetSingleService.class));
                		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this); 
                        ComponentName thisWidget = new ComponentName(this, WidgetSingle.class);
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stackView);
        			}
        			if (WidgetBusService.class.getName().equals(service.service.getClassName())) {
        				Log.d("service","Running WidgetBusService"); 
        				// The same refresh for WidgetBus, whose collection view is listView.
        				startService(new Intent(this, WidgetBusService.class));
                		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this); 
                        ComponentName thisWidget = new ComponentName(this, WidgetBus.class);
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);
        			}
        		}
			   	return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    
	/**
	 * Downloads the stop-monitoring JSON off the UI thread into found. Then, on the UI thread, it
	 * picks one vehicle's onward stops for the list or falls back to the direction download.
	 */
	class DownloadSubsequentTask extends AsyncTask<String, Void, Void> {
		ArrayAdapter<Stop> adapter;
		ArrayList<Stop> result;
		Route route;
		ArrayList<Vehicle> vehicles;
		// Filled in the background and added to vehicles on the UI thread, where the map reads it.
		ArrayList<Vehicle> found = new ArrayList<Vehicle>();
		
		public DownloadSubsequentTask(ArrayList<Vehicle> vehicles, ArrayAdapter<Stop> adapter, ArrayList<Stop> result, Route route) {
			super();
			this.adapter = adapter;
			this.result = result;
			this.route = route;
			this.vehicles = vehicles;
		}
		
		@Override
		protected void onPostExecute(Void empty) {
			// Merging here, on the UI thread, keeps the shared vehicles list from changing while
			// the activity reads it.
			vehicles.addAll(found);
			try {
				if (vehicles.size()>0) {
					// With a known vehicleID, only the matching vehicle's stops are shown. If none
					// matches, result stays empty and the fallback below runs.
					if (!route.vehicleID.equals("")) {
						for (Vehicle vehicle : vehicles) {
							if (vehicle.vehicleID.equals(route.vehicleID)) {
								result.addAll(vehicle.stops);
								break;
							}
						}
					} else {
						// Without a known id, the first parsed vehicle is adopted and its id is
						// written back to route, so the title and the map screen show it.
						result.addAll(vehicles.get(0).stops);
						setTitle(route.routeName+" ("+vehicles.get(0).vehicleID+")");
						route.vehicleID = vehicles.get(0).vehicleID;
					}
					adapter.notifyDataSetChanged();
				} 
				// Also reached when vehicles is empty or the chosen vehicle had no parseable
				// onward calls. The fallback task gets the same adapter, result and route, plus
				// the activity's directions list.
				if (result.size()==0) {
					Log.d("SubsequentActivity", "no mta subsequent data, use fat");
					String url = "http://exuk.transportdata.fatattitude.com/service/getservice?apikey=YOUR_API_KEY&appid=YOUR_APP_ID&provider=MTA&serviceid="+route.routeId;
					url = url.replace("+", "%2B");
        			DownloadDirectionTask task = new DownloadDirectionTask(adapter,directions,result,route);
        			task.execute(new String[] { url });
				}
			} catch (Exception e) {
				Log.e("DownloadSubsequentTask onPost", e.toString());
			}
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				downloadUrl(urls[0]);
			} catch (Exception e) {
				Log.e("DownloadSubsequentTask doInBackground", e.toString());
			}
			return null;
		}

		/**
		 * Fetches urlString and appends one Vehicle to found per MonitoredStopVisit. A failure
		 * partway keeps the vehicles already added and drops the rest, while a failure inside one
		 * onward call skips only that stop.
		 */
		private void downloadUrl(String urlString) throws IOException {
			Log.d("DownloadSubsequentTask urlString",urlString);
			String response = "";
			
			HttpParams httpParameters = new BasicHttpParams();
	        // Both the connect timeout and the read timeout are 10000 ms.
	        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
	        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient client = new DefaultHttpClient(httpParameters);
	      	HttpGet get = new HttpGet(urlString);
	      	try{
	      		HttpResponse responseStream = client.execute(get);
	      		HttpEntity entity = responseStream.getEntity();
	      		InputStream jsonStream = entity.getContent();
	      		BufferedReader reader = new BufferedReader(new InputStreamReader(jsonStream));
	      		String line;
	      		// Lines are joined without separators, which leaves the JSON intact.
	      		while ((line = reader.readLine())!=null){
	      			response += line;
	      		}
	      		Log.d("DownloadSubsequentTask response",response);
	      		// Every journey needs LineRef below, so without it nothing could be parsed and the
	      		// method returns early; the finally block still shuts the client down.
	      		if (!response.contains("LineRef"))
	      			return;
	      		int daytime = 0;
	    		SimpleDateFormat sdf = new SimpleDateFormat("HH");
	  			int timeHour = Integer.parseInt(sdf.format(new Date()));
	  			// Hours 8 through 19 count as daytime. At 7:59 the hour is 7, and from 20:00 the
	  			// hour is 20; both use the night rates.
	  			if (timeHour>7 && timeHour<20)
	  				daytime = 1;
	  			
	      		JSONObject json = new JSONObject(response);
	      		JSONObject siriDict = json.getJSONObject("Siri");
	      		JSONObject serviceDelivery = siriDict.getJSONObject("ServiceDelivery");
	      		JSONArray stopMonitoringDelivery = serviceDelivery.getJSONArray("StopMonitoringDelivery");
	      		// Only the first delivery is read.
	      		JSONObject delivery = stopMonitoringDelivery.getJSONObject(0);
	      		JSONArray monitoredStopVisit = delivery.getJSONArray("MonitoredStopVisit");
	      		for (int j=0; j<monitoredStopVisit.length(); j++) { 
	      			JSONObject stopVisit = monitoredStopVisit.getJSONObject(j);
	      			JSONObject vehicleDict = stopVisit.getJSONObject("MonitoredVehicleJourney");
	      			String routeId = vehicleDict.getString("LineRef");
	      			// Ids carry a prefix and an underscore, e.g. "MTA NYCT_B63" becomes "B63". An
	      			// id with no underscore throws here and ends the parse.
	      			routeId = routeId.split("_")[1];
	      			String routeName = vehicleDict.getString("PublishedLineName");
	      			String direction = vehicleDict.getString("DestinationName");
	      			String vehicleID = vehicleDict.getString("VehicleRef");
	      			// Unlike LineRef, a VehicleRef without an underscore is kept whole.
	      			if (vehicleID.contains("_"))
	      				vehicleID = vehicleID.split("_")[1];
	      			String progressRate = "";
	      			if (vehicleDict.has("ProgressRate"))
	      				progressRate = vehicleDict.getString("ProgressRate");
	      			String progressStatus = "";
	      			if (vehicleDict.has("ProgressStatus"))
	      				progressStatus = vehicleDict.getString("ProgressStatus");
	      			String distance = "";
	      			String stopId = "";
	      			String stopName = "";
					// The current stop is optional. If any part is missing, distance, stopId and
					// stopName keep whatever was set before the failure, or stay empty.
					try {
						JSONObject monitoredCall = vehicleDict.getJSONObject("MonitoredCall");
		      			distance = monitoredCall.getJSONObject("Extensions").getJSONObject("Distances").getString("PresentableDistance");
		      			stopId = monitoredCall.getString("StopPointRef");
		      			stopId = stopId.split("_")[1];
		      			stopName = monitoredCall.getString("StopPointName");
					} catch (Exception e) {}
	      			// Location, bearing and OnwardCalls are required; a journey missing one ends
	      			// the whole parse.
	      			String latitude = vehicleDict.getJSONObject("VehicleLocation").getString("Latitude");
	      			String longitude = vehicleDict.getJSONObject("VehicleLocation").getString("Longitude");
	      			String bearing = vehicleDict.getString("Bearing");
	      			JSONObject onwardCalls = vehicleDict.getJSONObject("OnwardCalls");
	      			JSONArray onwardCallArray = onwardCalls.getJSONArray("OnwardCall");
	      			ArrayList<Stop> stops = new ArrayList<Stop>();
	      			for (int k=0; k<onwardCallArray.length(); k++) {
	      				try {
	      					JSONObject onwardCall = onwardCallArray.getJSONObject(k);
	      					String onwardCallstopId = onwardCall.getString("StopPointRef");
	      					onwardCallstopId = onwardCallstopId.split("_")[1];
	      					String onwardCallstopName = onwardCall.getString("StopPointName");
	      					String onwardCallDistance = onwardCall.getJSONObject("Extensions").getJSONObject("Distances").getString("PresentableDistance");
	      					String stopsFromCall = onwardCall.getJSONObject("Extensions").getJSONObject("Distances").getString("StopsFromCall");
	      					String distanceFromCall = onwardCall.getJSONObject("Extensions").getJSONObject("Distances").getString("DistanceFromCall");
	      					float timing = 0;
	      					// Estimated seconds to arrival from remaining distance and stops, with separate day and night rates
	      					if (distance!=null || stops!=null) {
	      						// Daytime example: DistanceFromCall 1000 and StopsFromCall 2 give
	      						// 1000*0.0931331 + 60 ≈ 153.1. At night, the same inputs give
	      						// 130.4 + 30 ≈ 160.4.
	      						if (daytime==1)
	      							timing = (float)(Float.parseFloat(distanceFromCall)*0.09313310185185185+30*Float.parseFloat(stopsFromCall));
		      					else
		      						timing = (float)(Float.parseFloat(distanceFromCall)*0.1303863425925926+15*Float.parseFloat(stopsFromCall));
		      				}
	      					Stop stop = new Stop();
	      					stop.stopId = onwardCallstopId;
	      					stop.stopName = onwardCallstopName;
	      					stop.distance = onwardCallDistance;
	      					// A noProgress rate overrides the estimate. The cast happens before
	      					// the integer division, so 153.1 becomes 153/60 = 2 min, and anything
	      					// under 60 shows as 0 min.
	      					if (progressRate.contains("noProgress"))
	      						stop.arrival = "Not moving";
	      					else if (timing>-1)
	      						stop.arrival=(int)timing/60+ " min";
	      					stops.add(stop);
	      				} catch (Exception e) {}
	      			}
	      			// timing is left empty; the per-stop estimates live in each Stop's arrival
	      			// instead.
	      			Vehicle vehicle = new Vehicle();
	      			vehicle.routeId = routeId;
	      			vehicle.routeName = routeName;
	      			vehicle.direction = direction;
	      			vehicle.vehicleID = vehicleID;
	      			vehicle.distance = distance;
	      			vehicle.timing = "";
	      			vehicle.stopId = stopId;
	      			vehicle.stopName = stopName;
	      			vehicle.latitude = latitude;
	      			vehicle.longitude = longitude;
	      			vehicle.bearing = bearing;
	      			vehicle.stops = stops;
	      			vehicle.progressRate = progressRate;
	      			vehicle.progressStatus = progressStatus;
	      			found.add(vehicle);
	      		}
	      	} catch (Exception e) {
				Log.e("DownloadSubsequentTask", e.toString());
			} finally {
				// Runs on every exit, including the early return, and releases the client's
				// connections.
				client.getConnectionManager().shutdown();
			}
			Log.d("DownloadSubsequentTask", found.size()+"");
		}
	}
}
