// Stand-in for the outside utility library (lansaren.anvil.util), which no registry serves.
package lansaren.anvil.util;

/** An int counter that can be changed in place. */
public final class MutableInt {

    private int value;

    public MutableInt(int value) {
        this.value = value;
    }

    public void increment() {
        value++;
    }

    public int get() {
        return value;
    }
}
