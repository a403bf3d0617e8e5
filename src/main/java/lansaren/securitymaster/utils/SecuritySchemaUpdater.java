/*
 * Adds fields to record classes of the "securities" stream in a timebase, driven by a YAML file
 * that maps class names to field names. run reads the config, locks the stream, copies its
 * metadata and rebuilds every record class descriptor. For each configured class it appends any
 * listed field the class lacks, taken from introspecting the Java class of the same name. Parents
 * are then re-pointed to the rebuilt descriptors, and top types are picked by the names of the
 * current top types. The difference between old and new sets is applied as a schema change task
 * before the lock is released.
 */
package lansaren.securitymaster.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import lansaren.qsrv.hf.pub.md.ClassDescriptor;
import lansaren.qsrv.hf.pub.md.DataField;
import lansaren.qsrv.hf.pub.md.ExtendableClassDescriptor;
import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.pub.md.NamedDescriptor;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.pub.md.RecordClassSet;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.lock.DBLock;
import lansaren.qsrv.hf.tickdb.pub.lock.LockType;
import lansaren.qsrv.hf.tickdb.pub.task.SchemaChangeTask;
import lansaren.qsrv.hf.tickdb.schema.MetaDataChange;
import lansaren.qsrv.hf.tickdb.schema.SchemaAnalyzer;
import lansaren.qsrv.hf.tickdb.schema.StreamMetaDataChange;
import lansaren.securitymaster.utils.config.SecurityUpdaterConfig;
import lansaren.util.cmdline.DefaultApplication;
import lansaren.util.collections.generated.ObjectArrayList;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SecuritySchemaUpdater extends DefaultApplication {
    protected SecuritySchemaUpdater(String[] args) {
        super(args);
    }

    @Override
    protected void run() throws Throwable {
        // The timebase URL comes from -tb and falls back to a local one; the -config file is
        // required.
        String timebase = getArgValue("-tb", "dxtick://localhost:8011");
        File file = getMandatoryFileArg("-config");

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // The config's classes map is keyed by record class name and holds the field names that
        // class should carry.
        SecurityUpdaterConfig config = mapper.readValue(file, SecurityUpdaterConfig.class);

        try (DXTickDB db = TickDBFactory.openFromUrl(timebase, false)) {
            DXTickStream stream = db.getStream("securities");
            // The lock is taken before the try block, so the release in finally only runs once a
            // lock was obtained.
            DBLock lock = stream.tryLock(LockType.READ, 30_000L);
            try {
                RecordClassSet recordClassSet = stream.getStreamOptions().getMetaData();
                // Work is done on a copy so that recordClassSet stays the unchanged old schema the
                // analyzer compares against.
                RecordClassSet copyRecordClassSet = new RecordClassSet(recordClassSet);

                Introspector introspector = Introspector.createEmptyMessageIntrospector();
                List<ClassDescriptor> classDescriptors = new ObjectArrayList<>();

                Map<String, RecordClassDescriptor> changed = new HashMap<>();
                // Descriptors that are not record classes are kept as they are and registered
                // before any record class is introspected.
                for (ClassDescriptor classDescriptor : copyRecordClassSet.getClassDescriptors()) {
                    if (!(classDescriptor instanceof RecordClassDescriptor)) {
                        introspector.register(classDescriptor);
                        classDescriptors.add(classDescriptor);
                    }
                }

                for (ClassDescriptor classDescriptor : copyRecordClassSet.getClassDescriptors()) {
                    if (classDescriptor instanceof RecordClassDescriptor) {
                        // Every record class is copied, configured or not, so all rebuilt
                        // descriptors end up in changed and can serve as parents below.
                        RecordClassDescriptor rcd = new RecordClassDescriptor((RecordClassDescriptor) classDescriptor, new String[0]);
                        if (config.classes.containsKey(rcd.getName())) {
                            List<String> fieldNames = config.classes.get(rcd.getName());
                            List<DataField> dataFields = new ObjectArrayList<>(rcd.getFields());
                            // Class.forName requires the descriptor name to be a loadable Java
                            // class; the introspected descriptor supplies the field definitions to
                            // copy.
                            RecordClassDescriptor introspected = introspector.introspectRecordClass(Class.forName(rcd.getName()));
                            // Only missing fields are appended, after the existing ones and in
                            // config order; e.g. for config fields [a, b] on a class that already
                            // has a, only b is added.
                            for (String fieldName : fieldNames) {
                                if (!rcd.hasField(fieldName)) {
                                    dataFields.add(introspected.getField(fieldName));
                                }
                            }

                            // The rebuilt descriptor still points at the old parent taken from
                            // rcd; the next loop re-links it.
                            RecordClassDescriptor newRcd = new RecordClassDescriptor(rcd.getName(), rcd.getTitle(), rcd.isAbstract(), rcd.getParent(), dataFields.toArray(new DataField[dataFields.size()]));

                            classDescriptors.add(newRcd);
                            changed.put(newRcd.getName(), newRcd);

                        } else {
                            classDescriptors.add(rcd);
                            changed.put(rcd.getName(), rcd);
                        }
                    }
                }
                for (ClassDescriptor classDescriptor : classDescriptors) {
                    if (classDescriptor instanceof RecordClassDescriptor) {
                        RecordClassDescriptor rcd = (RecordClassDescriptor) classDescriptor;
                        // Re-points each rebuilt descriptor's parent to the rebuilt descriptor of
                        // the same name, so subclasses inherit the parent's added fields rather
                        // than the old definition.
                        if (rcd.getParent() != null && changed.containsKey(rcd.getParent().getName())) {
                            rcd.setParent(changed.get(rcd.getParent().getName()));
                        }
                    }
                }

                // Top types are matched by name against the original set, so the new set keeps the
                // same roots but built from the rebuilt descriptors.
                Set<String> topTypesNames = Arrays.stream(recordClassSet.getTopTypes())
                        .map(NamedDescriptor::getName).collect(Collectors.toSet());

                RecordClassDescriptor[] topTypes = classDescriptors.stream()
                        .filter(cd -> cd instanceof RecordClassDescriptor)
                        .map(cd -> (RecordClassDescriptor) cd)
                        .filter(rcd -> topTypesNames.contains(rcd.getName()))
                        .toArray(RecordClassDescriptor[]::new);
                RecordClassSet classSet = new RecordClassSet(topTypes);

                // Both sides are treated as polymorphic, and the default analyzer derives the
                // change from the old metadata to the new set.
                StreamMetaDataChange change = SchemaAnalyzer.DEFAULT.getChanges(recordClassSet, MetaDataChange.ContentType.Polymorphic, classSet, MetaDataChange.ContentType.Polymorphic);
                SchemaChangeTask task = new SchemaChangeTask(change);
                // The task is marked as not running in the background before execution.
                task.setBackground(false);

                stream.execute(task);
            } finally {
                // Released in finally so a failed schema change does not leave the stream locked.
                lock.release();
            }
        }
    }


    public static void main(String[] args) {
        // Prints an empty line, then hands the arguments to the DefaultApplication startup.
        System.out.println();
        new SecuritySchemaUpdater(args).start();
    }
}
