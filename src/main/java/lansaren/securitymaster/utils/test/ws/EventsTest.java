/*
 * Command-line load test that opens a given number of websocket connections to the server's
 * /ws/v1/events and times how long each takes to receive a fixed number of text messages. The
 * constructor creates shared HTTP clients and reads the per-connection message count from
 * /tests/events. run starts one TestTask per connection. The tasks, a progress thread and the
 * calling thread all meet at a barrier so the connections start together. Once every task has
 * counted down the shared latch, run writes one CSV row per connection.
 */
package lansaren.securitymaster.utils.test.ws;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Response;
import org.asynchttpclient.ws.WebSocket;
import org.asynchttpclient.ws.WebSocketListener;
import org.asynchttpclient.ws.WebSocketUpgradeHandler;

public class EventsTest implements Runnable, Closeable, AutoCloseable {

    /**
     * main requires ws, o and s together; h alone prints help and exits.
     */
    private static final Options OPTIONS = new Options()
            .addOption("ws", "websockets", true, "integer, number of websocket connections")
	        .addOption("o", "output", true, "path to output csv file")
            .addOption("s", "server", true, "server host and port in format 'host:port'")
            .addOption("h", "help", false, "prints help");

    private static final Log LOGGER = LogFactory.getLog(EventsTest.class);
    private final int wsNumber;
    /**
     * Counted down once by each TestTask, whether it succeeds or fails; run waits on it before
     * writing results.
     */
    private final CountDownLatch latch;
    private final Clients clients;
    private final String server;
    /**
     * Filled concurrently by TestTasks, so additions synchronize on the list itself.
     */
    private final List<EventsClient> results = new LinkedList<>();
    /**
     * Barrier parties: one per connection task, plus the progress thread, plus the thread calling
     * run.
     */
    private final CyclicBarrier gate;
    private final int messages;
    private final ThreadPoolExecutor executor;
    private final Path output;

    public EventsTest(int wsNumber, String server, Path output) throws ExecutionException, InterruptedException, IOException {
	    this.server = server;
	    this.wsNumber = wsNumber;
        clients = new Clients(wsNumber);
	    this.output = output;
	    // Fixed pool of wsNumber threads with an unbounded queue. Every task must be running at
	    // once, because each one blocks at the gate until all parties arrive. A queued task could
	    // never reach it.
	    executor = new ThreadPoolExecutor(wsNumber, wsNumber, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
	    latch = new CountDownLatch(wsNumber);
	    gate = new CyclicBarrier(wsNumber + 2);
	    // The per-connection message count is fetched once from /tests/events. A non-200 status or
	    // a non-integer body makes the constructor fail, after closing the clients.
	    try {
		    messages = Integer.parseInt(
		    	    	clients.get(0)
					    .prepareGet(String.format("http://%s/tests/events", server))
					    .execute(new AsyncCompletionHandler<String>() {
	
						    @Override
						    public String onCompleted(Response response) throws Exception {
							    if (response.getStatusCode() == 200) {
								    return response.getResponseBody();
							    } else {
								    throw new RuntimeException(response.getStatusText());
							    }
						    }
					    })
					    .get());
	    } catch (Exception e) {
		    clients.close();
		    throw e;
	    }
    }

    @Override
    public void run() {
	    LOGGER.info("Starting test execution.");
	    // Each task blocks at the gate straight away, so no connection opens before all tasks are
	    // waiting.
	    for (int i = 0; i < this.wsNumber; i++)
		    executor.execute(new TestTask(i));

	    try {
		    // The progress thread joins the gate, then logs every 3 seconds until the executor is
		    // shut down. For example, with 10 connections and a latch count of 4, it logs 4
		    // running and 6 finished.
		    new Thread(() -> {
			    try {
				    gate.await();
			    } catch (InterruptedException | BrokenBarrierException e1) {
				    e1.printStackTrace();
			    }
			    while (!executor.isShutdown()) {
				    LOGGER.info("Running %s connections, finished %s connections.")
						    .with(latch.getCount())
						    .with(wsNumber - latch.getCount());
				    try {
					    Thread.sleep(3000);
				    } catch (InterruptedException e1) {
					    e1.printStackTrace();
				    }
			    }
		    }).start();
		    // The calling thread is the last party, which releases the tasks and the progress
		    // thread together.
		    gate.await();
		    latch.await();
		    executor.shutdown();
		    // Runs only after every task has added its EventsClient and counted down, so results
		    // no longer changes while being written.
		    writeResultsToCsv();
	    } catch (InterruptedException | BrokenBarrierException | IOException e) {
		    e.printStackTrace();
	    }
    }

	private void writeResultsToCsv() throws IOException {
		// The column order must match the values from EventsClient.getRecord.
		String []headers = new String[] {"start", "end", "speed_bytes", "speed_msgs", "msgs"};
		try (FileWriter writer = new FileWriter(output.toFile());
		     CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(headers));
		) {

			// A failure to print one row is reported, and the remaining rows are still attempted.
			results.forEach(x -> {
				try {
					printer.printRecord(x.getRecord());
				} catch (IOException e) {
					e.printStackTrace();
				}
			});

		}
	}

	@Override
    public void close() throws IOException {
        clients.close();
    }

    /**
     * Per-connection statistics. start and end stay at -1 until the socket opens and the last
     * expected message arrives.
     */
    private class EventsClient implements WebSocketListener {

        private AtomicInteger count = new AtomicInteger(0);
        private long start = -1;
        private long end = -1;
        private AtomicLong bytes = new AtomicLong(0L);
        private WebSocket session;
        private CountDownLatch clientLatch = new CountDownLatch(1);

        public void onOpen(WebSocket websocket) {
            start = System.currentTimeMillis();
            session = websocket;
        }

        // A socket closed or failed before all messages arrived releases its task too.
        public void onClose(WebSocket websocket, int code, String reason) {
            clientLatch.countDown();
        }

        public void onError(Throwable t) {
            t.printStackTrace();
            clientLatch.countDown();
        }

        @Override
        public void onTextFrame(String payload, boolean finalFragment, int rsv) {
            // Frames beyond the expected count are ignored, so bytes covers exactly the counted
            // messages.
            if (count.get() < messages) {
                bytes.addAndGet(payload.getBytes(StandardCharsets.UTF_8).length);
                // Only the frame that brings the count to exactly messages records end, sends the
                // close frame and releases the waiting task.
                if (count.incrementAndGet() == messages) {
                    end = System.currentTimeMillis();
                    session.sendCloseFrame();
                    clientLatch.countDown();
                }
            }
        }

	    /**
	     * Bytes per second. For example, 500000 bytes over 2000 ms gives 250000.0. It is -1 if the
	     * connection never opened or did not receive every message.
	     */
	    double getSpeedBytes() {
	        if (end == -1 || start == -1)
	    	    return -1;
		    return bytes.get() * 1000. / (end - start);
	    }

	    double getSpeedMessages() {
		    if (end == -1 || start == -1)
			    return -1;
		    // Uses the expected count, since end is set only when that many messages arrived. For
		    // example, 1000 messages over 4000 ms gives 250.0.
		    return messages * 1000. / (end - start);
	    }

	    /**
	     * The msgs column holds the expected count, not the number received.
	     */
	    Object[] getRecord() {
	        return new String[] {
			        Long.toString(start),
			        Long.toString(end),
			        Double.toString(getSpeedBytes()),
			        Double.toString(getSpeedMessages()),
			        Integer.toString(messages)
	        };
	    }
    }

    /**
     * One AsyncHttpClient is shared by up to CONNECTIONS_PER_CLIENT (50) connections; connection i
     * uses client i / CONNECTIONS_PER_CLIENT.
     */
    private class Clients implements Closeable, AutoCloseable {

	    private static final int CONNECTIONS_PER_CLIENT = 50;
	    private final int clientCount;
        private final ArrayList<AsyncHttpClient> clients = new ArrayList<>();

        Clients(int wsNumber) {
        	int remainder = wsNumber % CONNECTIONS_PER_CLIENT;
        	// Ceiling of wsNumber / CONNECTIONS_PER_CLIENT, e.g. 120 connections need 3 clients and
        	// 100 need 2.
        	clientCount = remainder == 0 ? wsNumber / CONNECTIONS_PER_CLIENT : wsNumber / CONNECTIONS_PER_CLIENT + 1;

            for (int i = 0; i < clientCount; i++)
            	clients.add(Dsl.asyncHttpClient());
        }

        AsyncHttpClient get(int i) {
	    	return clients.get(i / CONNECTIONS_PER_CLIENT);
	    }

        @Override
        public void close() throws IOException {
            // Closes every client, including those shared by several connections.
            for (AsyncHttpClient client : clients)
                client.close();
        }
    }

    /**
     * i selects the shared client through Clients.get.
     */
    private class TestTask implements Runnable {

        private final int i;

        public TestTask(int i) {
            this.i = i;
        }

        @Override
        public void run() {
            try {
                try {
                    // If the barrier breaks, the task still goes on to connect.
                    gate.await();
                } catch (InterruptedException | BrokenBarrierException e) {
                    e.printStackTrace();
                }
                WebSocketUpgradeHandler.Builder upgradeHandlerBuilder = new WebSocketUpgradeHandler.Builder();
                EventsClient eventsClient = new EventsClient();
                synchronized (results) {
                    results.add(eventsClient);
                }
                WebSocketUpgradeHandler wsHandler = upgradeHandlerBuilder.addWebSocketListener(eventsClient).build();
                try {
                    // The first get blocks until the websocket upgrade completes or fails (10 s
                    // request timeout). clientLatch then waits until all messages arrive, or the
                    // socket closes or errors.
                    clients.get(i)
                            .prepareGet(String.format("ws://%s/ws/v1/events", server))
		                    .setRequestTimeout(10_000)
                            .execute(wsHandler)
                            .get();
                    eventsClient.clientLatch.await();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            } finally {
                // Counted down even after failures; otherwise run would wait on the latch forever.
                latch.countDown();
            }
        }
    }

    private static void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(EventsTest.class.getSimpleName(), OPTIONS);
    }

    /**
     * Invalid arguments print the help text and end in a RuntimeException.
     */
    private static CommandLine parse(String[] args) {
        DefaultParser parser = new DefaultParser();
        try {
            return parser.parse(OPTIONS, args);
        } catch (ParseException exc) {
            printHelp();
            throw new RuntimeException();
        }
    }

    public static void main(String[] args) throws IOException, ExecutionException, InterruptedException {
        CommandLine cmd = parse(args);
        // Help takes priority and exits with status 0 before the other options are checked.
        if (cmd.hasOption("h")) {
            printHelp();
            System.exit(0);
        }
        if (!(cmd.hasOption("o") && cmd.hasOption("s") && cmd.hasOption("ws"))) {
            LOGGER.error("All options must be defined.");
            printHelp();
            System.exit(1);
        }
        int wsNumber = Integer.parseInt(cmd.getOptionValue("ws"));
        String server = cmd.getOptionValue("s");
	    Path output = Paths.get(cmd.getOptionValue("o"));
	    // try-with-resources closes the HTTP clients after run returns.
	    try (EventsTest test = new EventsTest(wsNumber, server, output)) {
		    test.run();
	    } catch (ExecutionException | RuntimeException e) {
		    // Ends with status 1, as a missing option does.
		    e.printStackTrace();
		    System.exit(1);
	    }
    }
}
