/*
 * Stand-in for the tick database client (which can't be had): the shared (READ) stream lock.
 */
package lansaren.qsrv.hf.tickdb.pub.lock;

public enum LockType {
    READ
}
