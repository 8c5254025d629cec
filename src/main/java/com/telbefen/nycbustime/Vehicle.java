/*
 * Holds one bus's live journey as parsed by DownloadSubsequentTask: route, destination, current
 * stop, position and onward stops. It is Serializable so lists of it travel in intent extras, and
 * the constructor makes every field non-null so callers can compare with equals("").
 */
package com.telbefen.nycbustime;

import java.io.Serializable;
import java.util.ArrayList;

public class Vehicle implements Serializable {
	private static final long serialVersionUID = -7634068391634986469L;
	
	String routeId;
	String routeName;
	String direction;
	String vehicleID;
	String timing;
	String distance;
	String stopId;
	String stopName;
	String latitude;
	String longitude;
	String bearing;
	ArrayList<Stop> stops;
	String progressRate;
	String progressStatus;
	
	public Vehicle() {
		routeId="";
		routeName="";
		direction="";
		vehicleID="";
		timing="";
		distance="";
		stopId="";
		stopName="";
		latitude="";
		longitude="";
		bearing="";
		stops = new ArrayList<Stop>();
		progressRate = "";
		progressStatus = "";
	}
}
