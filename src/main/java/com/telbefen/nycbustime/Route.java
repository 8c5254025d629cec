/*
 * Holds route strings and is Serializable, so it can be put into Intent extras for the route
 * screens; every field starts as an empty string rather than null.
 */
package com.telbefen.nycbustime;

import java.io.Serializable;

public class Route implements Serializable {
    private static final long serialVersionUID = 1L;
    String routeId = "";
    String routeName = "";
    String direction = "";
    String color = ""; 

    String vehicleID = "";
    String timing =  ""; 
    String stopId =  ""; 
    String stopName =  ""; 
    String presentableDistance = ""; 
}
