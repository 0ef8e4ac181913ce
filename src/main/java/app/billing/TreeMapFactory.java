/*
 * Supplies new empty TreeMaps to computeIfAbsent and ignores the key argument; the raw Function
 * type lets one factory fill maps keyed by String or by Integer.
 */
package app.billing;

import java.util.TreeMap;
import java.util.function.Function;

/** Creates an empty per-tier product map.
 */
enum TreeMapFactory implements Function {
	stringKeyed {
		@Override
		public Object apply(final Object key) {
			return new TreeMap<>();
		}
	},

	intKeyed {
		@Override
		public Object apply(final Object key) {
			return new TreeMap<>();
		}
	}
}
