/*
 * Reads a directory of XML schema files back into RecordClassSet objects through JAXB. The context
 * covers the packages of RecordClassDescriptor and RecordClassSet, the same context path
 * ClassSetWriter uses, so files written there can be read here. getDesc only exposes a ClassSet's
 * content classes.
 */
package lansaren.securitymaster.utils.reflection;

import com.sun.xml.bind.api.JAXBRIContext;

import lansaren.qsrv.hf.pub.md.RecordClassDescriptor;
import lansaren.qsrv.hf.pub.md.RecordClassSet;
import lansaren.qsrv.hf.stream.ClassSet;
import lansaren.util.xml.JAXBContextFactory;
import lansaren.util.xml.JAXBStackTraceSuppressor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class ClassSetReader {

    public static RecordClassDescriptor[] getDesc(ClassSet classSet) {
        return classSet.getContentClasses();
    }


    private static JAXBContext createContext () throws JAXBException {
        Map<String, Object> jaxbConfig = new HashMap<>();
        jaxbConfig.put(JAXBRIContext.ANNOTATION_READER, new JAXBStackTraceSuppressor());

        String path = RecordClassDescriptor.class.getPackage().getName() + ":" + RecordClassSet.class.getPackage().getName();
        return JAXBContextFactory.newInstance(path, jaxbConfig);
    }

    private final JAXBContext context;

    public ClassSetReader() {
        try {
            context = createContext();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only files directly inside dir are read (walk depth 1). Each becomes an entry keyed by its
     * file name minus ".xml", so "a.b.Foo.xml" gives "a.b.Foo". A file that fails to open or parse
     * is printed and skipped, so the map holds only the files that succeeded. A root element that
     * is not a RecordClassSet fails the cast, which is not caught.
     */
    public Map<String, RecordClassSet> unmarshal(Path dir) throws IOException {
        Unmarshaller unmarshaller;
        try {
            // One unmarshaller is created per call and reused for every file in the loop.
            unmarshaller = context.createUnmarshaller();
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
        // no DTDs or external entities in schema files
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        Map<String, RecordClassSet> result = new HashMap<>();
        try (Stream<Path> files = Files.walk(dir, 1)) {
            files.filter(f -> f.toString().endsWith(".xml")).forEach(path -> {
                String name = path.getFileName().toString();
                try (InputStream in = Files.newInputStream(path)) {
                    result.put(name.substring(0, name.length() - 4), (RecordClassSet) unmarshaller.unmarshal(inputFactory.createXMLStreamReader(in)));
                } catch (JAXBException | IOException | XMLStreamException e) {
                    e.printStackTrace();
                }
            });
        }

        return result;
    }
}
