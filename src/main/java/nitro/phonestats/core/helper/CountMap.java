package nitro.phonestats.core.helper;

import java.util.HashMap;

/**
 * put adds the value to the key's existing count instead of replacing it.
 */
public class CountMap<K> extends HashMap<K, Long> {

	@Override
	public Long put(K key, Long value) {
		Long value2 = this.get(key);
		
		if (value2 == null) {
			value2 = value;
		} else {
			value2 += value;
		}
		return super.put(key, value2);
	}

}
