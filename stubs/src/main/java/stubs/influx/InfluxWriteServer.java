// Stand-in for an InfluxDB 2 server's write API (not served on this machine): a JDK HttpServer on a
// free port of 127.0.0.1 that takes POST /api/v2/write (line protocol, plain or gzip) and keeps
// what it received, answering 204 as InfluxDB does.
package stubs.influx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class InfluxWriteServer implements AutoCloseable {
  /** One write: its query (org, bucket, precision), Authorization header and lines. */
  public record Write(String query, String authorization, List<String> lines) {
  }

  private final HttpServer server;
  private final List<Write> writes = new ArrayList<>();

  public InfluxWriteServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/v2/write", this::write);
    server.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void write(HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) {
      ex.sendResponseHeaders(405, -1);
      return;
    }
    InputStream in = ex.getRequestBody();
    if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    synchronized (writes) {
      writes.add(new Write(ex.getRequestURI().getQuery(), ex.getRequestHeaders().getFirst("Authorization"),
          body.lines().filter(l -> !l.isBlank()).toList()));
    }
    // Always 204; InfluxDB instead answers 401 for a missing or bad token and 400 for malformed
    // line protocol.
    ex.sendResponseHeaders(204, -1);
    ex.close();
  }

  public List<Write> getWrites() {
    synchronized (writes) {
      return new ArrayList<>(writes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
