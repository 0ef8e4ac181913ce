/*
 * Holds the account name, password, host id, device name and new-device flag used for sign-in, and
 * reads and writes them under short JSON keys ("a", "p", "dn", "h", "newdev"). The constructor and
 * toJson use the same keys, so a written object reads back to the same values.
 */
package app.billing;

import app.json.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Credentials {
	public String account;
	public String password;
	public long hostId;
	public String deviceName;
	public boolean newDevice;

	public
	Credentials(final JSONObject j) {
		account = null;
		password = null;
		deviceName = null;
		hostId = 0;
		newDevice = false;

		// A null object leaves every field at the defaults set above.
		if (j == null) {
			return;
		}
		account = JsonUtils.optStringOrNull(j, "a");
		password = JsonUtils.optStringOrNull(j, "p");
		deviceName = JsonUtils.optStringOrNull(j, "dn");
		hostId = j.optLong("h");
		newDevice = j.optBoolean("newdev", newDevice);
	}


	public final JSONObject
	toJson() {
		JSONObject j = new JSONObject();
		try {
			j.put("a", account);
			j.put("p", password);
			j.put("dn", deviceName);
			j.put("h", hostId);
			j.put("newdev", newDevice);
		} catch (JSONException e) {
		}
		return j;
	}


	public final String
	getAccount() {
		return account == null ? "none" : account;
	}

	/**
	 * Checks only account and password; the host id is checked separately, as in
	 * UserModel.hasValidCredentials.
	 */
	public final boolean
	isComplete() {
		return account != null && password != null;
	}

}  // end class Credentials
