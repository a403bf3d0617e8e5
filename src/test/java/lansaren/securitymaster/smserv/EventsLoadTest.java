/*
 * Runs the websocket load test EventsTest against the test server and checks its CSV report. The
 * report holds a header and one row per connection, with start and end times, byte and message
 * speeds, and the message count.
 */
package lansaren.securitymaster.smserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import lansaren.securitymaster.utils.test.ws.EventsTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

// Runs the websocket load test EventsTest against the security-master server stand-in.
public class EventsLoadTest extends ServerTestBase {

    @Test
    public void writesOneRowPerConnection() throws Exception {
        Path out = tmp.getRoot().toPath().resolve("out.csv");
        // The try block closes the test before the file is read; 3 connections give 4 lines.
        try (EventsTest test = new EventsTest(3, "localhost:" + server.port(), out)) {
            test.run();
        }
        List<String> lines = Files.readAllLines(out);
        assertEquals("start,end,speed_bytes,speed_msgs,msgs", lines.get(0));
        assertEquals(4, lines.size());
        for (String line : lines.subList(1, 4)) {
            String[] cells = line.split(",");
            assertTrue(line, Long.parseLong(cells[0]) > 0 && Long.parseLong(cells[1]) >= Long.parseLong(cells[0]));
            // A speed of -1.0 is not accepted, and each connection must report 10 messages.
            assertNotEquals(line, "-1.0", cells[2]);
            assertNotEquals(line, "-1.0", cells[3]);
            assertEquals("10", cells[4]);
        }
    }

    @Test
    public void endsWhenTheServerClosesBeforeAllEvents() throws Exception {
        Path out = tmp.getRoot().toPath().resolve("out.csv");
        try (EventsTest test = new EventsTest(2, "localhost:" + server.port(), out)) {
            // Emptying the events data after setup means the server sends no events, so the
            // connections wait until the server closes.
            Files.writeString(data.resolve("events.json"), "[]");
            Thread run = new Thread(test);
            run.start();
            Thread.sleep(2000);
            server.close();
            // The run thread gets 30 seconds to end after the server closes; if it is still alive,
            // it hung.
            run.join(30_000);
            assertFalse(run.isAlive());
        }
        List<String> lines = Files.readAllLines(out);
        assertEquals(3, lines.size());
        // A connection that ends before all events arrive reports -1 as its end time.
        assertEquals("-1", lines.get(1).split(",")[1]);
    }
}
