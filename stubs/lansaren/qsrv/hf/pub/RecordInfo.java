/*
 * Stand-in for the tick database client's marker of record interfaces (the real client can't be
 * had): each message class X has an interface XInfo extending it.
 */
package lansaren.qsrv.hf.pub;

public interface RecordInfo {
}
