/*
 * Declares a formatter class with no fields or methods.
 */
package nitro.phonestats.core.helper.formatter;

public class MoneyFormatter {
}
