/*
 * Serializable record pairing a service id with the names of its routes.
 */
package com.telbefen.nycbustime;

import java.io.Serializable;
import java.util.ArrayList;

public class Service implements Serializable {
	private static final long serialVersionUID = 1L;
	String serviceId;
	ArrayList<String> routes;	// array of routeNames
	
}
