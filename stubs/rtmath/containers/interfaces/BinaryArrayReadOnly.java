// Stand-in for the outside containers library (rtmath.containers), which no registry serves.
package rtmath.containers.interfaces;

/** A read-only sequence of bytes. */
public interface BinaryArrayReadOnly {

    int size();

    /** Copies all size() bytes to the start of dest. */
    void getBytes(byte[] dest);
}
