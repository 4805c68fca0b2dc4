package stubs.backend;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the SDK's backend: one small HTTP (and websocket) server on 127.0.0.1. Each part of
 * the SDK adds the routes it talks to; every request received is recorded.
 */
public class Backend extends Dispatcher {

    /** Answers a request, or returns null when the request is not its own. */
    public interface Route {
        MockResponse serve(RecordedRequest request) throws Exception;
    }

    public final MockWebServer server = new MockWebServer();
    public final List<RecordedRequest> received = new CopyOnWriteArrayList<>();
    private final List<Route> routes = new CopyOnWriteArrayList<>();

    public Backend add(Route route) {
        routes.add(route);
        return this;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, ending in "/". */
    public String start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server.url("/").toString();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        received.add(request);
        try {
            for (Route route : routes) {
                MockResponse response = route.serve(request);
                if (response != null) {
                    return response;
                }
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }
}
