/*
 * Stand-in for the tick database client (which can't be had): a stream that can be read.
 */
package lansaren.qsrv.hf.tickdb.pub;

public interface TickStream {
    String getKey();
}
