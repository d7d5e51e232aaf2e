/*
 * Runs a JDK HttpServer on a free loopback port so a test can register fixed or custom responses
 * per path and build URLs to them; try-with-resources stops it.
 */
package com.mivorio.dev920356.app1061173;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1 that a test starts for itself. */
public final class TestServer implements AutoCloseable {
  private final HttpServer server;

  public TestServer() throws IOException {
    // Port 0 lets the OS pick a free port, which url reads back; a backlog of 0 means the system
    // default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Serves {@code body} at {@code path} with the given status and content type. */
  public TestServer serve(String path, int status, String type, byte[] body) {
    return handle(path, exchange -> send(exchange, status, type, body));
  }

  public TestServer handle(String path, HttpHandler handler) {
    server.createContext(path, handler);
    return this;
  }

  public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    // A length of -1 tells HttpServer there is no body, because 0 would mean chunked; a 5-byte
    // body sends 5.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
