/*
 * Introspects the message classes and writes each one's record class set as formatted XML into a
 * target directory, one file per root class. Each file is named by the class's fully qualified
 * name plus ".xml". marshalAllTypes prepares the directory, writes the vendor, currency and
 * currency-mapping classes, then every Vendors-annotated class in the messages package. Each file
 * holds the descriptors that one introspector returns after introspecting the given classes.
 */
package lansaren.securitymaster.utils.reflection;

import com.sun.xml.bind.api.JAXBRIContext;

import lansaren.qsrv.hf.pub.md.Introspector;
import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.pub.md.RecordClassSet;
import lansaren.securitymaster.messages.CurrencyMappingMessage;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.VendorMessage;
import lansaren.securitymaster.messages.Vendors;
import lansaren.util.io.IOUtil;
import lansaren.util.xml.JAXBContextFactory;
import lansaren.util.xml.JAXBStackTraceSuppressor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.reflections.Reflections;

public class ClassSetWriter {
    private final JAXBContext context;
    private final Path dir;

    public static void main(String[] args) throws FileNotFoundException, Introspector.IntrospectionException {
        // args[0] is the target directory for all generated files.
        Path path = Paths.get(args[0]);
        new ClassSetWriter(path).marshalAllTypes();
    }

    public ClassSetWriter(Path dir) {
        try {
            context = createContext();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
        this.dir = dir;
    }

    private static JAXBContext createContext () throws JAXBException {
        Map<String, Object> jaxbConfig = new HashMap<>();
        jaxbConfig.put(JAXBRIContext.ANNOTATION_READER, new JAXBStackTraceSuppressor());

        String path = RecordClassDescriptor.class.getPackage().getName() + ":" + RecordClassSet.class.getPackage().getName();
        return JAXBContextFactory.newInstance(path, jaxbConfig);
    }

    /**
     * The order matters when something fails. An introspection error in the first three steps
     * propagates and skips the rest, while errors in marshalSecurities are printed per class and
     * the loop goes on.
     */
    public void marshalAllTypes () throws FileNotFoundException, Introspector.IntrospectionException {
        IOUtil.mkDirIfNeeded(dir.toFile());
        marshalVendors();
        marshalCurrencies();
        marshalCurrenciesMapping();
        marshalSecurities();
    }

    private void marshalVendors () throws Introspector.IntrospectionException {
        marshal(dir.resolve(VendorMessage.class.getName() + ".xml").toFile(), VendorMessage.class);
    }

    private void marshalCurrencies() throws Introspector.IntrospectionException {
        marshal(dir.resolve(CurrencyMessage.class.getName() + ".xml").toFile(), CurrencyMessage.class);
    }

    private void marshalCurrenciesMapping() throws Introspector.IntrospectionException {
        marshal(dir.resolve(CurrencyMappingMessage.class.getName() + ".xml").toFile(), CurrencyMappingMessage.class);
    }

    /**
     * Uses the same package scan as ClassProcessor.getRecordClasses, so the files written match
     * the root classes whose renames are collected there.
     */
    private void marshalSecurities() {
        Reflections reflections = new Reflections("lansaren.securitymaster.messages");
        reflections.getTypesAnnotatedWith(Vendors.class).forEach(clazz -> {
            try {
                marshal(dir.resolve(clazz.getName() + ".xml").toFile(), clazz);
            } catch (Introspector.IntrospectionException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * All classes go through one introspector, so passing several classes yields a single file
     * holding their combined descriptors. An introspection failure throws before the file is
     * written.
     */
    public void marshal(File file, Class<?>... classes) throws Introspector.IntrospectionException {
        Introspector introspector = Introspector.createNetIntrospector();
        for (Class<?> clazz : classes) {
            introspector.introspectRecordClass(clazz);
        }
        marshal(file, new RecordClassSet(introspector.getRecordClasses()));
    }

    /**
     * A new formatted marshaller is made on each call, and JAXB errors are rethrown unchecked.
     */
    public void marshal(File file, RecordClassSet classSet) {
        try {
            Marshaller jaxbMarshaller = JAXBContextFactory.createStdMarshaller(context);
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            jaxbMarshaller.marshal(classSet, file);
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }
}
