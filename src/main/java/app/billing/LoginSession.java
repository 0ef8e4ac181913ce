/*
 * Tracks whether the user is logged in and when that login stops being usable, plus subscription
 * start and end as seconds and as date strings. The constructor accepts both short keys and older
 * long keys ("startsec", "startdate" and so on) and prefers the short ones, while toJson writes
 * only the short ones. A session built without JSON is marked unusable, which isExpired and
 * isValid treat as expired. All time checks use nowEpochSeconds.
 */
package app.billing;

import app.json.JsonUtils;
import com.obdator.app.VPNApplicationImpl;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginSession {
	public boolean loggedIn;
	public long expiryUtc;
	public long endSeconds;
	public long startSeconds;
	public String endDate;
	public String startDate;
	public boolean forcedExpired;
	public boolean unusable;

	public
	LoginSession(final JSONObject j) {
		startDate = null;
		endDate = null;
		forcedExpired = false;
		// Stays true only when no JSON is given; any parsed object clears it at the end.
		unusable = true;
		expiryUtc = Long.MAX_VALUE;
		startSeconds = 0;
		endSeconds = 0;
		loggedIn = false;

		if (j == null) {
			return;
		}
		loggedIn = j.optBoolean("li", false);
		startSeconds = j.optLong("tss", j.optLong("startsec", 0));
		endSeconds = j.optLong("tes", j.optLong("endsec", Long.MAX_VALUE));
		startDate = JsonUtils.optStringOrNull(j, "tsd");
		if (startDate == null) {
			startDate = JsonUtils.optStringOrNull(j, "startdate");
		}
		endDate = JsonUtils.optStringOrNull(j, "ted");
		if (endDate == null) {
			endDate = JsonUtils.optStringOrNull(j, "enddate");
		}
		expiryUtc = j.optLong("x", expiryUtc);
		// A stored expiry of 0 is read as logged out with no time limit.
		if (expiryUtc == 0) {
			loggedIn = false;
			expiryUtc = Long.MAX_VALUE;
		}
		unusable = false;
	}

	public final long
	applyEndSeconds (final long endSec) {
		// Caps the login expiry at 3 hours from now.
		endSeconds = endSec;
		// Example: now 1,000 and endSec 20,000 gives min(1,000 + 10,800, 20,000) = 11,800.
		expiryUtc = Math.min(nowEpochSeconds() + (3 * 60 * 60), endSec);
		VPNApplicationImpl.log.write(3, "**** Login: exutc:%d  subet:%d %d",
			expiryUtc, Math.max(0, expiryUtc - nowEpochSeconds()),
			Math.max(0, expiryUtc - nowEpochSeconds()) / 60);
		return expiryUtc;
	}

	public final boolean
	isExpired() {
		long now = nowEpochSeconds();
		VPNApplicationImpl.log.write(3, "**** Login: isExpired() now="+ now +" login_exp_utc="+ expiryUtc +" expires_in=%d min", (expiryUtc - now) / 60);
		return unusable || forcedExpired || nowEpochSeconds() > expiryUtc;
	}

	public final boolean
	isValid() {
		VPNApplicationImpl.log.write(3, new StringBuilder("**** Login: isValid() loggedin=")
			.append(loggedIn)
			.append(" loginexpired=")
			.append(isExpired())
			.toString()
		);
		// isExpired runs both here and in the log line above, so the clock is read twice.
		return loggedIn && !unusable && !isExpired();
	}


	public final JSONObject
	toJson() {
		JSONObject j = new JSONObject();
		try {
			// forcedExpired and unusable are not written, so a session read back from this JSON
			// starts with both false.
			j.put("li", loggedIn);
			j.put("x", expiryUtc);
			j.put("tss", startSeconds);
			j.put("tes", endSeconds);
			j.put("tsd", startDate);
			j.put("ted", endDate);
		} catch (JSONException e) {
		}
		return j;
	}


	public static long
	nowEpochSeconds() {
		return Instant.now()
			.getEpochSecond();
	}

}  // end class LoginSession
