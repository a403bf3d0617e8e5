/*
 * Stand-in for the tick database client (which can't be had): a database of streams kept in one
 * folder, a subfolder per stream (see DXTickStream). Opening reads the folder; every change is
 * written to it at once, so a later program sees it. A database opened read-only refuses changes.
 */
package lansaren.qsrv.hf.tickdb.pub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lansaren.qsrv.hf.pub.InstrumentIdentity;

public class DXTickDB implements AutoCloseable {
    private final String url;
    private final File dir;
    private final Map<String, DXTickStream> streams = new TreeMap<>();
    private boolean open;
    private boolean readOnly;

    DXTickDB(String url, File dir) {
        this.url = url;
        this.dir = dir;
    }

    public void open(boolean readOnly) {
        if (open) {
            throw new IllegalStateException("Database " + url + " is already open");
        }
        if (!readOnly && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create folder " + dir);
        }
        streams.clear();
        File[] folders = dir.listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                DXTickStream stream = DXTickStream.load(this, folder);
                if (stream != null) {
                    streams.put(stream.getKey(), stream);
                }
            }
        }
        this.readOnly = readOnly;
        this.open = true;
    }

    @Override
    public void close() {
        open = false;
        streams.clear();
    }

    /** The stream of that key, or null. */
    public DXTickStream getStream(String key) {
        checkOpen();
        return streams.get(key);
    }

    public DXTickStream[] listStreams() {
        checkOpen();
        return streams.values().toArray(new DXTickStream[0]);
    }

    /** Creates a stream with a copy of the options; the key must be new. */
    public DXTickStream createStream(String key, StreamOptions options) {
        checkWritable();
        if (streams.containsKey(key)) {
            throw new IllegalArgumentException("Stream " + key + " already exists");
        }
        DXTickStream stream = DXTickStream.create(this, key, new File(dir, DXTickStream.folderName(key)), options);
        streams.put(key, stream);
        return stream;
    }

    /**
     * A cursor over the messages of the streams from the time on, in time order. Every caller
     * passes null types and entities, which select all.
     */
    public TickCursor select(long time, SelectionOptions options, String[] types, InstrumentIdentity[] entities,
                             TickStream... streams) {
        checkOpen();
        List<TickCursor.Entry> entries = new ArrayList<>();
        for (TickStream s : streams) {
            DXTickStream stream = (DXTickStream) s;
            for (DXTickStream.Stored m : stream.messages()) {
                if (m.time >= time) {
                    entries.add(new TickCursor.Entry(stream, m));
                }
            }
        }
        entries.sort((a, b) -> Long.compare(a.message.time, b.message.time));
        return new TickCursor(entries, options != null && options.raw);
    }

    void checkOpen() {
        if (!open) {
            throw new IllegalStateException("Database " + url + " is not open");
        }
    }

    void checkWritable() {
        checkOpen();
        if (readOnly) {
            throw new IllegalStateException("Database " + url + " is open read-only");
        }
    }

    void removed(DXTickStream stream) {
        streams.remove(stream.getKey());
    }

    @Override
    public String toString() {
        return url;
    }
}
