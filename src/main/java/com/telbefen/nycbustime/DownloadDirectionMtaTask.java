/*
 * Downloads an HTML route page in the background, scrapes it into directions with their stops, and
 * hands the result to either a list screen or the route widget. doInBackground fills the shared
 * directions list, and onPostExecute then copies stops into the shared result list, which the
 * screen's adapter or the widget's list reads. The constructor chosen decides the target: the
 * four-argument one sets adapter and activity, while the context one leaves adapter null, which
 * sends onPostExecute down the widget path.
 */
package com.telbefen.nycbustime;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.RemoteViews;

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

class DownloadDirectionMtaTask extends AsyncTask<String, Void, Void> {
	
	
	ArrayList<Direction> directions;
	ArrayList<Stop> result;
	ArrayAdapter<Stop> adapter;
	ListActivity activity;

	public DownloadDirectionMtaTask(ArrayList<Direction> sortedStops,
			ArrayList<Stop> result, ArrayAdapter<Stop> adapter,
			ListActivity activity) {
		this.directions = sortedStops;
		this.result = result;
		this.adapter = adapter;
		this.activity = activity;
	}

        /**
         * Only the widget constructor sets this, and only the widget path reads it.
         */
        private Context context;
	
	public DownloadDirectionMtaTask (Context context, ArrayList<Direction> sortedStops, ArrayList<Stop> result) {
		this.directions = sortedStops;
        	this.result = result;
        	this.context = context;
    	}



	@Override
	protected void onPostExecute(Void v) {
		Log.d("DownloadDirectionMtaTask", "onPostExecute" + " " + directions.size());

		// When no directions were scraped, nothing is updated, not even the widget's timestamp.
		if (directions.size() > 0) {
			if (adapter == null) {
			// started from the widget: flatten all directions and refresh the widget

			result.clear();
	
			int i = 0;	
			for (Direction direction: directions) {
				for (Stop stop: direction.stops) {
                                	// directionId is the index of the stop's direction as text, so
                                	// stops of the second direction get 1.
                                	stop.directionId = Integer.toString(i);
					result.add(stop);
				}
				i++;
			}

		AppWidgetManager appWidgetManager;
		ComponentName thisWidget;
		int[] appWidgetIds;

                 appWidgetManager =  AppWidgetManager.getInstance(context);
                 thisWidget =
          new ComponentName(context,  WidgetRoute.class);
                 appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                 // Tells the widget collection bound to R.id.listView to reload, so it re-reads
                 // the result list filled above.
                 appWidgetManager.notifyAppWidgetViewDataChanged(
                                                       appWidgetIds, R.id.listView);

		RemoteViews updateViews;
                updateViews = new RemoteViews(context.getPackageName(),
                                R.layout.widget_route);

		SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
                String timeStamp = sdf.format(new Date());  
                updateViews.setTextViewText(R.id.timeStamp, timeStamp + " UPDATED");

                // A partial update changes only the timestamp text and keeps the widget's other
                // views, for example showing 3:07:45 PM UPDATED.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, updateViews);


			return;
			}
			
		// The list screen shows only the first direction, and the activity title becomes that
		// direction's name.
		activity.setTitle(directions.get(0).directionName);//direction.get(0)'s direction name
		result.clear();
		result.addAll(directions.get(0).stops);//directions.get(0)'s stops
		adapter.notifyDataSetChanged();
		}
 		
		}

	@Override
	protected Void doInBackground(String... urls) {
		try {
			downloadUrl(urls[0]);
		} catch (Exception e) {
    		Log.e("DownloadDirectionMtaTask doInBackground", e.toString());
		}

    	return null;
	    }

	private void downloadUrl(String urlString) throws IOException {
		Log.d("DownloadDirectionMtaTask downloadUrl", urlString);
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
				// Line breaks are dropped when the lines are joined.
				response += s;
			}

			// A page without directionTitle returns before directions is cleared, so the earlier
			// list survives.
			if (!response.contains("directionTitle")) {
				return;
			}

			directions.clear();

			// scrape directions and their stops from the HTML page
			String[] dList = response.split("<p class=\"directionTitle\">");
			// The first segment is the text before any title, and any segment without a start item
			// is skipped.
			for (String dString: dList) {
				if (dString.contains("<li class=\"start\">")) { 
					// The direction name is the first <strong> text in its segment, with &nbsp;
					// turned into spaces.
					String directionName = dString.split("<strong>")[1];
					directionName = directionName.split("</strong>")[0];
					directionName = directionName.replace("&nbsp;", " ");

					ArrayList<Stop> stops = new ArrayList<Stop>();

					String[] sList = dString.split("<li class");
					for (String sString: sList) {
						if (sString.contains("title=")) {
							// stopId is the text after q= up to the next double quote.
							String stopId = sString.split("q=")[1];
							stopId = stopId.split("\"")[0];
	
							// stopName is the text after the first > that follows title=", up to
							// the next <.
							String stopName = sString.split("title=\"")[1];
							stopName = stopName.split(">")[1];
							stopName = stopName.split("<")[0];
							// "&amp;" is decoded: "A &amp; B" becomes "A & B".
							stopName = stopName.replace("&amp;", "&");

							String arrival = "";
							// arrival is the first strong-tagged text after arrivalsOnRoute, or
							// empty when the stop has none.
							if (sString.contains("arrivalsOnRoute")) {		 
								arrival = sString.split("arrivalsOnRoute")[1];
								arrival = arrival.split("<strong>")[1];
								arrival = arrival.split("</strong>")[0];	
							}

							final Stop stop = new Stop();
							stop.stopId = stopId;
							stop.stopName = stopName;
							stop.arrival = arrival;			
							stops.add(stop);			
						}
					}

					final Direction d = new Direction();
					d.directionName = directionName;
					d.stops = stops;
				
					directions.add(d);
				}			
			}
		} catch (Exception e) {
			// A parse failure is only logged, and directions keeps the entries added before it
			// because the list was already cleared.
			Log.e("DownloadDirectionMtaTask downloadUrl", e.toString()); 
		} finally {
			// Shutting down the connection manager releases the client's connections whether or
			// not parsing succeeded.
			client.getConnectionManager().shutdown();
		}
	
    }

}
