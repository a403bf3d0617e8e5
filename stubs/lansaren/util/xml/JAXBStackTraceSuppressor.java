// Stand-in for the outside utility library (lansaren.util), which no registry serves.
package lansaren.util.xml;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import com.sun.xml.bind.v2.model.annotation.Locatable;
import com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader;
import com.sun.xml.bind.v2.model.annotation.RuntimeInlineAnnotationReader;
import com.sun.xml.bind.v2.model.core.ErrorHandler;

/**
 * An annotation reader for the JAXB reference implementation (set as
 * JAXBRIContext.ANNOTATION_READER). It reads annotations as the default reader does, but strips
 * the Java stack trace from each annotation error it reports, so the errors JAXB throws stay short.
 */
@SuppressWarnings("rawtypes")
public class JAXBStackTraceSuppressor implements RuntimeAnnotationReader {

    private static final StackTraceElement[] NO_TRACE = new StackTraceElement[0];

    private final RuntimeInlineAnnotationReader reader = new RuntimeInlineAnnotationReader();

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        reader.setErrorHandler(error -> {
            error.setStackTrace(NO_TRACE);
            handler.error(error);
        });
    }

    @Override
    public <A extends Annotation> A getFieldAnnotation(Class<A> type, Field field, Locatable srcPos) {
        return reader.getFieldAnnotation(type, field, srcPos);
    }

    @Override
    public boolean hasFieldAnnotation(Class<? extends Annotation> type, Field field) {
        return reader.hasFieldAnnotation(type, field);
    }

    @Override
    public boolean hasClassAnnotation(Class clazz, Class<? extends Annotation> type) {
        return reader.hasClassAnnotation(clazz, type);
    }

    @Override
    public Annotation[] getAllFieldAnnotations(Field field, Locatable srcPos) {
        return reader.getAllFieldAnnotations(field, srcPos);
    }

    @Override
    public <A extends Annotation> A getMethodAnnotation(Class<A> type, Method getter, Method setter, Locatable srcPos) {
        return reader.getMethodAnnotation(type, getter, setter, srcPos);
    }

    @Override
    public boolean hasMethodAnnotation(Class<? extends Annotation> type, String propertyName, Method getter,
                                       Method setter, Locatable srcPos) {
        return reader.hasMethodAnnotation(type, propertyName, getter, setter, srcPos);
    }

    @Override
    public Annotation[] getAllMethodAnnotations(Method method, Locatable srcPos) {
        return reader.getAllMethodAnnotations(method, srcPos);
    }

    @Override
    public <A extends Annotation> A getMethodAnnotation(Class<A> type, Method method, Locatable srcPos) {
        return reader.getMethodAnnotation(type, method, srcPos);
    }

    @Override
    public boolean hasMethodAnnotation(Class<? extends Annotation> type, Method method) {
        return reader.hasMethodAnnotation(type, method);
    }

    @Override
    public <A extends Annotation> A getMethodParameterAnnotation(Class<A> type, Method method, int index,
                                                                 Locatable srcPos) {
        return reader.getMethodParameterAnnotation(type, method, index, srcPos);
    }

    @Override
    public <A extends Annotation> A getClassAnnotation(Class<A> type, Class clazz, Locatable srcPos) {
        return reader.getClassAnnotation(type, clazz, srcPos);
    }

    @Override
    public <A extends Annotation> A getPackageAnnotation(Class<A> type, Class clazz, Locatable srcPos) {
        return reader.getPackageAnnotation(type, clazz, srcPos);
    }

    @Override
    public Type getClassValue(Annotation annotation, String name) {
        return reader.getClassValue(annotation, name);
    }

    @Override
    public Type[] getClassArrayValue(Annotation annotation, String name) {
        return reader.getClassArrayValue(annotation, name);
    }
}
