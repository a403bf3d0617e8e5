// Stand-in for the outside utility library (lansaren.util), which no registry serves.
package lansaren.util.collections.generated;

import java.util.HashSet;

public class IntegerHashSet {

    private final HashSet<Integer> set = new HashSet<>();

    public IntegerHashSet(int[] values) {
        for (int value : values) {
            set.add(value);
        }
    }

    public boolean contains(int value) {
        return set.contains(value);
    }
}
