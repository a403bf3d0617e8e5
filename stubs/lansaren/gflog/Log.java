// Stand-in for the outside logging library (lansaren.gflog), which no registry serves.
// Lines go to stderr as "<time> <LEVEL> [<logger name>] <message>".
// Levels, lowest first: TRACE, DEBUG, INFO, WARN, ERROR. Lines below the threshold are dropped.
// The threshold is INFO unless the system property "gflog.level" names another level, e.g.
// -Dgflog.level=TRACE (trace and debug on) or -Dgflog.level=DEBUG (debug on).
//
// A line is either a template whose %s are filled, in order, by with(..) - it is written when the
// last %s is filled, or at once when the template has none - or is built from append(..) calls
// and written by commit() or appendLast(..). An appended Throwable is written with its stack trace.
package lansaren.gflog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class Log {

    private static final String[] LEVELS = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};
    private static final int TRACE = 0;
    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int WARN = 3;
    private static final int ERROR = 4;
    private static final int THRESHOLD = threshold(System.getProperty("gflog.level", "INFO"));
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Entry DISABLED = new Entry(null, -1, null);

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public boolean isTraceEnabled() {
        return TRACE >= THRESHOLD;
    }

    public Entry trace(String template) {
        return entry(TRACE, template);
    }

    public Entry debug(String template) {
        return entry(DEBUG, template);
    }

    public Entry info(String template) {
        return entry(INFO, template);
    }

    public Entry warn(String template) {
        return entry(WARN, template);
    }

    public Entry error(String template) {
        return entry(ERROR, template);
    }

    public Entry trace() {
        return entry(TRACE, null);
    }

    public Entry warn() {
        return entry(WARN, null);
    }

    public Entry error() {
        return entry(ERROR, null);
    }

    private Entry entry(int level, String template) {
        if (level < THRESHOLD) {
            return DISABLED;
        }
        return new Entry(name, level, template);
    }

    private static int threshold(String level) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(level.trim())) {
                return i;
            }
        }
        return INFO;
    }

    /**
     * One log line being built. A disabled entry ignores every call.
     */
    public static final class Entry {
        private final String name;
        private final int level;
        private final String template;
        private final StringBuilder text = new StringBuilder();
        private int templatePos;
        private boolean done;

        private Entry(String name, int level, String template) {
            this.name = name;
            this.level = level;
            this.template = template;
            if (level < 0) {
                done = true;
            } else if (template != null && template.indexOf("%s") < 0) {
                text.append(template);
                commit();
            }
        }

        /** Fills the next %s of the template; the line is written once the last one is filled. */
        public Entry with(Object value) {
            if (done || template == null) {
                return this;
            }
            int at = template.indexOf("%s", templatePos);
            text.append(template, templatePos, at).append(value);
            templatePos = at + 2;
            if (template.indexOf("%s", templatePos) < 0) {
                text.append(template, templatePos, template.length());
                commit();
            }
            return this;
        }

        public Entry append(Object value) {
            if (done) {
                return this;
            }
            if (value instanceof Throwable) {
                StringWriter trace = new StringWriter();
                ((Throwable) value).printStackTrace(new PrintWriter(trace));
                text.append(trace.toString().trim());
            } else {
                text.append(value);
            }
            return this;
        }

        /** Appends the number with the given count of decimals (rounded half up). */
        public Entry append(double value, int decimals) {
            if (done) {
                return this;
            }
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                text.append(value);
            } else {
                text.append(BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString());
            }
            return this;
        }

        public void appendLast(Object value) {
            append(value);
            commit();
        }

        public void commit() {
            if (done) {
                return;
            }
            done = true;
            System.err.println(LocalDateTime.now().format(TIME) + " " + LEVELS[level] + " [" + name + "] " + text);
        }
    }
}
