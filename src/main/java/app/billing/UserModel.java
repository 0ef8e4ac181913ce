/*
 * Holds one user's billing state (credentials, product catalog, login session, device list,
 * entitlement, event log entries and a pending payment token) and persists it through readJson and
 * writeJson. readJson reads the current top-level keys and, when a section is missing or empty,
 * falls back to keys nested inside the "credentials" object. The remaining methods change that
 * state: clearing credentials, expiring or activating an entitlement, applying sign-in data. Some
 * save at once; others leave saving to the caller or to the start and stop event handlers.
 */
package app.billing;

import android.app.Application;

import org.greenrobot.eventbus.Subscribe;
import bus.EventBus;
import app.context.ContextProvider;
import app.devices.DeviceList;
import app.events.StartedEvent;
import app.events.StoppedEvent;
import app.json.JsonUtils;
import app.log.Persistable;
import app.prefs.VpnPref;
import app.vpn2.VpnSetting;
import com.android.billingclient.api.Purchase;
import com.evvinia.vpn.service.BaduVPNService;
import com.obdator.app.VPNApplicationImpl;
import events.LoginRequestEvent;
import events.RegisterRequestEvent;


import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserModel
extends ContextProvider
implements Persistable {
	public Credentials credentials;
	public DeviceList devices;
	public ProductCatalog catalog;
	public LoginSession login;
	public Entitlement entitlement;
	public JSONArray log;
	/**
	 * Purchase token held between purchases; expireEntitlement can set it from the entitlement,
	 * and activatePurchase clears it.
	 */
	public String paymentToken;

	public boolean dirty;

	public
	UserModel(final Application ctx) {
		super(ctx, VpnPref.USER);

		this.credentials = null;
		this.catalog = null;
		this.entitlement = null;
		this.login = null;
		this.devices = null;
		this.log = new JSONArray();
		this.dirty = false;
		this.paymentToken = null;
		// Every field already has a value before reset() runs.
		reset();
	}


	@Override
	public final
	void readJson(final JSONObject j) {
		final String tag = VPNApplicationImpl.log.callerTag(new Throwable());

		final JSONObject jcred = j.optJSONObject("credentials");
		credentials = new Credentials(jcred);

		// Each section is parsed in its own try block, so an exception in one section does not
		// stop the rest from loading.
		try {
			this.catalog = new ProductCatalog(j.optJSONArray("subscriptions"));
			// Tests the static products map, so this fallback runs only when no catalog has loaded
			// any product.
			if (jcred != null && ProductCatalog.products.isEmpty() && jcred.has("s")) {
				this.catalog = new ProductCatalog(jcred.getJSONArray("s"));
			}
		} catch (Exception e) {
			VPNApplicationImpl.log.error(e, "--- VPNUserModel: %s, %s: %s", tag, "subscriptions JSON parse error", String.valueOf(j.names()));
		}

		try {
			this.login = new LoginSession(j.optJSONObject("login"));
			// A missing "login" object yields an unusable session; the login fields are then read
			// from the credentials object and reset to logged out, and resetLogin also saves.
			if (jcred != null && this.login.unusable) {
				this.login = new LoginSession(jcred);
				this.resetLogin();
			}
		} catch (Exception e) {
			VPNApplicationImpl.log.error(e, "--- VPNUserModel: %s, %s: %s", tag, "subscriptions JSON parse error", String.valueOf(j.names()));
		}

		try {
			this.devices = new DeviceList(j.optJSONArray("devices"));
			if (jcred != null && this.devices.entries.isEmpty()) {
				this.devices = new DeviceList(jcred.optJSONArray("dl"));
			}
		} catch (Exception e) {
			VPNApplicationImpl.log.error(e, "--- VPNUserModel: %s, %s: %s", tag, "subscriptions JSON parse error", String.valueOf(j.names()));
		}

		try {
			this.entitlement = Entitlement.fromJson(j.optJSONObject("ent"));
			this.entitlement = new Entitlement(this.entitlement);
			this.paymentToken = JsonUtils.optStringOrNull(j, "ptok");
			// When the stored entitlement has no SKU, the one nested under "se" is used instead,
			// with consumed recomputed from its validity and the payment token taken from "pt".
			if (jcred != null && this.entitlement.sku == null) {
				final Entitlement e = Entitlement.fromJson(jcred.optJSONObject("se"));
				final Entitlement copy = new Entitlement(e);
				copy.refreshConsumed();
				this.entitlement = copy;
				this.paymentToken = JsonUtils.optStringOrNull(jcred, "pt");
			}
			// An empty or missing rcode is filled from the credentials object's "r" key.
			if (this.entitlement.rcode == null || this.entitlement.rcode.isEmpty()) {
				this.entitlement.rcode = JsonUtils.optStringOrNull(jcred, "r");
			}
		} catch (Exception e) {
			VPNApplicationImpl.log.error(e, "--- VPNUserModel: %s, %s: %s", tag, "entitlement JSON parse error", String.valueOf(j.names()));
		}

		try {
			this.log = j.optJSONArray("log");
			// optJSONArray returns null for a missing or non-array "log"; the empty array keeps
			// append working.
			if (this.log == null) {
				this.log = new JSONArray();
			}
		} catch (Exception e) {
			VPNApplicationImpl.log.error(e, "--- VPNUserModel: %s, %s: %s", tag, "logrecords JSON parse error", String.valueOf(j.names()));
		}
	}  // end void readJson(final JSONObject)


	@Override
	public final
	JSONObject writeJson(final JSONObject j) {
		try {
			j.put("credentials", this.credentials.toJson());
			if (this.catalog != null) {
				j.put("subscriptions", this.catalog.toJson());
			}
			if (this.devices != null) {
				JSONArray jorig = this.devices.toJson();
				j.put("devices", jorig);
			}
			if (this.login != null) {
				j.put("login", this.login.toJson());
			}
			if (this.entitlement != null) {
				j.put("ent", this.entitlement.toJson());
			}
			j.put("log", this.log);
			// org.json drops a key whose value is null, so a null token is left out and readJson
			// reads it back as null.
			j.put("ptok", this.paymentToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return j;
	}


	@Override
	public final synchronized
	void append(final String entry) {
		// Synchronized on this instance, the same lock resetState takes, so no entry is added
		// while that block runs.
		this.log.put(entry);
	}


	public final
	void resetState() {
		synchronized (this) {
			this.dirty = false;
			VPNApplicationImpl.configureLogging();
			VpnSetting.LOGEVENTS.setBoolean(VpnPref.LOGEVENTS.getBooleanOrFalse());
			VPNApplicationImpl.log.reload();
			EventBus.logger.reload();
			BaduVPNService.log.reload();
		}
	}


	@Override
	public final
	void refresh() {
		super.refresh();
	}


	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public
	void onEvent(final StartedEvent ev) {
		// Start and stop events both persist the current state, on the main thread.
		this.save();
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public
	void onEvent(final StoppedEvent ev) {
		this.save();
	}


	public final
	boolean isEntitled() {
		// Requires complete credentials with a positive host id and an entitlement with SKU and
		// token; expiry is not checked here.
		return hasValidCredentials()
			&& (this.entitlement == null ? false : this.entitlement.isValid());
	}


	public final
	boolean isEntitlementExpired() {
		// Assumes entitlement is non-null; getEntitlement and expireEntitlement both leave a
		// non-null one.
		return this.entitlement.isExpired();
	}


	public final
	boolean hasValidCredentials() {
		return this.credentials.isComplete() && this.credentials.hostId > 0L;
	}


	public final void clearCredentials() {
		// Clears the existing Credentials object in place, so any other reference to it sees the
		// cleared values too.
		this.credentials.account = null;
		this.credentials.password = null;
		this.credentials.newDevice = false;
		this.credentials.deviceName = null;
		this.credentials.hostId = 0L;
		this.save();
	}


	public final void resetEntitlement(final boolean saveToken) {
		this.entitlement = expireEntitlement(saveToken);
		this.save();
	}


	public final
	Entitlement expireEntitlement(final boolean saveToken) {
		// The entitlement's token is kept only when saveToken is set and no token is already
		// pending, so a pending token is never overwritten.
		if (this.paymentToken == null && saveToken && this.entitlement != null) {
			this.paymentToken = this.entitlement.purchaseToken;
		}
		VpnPref.ENTITLED.setBoolean(false);
		this.entitlement = null;
		// Returns a fresh default entitlement with no SKU or token, so it is invalid;
		// getEntitlement also stores it. Nothing is saved here.
		return this.getEntitlement();
	}


	public final Entitlement activatePurchase(final Entitlement e, final Purchase purchase) {
		Product p;
		// For a test product matching the current one, a later expiry is capped to the current
		// entitlement's: current 5,000 and new 9,000 gives 5,000. The == comparison relies on the
		// catalog returning the same Product instance for the same SKU.
		if ((p = this.currentProduct()) != null && p == this.catalog.findBySku(e.sku) && p.test && e.expiry > this.entitlement.expiry) {
			e.expiry = this.entitlement.expiry;
		}

		// A SKU found in no tier expires the entitlement without keeping its token.
		if (this.catalog.findBySku(e.sku) == null) {
			VPNApplicationImpl.log.writeThrowable(3, 0L, new Throwable(), "************ SKU is null during entitlement activation %s, purchase=%s",
				e.toJson().toString(), purchase.getOriginalJson());
			return this.expireEntitlement(false);
		}
		VpnPref.ENTITLED.setBoolean(true);
		this.paymentToken = null;

		// e is returned but not stored in this.entitlement; the caller decides whether to keep it.
		return e;
	}


	public final Product currentProduct() {
		// Looks only in the entitlement's own tier, unlike findBySku.
		return this.entitlement != null
			&& this.catalog != null
			&& this.entitlement.isValid()
			? this.catalog.findInTier(this.entitlement.tier, this.entitlement.sku)
			: null;
	}


	public final LoginSession getLogin() {
		if (this.login == null) {
			// A lazily created session is unusable, so isValid stays false until a real login is
			// read.
			this.login = new LoginSession(null);
		}
		return this.login;
	}


	public final Entitlement getEntitlement() {
		if (this.entitlement == null) {
			Entitlement e = new Entitlement();
			this.entitlement = new Entitlement(e);
		}
		return this.entitlement;
	}


	public final
	void resetLogin() {
		// Requires login to be non-null; unusable is left unchanged.
		this.login.loggedIn = false;
		this.login.expiryUtc = Long.MAX_VALUE;
		this.login.forcedExpired = false;
		this.save();
	}


	public final
	void applyAccountInfo(final LoginRequestEvent e) {
		// The account is filled in only when none is stored. The password is replaced only when
		// the event's user matches the stored account ignoring case, so a request for another
		// account cannot change the stored password.
		if (this.credentials.account == null && e.userId != null) {
			this.credentials.account = e.userId;
		}
		if (e.userId.equalsIgnoreCase(this.credentials.account) && e.password != null) {
			this.credentials.password = e.password;
		}
	}


	public final
	void applyCredentials(final RegisterRequestEvent e,
		final long hostID, final boolean newDevice) {
		Credentials c = this.credentials;
		String account = e.userId;
		String password = e.password;
		String displayName = e.displayName;
		if (account != null) {
			c.account = account;
		}
		if (password != null) {
			c.password = password;
		}
		// Device name and new-device flag are always replaced, even by null, while account and
		// password change only for non-null values.
		c.deviceName = displayName;
		c.newDevice = newDevice;
		// A host id of 0 or 1 keeps the previous one; hasValidCredentials needs a value above 0.
		if (hostID > 1L) {
			c.hostId = hostID;
		}
	}


}  // end class UserModel
