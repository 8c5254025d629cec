/*
 * Serializable pair of a direction name and its ordered stops.
 */
package com.telbefen.nycbustime;

import java.io.Serializable;
import java.util.ArrayList;

public class Direction implements Serializable{

	private static final long serialVersionUID = 1L;

	String directionName;
	ArrayList<Stop> stops;
}
