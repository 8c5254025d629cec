/*
 * Shows a map for one route, received as the "route" extra. It centers the camera on a fixed
 * point, starts DownloadStopDictTask with the route's stop-list URL, and draws live vehicle
 * markers. DownloadVehicleTask fetches the MTA SIRI vehicle-monitoring JSON in the background and
 * parses each MonitoredVehicleJourney into a Vehicle in its own list. Then, on the UI thread, it
 * publishes that list to the activity and replaces every old marker with new ones. The markers
 * list is the state shared by successive tasks, and the Refresh menu item, added in code with id
 * 0, starts a new task.
 */
package com.telbefen.nycbustime;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.appspot.nycbustracker.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class RouteMapActivity extends Activity {
    
	/**
	 * Zoom level for the camera when the map first opens.
	 */
	public static final float zoom = 14;
	public static final float labelSize = 14;

	private GoogleMap map;
	ArrayList<Vehicle> vehicles;
	ArrayList<Stop> stops;
	Route route;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		setupActionBar();
		invalidateOptionsMenu();
		
		vehicles = new ArrayList<Vehicle>();
        stops = new ArrayList<Stop>();
        
		route  = (Route) getIntent().getSerializableExtra("route");
		this.setTitle(route.routeName+" Map");
		// Getting reference to the MapFragment of the layout
		MapFragment fm = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		
		// Getting GoogleMap object from the fragment
		map = fm.getMap();
		// Fixed starting center, parsed from strings into floats before the LatLng is built.
		float lat = Float.parseFloat("40.6228826");
        float lon = Float.parseFloat("-74.0728632");
        LatLng STOP = new LatLng(lat, lon);
        
        // When the fragment yields no map, no download starts and no marker is ever drawn.
        if (map != null) {
        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(STOP, zoom));
        	// Encodes any plus sign in the route id as %2B for the URL, so an id ending in + ends
        	// in %2B.
        	String routeId = route.routeId.replace("+", "%2B");
        	String url = "http://bustime.mta.info/api/where/stops-for-route/MTA%20NYCT_"+routeId+".json?key=OBANYC";
        	// The stop task is given this activity, the map and the empty stops list.
        	new DownloadStopDictTask(RouteMapActivity.this, map, stops).execute(url);  
        	// Started with no arguments, because doInBackground builds its own URL from route.
        	new DownloadVehicleTask().execute();  
        }          
		
	}


	/**
	 * Markers now on the map; each DownloadVehicleTask removes all of them before adding its own.
	 */
	ArrayList<Marker> markers = new ArrayList<Marker>();	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 here is what case 0 in onOptionsItemSelected matches to start a vehicle
		// refresh.
		MenuItem populateItem = menu.add(0, 0, 0, "Refresh");    
		MenuItemCompat.setShowAsAction(populateItem,  MenuItem.SHOW_AS_ACTION_IF_ROOM );
        return true;
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag=true;
        switch (item.getItemId()) {
	    case 0:
        	new DownloadVehicleTask().execute();
			break;
		case android.R.id.home:
			finish();
			break;
	    default:
	    	flag=super.onOptionsItemSelected(item);
	    	break;
        }
        return flag;
    }	
    
	/**
	 * One fetch-and-redraw cycle for vehicle positions; a new instance is made for each run, since
	 * an AsyncTask can execute only once.
	 */
	class DownloadVehicleTask extends AsyncTask<String, Void, Void> {
		// This task's own copy, so a later task's download never changes the list being drawn
		ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>(RouteMapActivity.this.vehicles);

		@Override
		protected void onPostExecute(Void result) {
			// Publishes this task's list, so the next task copies the latest vehicles.
			RouteMapActivity.this.vehicles = vehicles;
			// Removing and then clearing leaves no stale markers, even when the new list is empty.
			for (Marker marker : markers) {
				marker.remove();
			}
			markers.clear();
			
			if (vehicles.size()>0){
				Common common = ((Common) getApplication());
				for (Vehicle vehicle : vehicles) {
					// Vehicles with an empty latitude get no marker, which avoids a parseFloat
					// failure.
					if (vehicle.latitude.equals("")) continue;
					float lat = Float.parseFloat(vehicle.latitude);
			        float lon = Float.parseFloat(vehicle.longitude);
			        
			        // The title reads route name and destination, the snippet reads vehicle id,
			        // then a dash, then rate and status, and the icon bitmap comes from the
			        // application's drawBus.
			        Marker marker = map.addMarker(
			        		new MarkerOptions()
			        		.position(new LatLng(lat, lon))
			        		.title(vehicle.routeName+" "+vehicle.direction)
			        		.snippet(vehicle.vehicleID+" - "+vehicle.progressRate+" "+vehicle.progressStatus)
			        		.icon(BitmapDescriptorFactory.fromBitmap(common.drawBus(vehicle)))
			        		);
					markers.add(marker);
				}		        
			}
		}

		@Override
		protected Void doInBackground(String... params) {			
			// Any failure is only logged; onPostExecute still runs with whatever this task's list
			// holds.
			try {
				String routeId = route.routeId;
				routeId = routeId.replace("+", "%2B");
				String url = "http://bustime.mta.info/api/siri/vehicle-monitoring.json?key=OBANYC&OperatorRef=MTA%20NYCT&LineRef="+routeId;
				downloadUrl(url);
			} catch (Exception e) {
				Log.e("DownloadVehicleTask error at doInBackground", e.toString());
			}
			return null;
		}


	    /**
	     * Runs on the background thread: it reads the whole response into one string and parses it
	     * into this task's vehicles list, not the activity's.
	     */
	    private void downloadUrl(String myurl) throws IOException {
	    	Log.d("DownloadVehicleTask", "In download");
	        InputStream is = null;
	        String output = "";
	        
	        DefaultHttpClient httpclient = new DefaultHttpClient();
	        HttpGet request = new HttpGet(myurl);
	        // Asks caches along the way not to serve a stored copy, so the positions are current.
	        request.setHeader("Cache-Control", "no-cache");
	        
	        try {
	            // Starts the query
	            HttpResponse response = httpclient.execute(request);
	            is = response.getEntity().getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                // readLine drops line breaks, which the JSON parser does not need.
	                sb.append(line);
	            }
	            
	            output = sb.toString();
	            
        		// The list is cleared only after the body has been read; if the download fails
        		// before this point, the copy taken at construction remains, and the previous
        		// vehicles are drawn again.
        		vehicles.clear();   
        		// A response without VehicleActivity leaves the list empty, so every marker
        		// disappears.
        		if (output.contains("VehicleActivity")){
    	            JSONObject data = new JSONObject(output);
    	            JSONObject siriDict = data.getJSONObject("Siri");
    	            // Only the first VehicleMonitoringDelivery entry is read.
    	            JSONArray vehicleActivity = siriDict.getJSONObject("ServiceDelivery").getJSONArray("VehicleMonitoringDelivery").getJSONObject(0).getJSONArray("VehicleActivity");
    	            for (int i=0;i<vehicleActivity.length();i++){
    	            	JSONObject vehicleDict = vehicleActivity.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
    	            	String routeId = vehicleDict.getString("LineRef");
    	            	// Keeps the part after the first underscore (A_B gives B); an id with no
    	            	// underscore throws, which ends the loop and keeps the vehicles added so
    	            	// far.
    	            	routeId = routeId.split("_")[1];
    	            	String routeName = vehicleDict.getString("PublishedLineName");
    	            	String direction = vehicleDict.getString("DestinationName");
    	            	String vehicleID = vehicleDict.getString("VehicleRef");
    	            	// A vehicle id with no underscore is kept whole, unlike LineRef.
    	            	if (vehicleID.contains("_")) {
     	            		vehicleID = vehicleID.split("_")[1];
    	            	}

    	            	// Optional fields default to empty strings when they are absent.
    	            	String progressRate = "";
    	            	if (vehicleDict.has("ProgressRate")) {
    	            		progressRate = vehicleDict.getString("ProgressRate");
    	            	}
    	            	
    	            	String progressStatus = "";
    	            	if (vehicleDict.has("ProgressStatus")) {
    	            		progressStatus = vehicleDict.getString("ProgressStatus");
    	            	}
    	            	
    	            	String distance = "";
    	            	String stopId = "";
    	            	String stopName = "";
						// If any part of MonitoredCall is missing, filling stops there; fields not
						// yet reached stay empty, and the vehicle is still added.
						try {
							JSONObject monitoredCall = vehicleDict.getJSONObject("MonitoredCall");
							distance = monitoredCall.getJSONObject("Extensions").getJSONObject("Distances").getString("PresentableDistance");
	    	            	stopId = monitoredCall.getString("StopPointRef");
	    	            	stopId = stopId.split("_")[1];
	    	            	stopName = monitoredCall.getString("StopPointName");
						} catch (Exception e) {}
    	            	// Location and bearing are required; a missing one throws and ends parsing
    	            	// for the vehicles that remain.
    	            	String latitude = vehicleDict.getJSONObject("VehicleLocation").getString("Latitude");    	            	
    	            	String longitude = vehicleDict.getJSONObject("VehicleLocation").getString("Longitude");    	            	
    	            	String bearing = vehicleDict.getString("Bearing");    	            	
    	            	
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
         	 			vehicle.progressRate = progressRate;
         	 			vehicle.progressStatus = progressStatus;
         	 			vehicles.add(vehicle);    	            	
    	            }
    	            Log.d("DownloadVehicleTask Done", vehicles.size()+"");
        		}
	        } catch (Exception e) {
	            	Log.e("DownloadVehicleTask task error", e.toString());
	        } finally {
	        	// Shuts down the client's connections whether or not the download and parsing
	        	// succeeded.
	        	httpclient.getConnectionManager().shutdown();
	        }
	    }
	}		
	
    
}
