// Stand-in for the maker's shared library class of the same name (not served by any registry): a list read from one comma-separated value.
package org.jalrenor.common;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of strings given as one comma-separated value, as a query parameter is.
 */
public class StringList extends ArrayList<String> {

    public StringList(String commaSeparated) {
        if (commaSeparated != null && !commaSeparated.isBlank()) {
            Arrays.stream(commaSeparated.split(",")).map(String::trim).filter(value -> !value.isEmpty()).forEach(this::add);
        }
    }
}
