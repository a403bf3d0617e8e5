// Stand-in for the outside logging library (lansaren.gflog), which no registry serves.
// Loggers write to the console (stderr); see Log for the levels and the system property
// "gflog.level" that switches debug and trace on.
package lansaren.gflog;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
