// Stand-in for the outside utility library (lansaren.util), which no registry serves.
package lansaren.util.xml;

import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public final class JAXBContextFactory {

    private JAXBContextFactory() {
    }

    /** A context for the ':'-separated packages, loaded through this class's class loader. */
    public static JAXBContext newInstance(String contextPath, Map<String, Object> properties) throws JAXBException {
        return JAXBContext.newInstance(contextPath, JAXBContextFactory.class.getClassLoader(), properties);
    }

    /** A marshaller writing UTF-8. */
    public static Marshaller createStdMarshaller(JAXBContext context) throws JAXBException {
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        return marshaller;
    }
}
