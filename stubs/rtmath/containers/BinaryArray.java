// Stand-in for the outside containers library (rtmath.containers), which no registry serves.
package rtmath.containers;

import rtmath.containers.interfaces.BinaryArrayReadOnly;

/** A sequence of bytes, copied in on construction. */
public class BinaryArray implements BinaryArrayReadOnly {

    private final byte[] data;

    public BinaryArray(byte[] bytes) {
        this.data = bytes.clone();
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public void getBytes(byte[] dest) {
        System.arraycopy(data, 0, dest, 0, data.length);
    }
}
