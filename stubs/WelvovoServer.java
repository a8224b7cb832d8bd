// Stand-in for the Welvovo quiz server, which can't be had here: a plain http server on
// 127.0.0.1 (port 5000 unless given) with the home page that discovery looks for and an exam page.
// Run it with: java stubs/WelvovoServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WelvovoServer {
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      if (ex.getRequestURI().getPath().equals("/")) {
        send(ex, 200, "<h1>Welvovo Quiz System</h1><a href=\"/examination\">Start the exam</a>");
      } else {
        send(ex, 404, "Not found");
      }
    });
    server.createContext("/examination", ex ->
        send(ex, 200, "<h1>Examination</h1><p>Question 1: 2 + 2 = ?</p>"));
    server.start();
    System.out.println("Welvovo stand-in on http://127.0.0.1:" + port + "/");
  }

  private static void send(HttpExchange ex, int status, String body) throws IOException {
    byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
