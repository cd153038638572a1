/*
 * Declares a class with no fields or methods, only the default constructor.
 */
package nitro.phonestats.core.stat.base;

public class HasCosts {
}
