/*
 * Stand-in for the tick database client (which can't be had): how a cursor reads. raw: messages
 * come as RawMessage, else as objects of their classes. live is kept only: a stand-in cursor ends
 * at the last message.
 */
package lansaren.qsrv.hf.tickdb.pub;

public class SelectionOptions {
    public boolean raw;
    public boolean live;

    public SelectionOptions(boolean raw, boolean live) {
        this.raw = raw;
        this.live = live;
    }
}
