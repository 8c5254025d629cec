/*
 * Fetches details for one bus stop in the background and then either marks it on a Google map or
 * rebuilds a row of route buttons. doInBackground passes the first URL to downloadUrl, which reads
 * the JSON reply and fills the shared Stop's routes, coordinates and direction. onPostExecute then
 * runs on the UI thread and uses that Stop. The constructor used decides the outcome: the map
 * constructor leaves context null and draws a marker, while the context constructor leaves map
 * null and calls routeButton, which also starts a DownloadStopDictTask for the stop's first route.
 */
package com.telbefen.nycbustime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

class DownloadStopInfo extends AsyncTask<String,Void,Void>
{
	/**
	 * Shared with the caller: downloadUrl writes into this Stop and onPostExecute reads it, so the
	 * caller's object gets the new routes and coordinates too.
	 */
	Stop stop;
	GoogleMap map;
	Context context;
	LinearLayout linearLayout;
	/**
	 * Camera zoom level, used only when the map constructor was chosen.
	 */
	float zoom;
	
	public DownloadStopInfo(Stop stop,GoogleMap map,float zoom)
	{
		this.stop = stop;
		this.map = map;
		this.zoom = zoom;
	}
	
	/**
	 * With this constructor map stays null, so onPostExecute goes to routeButton; context must be
	 * an Activity because routeButton casts it to one.
	 */
	public DownloadStopInfo(Context context,Stop stop)
	{		
		this.stop = stop;		
		this.context = context;		
	}

	/**
	 * Clears the horizontal layout, starts a stops-for-route download for the first route, then
	 * adds one colored button per route that opens RouteActivity with that Route as an extra.
	 * stop.routes must hold at least one entry, since get(0) is read first.
	 */
	void routeButton()
	{
		LinearLayout linearLayout = (LinearLayout)(((Activity)context).findViewById(R.id.linearLayoutHorizontal));
		linearLayout.removeAllViews();
        //http://bustime.mta.info/api/where/stops-for-route/MTA NYCT_S76.json?key=YOUR_API_KEY
		final String routeId = stop.routes.get(0).routeId.replace("+", "%2B"); 
		// %20 encodes the space inside the "MTA NYCT" agency prefix.
		String url = "http://bustime.mta.info/api/where/stops-for-route/MTA%20NYCT_"+routeId+".json?key=YOUR_API_KEY";				
		new DownloadStopDictTask(context,linearLayout,stop).execute(new String[]{url});

		for(final Route route:stop.routes)
		{
			Button btn = new Button(context);
	        btn.setText(route.routeName);
	        // route.color holds hex digits without "#", so the prefix is added before parsing;
	        // Color.parseColor throws on a malformed value.
	        btn.setBackgroundColor(Color.parseColor("#"+route.color));
	        btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {	                
	                	Intent intent = new Intent(context,RouteActivity.class);
	                	intent.putExtra("route", route);
	                	context.startActivity(intent);	                	
                }
            });
	        linearLayout.addView(btn);
		}		
	}
	
	@Override
	protected void onPostExecute(Void nothing)
	{
		// An empty latitude means no coordinates were stored, so neither a marker nor buttons are
		// made.
		if(stop.latitude.equals(""))
			return;

		// map is non-null only when the map constructor was used.
		if(map !=null)
		{
			float lat = Float.parseFloat(stop.latitude);
			float lon = Float.parseFloat(stop.longitude);
			LatLng STOP = new LatLng(lat, lon);
			map.addMarker(new MarkerOptions().position(STOP).title(stop.stopName).snippet(stop.stopId).icon(BitmapDescriptorFactory.fromResource(R.drawable.stop)));
			// Animates to the stop over 1000 ms at the chosen zoom, with no completion callback.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(STOP, zoom),1000,null);						
		}
		else
			routeButton();	
	}
	
	@Override	
	protected Void doInBackground(String... urls)
	{								
		try
		{
			// Only the first URL is used; an empty array throws here and the error is only logged.
			downloadUrl(urls[0]);		
		}
		catch(Exception e)
		{
			Log.e("error at doInBackground",e.toString());
		}	      	    	    
		return null;
	}	
		
	private void downloadUrl(String urlString) throws IOException
	{
		Log.d("DownloadStopInfo","In downloadTFL");
		String response = "";
	    DefaultHttpClient client = new DefaultHttpClient();	    
	    HttpGet httpGet = new HttpGet(urlString);
	    httpGet.setHeader("Cache-Control","no-cache");
	    
	    try {	  
		        HttpResponse execute = client.execute(httpGet);
		        InputStream content = execute.getEntity().getContent();	  
		  	    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
		  	    String s = "";
		        // readLine drops line breaks, so the whole body is joined into one line before
		        // JSON parsing.
		        while ((s = buffer.readLine()) != null) {
		            response += s;
		        }	    
		        // A reply without "data" leaves the Stop exactly as it was.
		        if(!response.contains("data"))
		        	return;

		        ArrayList<Route> routes = new ArrayList<Route>();
	            JSONObject json = new JSONObject(response);	            
	            JSONArray jsonArray = json.getJSONObject("data").getJSONArray("routes");
	            for(int i=0;i<jsonArray.length();i++)
	            {
	            	JSONObject structure = jsonArray.getJSONObject(i);	            	
	            	// Keeps the part after the first underscore, e.g. "MTA NYCT_S76" gives "S76".
	            	String routeId = structure.getString("id").split("_")[1];
	            	String routeName = structure.getString("shortName");	            	
	            	String color = structure.getString("color");	            	
	            	Route route = new Route();
	            	route.routeId = routeId;
	            	route.routeName = routeName;
	            	route.color = color;
	            	
	            	routes.add(route);
	            }
	            String lon = json.getJSONObject("data").getString("lon");
	            String lat = json.getJSONObject("data").getString("lat");
	            //get direction
	            String direction = json.getJSONObject("data").getString("direction");	            	             
	            // The Stop fields are assigned only after every value has been read, so a missing
	            // key throws first and the Stop keeps its old data.
	            stop.routes = routes;
	            stop.longitude=lon;
	            stop.latitude=lat;
	            stop.towards=direction;

	            Log.d("DownloadStopInfo Done",stop.latitude);
	    }
	    catch(Exception e) {
	    	Log.e("DownloadStopInfo task error",e.toString());
	    } finally {
	    	// Runs on success and on failure, releasing the client's connections.
	    	client.getConnectionManager().shutdown();
	    }
	} 
}
