/*
 * Copies one device record's fields from JSON as strings; a missing key gives an empty string, not
 * null, and the object passed in must not be null.
 */
package app.billing;

import org.json.JSONObject;

public final class DeviceInfo {

	public final String uuid;
	public final String createdDate;
	public final String modifiedDate;
	public final String kind;
	public final String manufacturer;
	public final String model;
	public final String brand;
	public final String device;

	public
	DeviceInfo(JSONObject j) {
		uuid = j.optString("uuid");
		createdDate = j.optString("cdate");
		modifiedDate = j.optString("mdate");
		kind = j.optString("kind");
		manufacturer = j.optString("manuf");
		model = j.optString("model");
		brand = j.optString("brand");
		device = j.optString("device");
	}

}  // end class DeviceInfo
