/*
 * Pricing tiers written as "lev-" plus the lowercase name; parse accepts either form in any case
 * and returns BASIC for unknown names such as "".
 */
package app.billing;

public enum Tier {
	BASIC,
	GAMER,
	EXECUTIVE;

	public static Tier parse(String t) {
		t = t.startsWith("lev-") ? t.substring(4) : t;
		try {
			return Tier.valueOf(t.toUpperCase());
		}
		catch (RuntimeException e) {
			return Tier.BASIC;
		}
	}

	@Override
	public final String
	toString() {
		return new StringBuilder("lev-")
			.append(name().toLowerCase())
			.toString();
	}

}  // end enum Tier
