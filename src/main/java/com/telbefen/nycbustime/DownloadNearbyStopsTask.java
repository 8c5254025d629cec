/*
 * Downloads a JSON list of stops on a worker thread, then shows it in one of two ways, chosen by
 * which constructor built the task. doInBackground passes the first URL to downloadUrl, which
 * rebuilds the stops field from the response's data.stops array. onPostExecute reads that field
 * back on the UI thread. With a GoogleMap it puts a clickable marker per stop; without one it
 * refills the adapter's list with sorted route names followed by the stops.
 */
package com.telbefen.nycbustime;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.appspot.nycbustracker.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

class DownloadNearbyStopsTask extends AsyncTask<String, Void, Void> {

	/**
	 * Rebound to a fresh list by downloadUrl, so after a run it holds the parsed stops rather than
	 * the list given to the constructor.
	 */
	ArrayList<Stop> stops;
	GoogleMap map;
	Context context;
	/**
	 * Receives every route name of every stop, repeats included; only objects gets the
	 * de-duplicated, sorted names.
	 */
	ArrayList<String> routes;
	ArrayList<Object> objects;
	ArrayAdapter<Object> adapter;
	Location mLocation;
	
	/**
	 * List mode: map stays null, so onPostExecute updates routes, objects and adapter; mLocation
	 * is only stored.
	 */
	public DownloadNearbyStopsTask(
			ArrayList<String> routes,
			ArrayList<Stop> stops,
			ArrayList<Object> objects, 
			ArrayAdapter<Object> adapter,
			Location mLocation) {
		super();
		this.routes = routes;
		this.stops = stops;		
		this.objects = objects;
		this.adapter = adapter;
		this.mLocation = mLocation;
	}
	
	/**
	 * Map mode: context is kept for starting StopActivity when a marker is clicked.
	 */
	public DownloadNearbyStopsTask(Context context, GoogleMap map) {
		super();
		this.context = context;
		this.map = map;
	}
	
	@Override
	protected void onPostExecute(Void e) {
		Log.d("DownloadNearbyStopsTask", "onPostExecute");

		// An empty list, from a response without "stops" or a request that failed before parsing,
		// leaves the map or list untouched.
		if (stops!=null && stops.size()>0) {	
			if (map!=null) {
				map.clear();
				
				final Map<Marker, Stop> markerToStop = new HashMap<Marker, Stop>();

				for (Stop stop : stops) {
					
					float fLatitude = Float.parseFloat(stop.latitude);
					float fLongitude = Float.parseFloat(stop.longitude);
					
					LatLng STOP = new LatLng(fLatitude, fLongitude);
					
					Marker marker = map.addMarker(new MarkerOptions()
					.position(STOP)
					.title(stop.stopName)	
					.snippet(stop.stopId+" - "+stop.routesString)				
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop)));
					
					
						
					markerToStop.put(marker,stop);
					// Each pass replaces the listener, but all of them share markerToStop, so the
					// last one handles every marker.
					map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {							   
						
						@Override
						public boolean onMarkerClick(Marker marker) {
							Intent intent = new Intent(context, StopActivity.class);
							Stop stop = markerToStop.get(marker);
							intent.putExtra("stop", stop);
							context.startActivity(intent);
							return true;
						}
						
					});
				}
				
			} else {
				routes.clear();
				for (Stop stop:stops) {					
					for (Route route:stop.routes) {						
						routes.add(route.routeName);
					}
				}				
				// Example: two stops with routes B3, B1 and B1 give routes [B3, B1, B1], the set
				// {B1, B3} and the sorted list [B1, B3]; sorting is by string, so B10 would come
				// before B2.
				Set<String> hs = new HashSet<String>();
				hs.addAll(routes);
				List<String>routeList = new ArrayList<String>(hs);	
				Collections.sort(routeList);
				objects.clear();
				// Names go first and stops after them, so the adapter's items are [B1, B3, stop1,
				// stop2] for the example above.
				objects.addAll(routeList);
				objects.addAll(stops);	
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected Void doInBackground(String... urls) {


		try {
			// Only the first URL is used; any exception escaping downloadUrl is logged and
			// onPostExecute still runs.
			downloadUrl(urls[0]);
		} catch (Exception e) {
			Log.e("DownloadNearbyStopsTask doInBackground",e.toString());
		}
		return null;
	}
	
	private void downloadUrl(String myurl) throws IOException {
		Log.d("DownloadNearbyStopsTask downloadUrl", myurl);
		String response = "";

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpGet httpGet = new HttpGet(myurl);

		try {           
			HttpResponse execute = httpclient.execute(httpGet);

			InputStream content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(
					new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {            
				response += s;
			}           
			Log.d("DownloadNearbyStopsTask response", response);

			// Created before parsing, so an exception partway through keeps the stops parsed so
			// far and onPostExecute shows them.
			stops = new ArrayList<Stop>();
			// A plain substring test guards the parse; a body without "stops" yields an empty
			// list.
			if (response.contains("stops")) {
				JSONObject jStop = new JSONObject(response);
				JSONObject jData = jStop.getJSONObject("data");
				JSONArray jStops = jData.getJSONArray("stops");
				for (int i=0;i<jStops.length();i++) {
					JSONObject jStopObject = jStops.getJSONObject(i);
					String stopId = jStopObject.getString("code");
					String name = jStopObject.getString("name");
					String longitude = jStopObject.getString("lon");
					String latitude = jStopObject.getString("lat");
					String towards = jStopObject.getString("direction");

					String routesString = "";
					ArrayList<Route> stopRoutes = new ArrayList<Route>();
					JSONArray jRoutes = jStopObject.getJSONArray("routes");
					for (int j=0;j<jRoutes.length();j++) {
						JSONObject jRouteObject = jRoutes.getJSONObject(j);
						// Keeps the part after the first underscore: an id "X_B63" becomes "B63",
						// and an id without an underscore throws and ends the parse.
						String routeId = jRouteObject.getString("id").split("_")[1];
						String routeName = jRouteObject.getString("shortName");
						String color = jRouteObject.getString("color");

						Route route = new Route();
						route.routeId = routeId;
						route.routeName = routeName;
						route.color = color;
						stopRoutes.add(route);		
						routesString += " " +routeName;
					}

					// Each name was added with a leading space, so trimming leaves e.g. "B1 B3"
					// for the marker snippet.
					routesString = routesString.trim();

					Stop stop = new Stop();
					stop.stopId = stopId;
					stop.stopName = name;
					stop.longitude = longitude;
					stop.latitude = latitude;
					stop.routesString = routesString;
					stop.routes = stopRoutes;
					stop.towards = towards;
					stops.add(stop);

				}

			}

		} catch (Exception e) {
			Log.e("DownloadNearbyStopsTask downloadUrl",e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

	}


}
