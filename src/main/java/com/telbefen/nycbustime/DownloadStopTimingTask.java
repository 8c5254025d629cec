/*
 * Fetches live arrivals for one stop and pushes them to whichever view started the task.
 * doInBackground builds a stop-monitoring URL from stop.stopId, and downloadUrl rebuilds
 * stop.arrivals from the SIRI-style JSON, making one Route for each approaching vehicle with an
 * estimated time. onPostExecute then picks a target from the fields the chosen constructor set:
 * adapter for the nearby-stop list, dbAdapter for saved favorites, routeName with context for the
 * bus widget, or context alone for the stop widget. The Stop is shared, so callers read the same
 * arrivals list that this task clears and refills.
 */
package com.telbefen.nycbustime;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.RemoteViews;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.appspot.nycbustracker.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

class DownloadStopTimingTask extends AsyncTask<String,Void,Void>
{	
	Stop stop;
	ArrayAdapter<Route> adapter;
	private Context context;
	private Vehicle vehicle;
	/**
	 * 0 means no single widget was given; the bus-widget branch then refreshes every WidgetBus
	 * instance.
	 */
	private int appWidgetId =0;	
	SimpleCursorAdapter dbAdapter;
	DBAdapter db;
	TextView timeStampView;
	Cursor cursor;
	/**
	 * Filters arrivals to one line's published name; null leads onPostExecute to the stop-widget
	 * branch.
	 */
	String routeName =null; 
	
	//display nearby stop
	public DownloadStopTimingTask(TextView timeStampView,Stop stop,ArrayAdapter<Route> adapter)
	{		
		this.stop = stop;
		this.adapter = adapter;
		this.timeStampView = timeStampView;		
	}
	
	//update favorite
	public DownloadStopTimingTask(TextView timeStampView,DBAdapter db,Cursor cursor,SimpleCursorAdapter dbAdapter,Stop stop,String routeName)
	{		
		this.db = db;
		this.cursor = cursor;
		this.dbAdapter = dbAdapter;
		this.stop =stop;
		this.routeName = routeName;
		this.timeStampView = timeStampView;
	}
	
	//update widget stop timing
	public DownloadStopTimingTask(Context context,Stop stop)
	{		
		this.stop = stop;		
		this.context = context;		
	}
	
	//update widget bus timing
	public DownloadStopTimingTask(Context context,Vehicle vehicle,Stop stop)
	{		
		this.vehicle = vehicle;
		this.stop = stop;		
		this.context = context;		
		this.routeName = vehicle.routeName;		
	}
	
	//update widget bus timing
	public DownloadStopTimingTask(Context context,Vehicle vehicle,Stop stop,int appWidgetId)
	{		
		this.vehicle = vehicle;
		this.stop = stop;		
		this.context = context;		
		this.routeName = vehicle.routeName;
		this.appWidgetId =appWidgetId;
	}
		
	
	@Override
	protected void onPostExecute(Void nothing)
	{
		// A non-empty list is shown; an empty one takes the no-information branch below.
		if(stop.arrivals.size()>0)
		{	
			if(adapter==null)
			{
				//update stop widget and favorite
				
					ArrayList<String> timingArray = new ArrayList<String>();
					// Keeps only the timings of the selected line; in stop-widget mode routeName
					// is null, so equals never matches.
					for(Route route:stop.arrivals)
					{
						if(route.routeName.equals(routeName))
						{
							timingArray.add(route.timing);
						}
					}
															
					String result="";
					int count =0;
		      		// Joins at most the first three timings, each followed by a space; e.g. "2
		      		// min", "5 min", "9 min", "12 min" give "2 min 5 min 9 min " before the trim.
		      		for(String timing:timingArray)
		      		{
		      			result = result + timing+" ";
		      			count++;
		      			if(count==3)
		      				break;
		      		}	        	        			        			        
		      		
	        		// Checked before routeName, because the favorite constructor sets routeName
	        		// too.
	        		if(dbAdapter!=null)	//update favorite
	        		{
		      			// Saves the joined timings in the database, then requery reloads the
		      			// cursor so the adapter shows the new value.
		      			db.updateTiming(stop.stopId,routeName,result.trim());
		      			cursor.requery();	            	            		
		      			dbAdapter.notifyDataSetChanged();
		      			
		      			SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
		      			String timeStamp = sdf.format(new Date());
		      			timeStampView.setText("UPDATED "+timeStamp);

		      		}
	        		else if(routeName!=null) //update widget bus	  
	        		{
	        			// Stores the trimmed timings on the shared Vehicle object.
	        			vehicle.timing = result.trim();
	        			Log.d("widget "+routeName,result);
				      	//update widget timing        		
		        		AppWidgetManager appManager = AppWidgetManager.getInstance(context);
		        		ComponentName thisWidget = new ComponentName(context,WidgetBus.class);
		        		// Only the default 0 refreshes the bus widgets and their time stamp; with
		        		// a specific appWidgetId, nothing beyond the Vehicle update happens here.
		        		if(appWidgetId==0)
		        		{
		        			int[] appIds = appManager.getAppWidgetIds(thisWidget);
		        			appManager.notifyAppWidgetViewDataChanged(appIds, R.id.listView);
		        			
		        			//update timeStamp				      			
				      		RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget_bus);
				      		SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
				      		String timeStamp = sdf.format(new Date());
				      		// partiallyUpdateAppWidget changes only the time stamp view and keeps
				      		// the rest of each widget.
				      		updateViews.setTextViewText(R.id.timeStamp, timeStamp+" UPDATED");
				      		appManager.partiallyUpdateAppWidget(appIds, updateViews);		
		        		}		             		
	        		}
	        		else //update stop widget
	        		{
	        			Log.d("widget stop",stop.stopName);
				      	//update widget timing        		
		        		AppWidgetManager appManager = AppWidgetManager.getInstance(context);
		        		ComponentName thisWidget = new ComponentName(context,WidgetStop.class);
	        			int[] appIds = appManager.getAppWidgetIds(thisWidget);				      	        		
			      		//update timeStamp				      			
			      		RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget_stop);
			      		SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
			      		String timeStamp = sdf.format(new Date());
			      		updateViews.setTextViewText(R.id.timeStamp, timeStamp+" UPDATED");
			      		appManager.partiallyUpdateAppWidget(appIds, updateViews);

	        			// Makes every stop widget's list reload its data.
	        			appManager.notifyAppWidgetViewDataChanged(appIds, R.id.listView);	        			
	        		}
	                				
				}
			else //update nearby stop	      			
			{	      			
	      			adapter.notifyDataSetChanged();
	      			
	      			SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
	      			String timeStamp = sdf.format(new Date());
	      			timeStampView.setText("UPDATED "+timeStamp);
			}
		}
		else
		{
			// Only the stop-widget mode has adapter, dbAdapter and routeName all unset.
			if(adapter==null && dbAdapter==null && routeName == null)
			{
				// A placeholder row makes the widget list show "No information"; the next download
				// clears it along with the rest of arrivals.
				Route route = new Route();
				route.direction = "No information";
				stop.arrivals.add(route);
				
				//update widget
	    		AppWidgetManager appManager = AppWidgetManager.getInstance(context);
	    		ComponentName thisWidget = new ComponentName(context,WidgetStop.class);
				int[] appIds = appManager.getAppWidgetIds(thisWidget);					
				appManager.notifyAppWidgetViewDataChanged(appIds, R.id.listView);   
			}
			else
			{
				// Favorites record "No Information"; the nearby-stop and bus-widget modes change
				// nothing when there are no arrivals.
				if(dbAdapter!=null)	//update favorite
				{
					db.updateTiming(stop.stopId,routeName,"No Information");
	    			cursor.requery();	            	            		
	    			dbAdapter.notifyDataSetChanged();			            			
	      			
	      			SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
	      			String timeStamp = sdf.format(new Date());
	      			timeStampView.setText("UPDATED "+timeStamp);
				}
			}			
		}
    	Log.d("DownloadStopTimingTask","onPostExecute stop count "+stop.arrivals.size() );        		
	}
	
	@Override	
	protected Void doInBackground(String... urls)
	{		
		try
		{			
			// The urls argument is ignored; the address is built from the stop id with an "MTA_"
			// prefix.
			String stopId = stop.stopId;
			String url = "http://bustime.mta.info/api/stop-for-id?stopId=MTA_"+stopId;		
			downloadUrl(url);				
		}
		catch(Exception e)
		{
			Log.e("DownloadStopTimingTask doInBackground",e.toString());			
		}	      	    	    
		return null;
	}	
	
	//http://bustime.mta.info/api/stop-for-id?stopId=MTA_100628
	
	private void downloadUrl(String urlString) throws IOException
	{
    	Log.d("DownloadStopTimingTask downloadUrl",urlString);    	
		String response = "";		
	    HttpParams httpParameters = new BasicHttpParams();
	    // Connecting and reading each time out after 10000 ms, so a stalled server ends the task
	    // with a logged exception.
	    HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
	    HttpConnectionParams.setSoTimeout(httpParameters, 10000);
	    HttpClient client = new DefaultHttpClient(httpParameters);
	    
	    HttpGet httpGet = new HttpGet(urlString);
	    
	    try {	  
		        HttpResponse execute = client.execute(httpGet);
		        InputStream content = execute.getEntity().getContent();	  
		  	    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
		  	    String s = "";
		        while ((s = buffer.readLine()) != null) {
		            response += s;
		        }	
		        		        
	            // Cleared only after a full reply has been read: if the request itself throws, the
	            // previous arrivals stay.
	            stop.arrivals.clear();

	            // A reply without any "LineRef" has no vehicle journeys to parse, so arrivals are
	            // left empty.
	            if(!response.contains("LineRef"))	            
	            	return;
           	    	
	        	final boolean TODAY = true;
	        	boolean dayTime;
	    	    SimpleDateFormat sdf = new SimpleDateFormat("HH");

	    	    int timeHour = Integer.parseInt(sdf.format(new Date()));	    	    
	    	    // Hours 8 through 19 count as daytime; e.g. 7:59 gives hour 7 and 20:00 gives hour
	    	    // 20, and both are night.
	    	    if(timeHour>7 && timeHour <20)
	    	    {
		    	    dayTime =TODAY;
	    	    }
	    	    else
		    	    dayTime =!TODAY;
	    	    	        	    	        	            	            	            	            	       	            	            	            
	            JSONObject jObject = new JSONObject(response);
	            jObject = jObject.getJSONObject("siri");
	            jObject = jObject.getJSONObject("Siri");
	            // A missing key anywhere outside the inner try ends parsing in the outer catch,
	            // keeping whatever arrivals were already added.
	            JSONArray monitoredStopVisit = jObject.getJSONObject("ServiceDelivery").getJSONArray("StopMonitoringDelivery").getJSONObject(0).getJSONArray("MonitoredStopVisit");
	            for(int i=0;i<monitoredStopVisit.length();i++)
	            {
	            	JSONObject stopVisit = monitoredStopVisit.getJSONObject(i);
	            	JSONObject vehicleDict = stopVisit.getJSONObject("MonitoredVehicleJourney");
	            	String routeId = vehicleDict.getString("LineRef"); //MTA NYCT_S76
	            	// Suffix after the first underscore, e.g. "S76".
	            	String originId = routeId.split("_")[1];
	            	
	            	String routeName = vehicleDict.getString("PublishedLineName");	            	            		            	
	            	String direction = vehicleDict.getString("DestinationName");
	            	
	            	String vehicleID = vehicleDict.getString("VehicleRef").split("_")[1];
	            	String progressRate = "";
	            	// Both progress fields are optional and default to empty, so the contains
	            	// checks below simply fail when they are absent.
	            	if(vehicleDict.has("ProgressRate"))
	            		progressRate = vehicleDict.getString("ProgressRate");
	            	String progressStatus = "";
	            	if(vehicleDict.has("ProgressStatus"))	            		
	            		progressStatus = vehicleDict.getString("ProgressStatus"); //layover
	            	            	           	            	            	            		

	            	// Visits whose status mentions layover are skipped entirely.
	            	if(!progressStatus.contains("layover"))
            		{            		
            			float timing=0;
            			String presentableDistance="";
  	            		// Any missing distance field or unparsable number lands in the catch,
  	            		// which sets timing to -1; that value is later shown as "-".
  	            		try
  	            		{
	  	            		JSONObject monitoredCall = vehicleDict.getJSONObject("MonitoredCall");
	  	            		String distance = monitoredCall.getJSONObject("Extensions").getJSONObject("Distances").getString("DistanceFromCall");
	  	            		String stops = monitoredCall.getJSONObject("Extensions").getJSONObject("Distances").getString("StopsFromCall");
	  	            		presentableDistance = monitoredCall.getJSONObject("Extensions").getJSONObject("Distances").getString("PresentableDistance");
	  	            		if(distance!=null || stops != null)
	  	            		{
	  	            			// Estimated seconds are the distance times a factor plus a fixed
	  	            			// time per stop, with both values chosen by day or night; e.g. by
	  	            			// day, a distance of 1000 and 2 stops give about 93.1 + 60 = 153.1
	  	            			// seconds.
	  	            			if(dayTime==TODAY)
	  	            				timing =(float) ((Float.parseFloat(distance)*0.09313310185185185)+Float.parseFloat(stops)*30);
		  	            		else
	  	            				timing =(float) ((Float.parseFloat(distance)*0.1303863425925926)+Float.parseFloat(stops)*15);  	            				  	            		
	  	            		}
	
	  	            		//get stop info
	  	            		String stopId = monitoredCall.getString("StopPointRef");	            		
	  	            		String originStopId = stopId.split("_")[1];	            		
	  	            		String originStopDirection = monitoredCall.getString("StopPointName");
  	            		} 
  	            		catch (Exception e) {timing = -1;}

	            		Route route = new Route();
	            		route.routeName = routeName;
	            		route.direction = direction;
	            		route.vehicleID = vehicleID;
	            		// Copies the stop's id and name onto each arrival row.
	            		route.stopId = stop.stopId;
	            		route.stopName = stop.stopName;
	            		route.presentableDistance = presentableDistance;	            		
	            		
            			// The label is chosen in this order: layover, then "noProgress", then a
            			// computed time, else "-". 153.1 seconds becomes (int)153 / 60 = 2, shown
            			// as "2 min", because integer division drops the remainder.
            			if(progressStatus.contains("layover"))
            				route.timing= "Layover";
            			else if(progressRate.contains("noProgress"))
		            		route.timing ="Not moving";
            			else if(timing>-1)
            					route.timing = ((int)timing)/60+" min";
            			else
            					route.timing ="-";
            				            			
            			
            			stop.arrivals.add(route);
            			
            			
            		}
            		
	            }
	            		        			            
	    }
	    catch(Exception e) {
	    	Log.e("DownloadStopTimingTask downloadUrl",e.toString());
	    } finally {
	    	client.getConnectionManager().shutdown();
	    }
	} 
	    	  
	
	/**
	 * Converts a tick-count string at 10,000,000 ticks per second into seconds since 1970; e.g.
	 * the base plus 15,000,000,000 ticks gives 1500.0. Double parsing throws NumberFormatException
	 * on non-numeric text and holds only about 15 to 16 significant digits.
	 */
	double getEpochTime(String time)
	{
		//Ticks since January 1, 0001 to January 1, 1970
		double baseTicks = 621355968000000000d;
		
		double tickResolution=10000000d;   				
		double epochTicks = Double.parseDouble(time);
		
		double epoch = (epochTicks - baseTicks)/tickResolution; 
		
		return epoch;	
	}
	
}
