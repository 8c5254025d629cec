/*
 * Shows the vehicles approaching one stop as a two-line list. onCreate reads the Stop passed in
 * the launching intent, starts DownloadVehicleTask with a stop-monitoring JSON URL for that stop,
 * and binds an ArrayAdapter to the activity's vehicles list. The task fetches and parses the
 * response on a background thread into its own found list. Then, on the UI thread, it appends
 * those vehicles to the shared list, copies arrival timings from the stop's arrivals by vehicle
 * ID, and notifies the adapter. Creating the adapter after starting the task works because
 * onPostExecute runs on the UI thread only after onCreate has returned.
 */
package com.telbefen.nycbustime;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.appspot.nycbustracker.R;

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

public class VehicleActivity extends ListActivity {

	ArrayAdapter<Vehicle> adapter;
	/**
	 * Backing list shared by the adapter and the download task; it is only changed on the UI
	 * thread, in onPostExecute.
	 */
	ArrayList<Vehicle> vehicles;
	/**
	 * Stop taken from the "stop" intent extra; it supplies the query ID, the title and the arrival
	 * timings.
	 */
	Stop stop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle);
		setupActionBar();

		// With no "stop" extra, stop is null and the log call below throws.
		stop = (Stop) getIntent().getSerializableExtra("stop");
		Log.d("StopId", stop.stopId);
		vehicles = new ArrayList<Vehicle>();
		// The MonitoringRef parameter selects the stop whose upcoming vehicle visits are returned.
		String url = "http://bustime.mta.info/api/siri/stop-monitoring.json?key=YOUR_API_KEY&MonitoringRef="+stop.stopId;
		// execute returns at once; vehicles stay empty until onPostExecute adds the parsed ones.
		new DownloadVehicleTask().execute(new String[] { url });

		adapter = new ArrayAdapter<Vehicle>(this,
				android.R.layout.simple_list_item_2, android.R.id.text1,
				vehicles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The superclass inflates or recycles the simple_list_item_2 row and sets text1
				// from toString(); both texts are overwritten below.
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				text1.setLines(1);
				TextView text2 = (TextView) view.findViewById(android.R.id.text2);
				text2.setLines(1);
				Vehicle vehicle = vehicles.get(position);
				text1.setText(vehicle.routeName + " " + vehicle.direction);
				// Timing is empty unless onPostExecute found an arrival with this vehicle's ID.
				text2.setText(vehicle.latitude + " " + vehicle.longitude + " "+ vehicle.timing + " "
						+ vehicle.distance);
				return view;
			}
		};
		setListAdapter(adapter);
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Downloads and parses the stop's vehicles in the background, then merges them into the
	 * activity's list on the UI thread.
	 */
	class DownloadVehicleTask extends AsyncTask<String, Void, Void> {
		// Filled in the background and handed to the adapter's list on the UI thread.
		ArrayList<Vehicle> found = new ArrayList<Vehicle>();

		@Override
		protected void onPostExecute(Void result) {
			Log.d("DownloadVehicleTask", "onPostExecute");
			// Merging here rather than in doInBackground keeps the adapter's list from changing
			// off the UI thread.
			vehicles.addAll(found);
			int size = vehicles.size();
			// With no vehicles, the title and the empty list are left as they are.
			if (size > 0) {
				setTitle("Vechicles to " + stop.stopName);
				// Each vehicle takes its timing from the first arrival in stop.arrivals with the
				// same vehicle ID; unmatched vehicles keep the empty timing set during parsing.
				for(Vehicle vehicle:vehicles){
					for (Route route:stop.arrivals){					
						if(vehicle.vehicleID.equals(route.vehicleID)){
						vehicle.timing = route.timing;
						break;}
					}
				}
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			// params comes from the execute() call: params[0] is the url.
			try {
				String url = params[0];
				// Failures are only logged, so found may be empty or partly filled; onPostExecute
				// still runs and shows whatever was parsed.
				downloadUrl(url);
			} catch (Exception e) {
				Log.e("DownloadVehicleTask doInBackground", e.toString());
			}
			return null;
		}

		/**
		 * Fetches the URL, joins the response lines and, if the text mentions LineRef, turns each
		 * MonitoredStopVisit into a Vehicle appended to found.
		 */
		private void downloadUrl(String url) throws IOException {
			Log.d("DownloadVehicleTask downloadUrl", url);
			String response = "";

			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are both 10000 ms, that is 10 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);

			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(url);

			try {
				HttpResponse execute = client.execute(httpGet);
				InputStream content = execute.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(content));
				String s = "";
				// readLine drops line breaks, so the lines are joined without them; JSON parsing
				// does not need them.
				while ((s = buffer.readLine()) != null) {
					response += s;
				}
				Log.d("DownloadVehicleTask response", response);

				// Responses that never mention LineRef are not parsed, so found stays empty.
				if (response.contains("LineRef")) {
					JSONObject json = new JSONObject(response);
					JSONObject siriDict = json.getJSONObject("Siri");
					JSONObject serviceDelivery = siriDict
							.getJSONObject("ServiceDelivery");
					// Only the first StopMonitoringDelivery is read.
					JSONArray monitoredStopVisit = serviceDelivery.getJSONArray(
							"StopMonitoringDelivery").getJSONObject(0)
							.getJSONArray("MonitoredStopVisit");
					for (int i = 0; i < monitoredStopVisit.length(); i++) {
						JSONObject vehicleDict = monitoredStopVisit.getJSONObject(i)
								.getJSONObject("MonitoredVehicleJourney");

						String routeId = vehicleDict.getString("LineRef");
						// The second underscore-separated part is kept, e.g. "A_B" gives "B"; an
						// ID without an underscore makes arr[1] throw, and the outer catch then
						// ends parsing for this and all later visits.
						String[] arr = routeId.split("_");
						routeId = arr[1];

						String routeName = vehicleDict
								.getString("PublishedLineName");
						String direction = vehicleDict
								.getString("DestinationName");
						String vehicleID = vehicleDict.getString("VehicleRef");
						arr = vehicleID.split("_");
						vehicleID = arr[1];
						String distance = "";
						String stopId = "";
						String stopName = "";

						// MonitoredCall fields are optional: if a lookup fails, the fields not yet
						// set stay empty and the vehicle is still added.
						try {
							JSONObject monitoredCall = vehicleDict
									.getJSONObject("MonitoredCall");
							distance = monitoredCall
									.getJSONObject("Extensions")
									.getJSONObject("Distances")
									.getString("PresentableDistance");
							stopId = monitoredCall
									.getString("StopPointRef");
							arr = stopId.split("_");
							stopId = arr[1];
							stopName =  monitoredCall
									.getString("StopPointName");
						} catch (Exception e) {

						}

						// Location and bearing are required; a missing one throws to the outer
						// catch, dropping this and later visits.
						String latitude = vehicleDict.getJSONObject(
								"VehicleLocation").getString("Latitude");
						String longitude = vehicleDict.getJSONObject(
								"VehicleLocation").getString("Longitude");
						String bearing = vehicleDict.getString("Bearing");

						Vehicle vehicle = new Vehicle();
						vehicle.routeId = routeId;
						vehicle.routeName = routeName;
						vehicle.direction = direction;
						vehicle.vehicleID = vehicleID;
						vehicle.distance = distance;
						// Left empty here; onPostExecute fills it from the stop's arrivals.
						vehicle.timing = "";
						vehicle.stopId = stopId;
						vehicle.stopName = stopName;
						vehicle.latitude = latitude;
						vehicle.longitude = longitude;
						vehicle.bearing = bearing;
						found.add(vehicle);
					}
					Log.d("DownloadVehicleTask", ""+found.size());
				}

			} catch (Exception e) {
				Log.e("DownloadVehicleTask downloadUrl", e.toString());
			} finally {
				// Shutting the connection manager down in finally releases the client's
				// connections whether the request or parsing succeeded or failed.
				client.getConnectionManager().shutdown();
			}

		}
	}

}
