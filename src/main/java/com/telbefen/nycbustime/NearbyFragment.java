/*
 * Finds the device's position and lists bus stops and routes near it, with menu items to refresh
 * or to open the same spot on a map. onActivityCreated builds the adapter and starts a routes
 * download, then setup asks the GPS and network providers for updates and starts a 7-second timer.
 * A recent GPS fix cancels the timer and goes to updateUILocation. If the timer fires first,
 * GetNetworkLocation uses the last network location, a one-time settings prompt, or a fixed
 * default position. Both updateUILocation and defaultLocation end in getStops, which starts a
 * nearby-stops download with the shared lists and adapter. onPause stops the listeners, the timer
 * and every tracked download.
 */
package com.telbefen.nycbustime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appspot.nycbustracker.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NearbyFragment extends Fragment {
    public static final String ARG_SECTION_NUMBER = "section_number";

    LocationManager mLocationManager;
    Location mLocation;

    Timer timer;
    /**
     * Delay in milliseconds before GetNetworkLocation runs if no GPS fix has been accepted.
     */
    int TIME_LIMIT = 7000;
    /**
     * Oldest GPS fix accepted, in milliseconds (seven minutes); listenerGps compares ages in whole
     * minutes.
     */
    int TIME_EXPIRE = 7 * 60000;

    /**
     * Backing list for the adapter, mixing Stop objects and route short-name strings; getView
     * tells them apart by class.
     */
    ArrayList<Object> objects;
    ArrayAdapter<Object> adapter;

    ArrayList<String> routes;
    ArrayList<Stop> stops;

    /**
     * Current position as text, set by updateUILocation or defaultLocation and placed into the
     * stops URL.
     */
    String longitude;
    String latitude;

    /**
     * Each download started by this fragment is added here so onPause can cancel it.
     */
    ArrayList<AsyncTask<String, Void, Void>> asyncTasks;

    Map<String, Route> serviceDict;
    Common common;

    public static Fragment newInstance() {
        Fragment f = new NearbyFragment();
        return f;
    }

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.nearby, container, false);
        return v;
    }

    static final int REFRESH_ID = 0;
    static final int MAP_ID = 1;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, REFRESH_ID, Menu.NONE, "Refresh");
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item = menu.add(Menu.NONE, MAP_ID, Menu.NONE, "Map");
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case REFRESH_ID:
                setup();
                return true;
            case MAP_ID:
                if (mLocation!=null) {
                    Intent intent = new Intent(getActivity(), NearbyMapActivity.class);
                    // NearbyMapActivity reads the coordinates as string extras
                    intent.putExtra("longitude", String.valueOf(mLocation.getLongitude()));
                    intent.putExtra("latitude", String.valueOf(mLocation.getLatitude()));
                    startActivity(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("NearestActivity", "onPause");

        // Stops updates and the fallback timer so nothing keeps running while paused. onResume
        // starts them again only when the list is still empty.
        mLocationManager.removeUpdates(listenerGps);
        mLocationManager.removeUpdates(listenerNetwork);
        if (timer!=null) timer.cancel();

        // cancel(true) may interrupt a download that is running; cancelling a task that has
        // finished has no effect.
        for (AsyncTask<String, Void, Void> task : asyncTasks) {
            task.cancel(true);
        }
    }

    public void loadServiceDict() {
        String url = "http://bustime.mta.info/routes/";
        Log.d("url routes", "url routes " + url);
        if (asyncTasks!=null) {
            AsyncTask<String, Void, Void> t = new DownloadNearbyStopsTask(routes, stops, objects, adapter, mLocation).execute(url);
            if (t!=null) asyncTasks.add(t);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("NearbyFragment", "onActivityCreated");

        // Created first because the routes download below and getStops add to it.
        asyncTasks = new ArrayList<AsyncTask<String, Void, Void>>();

        common = (Common)getActivity().getApplication();
        serviceDict = common.getServiceDict();
        String url = "http://bustime.mta.info/routes/";
        if (asyncTasks!=null) {
            // The fragment itself is passed in, along with the application's service dictionary
            // and service list, which the row and button click handlers also read.
            AsyncTask<String, Void, Void> t = new DownloadRoutesTask(serviceDict, common.getServices(), this).execute(url);
            if (t!=null) asyncTasks.add(t);
        }

        setHasOptionsMenu(true);

        routes = new ArrayList<String>();
        stops = new ArrayList<Stop>();
        objects = new ArrayList<Object>();

        // setup, getStops and the timer fallback all use this manager, so it is assigned before
        // setup runs below.
        mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

        // A Stop row shows "(id) name" over its routes and direction and opens StopActivity. Any
        // other entry is cast to a String route name and opens RouteActivity with that route from
        // the service dictionary.
        adapter = new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, objects) {
            @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text1 = (TextView)view.findViewById(android.R.id.text1);
                text1.setLines(1);
                TextView text2 = (TextView)view.findViewById(android.R.id.text2);
                text2.setLines(1);

                Object object = objects.get(position);
                if (object.getClass().equals(Stop.class)) {
                    final Stop stop = (Stop)object;
                    text1.setText("(" + stop.stopId + ") " + stop.stopName);
                    text2.setText(stop.routesString + " towards  " + stop.towards);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("NearbyFragment onClick", "");
                            Intent intent = new Intent(getActivity(), StopActivity.class);
                            intent.putExtra("stop", stop);
                            startActivity(intent);
                        }
                    });
                }
                else {
                    final String shortName = (String)object;
                    text1.setText(shortName);
                    text2.setText("");
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("NearbyFragment onClick", "");
                            Intent intent = new Intent(getActivity(), RouteActivity.class);
                            // The route is looked up when the row is clicked, so a route added to
                            // the dictionary after the row was drawn is still found.
                            Route route = serviceDict.get(shortName);
                            intent.putExtra("route", route);
                            getActivity().startActivity(intent);
                        }
                    });
                }
                return view;
            }
        }; 

        final ListView listView = (ListView)getView().findViewById(R.id.listView);
        listView.setAdapter(adapter);

        setup();
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.d("NearbyFragment", "onResume");
        // onPause cancelled the listeners, timer and downloads; start them again if no stops came
        if (objects.isEmpty()) setup();
    }

    /**
     * Restarts the location search. It drops the old listeners, subscribes to each enabled
     * provider with no minimum time or distance, and replaces the timer. Calling it again, as the
     * Refresh item does, resets the 7-second wait. If neither provider is enabled, only the timer
     * path can give a position.
     */
    public void setup() {
        Log.d("NearbyFragment", "setup");

        if (mLocationManager!=null) {
            mLocationManager.removeUpdates(listenerGps);
            mLocationManager.removeUpdates(listenerNetwork);
        }
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listenerGps);
        }
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listenerNetwork);
        }
        if (timer!=null) timer.cancel();

        // fall back to the last network location if no GPS fix arrives in time
        timer = new Timer();
        timer.schedule(new GetNetworkLocation(), TIME_LIMIT);
    }

    /**
     * Accepts a GPS fix no more than seven whole minutes old by its timestamp. The age uses
     * integer division: 479,000 ms gives 7 minutes and passes, while 480,000 ms gives 8 and is
     * ignored, and the listener keeps waiting. Math.abs also lets a fix stamped up to seven
     * minutes in the future pass.
     */
    private final LocationListener listenerGps = new LocationListener() {
        @Override
            public void onLocationChanged(Location location) {
            long dateDiff = System.currentTimeMillis() - location.getTime();
            int dateDiffMinutes = Math.round(dateDiff/1000/60);
            if (Math.abs(dateDiffMinutes) <= TIME_EXPIRE / 60000) {
                // Cancelling the timer keeps GetNetworkLocation from loading stops a second time
                // after this fix is used.
                timer.cancel();
                mLocationManager.removeUpdates(listenerNetwork);
                mLocationManager.removeUpdates(listenerGps);

                updateUILocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String s) {}

        @Override
        public void onProviderEnabled(String s) {}

        @Override
        public void onStatusChanged(String s,int i, Bundle b) {}
    };

    /**
     * Network fixes are not used directly; the first one only unsubscribes this listener. The
     * timer fallback later reads the provider's last known location instead.
     */
    private final LocationListener listenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("NearbyFragment", "listenerNetwork onLocationChanged");
            mLocationManager.removeUpdates(listenerNetwork);
        }

        @Override
        public void onProviderDisabled(String s) {}

        @Override
        public void onProviderEnabled(String s) {}

        @Override
        public void onStatusChanged(String s,int i, Bundle b) {}
    };

    /**
     * Keeps the position both as strings and as a Location, because getStops builds its URL from
     * the strings and passes the Location to the download task.
     */
    private void updateUILocation(Location location) {
        Log.d("NearbyFragment", "updateUILocation");

        longitude = location.getLongitude() + "";
        latitude = location.getLatitude() + "";

        mLocation = location;

        getStops();
    }

    /**
     * Last fallback, reached when there is no network location and the settings prompt has already
     * been shown once. The Location gets an empty provider name and only its coordinates are set.
     */
    public void defaultLocation() {
        latitude = "40.6228826";
        longitude = "-74.0728632";
        mLocation = new Location("");
        mLocation.setLatitude(40.6228826);
        mLocation.setLongitude(-74.0728632);

        getStops();
    }

    /**
     * Removes both listeners again because defaultLocation can reach here while they are still
     * registered. Each call starts another download into the same routes, stops and objects lists.
     */
    public void getStops() {
        if (mLocationManager!=null) {
            mLocationManager.removeUpdates(listenerGps);
            mLocationManager.removeUpdates(listenerNetwork);
        }

        String url = "http://bustime.mta.info/api/where/stops-for-location.json?key=YOUR_MTA_API_KEY&lat=" + latitude + "&lon=" + longitude;

        Log.d("url nearby", "url nearby " + url);

        if (asyncTasks!=null) {
            AsyncTask<String, Void, Void> t = new DownloadNearbyStopsTask(routes, stops, objects, adapter, mLocation).execute(url);
            if (t!=null) asyncTasks.add(t);
        }
    }

    /**
     * Fallback scheduled by setup. It runs on the timer's thread, so all of its work is posted to
     * the UI thread, where the listeners, dialog and adapter are handled.
     */
    class GetNetworkLocation extends TimerTask {
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLocationManager.removeUpdates(listenerNetwork);
                    mLocationManager.removeUpdates(listenerGps);

                    Log.d("GetNetworkLocation", "GetNetworkLocation");
                    Location lastKnownLocationNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (lastKnownLocationNetwork!=null) {
                        Log.d("GetNetworkLocation", "has network location");
                        updateUILocation(lastKnownLocationNetwork);
                    }
                    else {
                        Log.d("GetNetworkLocation", "no network location");
                        // The "network" counter in the private "setting" preferences limits the
                        // prompt to one showing. At 0 the dialog appears and the count becomes 1,
                        // and every later fallback uses defaultLocation. No stops are loaded on
                        // the run that shows the dialog.
                        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("setting", Context.MODE_PRIVATE);
                        int network = sharedpreferences.getInt("network", 0);
                        if (network==0) {
                            Log.d("GetNetworkLocation", "set network right");
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle("Unable to Locate You");
                            alert.setMessage("Turn on Location Service (mobile network) to determine your location?");

                            alert.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getActivity().startActivity(intent);
                                }
                            });
                            alert.show();
                            SharedPreferences.Editor e = sharedpreferences.edit();
                            network++;
                            e.putInt("network", network);
                            e.commit();
                        }
                        else {
                            Log.d("GetNetworkLocation", "use default location");
                            defaultLocation();
                        }
                    }
                }
            });
        }
    }

    /**
     * Replaces the horizontal bar with a Back button and one colored button per route of the given
     * service; routes missing from the service dictionary get no button. route.color must be hex
     * digits that Color.parseColor accepts after "#", so "FF0000" becomes "#FF0000"; parseColor
     * throws on anything else.
     */
    void routeButton(Service service) {
        Log.d("Route button onClick", "");
        LinearLayout linearLayout = (LinearLayout)getActivity().findViewById(R.id.linearLayoutHorizontal);
        linearLayout.removeAllViews();

        Button back = new Button(getActivity());
        back.setText("Back");
        back.setBackgroundColor(Color.WHITE);
        linearLayout.addView(back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back rebuilds the service buttons, so the bar switches between the two views in
                // place.
                serviceButton();
            }
        });

        for (int i=0; i<service.routes.size(); i++) {
            Button btn = new Button(getActivity());

            final String routeName = service.routes.get(i);
            Route route = serviceDict.get(routeName);
            if (route!=null) {
                btn.setText(routeName);
                btn.setBackgroundColor(Color.parseColor("#" + route.color));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), RouteActivity.class);
                        Route route = serviceDict.get(routeName);
                        intent.putExtra("route", route);
                        getActivity().startActivity(intent);
                    }
                });

                linearLayout.addView(btn);
            }
        }
    }
    /**
     * Fills the horizontal bar with one white button per service from the application, labeled
     * with its service id. Tapping one swaps the bar to that service's route buttons.
     */
    void serviceButton() {
        Log.d("Service button onClick", "");
        LinearLayout linearLayout = (LinearLayout)getActivity().findViewById(R.id.linearLayoutHorizontal);
        linearLayout.removeAllViews();

        ArrayList<Service> services = common.getServices();
        for (int i=0; i<services.size(); i++) {
            Button btn = new Button(getActivity());

            final Service service = services.get(i);
            btn.setText(service.serviceId);
            btn.setBackgroundColor(Color.WHITE);
            linearLayout.addView(btn);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    routeButton(service);
                }
            });
        }
    }
}
