/* Stand-in for the host program's class: com.tallarix.common.util.PriorityComparator */
package com.tallarix.common.util;

import java.util.Comparator;
import java.util.Objects;

/**
 * Orders one item before all others; all other items compare equal.
 */
public class PriorityComparator<T> implements Comparator<T> {
    private final T priorityItem;

    public PriorityComparator(T priorityItem) {
        this.priorityItem = priorityItem;
    }

    @Override
    public int compare(T a, T b) {
        boolean aFirst = Objects.equals(a, priorityItem);
        boolean bFirst = Objects.equals(b, priorityItem);
        if (aFirst == bFirst) {
            return 0;
        }
        return aFirst ? -1 : 1;
    }
}
