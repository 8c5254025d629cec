/*
 * Downloads one route's stop data as JSON on a worker thread into the static stopDict and the
 * per-task directions list. onPostExecute then uses it in one of three ways, chosen by which
 * fields the constructor set. With a map it draws the route: either numbered markers and a line
 * along the caller's stops, or just a line and a camera move along the first stop group. With a
 * layout it adds a button for a same-named stop with another id. With only a Route it sets that
 * route's direction arrow.
 */
package com.telbefen.nycbustime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.appspot.nycbustracker.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

class DownloadStopDictTask extends AsyncTask<String, Void, Void> {

	/**
	 * Static, so every instance reads the map from the latest download that got a response; a
	 * request that fails before the body is read leaves the previous map in place.
	 */
	static Map<String,Stop> stopDict;
	
	/**
	 * Starts empty, so if parsing fails before the groups are read, the map branch without
	 * stopGiven draws nothing.
	 */
	ArrayList<ArrayList<String>> directions = new ArrayList<ArrayList<String>>();
	/**
	 * Camera zoom for the first stop, and the text size used by drawStop.
	 */
	float zoom = 14;
	float labelSize = 13;
	ArrayList<Stop> stops;
	private GoogleMap map;
	Context context;
	LinearLayout linearLayout;
	Stop stopGiven = null;
	Route route;
	
	/**
	 * Opposite-stop mode: no map, so onPostExecute takes the layout branch and compares stops
	 * against stopGiven.
	 */
	public DownloadStopDictTask(Context context, LinearLayout linearLayout, Stop stop) {
		this.context = context;
		this.linearLayout = linearLayout;
		this.stopGiven = stop;
	}
	
	public DownloadStopDictTask(Context context, GoogleMap map,ArrayList<Stop> stops) {
		this.stops = stops;
		this.context = context;
		this.map = map;
		this.zoom = 14;
	}

	/**
	 * Like the three-argument map constructor, but stopGiven also switches on the markers and
	 * turns its own marker label green.
	 */
	public DownloadStopDictTask(Context context,GoogleMap map,ArrayList<Stop> stops, Stop stop) {
		this.stops = stops;
		this.context = context;
		this.map = map;
		this.stopGiven = stop;
	}
	

	/**
	 * Direction mode: with no map or layout, onPostExecute writes an arrow into route.direction.
	 */
	public DownloadStopDictTask(Route route) {
		this.route = route;
	}

	@Override
	protected void onPostExecute(Void e) {
		Log.d("DownloadStopDictTask", "onPostExecute");
		// The branches are checked in the order map, layout, route, so a task has at most one
		// effect, and all of them need a non-empty stopDict.
		if (stopDict!=null && stopDict.size()>0) {
			if (map!=null) {
				if (stopGiven!=null) {
					ArrayList<Stop> result = new ArrayList<Stop>();
					
					// Markers use the downloaded details, not the caller's objects. An id missing
					// from stopDict, left by an earlier route's download, gets no marker.
					for (Stop s:stops) {
						Stop stop = stopDict.get(s.stopId);
						if (stop!=null) result.add(stop);	
					}
					
					PolylineOptions line = new PolylineOptions()
					.width(3)
					.color(Color.GREEN);
					
					// Labels count from 1 in the order of the caller's list; the first stop found
					// also gets the camera, moved to zoom 14 over 1000 ms.
					int i=1;
					
					for (Stop stop:result) {					
						float fLatitude = Float.parseFloat(stop.latitude);
						float fLongitude = Float.parseFloat(stop.longitude);
						
						LatLng STOP = new LatLng(fLatitude, fLongitude);
						
						map.addMarker(new MarkerOptions()
							.position(STOP)
							.title(stop.stopName)
							.snippet(stop.stopId)
							.icon(BitmapDescriptorFactory.fromBitmap(drawStop(i+"", stop))));
				        
						
						if (i==1) {
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(STOP, zoom), 1000, null);
						}
						i=i+1;
						line.add(STOP);
				    }
					
					// The line joins the found stops in list order, so skipped ids make it jump
					// straight between their neighbours.
					map.addPolyline(line);
				} else {
					ArrayList<Stop> result = new ArrayList<Stop>();
					if (directions.size()!=0) {
						// Only the first group is drawn; this path adds no markers, just the
						// camera move and the line.
						for (String stopId:directions.get(0)) {
							Stop stop = stopDict.get(stopId);
							result.add(stop);
					}
					
					PolylineOptions line = new PolylineOptions()
					.width(3)
					.color(Color.GREEN);
					
					int i=1;
					
					for (Stop stop:result) {					
						float fLatitude = Float.parseFloat(stop.latitude);
						float fLongitude = Float.parseFloat(stop.longitude);
						
						LatLng STOP = new LatLng(fLatitude, fLongitude);
					
						
						
						if (i==1) {
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(STOP, zoom), 1000, null);
						}
						i=i+1;
						line.add(STOP);
					}
					
					map.addPolyline(line);
					}
				}
		} else if (linearLayout!=null) {
			// Look for a stop with the same name but a different id on the other side of the street
			ArrayList<Stop> stopList = new ArrayList<Stop>(stopDict.values());
			for (Stop stop:stopList) {
				// Names match ignoring case, and the id must differ so the given stop never
				// matches itself; the first match in HashMap order wins and only one button is
				// added.
				if (stopGiven.stopName.toLowerCase().equals(stop.stopName.toLowerCase()) && !stopGiven.stopId.equals(stop.stopId)) {
					Log.d("Opposite stop", "found");
					final Stop stopOpposite = stop;
				Button btn = new Button(context);
				btn.setText("Opposite");
				btn.setBackgroundColor(Color.LTGRAY);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override

					public void onClick(View v) {

						Intent intent = new Intent(context, StopActivity.class);

						intent.putExtra("stop", stopOpposite);

						context.startActivity(intent);

					}});				

				linearLayout.addView(btn);
				break;
				}
				
			}
			
		} else if (route!=null) {
			// Arrow for the main compass direction from the first to the last stop of the group
			String direction = "";
			// The first group holding route.stopId decides; if none does, direction stays empty
			// and route.direction keeps its old value.
			for (ArrayList<String> stopList:directions) {
				if (stopList.contains(route.stopId)) {
					Stop stop1 = stopDict.get(stopList.get(0));
					Stop stop2 = stopDict.get(stopList.get(stopList.size()-1));
					float difLng = Float.parseFloat(stop2.longitude)-Float.parseFloat(stop1.longitude);
					// The larger of the latitude and longitude changes picks the axis: from
					// (40.60, -73.95) to (40.70, -73.96) latitude changes by 0.10 against 0.01 and
					// rises, giving ⇡.
					if (Math.abs(Float.parseFloat(stop2.latitude)-Float.parseFloat(stop1.latitude))>Math.abs(difLng)) {
						if (Float.parseFloat(stop2.latitude)>Float.parseFloat(stop1.latitude)) {
							direction = "⇡";
						} else {
							direction = "⇣";
						}
					} else {
						if (Float.parseFloat(stop2.longitude)>Float.parseFloat(stop1.longitude)) {
							direction = "⇢";
						} else {
							direction = "⇠";
						}
					}
					break;
				}}
			
			if (!direction.equals("")) {
				route.direction = direction;
			}
			}
			
		}
	}

	/**
	 * Draws the label on a copy of the stop_big image; context must be set, which the map
	 * constructors do.
	 */
	public Bitmap drawStop(String text, Stop stop) {
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), 
				R.drawable.stop_big);
		Bitmap backgroundImage = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(backgroundImage);
		canvas.drawBitmap(bm, 0, 0, null);
		
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		if (stopGiven!=null) {
			if (stop.stopId.equals(stopGiven.stopId)) {
				paint.setColor(Color.GREEN);
			}
		}
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(labelSize);

		int xPos = (canvas.getWidth() / 2);
		// Centres the text on one third of the height: with height 60, ascent -12 and descent 3, y
		// is 20 + 4.5, truncated to 24.
		int yPos = (int) ((canvas.getHeight() / 3) - ((paint.descent() + paint.ascent()) / 2)) ;

		canvas.drawText(text, xPos, yPos, paint);

		return backgroundImage;
	}

	@Override
	protected Void doInBackground(String... urls) {


		try {
			downloadUrl(urls[0]);
		} catch (Exception e) {
			Log.e("DownloadStopDictTask doInBackground",e.toString());
		}
		return null;
	}

	private void downloadUrl(String myurl) throws IOException {
		Log.d("DownloadStopDictTask downloadUrl", myurl);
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
			Log.d("DownloadStopDictTask response", response);

			// Replaced only after the body is read; a parse failure later leaves it partly filled.
			stopDict = new HashMap<String, Stop>();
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

					routesString = routesString.trim();

					Stop stop = new Stop();
					stop.stopId = stopId;
					stop.stopName = name;
					stop.longitude = longitude;
					stop.latitude = latitude;
					stop.routesString = routesString;
					stop.routes = stopRoutes;
					stop.towards = towards;
					// Keyed by the stop code, so a repeated code keeps the last entry.
					stopDict.put(stopId, stop);
				}
				
				directions = new ArrayList<ArrayList<String>>();
				// Only the first stopGrouping is read, and each group's ids lose the text up to
				// the first underscore.
				JSONArray jStopGroups0 = jData.getJSONArray("stopGroupings").getJSONObject(0).getJSONArray("stopGroups");
				for (int i=0;i<jStopGroups0.length();i++) {
					ArrayList<String> stopList = new ArrayList<String>();
					JSONArray jStopIds = jStopGroups0.getJSONObject(i).getJSONArray("stopIds");
					for (int j=0;j<jStopIds.length();j++) {
						String stopId = jStopIds.getString(j).split("_")[1];
						stopList.add(stopId);}
					directions.add(stopList);}
				Log.d("DownloadStopDictTask","Direction count " +directions.size());			    
				}				

		} catch (Exception e) {
			Log.e("DownloadStopDictTask downloadUrl",e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}            

}
