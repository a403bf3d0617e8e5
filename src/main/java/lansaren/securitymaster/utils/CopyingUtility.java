/*
 * Command-line tool that copies every stream from a source TimeBase into a target TimeBase. It
 * parses -s and -t URLs and opens both databases. It then deletes each target stream whose key
 * does not end in '#'. Next it recreates each source stream, again skipping '#' keys, under the
 * same key with the source's stream options. Finally it sends all of that stream's messages
 * through a loader.
 */
package lansaren.securitymaster.utils;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.LoadingOptions;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.qsrv.hf.tickdb.pub.TickStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CopyingUtility {
    private static final Log LOGGER = LogFactory.getLog(CopyingUtility.class);

    private static final Options OPTIONS = new Options()
            .addOption("s", "source", true, "url of source TimeBase to copy from")
            .addOption("t", "target", true, "url of target TimeBase to copy in")
            .addOption("h", "help", false, "prints help");

    private static CommandLine parse(String[] args) {
        DefaultParser parser = new DefaultParser();
        try {
            return parser.parse(OPTIONS, args);
        } catch (ParseException exc) {
            printHelp();
            // A parse failure prints usage and aborts with an unchecked exception that carries no
            // message.
            throw new RuntimeException();
        }
    }

    private static void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("SmDbSchemaGenerator", OPTIONS);
    }

    public static void main(String[] args) {
        CommandLine line = parse(args);

        if (line.hasOption('h')) {
            printHelp();
            // Asking for help exits with status 1, the same status as a usage error.
            System.exit(1);
        }

        // Both URLs are required; if either is missing, usage is printed and the process exits.
        if (!line.hasOption('s') || !line.hasOption('t')) {
            printHelp();
            System.exit(1);
        }

        String fromUrl = line.getOptionValue('s');
        String toUrl = line.getOptionValue('t');

        try (DXTickDB from = TickDBFactory.createFromUrl(fromUrl);
             DXTickDB to = TickDBFactory.createFromUrl(toUrl)) {
            LOGGER.info("started copying streams from %s to %s").with(fromUrl).with(toUrl);

            from.open(true);
            to.open(false);

            // The target is cleared before copying, so each copied stream is created fresh rather
            // than merged into an older one.
            for (DXTickStream s : to.listStreams()) {
                // Streams whose key ends with '#' are left untouched
                if (s.getKey().endsWith("#"))
                    continue;

                LOGGER.info("deleting stream %s in target").with(s.getKey());
                s.delete();
            }

            for (DXTickStream fromStream : from.listStreams()) {

                if (fromStream.getKey().endsWith("#"))
                    continue;

                LOGGER.info("copying stream %s from source to target").with(fromStream.getKey());

                // The new stream takes the source stream's key and options.
                DXTickStream toStream = to.createStream(fromStream.getKey(), fromStream.getStreamOptions());

                try (
                        TickCursor cursor = from.select(Long.MIN_VALUE, new SelectionOptions(true, false), null, null, new TickStream[]{fromStream});
                        TickLoader loader = toStream.createLoader(new LoadingOptions(true))
                ) {
                    // Messages are forwarded one at a time in cursor order.
                    while (cursor.next())
                        loader.send(cursor.getMessage());
                }
            }
        }
    }

}
