/*
 * Subscription states with a wire form of "st-" plus the lowercase name. parse strips the optional
 * prefix and matches ignoring case, so "st-paused" and "PAUSED" both give PAUSED, and any unknown
 * name falls back to ACTIVE.
 */
package app.billing;

public enum SubscriptionStatus {
	ACTIVE,
	ACTIVE_EXTRA,
	INACTIVE,
	PAUSED,
	EXPIRED,
	CANCELED,
	PERMANENT,
	TEST,
	DEMO;

	public final String toWireString() {
		return toString();
	}

	public static SubscriptionStatus parse(String t) {
		t = t.startsWith("st-") ? t.substring(3) : t;
		try {
			return SubscriptionStatus.valueOf(t.toUpperCase());
		}
		catch (RuntimeException e) {
			return SubscriptionStatus.ACTIVE;
		}
	}

	@Override
	public final String
	toString() {
		return new StringBuilder("st-")
			.append(name().toLowerCase())
			.toString();
	}

}  // end enum SubscriptionStatus
