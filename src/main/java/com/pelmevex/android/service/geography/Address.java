/*
 * Holds one geographic lookup result and fills it from either an HTTP response's headers
 * (parseHeaders) or a JSON resource (read). Each part lives in its own holder object created with
 * the Address, so the parts are never null and their fields start as empty strings. parseHeaders
 * also writes latitude, longitude and client IP into PelmeVexService's shared static state, while
 * read only changes this object. A missing header or JSON key becomes an empty string rather than
 * null, and read leaves alone any section the resource does not contain.
 */
package com.pelmevex.android.service.geography;

import android.util.Log;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address {

	/**
	 * Set from the client IP header or the IpAddress property, and stays empty when neither
	 * supplies it.
	 */
	public String              ipAddress       = "";
	public Continent           continent       = new Continent();
	public Country             country         = new Country();
	public City                city            = new City();
	public StateProvince       stateProvince   = new StateProvince();
	public Location            location        = new Location();
	/**
	 * Only read fills this, from Address.Postal.Code; parseHeaders never touches it.
	 */
	public String              postalCode      = "";

	/**
	 * Parse the HTTP messages header for geolocation data and store in fields
	 */
	public void parseHeaders(HttpResponse response) {

		// getLastHeader returns the last header of that name when a response repeats it, or null
		// when it is absent.
		Header mbrixLat                  = response.getLastHeader("MBX-Lat");
		Header mbrixLong                 = response.getLastHeader("MBX-Long");
		Header mbrixIpAddress            = response.getLastHeader("MBX-ClientIp");

		Header mbrixContinentName        = response.getLastHeader("MBX-Continent-Name");
		Header mbrixContinentIso         = response.getLastHeader("MBX-Continent-IsoCode");
		Header mbrixContinentGeoNameId   = response.getLastHeader("MBX-Continent-GeoNameId");

		Header mbrixCountryName          = response.getLastHeader("MBX-Country-Name");
		Header mbrixCountryIso           = response.getLastHeader("MBX-Country-IsoCode");
		Header mbrixCountryGeoNameId     = response.getLastHeader("MBX-Country-GeoNameId");

		Header mbrixCityName             = response.getLastHeader("MBX-City-Name");
		Header mbrixCityGeoNameId        = response.getLastHeader("MBX-City-GeoNameId");

		Header mbrixStateProvinceName    = response.getLastHeader("MBX-StateProvince-Name");
		Header mbrixStateProvinceIso     = response.getLastHeader("MBX-StateProvince-IsoCode");
		Header mbrixStateProvinceGeoId   = response.getLastHeader("MBX-StateProvince-GeoNameId");

		Header mbrixMetroCode            = response.getLastHeader("MBX-MetroCode");
		Header mbrixTimeZone             = response.getLastHeader("MBX-TimeZone");

		// The service-wide latitude is replaced only while it is unset (within 0.00001 of 0) and
		// isMbcdBool() is false, so a real negative device value is kept. A non-numeric header
		// value makes Double.valueOf throw NumberFormatException out of this method.
		if (Math.abs(PelmeVexService.getLatitude()) < 0.00001 && mbrixLat != null && PelmeVexService.isMbcdBool() == false) {
			if(!mbrixLat.getValue().isEmpty()) {
				Loggy.manifest("setting latitude from manifest "+mbrixLat.getValue());	
				PelmeVexService.setLatitude(Double.valueOf(mbrixLat.getValue()));
			}
		}
		// Same rule as latitude, checked on its own so one coordinate can be filled from the
		// header while the other keeps its device value.
		if (Math.abs(PelmeVexService.getLongitude()) < 0.00001 && mbrixLong != null && PelmeVexService.isMbcdBool() == false) {
			if(!mbrixLong.getValue().isEmpty()) {
				Loggy.manifest("setting longitude from manifest "+mbrixLong.getValue());
				PelmeVexService.setLongitude(Double.valueOf(mbrixLong.getValue()));
			}
		}
		// The service-wide IP is updated only when the header exists, whereas the ipAddress field
		// below is reset to an empty string when it does not.
		if (mbrixIpAddress != null) {
			PelmeVexService.setExternalIp(mbrixIpAddress.getValue());
		}

		ipAddress           = this.readHeader(mbrixIpAddress);

		//NOTE: if nothing is reported, a header will be null.
		// readHeader handles that by returning an empty string.

		continent.isoCode   = this.readHeader(mbrixContinentIso);
		continent.geoNameId = this.readHeader(mbrixContinentGeoNameId);
		continent.name      = this.readHeader(mbrixContinentName);

		country.isoCode     = this.readHeader(mbrixCountryIso);
		country.geoNameId   = this.readHeader(mbrixCountryGeoNameId);
		country.name        = this.readHeader(mbrixCountryName);

		city.geoNameId      = this.readHeader(mbrixCityGeoNameId);
		city.name           = this.readHeader(mbrixCityName);

		stateProvince.geoNameId = this.readHeader(mbrixStateProvinceGeoId);
		stateProvince.name      = this.readHeader(mbrixStateProvinceName);
		stateProvince.isoCode   = this.readHeader(mbrixStateProvinceIso);
		
		// These store the raw header text whatever happened above, so location can hold header
		// coordinates even when the service kept its own.
		location.longitude = this.readHeader(mbrixLong);
		location.latitude  = this.readHeader(mbrixLat);
		location.metroCode = this.readHeader(mbrixMetroCode);
		location.timeZone  = this.readHeader(mbrixTimeZone);

		Log.d("Address", continent.isoCode + " " + continent.geoNameId + " " + continent.name);
	}


	/**
	 * Parses the geolocation data of a JSON resource into the fields.
	 */
	public void read(JSONObject resource) throws JSONException {

		// Without a properties object nothing changes; getJSONObject throws JSONException if a key
		// holds a value that is not an object, and that exception reaches the caller.
		if (resource.has("properties")) {
			JSONObject properties = resource.getJSONObject("properties");

			if (properties.has("IpAddress"))
				ipAddress    = properties.getString("IpAddress");

			if (properties.has("Address")) {
				JSONObject address = properties.getJSONObject("Address");

				if (address.has("Continent")) {
					// Each present section overwrites its string fields, setting any missing key
					// to an empty string, while its names map is merged so earlier entries whose
					// keys are absent here remain.
					JSONObject continent = address.getJSONObject("Continent");
					this.continent.isoCode   = readString(continent, "IsoCode");
					this.continent.geoNameId = readString(continent, "GeoNameId");
					this.continent.name      = readString(continent, "Name");
					this.readMap(continent, "names", this.continent.names);
				}

				if (address.has("Country")) {
					JSONObject country = address.getJSONObject("Country");
					this.country.isoCode   = readString(country, "IsoCode");
					this.country.geoNameId = readString(country, "GeoNameId");
					this.country.name      = readString(country, "Name");
					this.readMap(country, "names", this.country.names);
				}

				if (address.has("City")) {
					JSONObject city = address.getJSONObject("City");
					this.city.geoNameId   = readString(city, "GeoNameId");
					this.city.name        = readString(city, "Name");
					this.readMap(city, "names", this.city.names);
				}

				if (address.has("StateProvince")) {
					JSONObject stateProvince = address.getJSONObject("StateProvince");
					this.stateProvince.geoNameId   = readString(stateProvince, "GeoNameId");
					this.stateProvince.name        = readString(stateProvince, "Name");
					this.stateProvince.isoCode     = readString(stateProvince, "IsoCode");
					this.readMap(stateProvince, "names", this.stateProvince.names);
				}

				if (address.has("Postal")) {
					JSONObject postal = address.getJSONObject("Postal");
					this.postalCode = readString(postal, "Code");
				}

				if (address.has("Location")) {
					JSONObject location = address.getJSONObject("Location");
					this.location.longitude = readString(location, "Longitude");
					this.location.latitude  = readString(location, "Latitude");
					this.location.metroCode = readString(location, "MetroCode");
					this.location.timeZone  = readString(location, "TimeZone");
				}

			}

		}

	}


	/**
	 * Copies every key/value pair of the object stored under name into map, overwriting matching
	 * keys and keeping the rest; for example {"en":"Paris","de":"Paris"} adds two entries. An
	 * absent name does nothing, and names() returns null for an empty object, which the null check
	 * also turns into no change.
	 */
	private void readMap(JSONObject resource, String name, Map<String,String> map) throws JSONException {
		if (resource.has(name)) {
			JSONObject names = resource.getJSONObject(name);
			JSONArray  keys  = names.names();

			if (keys != null) {

				for (int i = 0; i < keys.length(); i++) {
					String key = keys.getString(i);
					String value = names.getString(key);
					map.put(key, value);
				}
			}
		}
	}



	/**
	 * Maps a missing header to an empty string so callers can assign the result directly.
	 */
	private String readHeader(Header header) {
		if (header != null) {
			return header.getValue();
		}
		return "";
	}

	/**
	 * Returns the value of name as a string, or an empty string when the key is absent.
	 */
	private String readString(JSONObject resource, String name) throws JSONException {
		if (resource.has(name)) {
			return resource.getString(name);
		}
		return "";
	}

}
