/*
 * Orders attachment maps by their "Description" value with case-sensitive String.compareTo,
 * placing maps without a description first.
 */
package net.qualavik.naturalforms;

import java.util.Comparator;
import java.util.HashMap;

public class AttachmentsComparator implements Comparator<HashMap<String, String>> {

    @Override
    public int compare(HashMap<String, String> map_a, HashMap<String, String> map_b) {
        int compare = 0;

        String description_a = map_a.get("Description");
        String description_b = map_b.get("Description");
        if (description_a != null && description_b != null) {
            // Example: "Invoice" sorts before "invoice" because uppercase letters compare lower.
            compare = description_a.compareTo(description_b);
        } else if (description_a == null && description_b == null) {
            // both null leave compare at 0
        } else if (description_a == null) {
            compare = -1;
        } else {
            compare = 1;
        }

        return compare;
    }
}
