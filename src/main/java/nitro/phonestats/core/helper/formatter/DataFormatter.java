/*
 * Declares a formatter class that holds no state or methods beyond an empty constructor.
 */
package nitro.phonestats.core.helper.formatter;

public class DataFormatter {

    public DataFormatter() {
    }

}
