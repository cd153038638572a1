/*
 * Declares an interface with no members, so implementing it adds nothing.
 */
package nitro.phonestats.core.stat.base;

public interface HasAverage {
}
