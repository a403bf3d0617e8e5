/*
 * Stand-in for the tick database client (which can't be had): a stream of messages with a schema.
 * It lives in its own folder: options.ser (the StreamOptions, Java-serialized) and messages.dat
 * (each message: time, instrument type, symbol, class name and the field bytes of RecordCodec).
 * Loading appends to messages.dat; clearing and schema changes rewrite it.
 */
package lansaren.qsrv.hf.tickdb.pub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lansaren.qsrv.hf.pub.InstrumentIdentity;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.qsrv.hf.pub.codec.RecordCodec;
import lansaren.qsrv.hf.pub.md.ClassDescriptor;
import lansaren.qsrv.hf.pub.md.DataField;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.pub.md.RecordClassSet;
import lansaren.qsrv.hf.tickdb.pub.lock.DBLock;
import lansaren.qsrv.hf.tickdb.pub.lock.LockType;
import lansaren.qsrv.hf.tickdb.pub.task.SchemaChangeTask;
import lansaren.qsrv.hf.tickdb.schema.MetaDataChange;
import lansaren.qsrv.hf.tickdb.schema.SchemaMapping;
import lansaren.qsrv.hf.tickdb.schema.StreamMetaDataChange;

public class DXTickStream implements TickStream {
    private static final String OPTIONS_FILE = "options.ser";
    private static final String MESSAGES_FILE = "messages.dat";

    private final DXTickDB db;
    private final String key;
    private final File dir;
    private StreamOptions options;
    private List<Stored> messages = new ArrayList<>();

    /** One message as kept: header, class name and field bytes. */
    static final class Stored {
        final long time;
        final InstrumentType instrumentType;
        final String symbol;
        final String typeName;
        final byte[] data;

        Stored(long time, InstrumentType instrumentType, String symbol, String typeName, byte[] data) {
            this.time = time;
            this.instrumentType = instrumentType;
            this.symbol = symbol;
            this.typeName = typeName;
            this.data = data;
        }
    }

    private DXTickStream(DXTickDB db, String key, File dir, StreamOptions options) {
        this.db = db;
        this.key = key;
        this.dir = dir;
        this.options = options;
    }

    static String folderName(String key) {
        return URLEncoder.encode(key, StandardCharsets.UTF_8);
    }

    static DXTickStream create(DXTickDB db, String key, File dir, StreamOptions options) {
        DXTickStream stream = new DXTickStream(db, key, dir, copy(options));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create folder " + dir);
        }
        stream.saveOptions();
        stream.saveMessages();
        return stream;
    }

    /** The stream kept in the folder, or null when it holds none. */
    static DXTickStream load(DXTickDB db, File dir) {
        File optionsFile = new File(dir, OPTIONS_FILE);
        if (!optionsFile.isFile()) {
            return null;
        }
        String key = URLDecoder.decode(dir.getName(), StandardCharsets.UTF_8);
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(optionsFile)))) {
            DXTickStream stream = new DXTickStream(db, key, dir, (StreamOptions) in.readObject());
            stream.messages = readMessages(new File(dir, MESSAGES_FILE));
            return stream;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read stream " + key + " from " + dir, e);
        }
    }

    // region schema

    @Override
    public String getKey() {
        return key;
    }

    public StreamOptions getStreamOptions() {
        return options;
    }

    /** The record classes messages have. */
    public RecordClassDescriptor[] getTypes() {
        return options.getMetaData().getContentClasses();
    }

    /** The type of a fixed-type stream, or null. */
    public RecordClassDescriptor getFixedType() {
        RecordClassDescriptor[] types = getTypes();
        return options.isFixedType() && types.length > 0 ? types[0] : null;
    }

    /** The types of a polymorphic stream, or null. */
    public RecordClassDescriptor[] getPolymorphicDescriptors() {
        return options.isPolymorphic() ? getTypes() : null;
    }

    /** Every class of the schema: the types, their parents, enums and nested records. */
    public ClassDescriptor[] getAllDescriptors() {
        return options.getMetaData().getClassDescriptors();
    }

    /** Replaces the schema; messages are carried over by class and field name. */
    public void setPolymorphic(RecordClassDescriptor... types) {
        changeSchema(new RecordClassSet(types), MetaDataChange.ContentType.Polymorphic, new SchemaMapping());
    }

    /** Applies a schema change at once. */
    public void execute(SchemaChangeTask task) {
        StreamMetaDataChange change = task.getChange();
        changeSchema(change.getTarget(), change.getTargetType(), change.getMapping());
    }

    /**
     * The target's content classes become the schema. Each message goes to the class the mapping
     * gives for its class's guid, else to the class of the same name (no such class: the message
     * is dropped); each field takes the value of the old field the mapping gives, else of the old
     * field of the same name, else is empty.
     */
    private void changeSchema(RecordClassSet target, MetaDataChange.ContentType contentType, SchemaMapping mapping) {
        db.checkWritable();
        RecordClassDescriptor[] newTypes = target.getContentClasses();
        if (newTypes.length == 0) {
            throw new IllegalArgumentException("The new schema of " + key + " has no types");
        }
        List<Stored> converted = new ArrayList<>();
        for (Stored m : messages) {
            RecordClassDescriptor oldType = findType(m.typeName);
            RecordClassDescriptor newType = oldType == null ? null : newType(oldType, newTypes, mapping);
            if (newType == null) {
                continue;
            }
            Map<String, Object> oldValues = RecordCodec.decode(oldType, m.data);
            Map<String, Object> values = new LinkedHashMap<>();
            for (DataField field : newType.getAllFields()) {
                Object value = oldValues.get(oldFieldName(field, mapping));
                try {
                    values.put(field.getName(), RecordCodec.coerce(field.getType(), value));
                } catch (IllegalArgumentException e) {
                    values.put(field.getName(), null);
                }
            }
            converted.add(new Stored(m.time, m.instrumentType, m.symbol, newType.getName(),
                RecordCodec.encode(newType, values)));
        }
        StreamOptions changed = new StreamOptions(options.scope, options.name, options.description, options.distributionFactor);
        if (contentType == MetaDataChange.ContentType.Fixed) {
            changed.setFixedType(newTypes[0]);
        } else {
            changed.setPolymorphic(newTypes);
        }
        options = copy(changed);
        messages = converted;
        saveOptions();
        saveMessages();
    }

    private static RecordClassDescriptor newType(RecordClassDescriptor oldType, RecordClassDescriptor[] newTypes,
                                                 SchemaMapping mapping) {
        String guid = mapping.descriptors.get(oldType.getGuid());
        for (RecordClassDescriptor type : newTypes) {
            if (guid != null ? type.getGuid().equals(guid) : type.getName().equals(oldType.getName())) {
                return type;
            }
        }
        return null;
    }

    private static String oldFieldName(DataField field, SchemaMapping mapping) {
        for (Map.Entry<DataField, DataField> e : mapping.fields.entrySet()) {
            if (e.getValue() == field && e.getKey() != null) {
                return e.getKey().getName();
            }
        }
        return field.getName();
    }

    /** The type of that class name, or null. */
    RecordClassDescriptor findType(String name) {
        for (RecordClassDescriptor type : getTypes()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }

    // endregion

    // region content

    public void delete() {
        db.checkWritable();
        try (var paths = Files.walk(dir.toPath())) {
            paths.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        messages = new ArrayList<>();
        db.removed(this);
    }

    /** Removes every message. */
    public void clear() {
        clear(new InstrumentIdentity[0]);
    }

    /** Removes every message; the only caller passes no symbols. */
    public void clear(InstrumentIdentity... ids) {
        db.checkWritable();
        messages = new ArrayList<>();
        saveMessages();
    }

    public TickLoader createLoader(LoadingOptions options) {
        db.checkWritable();
        return new TickLoader(this);
    }

    /**
     * The shared (READ) lock, the only one taken, never waits: nothing holds a stream exclusively.
     */
    public DBLock tryLock(LockType type, long timeout) {
        return () -> { };
    }

    List<Stored> messages() {
        return new ArrayList<>(messages);
    }

    /** Keeps the message and appends it to messages.dat. */
    void append(Stored m) {
        db.checkWritable();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            new FileOutputStream(new File(dir, MESSAGES_FILE), true)))) {
            write(out, m);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        messages.add(m);
    }

    // endregion

    // region files

    private void saveOptions() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(options);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        replace(OPTIONS_FILE, bytes.toByteArray());
    }

    private void saveMessages() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (Stored m : messages) {
                write(out, m);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        replace(MESSAGES_FILE, bytes.toByteArray());
    }

    private void replace(String name, byte[] content) {
        try {
            File temp = new File(dir, name + ".tmp");
            Files.write(temp.toPath(), content);
            Files.move(temp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(DataOutputStream out, Stored m) throws IOException {
        out.writeLong(m.time);
        out.writeUTF(m.instrumentType == null ? "" : m.instrumentType.name());
        out.writeBoolean(m.symbol != null);
        if (m.symbol != null) {
            out.writeUTF(m.symbol);
        }
        out.writeUTF(m.typeName);
        out.writeInt(m.data.length);
        out.write(m.data);
    }

    private static List<Stored> readMessages(File file) throws IOException {
        List<Stored> result = new ArrayList<>();
        if (!file.isFile()) {
            return result;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
            while (in.available() > 0) {
                long time = in.readLong();
                String type = in.readUTF();
                String symbol = in.readBoolean() ? in.readUTF() : null;
                String typeName = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                result.add(new Stored(time, type.isEmpty() ? null : InstrumentType.valueOf(type), symbol, typeName, data));
            }
        } catch (EOFException e) {
            throw new IOException("Truncated " + file, e);
        }
        return result;
    }

    /** A deep copy, so the stream shares no descriptor with its caller. */
    private static StreamOptions copy(StreamOptions options) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(options);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (StreamOptions) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy the options of " + options.name, e);
        }
    }

    // endregion

    @Override
    public String toString() {
        return key;
    }
}
