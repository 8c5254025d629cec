/*
 * Downloads a route's JSON description in the background, turns each leg into a Direction with its
 * Stops, and fills a shared result list for a list adapter. doInBackground appends to the shared
 * directions list, and onPostExecute then picks which stops go into result and notifies the
 * adapter. With a Route, the stops shown start at the Route's stopId in the first direction
 * containing it; otherwise the first direction is shown.
 */
package com.telbefen.nycbustime;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

class DownloadDirectionTask extends AsyncTask<String, Void, Void> {
	
	
	ArrayList<Direction> directions;
	ArrayList<Stop> result;
	Route route;
	ArrayAdapter<Stop> adapter;
	
	public DownloadDirectionTask(ArrayAdapter<Stop> adapter, ArrayList<Direction> directions, ArrayList<Stop> result, Route route) {
		this.adapter = adapter;
		this.result = result;
		this.directions = directions;
		this.route = route;
	}

	public DownloadDirectionTask(ArrayAdapter<Stop> adapter, ArrayList<Direction> directions, ArrayList<Stop> result) {
		this.adapter = adapter;
		this.result = result;
		this.directions = directions;
	}


	@Override
	protected void onPostExecute(Void v) {
		try {
			if (directions.size() > 0) {
					
				// For example, stops A, B, C, D with route.stopId C yield C, D. The rest of the
				// matching direction is copied and then the outer loop stops. If the stop id
				// appears twice in that direction, result is cleared again and starts at the later
				// one.
				if (route != null) {
					boolean flag = false;
					
					Loop1:
					for (Direction direction: directions) {
						for (Stop stop: direction.stops) {
							if (stop.stopId.equals(route.stopId)) {
								flag = true;
								result.clear(); //clear because change to new direction
							}
							if (flag == true) {
								result.add(stop);
							}
						}
						
						if (flag == true) {
							break Loop1;
						}
					}	
		
					//glance at first direction if no matched found
					if (flag != true) {
						// result is not cleared on this path or on the route-less one, so stops
						// are appended to whatever it already holds.
						result.addAll(directions.get(0).stops);
				
					}
				}
				else {
					result.addAll(directions.get(0).stops);	
				}
				adapter.notifyDataSetChanged();
					
	
			}
		} catch (Exception e) {
			// Any failure is only logged, and the adapter is then not notified.
			Log.e("DownloadDirectionTask onPost", e.toString()); 
		}    
	}

	@Override
	protected Void doInBackground(String... urls) {
		try {
			downloadUrl(urls[0]);
		} catch (Exception e) {
    		Log.e("DownloadDirectionTask doInBackground", e.toString());
		}

    	return null;
	    }

	private void downloadUrl(String urlString) throws IOException {  
				
		Log.d("DownloadDirectionTask urlString", urlString);
    		String response = "";
		HttpParams httpParameters = new BasicHttpParams();
    		// Connecting and reading each time out after 10 seconds.
    		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);

    		// Set the default socket timeout (SO_TIMEOUT) 
    		// in milliseconds which is the timeout for waiting for data.
    		HttpConnectionParams.setSoTimeout(httpParameters, 10000);


    		HttpClient client = new DefaultHttpClient(httpParameters);
 		HttpGet httpGet = new HttpGet(urlString);
	   
    		try{
			HttpResponse execute = client.execute(httpGet);
			InputStream content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				response += s;
			}

			Log.d("DownloadDirectionTask response", response);

			// A response without lineName is treated as no data and leaves directions untouched.
			if (!response.contains("lineName")) {
				return;
			}

			JSONObject json = new JSONObject(response);
			JSONObject dataJson = json.getJSONObject("data");
			JSONArray directionArray = dataJson.getJSONArray("legs");

			// New directions are appended and this method never clears directions, so a reused
			// list keeps its earlier entries.
			for (int i=0; i<directionArray.length(); i++) {
				JSONObject directionJson = directionArray.getJSONObject(i);
				String directionName = directionJson.getString("destination");

				ArrayList<Stop> stops = new ArrayList<Stop>();
				JSONArray stopArray = directionJson.getJSONArray("stoppoints");
				for (int j=0; j<stopArray.length(); j++) {
					JSONObject stopJson = stopArray.getJSONObject(j);
					String stopId = stopJson.getString("atcoCode");
					String stopName = stopJson.getString("name");
					String lng = stopJson.getString("lng");
					String lat = stopJson.getString("lat");
					
					String servicesString = "";
					JSONArray serviceArray = stopJson.getJSONArray("services");
					for (int k=0; k<serviceArray.length(); k++) {
						JSONObject serviceJson = serviceArray.getJSONObject(k);
						String lineName = serviceJson.getString("lineName");
						// Each line name is prefixed with a space, so services M1 and M2 give " M1
						// M2".
						servicesString = servicesString + " " + lineName;
					}
				
					final Stop stop = new Stop();
					stop.stopId = stopId;
					stop.stopName = stopName;
					stop.longitude = lng;
					stop.latitude = lat;
					stop.routesString = servicesString;
					stops.add(stop);
				}
				final Direction d = new Direction();
				d.directionName = directionName;
				d.stops = stops;
				directions.add(d);

			}
    		} catch(Exception e) {
   			// A parse failure is only logged, and directions added before it stay in the list.
   			Log.e("DownloadDirectionTask", e.toString());
    	 	} finally {
    	 		client.getConnectionManager().shutdown();
    	 	}
		Log.d("DownloadDirectionTask", directions.toString());
    }


}
