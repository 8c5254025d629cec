/*
 * Serializable stop record passed between activities as the "stop" extra; every string field
 * starts empty, so equals("") checks such as the one on towards work without null tests.
 */
package com.telbefen.nycbustime;

import java.io.Serializable;
import java.util.ArrayList;

public class Stop implements Serializable{
	private static final long serialVersionUID = 1L;
	String stopId = "";
	String stopName = "";
	String longitude = "";
	String latitude = "";
	String towards = "";	//direction
	String routesString ="";
	ArrayList<Route> routes = new ArrayList<Route>(); 
	ArrayList<Route> arrivals = new ArrayList<Route>(); 
	String arrival = "";
	String distance = "";
	String directionId = "";
}
