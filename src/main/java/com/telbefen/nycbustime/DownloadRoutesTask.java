/*
 * Scrapes a route index page on a worker thread into two structures supplied by the caller.
 * serviceDict maps each route name to a Route with its color. services groups the names by first
 * letter, and each group is sorted by the number in the name. onPostExecute then calls the
 * fragment's serviceButton, whether or not the download worked.
 */
package com.telbefen.nycbustime;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadRoutesTask extends AsyncTask<String, Void, Void> {

	private Map<String, Route> serviceDict;
	private ArrayList<Service> services;
	NearbyFragment container;

	public DownloadRoutesTask(Map<String, Route> serviceDict, ArrayList<Service> services, NearbyFragment routesFragment) {
		super();
		this.serviceDict = serviceDict;
		this.services = services;
		this.container = routesFragment;
	}

	@Override
	protected void onPostExecute(Void e) {			
		container.serviceButton();
	}   

	@Override
	protected Void doInBackground(String... urls) {
		try {
			downloadUrl(urls[0]);
		} catch (Exception e) {
			Log.e("error at doInBackground", e.toString());
		}
		return null;

	}


	private void downloadUrl(String myurl) throws IOException {
		Log.d("DownloadRoutesTask","In downloadTFL");
		String response = "";

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(myurl);

		httpGet.setHeader("Cache-Control", "no-cache");          

		try {           
			HttpResponse execute = httpClient.execute(httpGet);

			InputStream content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(
					new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {            
				response += s;
			}


			if (!response.equals("")) {
				// Everything before the first "routeList" is dropped; a page without it throws
				// ArrayIndexOutOfBoundsException, which the catch below logs.
				response = response.split("routeList")[1];	
				String[] routesStringArray = response.split("<li>");

				for (String routeStr : routesStringArray) {								
					if (routeStr.contains("color")) {
						// For a piece like style="color:#ABC;" href="#B63", splitting on # gives
						// the color "ABC" from part 1 up to the semicolon and the name "B63" from
						// part 2 up to the quote.
						String[] routeStringSplit = routeStr.split("#");
						String routeName = routeStringSplit[2];
						routeName = routeName.split("\"")[0];
						String color = routeStringSplit[1].split(";")[0];
						String routeId =routeName.toUpperCase();
						// Upper-casing runs first, so "b44-sbs" and "B44-SBS" both give the id
						// "B44+".
						routeId = routeId.replace("-SBS", "+");

						Route serviceRoute = new Route();
						serviceRoute.routeId = routeId;
						serviceRoute.routeName = routeName;
						serviceRoute.color = color;
						// A repeated name replaces its Route here but is added to its group's list
						// again.
						serviceDict.put(routeName, serviceRoute);
						
						// Group routes by their first letter
						String serviceId = routeName.substring(0, 1);
						boolean found =false;
						for (Service serviceSort : services) {
							if (serviceSort.serviceId.equals(serviceId)) {
								serviceSort.routes.add(routeName);
								found=true;
								break;
							}}

						if (!found) {
							Service service = new Service();
							service.serviceId = serviceId;
							service.routes = new ArrayList<String>();
							service.routes.add(routeName);
							services.add(service);
						}

					}}

				Log.d("loadServiceDict count" , serviceDict.size()+"");

				for (Service serviceSort : services) {

					// Sort routes by the number in their name
					Collections.sort(serviceSort.routes, new Comparator<String>() {

						@Override
						public int compare(String o1, String o2) {
							// Only digits are compared: "B44-SBS" gives 44 and "Q10" gives 10; a
							// name without digits makes parseInt throw, which stops sorting the
							// remaining groups.
							String b = o1.replaceAll("\\D+","");
							String c = o2.replaceAll("\\D+","");

							int order1 = Integer.parseInt(b);
							int order2 = Integer.parseInt(c);
							// Equal numbers, such as B44 and B44-SBS, keep their page order
							// because Collections.sort is stable.
							return (order1-order2);
						}

					});

				}

				Log.d("DownloadRoutesTask serviceDict", serviceDict.size()+"");
			}

		} catch (Exception e) {
			Log.e("DownloadRoutesTask task error", e.toString());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return;
	}

}
