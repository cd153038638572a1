/*
 * Fixes CountMap's key type to String and adds no behaviour.
 */
package nitro.phonestats.core.helper;

/**
 * Counts per phone number; put adds to the number's existing count.
 */
public class NumberCountMap extends CountMap<String> {

	private static final long serialVersionUID = 1L;

}
