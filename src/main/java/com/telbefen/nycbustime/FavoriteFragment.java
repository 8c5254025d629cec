/*
 * Lists the saved favorites from the local database, where each row is a route at a stop, a stop,
 * or a route, depending on which columns are set; tapping a row opens the matching screen.
 * onActivityCreated opens the database, gets the favorites cursor and binds it to a custom
 * adapter. onResume then calls refresh, which requeries the cursor and starts one arrival-time
 * download per route-at-stop row. The fragment owns the cursor and database connection, closes
 * both in onDestroy, and shares the cursor with the adapter and every download task.
 */
package com.telbefen.nycbustime;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.appspot.nycbustracker.R;

import java.util.Map;

public class FavoriteFragment extends Fragment {
    /**
     * Columns read from each favorites row are 1 stop id, 2 stop name, 3 towards, 5 route name, 6
     * direction and 7 timing. The cursor is set in onActivityCreated, which runs before onResume
     * calls refresh.
     */
    Cursor cursor;

    DBAdapter db;
    SimpleCursorAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        Log.d("FavoriteFragment", "onResume");

        refresh();
    }

    /**
     * Reloads the rows and redraws the list, then starts a DownloadStopTimingTask for each row
     * that has a direction. Rows with only a stop or only a route get no download. With three
     * favorites where two have a direction, two tasks start, and all of them share the same
     * cursor, adapter and time-stamp view.
     */
    public void refresh() {
        cursor.requery();
        adapter.notifyDataSetChanged();

        for (int i=0; i<cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String stopId = cursor.getString(1);
            String routeName = cursor.getString(5);
            String direction = cursor.getString(6);
            if (direction!=null) {
                // The task gets an empty URL string, while the stop and route name go to its
                // constructor.
                String url = "";
                Stop stop = new Stop();
                stop.stopId = stopId;
                TextView timeStampView = (TextView)getView().findViewById(R.id.timeStampView);
                new DownloadStopTimingTask(timeStampView, db, cursor, adapter, stop, routeName).execute(url);
            }
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("FavoriteFragment", "onActivityCreated");
        setHasOptionsMenu(true);

        // The database stays open for the fragment's lifetime because the cursor reads from it;
        // onDestroy closes it.
        db = new DBAdapter(getActivity());
        db.open();

        cursor = db.getAllFavorite();

        // Binds stopName to the first line and towards to the second. getView then overwrites both
        // lines for rows it recognizes, so a row with no direction, stop id or route name keeps
        // these bound values.
        adapter = new SimpleCursorAdapter(getActivity(), 
                android.R.layout.simple_list_item_2, 
                cursor,
                new String[] {"stopName", "towards"},
                new int[] { android.R.id.text1, android.R.id.text2 }, 
                0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text1 = (TextView)view.findViewById(android.R.id.text1);
                text1.setLines(1);
                TextView text2 = (TextView)view.findViewById(android.R.id.text2);
                text2.setLines(1);

                // Reads this position's row straight from the shared cursor, so the cursor
                // position moves with each row drawn; refresh also moves it.
                cursor.moveToPosition(position);
                final String stopId = cursor.getString(1);
                final String stopName = cursor.getString(2);
                final String towards = cursor.getString(3);

                final String routeName = cursor.getString(5);
                final String direction = cursor.getString(6);
                String timing = cursor.getString(7);

                // Checks run in this order, so a row with a direction counts as a route at a stop
                // even when a stop id is also set. For example, route B1, direction "North" and
                // timing "3 min" show "B1 North 3 min" over "At " plus the stop name.
                if (direction!=null) {
                    if (timing!=null)
                        text1.setText(routeName + " " + direction + " " + timing);
                    else text1.setText(routeName + " " + direction);
                    text2.setText("At " + stopName);
                }
                else if (stopId!=null) {
                    text1.setText("Stop " + stopName);
                    text2.setText("Towards " + towards);
                }
                else if (routeName!=null) {
                    text1.setText("Route " + routeName);
                    text2.setText("");
                }

                // The click target follows the same order as the labels: SubsequentActivity with
                // route and stop, StopActivity with the stop, or RouteActivity with the route.
                // Routes are looked up by name in the application's service dictionary, so the
                // route extra is null when that name is not in the map.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("NearbyFragment onClick", "");
                        if (direction!=null) {
                            Common common = (Common)getActivity().getApplication();

                            Intent intent = new Intent(getActivity(), SubsequentActivity.class);
                            Map<String, Route> serviceDict = common.getServiceDict();
                            Route route = serviceDict.get(routeName);
                            intent.putExtra("route", route);
                            Stop stop = new Stop();
                            stop.stopId = stopId;
                            stop.stopName = stopName;
                            intent.putExtra("stop", stop);
                            getActivity().startActivity(intent);
                        }
                        else if (stopId!=null) {
                            Stop stop = new Stop();
                            stop.stopId = stopId;
                            stop.stopName = stopName;
                            stop.towards = towards;
                            Intent intent = new Intent(getActivity(), StopActivity.class);
                            intent.putExtra("stop", stop);
                            startActivity(intent);
                        }
                        else if (routeName!=null) {
                            Common common = (Common)getActivity().getApplication();

                            Intent intent = new Intent(getActivity(), RouteActivity.class);
                            Map<String, Route> serviceDict = common.getServiceDict();
                            Route route = serviceDict.get(routeName);
                            intent.putExtra("route", route);
                            getActivity().startActivity(intent);
                        }
                    }
                });

                return view;
            }
        };
        // Needs the layout from onCreateView. The empty view is shown while the cursor has no
        // rows.
        ListView listView = (ListView)getView().findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setEmptyView(getView().findViewById(R.id.emptyView));
    }
    public static Fragment newInstance() {
        Fragment f = new FavoriteFragment();
        return f;
    }

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.favorite, container, false);
        return v;
    }

    private static final int REFRESH_ID = 0;
    private static final int EDIT_ID = 1;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, REFRESH_ID, Menu.NONE, "Refresh");
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(Menu.NONE, EDIT_ID, Menu.NONE, "Edit");
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case REFRESH_ID:
                refresh();
                return true;
            case EDIT_ID:
                Log.d("edit button onClick", "");
                Intent intent = new Intent(getActivity(), EditActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FavoriteActivity", "onDestroy");

        // The null checks cover a destroy that comes before onActivityCreated assigned these
        // fields.
        if (cursor!=null) cursor.close();
        if (db!=null) db.close();
    }
}
