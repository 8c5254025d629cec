/*
 * Shows a map of bus stops around a position passed in as string extras, and reloads them whenever
 * the camera moves. onCreate centers the map at zoom 15 and starts a DownloadNearbyStopsTask that
 * is given the map. The camera listener asks the tracked downloads to stop and starts a new one
 * for the new center. All of this happens only when the map fragment returns a map.
 */
package com.telbefen.nycbustime;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.appspot.nycbustracker.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class NearbyMapActivity extends Activity {
    private GoogleMap map;
    float zoom = 15;
    float labelSize = 11;
    ArrayList<AsyncTask<String, Void, Void>> asyncTasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map);

        setupActionBar();

        invalidateOptionsMenu();

        asyncTasks = new ArrayList<AsyncTask<String, Void, Void>>();

        String latitude = getIntent().getStringExtra("latitude");
        // Missing extras fall back to fixed coordinates, so the activity also works when started
        // without a position.
        if (latitude==null) latitude = "40.80757";
        String longitude = getIntent().getStringExtra("longitude");
        if (longitude==null) longitude = "-73.91924";

        // If map is null, nothing is downloaded and the camera is not moved.
        map = ((MapFragment)getFragmentManager().findFragmentById(R.id.map)).getMap();
        if (map!=null) {
            String url = "http://bustime.mta.info/api/where/stops-for-location.json?key=YOUR_MTA_API_KEY&lat=" + latitude + "&lon=" + longitude;
            Log.d("Map nearby", "Map nearby " + url);

            if (asyncTasks!=null) {
                AsyncTask<String, Void, Void> t = new DownloadNearbyStopsTask(this, map).execute(url);
                if (t!=null) asyncTasks.add(t);
            }

            // Parses the same strings used in the URL; an extra that is not a number throws
            // NumberFormatException here.
            LatLng STOP = new LatLng(Float.parseFloat(latitude), Float.parseFloat(longitude));

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(STOP, zoom));

            // reload the nearby stops around the new map center
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    Log.d("drag", "drag");

                    LatLng midLatLng = map.getCameraPosition().target;

                    String latitude = midLatLng.latitude + "";
                    String longitude = midLatLng.longitude + "";

                    String url = "http://bustime.mta.info/api/where/stops-for-location.json?key=YOUR_MTA_API_KEY&lat=" + latitude + "&lon=" + longitude;

                    if (asyncTasks!=null) {
                        // Each tracked task is asked to stop, so the download for the newest
                        // center is the only one allowed to finish; cancelled tasks stay in the
                        // list.
                        for (AsyncTask<String, Void, Void> t : asyncTasks) {
                            if (t!=null)
                                t.cancel(true);
                        }
                        AsyncTask<String, Void, Void> t = new DownloadNearbyStopsTask(NearbyMapActivity.this, map).execute(url);
                        if (t!=null) asyncTasks.add(t);
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items added.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } 
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen and returns to the one below it.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
