/*
 * A HashMap whose put adds the value to the key's stored total instead of replacing it.
 */
package nitro.phonestats.core.helper;

import java.util.HashMap;

public class CountMap<K> extends HashMap<K, Long> {

	@Override
	public Long put(K key, Long value) {
		Long count = this.get(key);
		
		if (count == null) {
			count = value;
		} else {
			count += value;
		}
		return super.put(key, count);
	}

}
