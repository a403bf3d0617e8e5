/*
 * Stand-in for the tick database client (which can't be had): shared (READ) or exclusive (WRITE)
 * stream locks.
 */
package lansaren.qsrv.hf.tickdb.pub.lock;

public enum LockType {
    READ, WRITE
}
