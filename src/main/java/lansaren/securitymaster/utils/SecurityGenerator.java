/*
 * Template for generators that create or update a tick stream of security records. The constructor
 * opens the server client and the tick database and loads the vendor mapping. createOrUpdateStream
 * either creates and loads a new stream or runs updateStream, which locks the stream, copies it to
 * a backup, then calls getDataAndClean, updateSchema and updateContent in that order, passing the
 * old data from the first to the last. close releases both connections.
 */
package lansaren.securitymaster.utils;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamScope;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.qsrv.hf.tickdb.pub.TickStream;
import lansaren.qsrv.hf.tickdb.pub.lock.DBLock;
import lansaren.qsrv.hf.tickdb.pub.lock.LockType;
import lansaren.securitymaster.config.ServerConfig;
import lansaren.securitymaster.utils.config.GeneratorConfiguration;
import lansaren.securitymaster.utils.smserv.SMServerClient;
import lansaren.securitymaster.utils.smserv.SMServerHelper;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.io.Closeable;
import java.io.IOException;

public abstract class SecurityGenerator<T> implements Closeable, AutoCloseable{
    // region Fields
    protected static final Log LOGGER = LogFactory.getLog(SecurityGenerator.class);
    protected final SMServerClient client;
    protected final DXTickDB db;
    /**
     * Built from the server with the configured vendor id key; subclasses translate vendor names
     * through it.
     */
    protected final ObjectToObjectHashMap<String, String> vendorMapping;
    protected final GeneratorConfiguration config;
    // endregion

    // region Constructor
    protected SecurityGenerator(String timebaseUrl, ServerConfig serverConfig, GeneratorConfiguration config) {
        client = new SMServerClient(serverConfig);


        db = TickDBFactory.createFromUrl(timebaseUrl);
        db.open(false);

        this.config = config;

        vendorMapping = SMServerHelper.vendorPluginMapping(client, config.commonMapping.vendorId);
    }
    // endregion

    protected abstract DXTickStream createStream(String key);

    protected abstract void updateSchema(DXTickStream stream);

    protected DXTickStream updateStream (DXTickStream stream) {
        DBLock lock = null;

        try {
            // Waits up to 30000 ms for a read lock, which the finally block releases on every
            // path.
            lock = stream.tryLock(LockType.READ, 30000);

            DXTickStream backup;
            T oldData;

            // The backup comes first because getDataAndClean empties the stream, so the copy is
            // the only full record of the old content until updateContent finishes.
            LOGGER.info("creating backup stream");
            backup = backupStream(stream);
            LOGGER.info(String.format("backup stream %s is successfully created", backup.getKey()));

            LOGGER.info("getting old data from stream and cleaning stream");
            oldData = getDataAndClean(stream);

            LOGGER.info("updating schema");
            updateSchema(stream);

            LOGGER.info("updating content");
            updateContent(stream, oldData);

            LOGGER.info(String.format("stream %s is successfully updated", stream.getKey()));
            LOGGER.info(String.format("deleting backup %s", backup.getKey()));

            // The backup is deleted only when every step succeeded; if any step throws, this line
            // is skipped and the backup stream remains.
            backup.delete();
        }
        finally {
            if (lock != null)
                lock.release();
        }


        return stream;
    }

    public DXTickStream createOrUpdateStream(String key) {
        DXTickStream stream = db.getStream(key);

        if (stream == null) {
            //create stream
            LOGGER.info(String.format("creating stream %s", key));

            stream = createStream(key);

            LOGGER.info(String.format("stream %s is successfully created", key));
            LOGGER.info("loading messages to stream");

            // A new stream is filled by loadContent; updateContent is used only for existing
            // streams.
            loadContent(stream);

            LOGGER.info("securities successfully loaded");

            return stream;
        }
        else {
            //update stream
            return updateStream(stream);
        }

    }

    protected abstract T getDataAndClean(DXTickStream stream);

    protected abstract void loadContent(DXTickStream stream);

    protected abstract void updateContent(DXTickStream stream, T oldData);

    @Override
    public void close() throws IOException {
        // The database is closed before the server client.
        db.close();
        client.close();
    }

    protected DXTickStream backupStream(DXTickStream stream) {
        // The current milliseconds are appended directly after the stream key, as in
        // "backup.securities" followed by digits, so repeated runs create distinct backups.
        String backupKey = "backup." + stream.getKey() + System.currentTimeMillis();
        StreamOptions streamOptions = new StreamOptions(StreamScope.DURABLE, backupKey, "", 0);

        // Copying the polymorphic descriptors gives the backup the same record types, so every
        // message from the stream can be loaded into it.
        streamOptions.setPolymorphic(stream.getPolymorphicDescriptors());

        DXTickStream backup = db.createStream(backupKey, streamOptions);

        TickLoader loader = null;

        TickCursor cursor = null;

        try {
            loader = backup.createLoader(new LoadingOptions(true));

            // Reads every message from the earliest time; cursor and loader are closed in finally
            // even when copying fails.
            cursor = db.select(Long.MIN_VALUE, new SelectionOptions(true, false), null, null, new TickStream[]{stream});

            while (cursor.next()) {
                loader.send(cursor.getMessage());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (loader != null) {
                loader.close();
            }
        }

        return backup;
    }
}
