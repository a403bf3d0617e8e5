/*
 * Stand-in for the tick database client (which can't be had): whether a stream is kept (DURABLE)
 * or not. The stand-in keeps every stream.
 */
package lansaren.qsrv.hf.tickdb.pub;

public enum StreamScope {
    DURABLE, TRANSIENT
}
