/*
 * Holds coordinates, metro code and time zone as text, each empty until set.
 */
package com.pelmevex.android.service.geography;

public class Location {

	public String latitude            = "";
	public String longitude           = "";
	public String metroCode           = "";
	public String timeZone            = "";

}
