/*
 * Stand-in for the tick database client (which can't be had): a lock held on a stream until
 * released.
 */
package lansaren.qsrv.hf.tickdb.pub.lock;

public interface DBLock {
    void release();
}
