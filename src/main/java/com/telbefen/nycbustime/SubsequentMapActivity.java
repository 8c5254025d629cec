/*
 * Shows a map for the route picked on the list screen, using the route, stop, stops and vehicles
 * passed as intent extras. When the map fragment yields a map, it starts a DownloadStopDictTask
 * with the map, the stops and the chosen stop. It then centers the camera on that stop and places
 * a bus marker for the first vehicle in the list.
 */
package com.telbefen.nycbustime;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.appspot.nycbustracker.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class SubsequentMapActivity extends Activity {
	
	private GoogleMap map;
	ArrayList<Stop> stops;
	ArrayList<Vehicle> vehicles;
	Stop stop;
	Route route;
	public static final float zoom = 14.0f;
	public static final float labelSize = 13.0f;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		setupActionBar();
		invalidateOptionsMenu();

		// All four extras must be present. SubsequentActivity puts each one, and a missing one
		// throws at its first use below.
		vehicles = (ArrayList<Vehicle>) getIntent().getSerializableExtra("vehicles");
		
		stop = (Stop) getIntent().getSerializableExtra("stop");
		stops = (ArrayList<Stop>) getIntent().getSerializableExtra("stops");
		route = (Route) getIntent().getSerializableExtra("route");
	
		if (route.vehicleID.equals(""))
			setTitle(route.routeName);
		else
			setTitle(route.routeName+" ("+route.vehicleID+")");
		// getMap can return null, in which case nothing is downloaded or drawn.
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
		
		if (map != null) {
			String routeId = route.routeId.replace("+", "%2B");
			String url = "http://bustime.mta.info/api/where/stops-for-route/MTA%20NYCT_"+routeId+".json?key=YOUR_MTA_API_KEY";
			DownloadStopDictTask stopDictTask = new DownloadStopDictTask(this,map,stops,stop);
			stopDictTask.execute(new String[] { url });
			
			float lat = 0;
			float lng = 0;
			// A stop without coordinates falls back to a fixed center point, still at the same
			// zoom.
			if (!stop.latitude.equals("")) {
				lat = Float.parseFloat(stop.latitude);
				lng = Float.parseFloat(stop.longitude);
				LatLng STOP = new LatLng(lat, lng);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(STOP,zoom));
			} else {
				lat = Float.parseFloat("40.6228826");
				lng = Float.parseFloat("-74.0728632");
				LatLng STOP = new LatLng(lat,lng);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(STOP,zoom));
			}
			
			// Only vehicles.get(0) gets a marker, drawn with the bitmap from Common.drawBus. A
			// vehicle with an empty latitude gets none.
			if (vehicles.size()>0) {
				Common common = (Common) getApplication();
				Vehicle vehicle = vehicles.get(0);
				if (!vehicle.latitude.equals("")) {
					lat = Float.parseFloat(vehicle.latitude);
					lng = Float.parseFloat(vehicle.longitude);
					BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(common.drawBus(vehicle));
					map.addMarker(new MarkerOptions()
							.position(new LatLng(lat, lng))
							.title(vehicle.routeName+" "+vehicle.direction)
							.snippet(vehicle.vehicleID+" - "+vehicle.progressRate+" "+vehicle.progressStatus)
				    		.icon(icon));
				}
			}
		}
	}

	/**
	 * Returns true without inflating anything, so no menu items are added.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
