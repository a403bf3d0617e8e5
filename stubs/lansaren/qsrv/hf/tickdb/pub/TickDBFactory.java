/*
 * Stand-in for the tick database client (which can't be had): gives the database of a URL. Each
 * URL's database is a folder (named after host and port) under the folder the system property
 * timebase.stub.dir names, by default timebase-stub in java.io.tmpdir.
 */
package lansaren.qsrv.hf.tickdb.pub;

import java.io.File;

public final class TickDBFactory {
    public static final String DIR_PROPERTY = "timebase.stub.dir";

    private TickDBFactory() {
    }

    /** The database of the URL, not yet open. */
    public static DXTickDB createFromUrl(String url) {
        return new DXTickDB(url, folderOf(url));
    }

    public static DXTickDB openFromUrl(String url, boolean readOnly) {
        DXTickDB db = createFromUrl(url);
        db.open(readOnly);
        return db;
    }

    private static File folderOf(String url) {
        String base = System.getProperty(DIR_PROPERTY);
        if (base == null || base.isEmpty()) {
            base = new File(System.getProperty("java.io.tmpdir"), "timebase-stub").getPath();
        }
        String name = url.contains("://") ? url.substring(url.indexOf("://") + 3) : url;
        name = name.replaceAll("/+$", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(base, name.isEmpty() ? "default" : name);
    }
}
