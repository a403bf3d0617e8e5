// Stand-in for the outside utility library (lansaren.util), which no registry serves.
package lansaren.util.collections;

public interface Visitor<T> {

    /** Returns false to stop the walk. */
    boolean visit(T object);
}
