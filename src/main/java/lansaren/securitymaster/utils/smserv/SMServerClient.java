/*
 * Implements SMInfoSource with HTTP GET requests to a security-master server whose endpoint URLs
 * come from ServerConfig. Each query method builds a parameter map or takes a Filter and calls one
 * of the getData overloads. getData appends the URL-encoded parameters plus @dataEncoding and
 * @version, then sendRequest blocks on the shared async HTTP client and parses a 200 body as a
 * JsonArray. A 404 body is read as an ErrorMessage and becomes an unknown-symbol or unknown-vendor
 * exception. Listed status codes and failures to reach the host become TemporaryRequestFailure,
 * and any other failure becomes RequestFailedException. close releases the single client that
 * every call uses.
 */
package lansaren.securitymaster.utils.smserv;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.securitymaster.config.ApiConfiguration;
import lansaren.securitymaster.config.ServerConfig;
import lansaren.securitymaster.messages.metadata.Version;
import lansaren.securitymaster.utils.Filter;
import lansaren.securitymaster.utils.smserv.exceptions.RequestFailedException;
import lansaren.securitymaster.utils.smserv.exceptions.TemporaryRequestFailure;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownSymbolException;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownVendorException;
import lansaren.util.collections.generated.IntegerHashSet;
import lansaren.util.collections.generated.ObjectToObjectHashMap;

import java.io.Closeable;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadFactory;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Response;

public class SMServerClient implements Closeable, AutoCloseable, SMInfoSource {
    /**
     * A non-200 status other than 404 that is in this set makes sendRequest throw
     * TemporaryRequestFailure instead of RequestFailedException; for example 503 is temporary and
     * 400 is not.
     */
    protected final static IntegerHashSet TEMPORARY_ERROR_CODES = new IntegerHashSet(new int[]{408, 499, 500, 502, 503, 504, 521, 522, 524});
    private final AsyncHttpClient client;
    private final ServerConfig config;
    private final Gson gson = new Gson();
    private final static String MESSAGES_VERSION = Version.getVersion();
    private final static Log LOGGER = LogFactory.getLog(SMServerClient.class);
    /**
     * Every SMInfoSource method uses this encoding; only getInstruments lets the caller choose
     * one.
     */
    private final static DataEncoding DEFAULT_DATA_ENCODING = DataEncoding.NATIVE;

    /**
     * Sets the client's shutdown quiet period and timeout to zero.
     */
    static DefaultAsyncHttpClientConfig.Builder getBuilder() {
        return Dsl.config()
                .setShutdownQuietPeriod(0)
                .setShutdownTimeout(0);
    }

    public SMServerClient(ApiConfiguration config) {
        this.config = config.smServer;
        client = Dsl.asyncHttpClient(getBuilder());
    }

    /**
     * A null threadFactory falls back to the client's default thread setup.
     */
    public SMServerClient(ApiConfiguration config, ThreadFactory threadFactory) {
        this.config = config.smServer;
        if (threadFactory != null)
            client = Dsl.asyncHttpClient(getBuilder().setThreadFactory(threadFactory));
        else
            client = Dsl.asyncHttpClient(getBuilder());
    }

    public SMServerClient(ServerConfig config) {
        this.config = config;
        client = Dsl.asyncHttpClient(getBuilder());
    }

    @Override
    public JsonArray getCurrencyInfo() {
        // These endpoints name no vendor or symbol, yet getData declares both exceptions. They are
        // wrapped in RuntimeException to fit the interface signature, which declares neither.
        try {
            return getData(config.getCurrencyInfo(), null, DEFAULT_DATA_ENCODING);
        } catch (UnknownVendorException | UnknownSymbolException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public JsonArray getCurrencyInfo(Filter filter) {
        try {
            // The Filter comes first here, which selects the Filter overload of getData.
            return getData(filter, config.getCurrencyInfo(), DEFAULT_DATA_ENCODING);
        } catch (UnknownVendorException | UnknownSymbolException exc) {
            throw new RuntimeException(exc);
        }
    }


    @Override
    public JsonArray getVendors() {
        try {
            return getData(config.getVendors(), null, DEFAULT_DATA_ENCODING);
        } catch (UnknownVendorException | UnknownSymbolException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public JsonArray getSymbols() {
        try {
            return getData(config.getSymbols(), null, DEFAULT_DATA_ENCODING);
        } catch (UnknownVendorException | UnknownSymbolException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public JsonArray getSymbols(String vendorId) throws UnknownVendorException {
        try {
            return getData(config.getSymbols(vendorId), null, DEFAULT_DATA_ENCODING);
        } catch (UnknownSymbolException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public JsonArray getSymbols(Filter filter) {
        try {
            return getData(filter, config.getSymbols(), DEFAULT_DATA_ENCODING);
        } catch (UnknownVendorException | UnknownSymbolException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public JsonArray getSymbol(String symbol) throws UnknownSymbolException {
        try {
            ObjectToObjectHashMap<String, String> map = new ObjectToObjectHashMap<>();
            map.put("symbol", symbol);
            return getData(config.getSymbols(), map, DEFAULT_DATA_ENCODING);
        } catch (UnknownVendorException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public JsonArray getSymbol(String vendorId, String symbol) throws UnknownSymbolException, UnknownVendorException {
        ObjectToObjectHashMap<String, String> map = new ObjectToObjectHashMap<>();
        map.put("symbol", symbol);
        return getData(config.getSymbols(vendorId), map, DEFAULT_DATA_ENCODING);
    }

    @Override
    public JsonArray getSymbols(String vendorId, Collection<CharSequence> symbols) throws UnknownVendorException {
        try {
            ObjectToObjectHashMap<String, String> map = new ObjectToObjectHashMap<>();
            // Symbols are sent as one comma-separated value, for example [A, B] gives symbol=A,B
            // (URL-encoded). An empty collection sends symbol= with no value.
            map.put("symbol", String.join(",", symbols));
            return getData(config.getSymbols(vendorId), map, DEFAULT_DATA_ENCODING);
        } catch (UnknownSymbolException exc) {
            throw new RuntimeException(exc);
        }
    }
    
    @Override
    public JsonArray getSymbols(String[] symbols) {
        try {
            ObjectToObjectHashMap<String, String> map = new ObjectToObjectHashMap<>();
            map.put("symbol", String.join(",", symbols));
            return getData(config.getSymbols(), map, DEFAULT_DATA_ENCODING);
        } catch (UnknownVendorException | UnknownSymbolException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    public JsonArray getSymbols(String vendorId, String[] symbols) throws UnknownVendorException {
        try {
            ObjectToObjectHashMap<String, String> map = new ObjectToObjectHashMap<>();
            map.put("symbol", String.join(",", symbols));
            return getData(config.getSymbols(vendorId), map, DEFAULT_DATA_ENCODING);
        } catch (UnknownSymbolException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * The caller supplies the parameters and encoding. Null params are allowed, because getData
     * then uses an empty map.
     */
    public JsonArray getInstruments(ObjectToObjectHashMap<String, String> params, DataEncoding encoding) {
        try {
            return getData(config.getInstruments(), params, encoding);
        } catch (UnknownVendorException | UnknownSymbolException exc) {
            throw new RuntimeException(exc);
        }
    }


    public JsonArray getData(String url,
                             ObjectToObjectHashMap<String, String> params,
                             DataEncoding encoding) throws UnknownSymbolException, UnknownVendorException {
        if (params == null)
            params = new ObjectToObjectHashMap<>();
        StringBuilder requestUrlBuilder = new StringBuilder();
        requestUrlBuilder.append(url).append("?");
        for (String key : params.keysToArray(new String[0])) {
            requestUrlBuilder.append(key)
                    .append('=')
                    .append(URLEncoder.encode(params.get(key, ""), StandardCharsets.UTF_8)).append('&');
        }
        // Encoding and version are appended after the parameters, so every request carries both
        // even with no parameters, and the URL always ends in '&'.
        appendEncoding(requestUrlBuilder, encoding);
        appendVersion(requestUrlBuilder);
        String requestUrl = requestUrlBuilder.toString();
        return sendRequest(requestUrl);
    }

    /**
     * The filter must be non-null. Each key's values are joined with commas into one parameter,
     * which is URL-encoded like the values of the other overload.
     */
    public JsonArray getData(Filter filter, String url, DataEncoding encoding) throws UnknownSymbolException, UnknownVendorException {
        StringBuilder requestUrlBuilder = new StringBuilder();
        requestUrlBuilder.append(url).append("?");
        for (String key : filter.keys()) {
            requestUrlBuilder.append(key)
                    .append('=')
                    .append(URLEncoder.encode(String.join(",", filter.get(key, null)), StandardCharsets.UTF_8))
                    .append('&');
        }
        appendEncoding(requestUrlBuilder, encoding);
        appendVersion(requestUrlBuilder);
        String requestUrl = requestUrlBuilder.toString();
        return sendRequest(requestUrl);
    }

    /**
     * The encoding is written through its toString, which gives NATIVE or STANDARD.
     */
    private void appendEncoding(StringBuilder sb, DataEncoding encoding) {
        sb.append("@dataEncoding=").append(encoding).append('&');
    }
    private void appendVersion(StringBuilder sb) {
        sb.append("@version=").append(MESSAGES_VERSION).append('&');
    }

    private JsonArray sendRequest(String url) throws UnknownSymbolException, UnknownVendorException {
        try {
            if (LOGGER.isTraceEnabled()) {
                logRequest(url);
            }
            long startTime = System.currentTimeMillis();
            // get() blocks the calling thread until the response arrives. Transport failures
            // arrive wrapped in an ExecutionException.
            Response response = client.prepareGet(url).execute().get();
            long endTime = System.currentTimeMillis();
            if (LOGGER.isTraceEnabled()) {
                logRequestTime(url, endTime-startTime);
            }

            int statusCode = response.getStatusCode();
            if (statusCode != 200) {
                if (statusCode == 404) {
                    try {
                        // If the 404 body is not valid JSON, the JsonSyntaxException handler below
                        // turns it into RequestFailedException with status 404.
                        ErrorMessage errorMessage = gson.fromJson(response.getResponseBody(), ErrorMessage.class);
                        // An empty body gives no message; it and a missing errorType count as OTHER.
                        switch (errorMessage == null || errorMessage.getErrorType() == null ? ErrorType.OTHER : errorMessage.getErrorType()) {
                            case UNKNOWN_SYMBOL:
                                throw new UnknownSymbolException(errorMessage.getVendor(), errorMessage.getSymbol());
                            case UNKNOWN_VENDOR:
                                throw new UnknownVendorException(errorMessage.getVendor());
                            case OTHER:
                            default:
                                String message = String.format("Bad request to %s", url);
                                throw new RequestFailedException(statusCode, message);
                        }
                    } catch (JsonSyntaxException exc) {
                        String message = String.format("Bad request to %s", url);
                        throw new RequestFailedException(statusCode, message);
                    }
                } else {
                    String message = String.format("Bad request to %s", url);
                    if (TEMPORARY_ERROR_CODES.contains(statusCode)) {
                        throw new TemporaryRequestFailure(statusCode, message);
                    } else {
                        throw new RequestFailedException(statusCode, message);
                    }
                }
            } else {
                // A 200 body that parses to anything other than a JSON array fails this cast with
                // ClassCastException.
                return (JsonArray) JsonParser.parseString(response.getResponseBody());
            }
        } catch (InterruptedException exc) {
            // Restores the interrupt flag cleared by the blocking get, so code further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new RequestFailedException(exc);
        } catch (ExecutionException exc) {
            // An unknown host and a failed connection are treated as temporary. Any other cause is
            // wrapped together with its ExecutionException.
            Throwable cause = exc.getCause();
            if (cause instanceof UnknownHostException)
                throw new TemporaryRequestFailure(cause);
            if (cause instanceof ConnectException)
                throw new TemporaryRequestFailure(cause);
            throw new RequestFailedException(exc);
        }
    }

    private static void logRequest(String url) {
        LOGGER.trace("getting data from %s").with(url);
    }

    private static void logRequestTime(String url, long time) {
        // Dividing the time by 1000d converts milliseconds to seconds, so 1234 ms becomes 1.234
        // before formatting.
        LOGGER.trace().append("Request to ").append(url).append(" took ").append(time / 1000d, 2).append(" seconds.").commit();
    }

    @Override
    public void close() throws IOException {
        // Shuts down the shared HTTP client, after which no request on this instance can be sent.
        client.close();
    }
}
