/*
 * Shows a map for one bus stop, passed in through the launching Intent, with a marker for the stop
 * and one for each bus reported at it. onCreate centers the camera and calls getVehicles, and the
 * Refresh menu item calls it again. Each call clears the map, replaces the shared vehicles list
 * and starts a background SIRI stop-monitoring download. It also either marks the stop or, when
 * the stop's latitude is empty, hands a lookup by stop id to DownloadStopInfo. DownloadVehicleTask
 * parses the JSON into Vehicle objects off the UI thread. Its onPostExecute then copies arrival
 * timings from stop.arrivals and draws each bus with a bitmap from the Common application object.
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
import com.google.android.gms.maps.model.MarkerOptions;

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

public class StopMapActivity extends Activity {
    /**
     * Stays null when the fragment has no map ready, and then no download is started at all.
     */
    private GoogleMap map;
    /**
     * An empty latitude string marks a stop whose location is not yet known.
     */
    Stop stop;
    /**
     * Replaced by a new list on every getVehicles call, and tasks compare against it by identity
     * to detect stale results.
     */
    ArrayList<Vehicle> vehicles;
    /**
     * Shared by onCreate, getVehicles and DownloadStopInfo so every camera move uses the same zoom
     * level.
     */
    float zoom = 13;
    float labelSize = 13;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.map );

        // Enable home button in ActionBar
        setupActionBar();
        // Asks the system to rebuild the options menu so onCreateOptionsMenu adds the Refresh
        // item.
        invalidateOptionsMenu();

        // Set title of ActionBar
        stop = (Stop)getIntent().getSerializableExtra( "stop" );
        setTitle( "Stop " + stop.stopName );

        // Set up the map
        map = ( (MapFragment)getFragmentManager().findFragmentById( R.id.map ) ).getMap();
        if ( map != null ) {
            // Only a known location centers the camera here; otherwise getVehicles moves it to a
            // fixed starting point.
            if ( !stop.latitude.equals( "" ) ) {
                float lat = Float.parseFloat( stop.latitude );
                float lon = Float.parseFloat( stop.longitude );
                LatLng STOP = new LatLng( lat, lon );
                map.moveCamera( CameraUpdateFactory.newLatLngZoom( STOP, zoom ) );
            }
            getVehicles();
        }
    }

    /**
     * Called from onCreate and from Refresh, and always on the UI thread, because it touches the
     * map directly.
     */
    void getVehicles() {
        // Removes both the old bus markers and the stop marker, so the stop marker is added again
        // below.
        map.clear();
        // Must run before the task is constructed, because the task's field captures this new list
        // at construction.
        vehicles = new ArrayList<Vehicle>();
        String url = "http://bustime.mta.info/api/siri/stop-monitoring.json?key=" + "YOUR_MTA_API_KEY" +
        "&MonitoringRef=" + stop.stopId;
        // Runs asynchronously, so the stop marker below is drawn before any bus markers appear.
        new DownloadVehicleTask().execute( url );

        if ( !stop.latitude.equals( "" ) ) {
            float lat = Float.parseFloat( stop.latitude );
            float lon = Float.parseFloat( stop.longitude );
            LatLng STOP = new LatLng( lat, lon );
            map.addMarker( new MarkerOptions()
                           .position( STOP )
                           .title( stop.stopName )
                           .snippet( stop.stopId )
                           .icon( BitmapDescriptorFactory.fromResource( R.drawable.stop ) )
                         );
        } else {
            // No stop location known yet: center on a default position and look the stop up
            float lat = Float.parseFloat( "40.6228826" );
            float lon = Float.parseFloat( "-74.0728632" );
            LatLng STOP = new LatLng( lat, lon );
            map.moveCamera( CameraUpdateFactory.newLatLngZoom( STOP, zoom ) );
            String urlString = "http://bustime.mta.info/api/where/stop/MTA_" + stop.stopId + 
            ".json?key=" + "YOUR_MTA_API_KEY";
            new DownloadStopInfo( stop, map, zoom ).execute( urlString );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        //Structure: add( int groupID, int menuID, int order, String title)
        MenuItem refresh = menu.add(0, 0, 0, "Refresh");
        // The compat call puts Refresh in the action bar when there is room and in the overflow
        // menu otherwise.
        MenuItemCompat.setShowAsAction(refresh, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // getActionBar only exists from API 11, so older devices get no Up arrow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // True for items handled here; anything else defers to the superclass result.
        boolean dispatch = true;

        switch ( item.getItemId() ) {
            // The Up arrow just closes this activity, returning to whatever screen launched it.
            case android.R.id.home:
                finish();
                break;
            case 0:
                getVehicles();
                break;
            default:
                dispatch = super.onOptionsItemSelected( item );
        }

        return dispatch;
    }

    class DownloadVehicleTask extends AsyncTask <String, Void, Void > {
        // The list made for this task, so an earlier task never writes into a later one's list
        ArrayList<Vehicle> vehicles = StopMapActivity.this.vehicles;

        @Override
        protected Void doInBackground( String... urls ) {
            try {
                downloadUrl( urls[0] );
            } catch ( Exception e ) {
                Log.e( "DownloadVehicleTask doInBackground", e.toString() );
            }
            return null;
        }

        private void downloadUrl( String urlString ) throws IOException {
            Log.d( "DownloadVehicleTask downloadUrl", urlString );

            String response = "";
            HttpParams httpParameters = new BasicHttpParams();
            // Connection and read timeouts are both 10000 ms, so a stalled server ends the attempt
            // after ten seconds.
            HttpConnectionParams.setConnectionTimeout( httpParameters, 10000 );
            HttpConnectionParams.setSoTimeout( httpParameters, 10000 );
            HttpClient client = new DefaultHttpClient( httpParameters );
            HttpGet httpGet = new HttpGet( urlString );
            try {
                HttpResponse execute = client.execute( httpGet );
                InputStream content = execute.getEntity().getContent();

                // Read response into a buffered stream
                BufferedReader buffer = new BufferedReader( new InputStreamReader( content ) );
                String s = "";
                // readLine strips line breaks, which leaves the JSON still parseable.
                while ( ( s = buffer.readLine() ) != null )
                    response += s;
                Log.d( "DownloadVehicleTask response", response );

                // A body without LineRef holds no vehicle journeys, so the list stays empty, and
                // the finally block still shuts the client down.
                if ( !response.contains( "LineRef" ))
                    return;

                JSONObject json = new JSONObject( response );
                JSONObject siriDict = json.getJSONObject( "Siri" );
                JSONObject serviceDelivery = siriDict.getJSONObject( "ServiceDelivery" );
                JSONArray stopMonitoringDelivery = serviceDelivery.getJSONArray( "StopMonitoringDelivery" );
                // Only the first delivery is read, even if the array holds more.
                JSONObject delivery = stopMonitoringDelivery.getJSONObject( 0 );
                JSONArray monitoredStopVisit = delivery.getJSONArray( "MonitoredStopVisit" );

                for ( int i = 0; i < monitoredStopVisit.length(); i++ ) {
                    JSONObject stopVisit = monitoredStopVisit.getJSONObject( i );
                    JSONObject journeyDict = stopVisit.getJSONObject( 
                        "MonitoredVehicleJourney" );
                    
                    String routeId = journeyDict.getString( "LineRef" );
                    // The id keeps only the part after the first underscore, for example "AB_12"
                    // becomes "12". A value without an underscore throws, which ends the loop at
                    // that visit while earlier vehicles stay in the list.
                    String[] split = routeId.split( "_" );
                    routeId = split[1];
                    String routeName = journeyDict.getString( "PublishedLineName" );
                    String direction = journeyDict.getString( "DestinationName" );
                    String vehicleID = journeyDict.getString( "VehicleRef" );
                    split = vehicleID.split( "_" );
                    vehicleID = split[1];
                    // ProgressRate and ProgressStatus are optional, so a missing one stays an
                    // empty string.
                    String progressRate = "";
                    if ( journeyDict.has( "ProgressRate" ))
                        progressRate = journeyDict.getString( "ProgressRate" );
                    String progressStatus = "";
                    if ( journeyDict.has( "ProgressStatus" ))
                        progressStatus = journeyDict.getString( "ProgressStatus" );

                    // Stop info
                    String distance = "";
                    String stopId = "";
                    String stopName = "";
                    // Every MonitoredCall field is optional. On any failure, values read before it
                    // are kept and the rest stay empty, without skipping the vehicle.
                    try {
                        JSONObject callDict = journeyDict.getJSONObject( "MonitoredCall" );
                        distance = callDict.getJSONObject( "Extensions" ).getJSONObject( "Distances" )
                        .getString( "PresentableDistance" );
                        stopId = callDict.getString( "StopPointRef" );
                        split = stopId.split( "_" );
                        stopId = split[1];
                        stopName = callDict.getString( "StopPointName" );
                    } catch ( Exception e ) {}

                    // Location and bearing are required; a visit missing them throws and stops
                    // parsing at that point.
                    String latitude = journeyDict.getJSONObject( "VehicleLocation" ).getString( "Latitude" );
                    String longitude = journeyDict.getJSONObject( "VehicleLocation" ).getString( "Longitude" );
                    String bearing = journeyDict.getString( "Bearing" );

                    Vehicle vehicle = new Vehicle();
                    vehicle.routeId = routeId;
                    vehicle.routeName = routeName;
                    vehicle.direction = direction;
                    vehicle.vehicleID = vehicleID;
                    vehicle.distance = distance;
                    // Left empty here and filled in on the UI thread, where stop.arrivals is read.
                    vehicle.timing = "";
                    vehicle.stopId = stopId;
                    vehicle.stopName = stopName;
                    vehicle.latitude = latitude;
                    vehicle.longitude = longitude;
                    vehicle.bearing = bearing;
                    vehicle.progressRate = progressRate;
                    vehicle.progressStatus = progressStatus;
                    vehicles.add( vehicle );
                }
                Log.d( "DownloadVehicleTask", Integer.toString( vehicles.size() ));
            } catch ( Exception e ) {
                Log.e( "DownloadVehicleTask downloadUrl", e.toString() );
            } finally {
                // Releases the connection on every path, including the early return and parse
                // errors.
                client.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute( Void nothing ) {
            Log.d( "DownloadVehicleTask", "onPostExecute" );
            // Add the buses onto the map, unless a Refresh has cleared it for a newer task
            if ( vehicles.size() > 0 && vehicles == StopMapActivity.this.vehicles ) {
                // The Application object must be a Common instance, whose drawBus supplies each
                // marker's bitmap.
                Common common = (Common)getApplication();
                for ( Vehicle vehicle : vehicles ) {
                    // Get the time to arrival
                    for ( Route route: stop.arrivals ) {
                        if ( vehicle.vehicleID.equals( route.vehicleID )) {
                            vehicle.timing = route.timing;
                            break;
                        }
                    }
                    // A vehicle with an empty latitude gets no marker but has still received its
                    // timing.
                    if ( !vehicle.latitude.equals( "" ) ) {
                        float lat = Float.parseFloat( vehicle.latitude );
                        float lon = Float.parseFloat( vehicle.longitude );
                        LatLng newBus = new LatLng( lat, lon );
                        map.addMarker( new MarkerOptions()
                                       .position( newBus )
                                       .title( vehicle.routeName + " " + vehicle.direction )
                                       .snippet( vehicle.vehicleID + " - " + vehicle.progressRate + " " + vehicle.progressStatus )
                                       .icon( BitmapDescriptorFactory.fromBitmap( 
                                         common.drawBus( vehicle )) )
                                     );
                    }
                }
            }
        }
    }
}
