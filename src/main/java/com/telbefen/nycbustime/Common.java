/*
 * Keeps the app's route catalogue and draws bus markers. loadServiceDict parses a bundled JSON
 * resource into two static collections that every caller shares: serviceDict maps each line name
 * to its Route, and services groups line names by first letter, with each group sorted by number.
 * drawBus renders one Vehicle as a padded bitmap showing its route name, a bar coloured by its
 * progress, and a tick on a ring that points along its bearing.
 */
package com.telbefen.nycbustime;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.util.Log;

import com.appspot.nycbustracker.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common extends Application {
	/**
	 * These fields are static, yet the constructor replaces both, so creating a new Common drops
	 * anything loaded before.
	 */
	static Map<String, Route> serviceDict;
	static ArrayList<Service> services;
 
        static final float speed = 5f;
    	static final float stopping = 30f;
        
    	static final float speedNight = 7f;
    	static final float stoppingNight = 15f;	

	public Common() {
		serviceDict = new HashMap<String, Route>();
		services = new ArrayList<Service>();
	}
    	
	public HashMap<String, Route> getServiceDict() {
		return (HashMap<String, Route>) serviceDict;
	}
	
	public ArrayList<Service> getServices() {
		return services;
	}
	
    public Bitmap drawBus(Vehicle vehicle) {
    	
		Bitmap decodedBus = BitmapFactory.
				decodeResource(this.getResources(),
								R.drawable.bus);
		// The bitmap is 10 pixels larger than the bus image, which is drawn at offset 5, leaving a
		// 5-pixel margin on each side.
		Bitmap bm = Bitmap.createBitmap(decodedBus.getWidth() + 10,
				decodedBus.getHeight() + 10, Bitmap.Config.ARGB_4444);
		
    	Canvas c = new Canvas(bm);
		c.drawBitmap(decodedBus, 5, 5, null);
		
		Paint p = new Paint();
		p.setColor(Color.YELLOW);
		
		p.setTextAlign(Align.CENTER);
		p.setTextSize(14);

		int xPos = (c.getWidth() / 2);
		// Ascent is negative, so subtracting half of (descent + ascent) centres the text
		// vertically: ascent -13 and descent 3 put the baseline 5 pixels below the centre.
		int yPos = (int) ((c.getHeight() / 2) - ((p.descent() + p.ascent()) / 2)) ;
		
		c.drawText(vehicle.routeName, xPos, yPos, p );
		
		Paint pb = new Paint();
		if (vehicle.progressRate.contains("normalProgress")){
			pb.setColor(Color.GREEN);
		}
		else {
			pb.setColor(Color.RED);
		}
		
		pb.setStrokeWidth(2);
		pb.setStyle(Style.FILL);
		
    	c.drawRect(10, 15, decodedBus.getWidth(), 12, pb);

    	float r = 20f;
    	float ir = 10f;
    	
		pb.setColor(Color.GRAY);
		pb.setStrokeWidth(3f);
		pb.setStyle(Style.STROKE);
		
		c.drawCircle(c.getWidth()/2, c.getHeight()/2, r, pb);
		
		// A non-numeric bearing throws NumberFormatException, which this method does not catch.
		double degree = Math.toRadians(Float.parseFloat(vehicle.bearing));
		
		// The tick spans radius 20 to 30. y subtracts the sine because canvas y grows downward, so
		// 0 degrees points right and 90 points up: at 90 the tick runs from centre-20 to centre-30
		// on the vertical line.
		float x1 = (float) ( (c.getWidth()/2) + (r*Math.cos(degree)) );
		float y1 = (float) ( (c.getHeight()/2) - (r*Math.sin(degree)) );
		
		float x2 = (float) ( (c.getWidth()/2) + ((r+ir)*Math.cos(degree)) );
		float y2 = (float) ( (c.getHeight()/2) - ((r+ir)*Math.sin(degree)) );
		
    	c.drawLine(x1, y1, x2, y2, pb);
		
		return bm;

    }
    
    public void loadServiceDict() {  
    	try   {
    		Resources res = this.getResources(); 
    		InputStream in_s = res.openRawResource(R.raw.service); 

    		byte[] b = new byte[in_s.available()];
    		in_s.read(b);
    		in_s.close();
    		String response = new String(b);

    		JSONObject json = new JSONObject(response);
    		JSONArray serviceArray = json.getJSONArray("data");

    		String previousServiceID = null;
    		Service service = null;
    		for (int i=0; i<serviceArray.length(); i++) {
    			JSONObject serviceJson = serviceArray.getJSONObject(i);
    			String id = serviceJson.getString("id");
    			String lineName = serviceJson.getString("lineName");
    			String lineColor = serviceJson.getString("lineColor");

    			final Route r = new Route();
    			r.routeId = id;
    			r.routeName = lineName;
    			r.color = lineColor;
    			serviceDict.put(lineName, r);

    			// routes are grouped into services by the first letter of their line name
    			String serviceId = lineName.substring(0,1);
    			// Only consecutive entries are grouped: B1, B2, M1 gives B[B1, B2] and M[M1],
    			// while a B entry after M would open a second B service.
    			if (!serviceId.equals(previousServiceID)) {
    				if (service!=null) {
    					services.add(service);
    				}
    				service = new Service();
    				service.serviceId = serviceId;
    				service.routes = new ArrayList<String>();
    				previousServiceID = serviceId;
    			}
    			service.routes.add(lineName);

    		}	
    		// The last group is added here because the loop adds a group only when the next one
    		// begins. With an empty data array, this appends null.
    		services.add(service);	
    		Log.d("loadServiceDict count", Integer.toString(serviceDict.size()));
    		for (Service serviceSort : services) {
    			// sort routes by the numeric part of their name
    			Collections.sort(serviceSort.routes, new Comparator<String>() {
    				@Override
    				public int compare(String a, String b) {
    					String pa = a.replaceAll("\\D+","");
    					String pb = b.replaceAll("\\D+","");
    					// Only the digits are compared, so B6 sorts before B41. A name with no
    					// digits makes parseInt throw, which ends sorting for all remaining
    					// services.
    					return Integer.parseInt(pa)-Integer.parseInt(pb);
    				}
    			});
    		}
    	} catch (Exception e) {
    		// Failures are only logged, and entries added before the failure stay in place.
    		Log.e("Common serviceDict", e.toString()); 
    	}     
    }
    
}
