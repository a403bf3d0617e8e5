/*
 * Stand-in for the tick database client (which can't be had): how a loader writes. raw: messages
 * are given as RawMessage. A stand-in loader takes either kind, so the flag is kept only.
 */
package lansaren.qsrv.hf.tickdb.pub;

public class LoadingOptions {
    public boolean raw;

    public LoadingOptions() {
    }

    public LoadingOptions(boolean raw) {
        this.raw = raw;
    }

    public void setRaw(boolean raw) {
        this.raw = raw;
    }
}
