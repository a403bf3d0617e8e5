/*
 * Stand-in for the tick database client (which can't be had): makes encoders for one record class.
 */
package lansaren.qsrv.hf.pub.codec;

public interface FixedUnboundEncoderFactory {
    FixedUnboundEncoder create();
}
