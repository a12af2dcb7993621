/*
 * Integration tests that run a real PhoneBookServer in a background thread and check its
 * HTTP-style answers, both through PhoneBookClient and over raw sockets. Each test calls start
 * first, which sets server, port and client; the @After method then stops the server and joins the
 * thread, so it relies on start having run. exchange reads length-framed answers over one
 * kept-alive connection, while sendAndClose half-closes the socket and reads until the server
 * closes. These are the two ways the server can end an answer.
 */
package pelmeVio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a real PhoneBookServer on a free port for each test and talks to it
 * through PhoneBookClient or a plain socket.
 */
public
class PhoneBookServerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  PhoneBookServer server;
  Thread thread;
  PhoneBookClient client;
  int port;

  void start(String filename) throws IOException {
    // Port 0 makes the OS pick a free port, and the real port is read back so the client and raw
    // sockets can reach it; a null filename gives the built-in entries seen in
    // startsWithTestEntries.
    server = new PhoneBookServer(0, filename);
    port = server.serverSocket.getLocalPort();
    client = new PhoneBookClient("localhost", port);
    thread = new Thread() {
      public
      void run() {
        try {
          // start() blocks until stop() is called, hence its own thread; the checked IOException
          // is wrapped because run() cannot throw it.
          server.start();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    };
    thread.start();
  }

  @After
  public
  void stopServer() throws InterruptedException {
    server.stop();
    // Waits at most 10 seconds, so a server that never returns fails the assertion instead of
    // hanging the build.
    thread.join(10000);
    assertFalse("start() did not return after stop()", thread.isAlive());
  }

  /** The entries as the client gets them, sorted by name. */
  String entries() throws IOException {
    PhoneBookEntry[] e = client.getEntries();
    String[] s = new String[e.length];
    for (int i = 0; i < e.length; ++i) {
      s[i] = e[i].toString();
    }
    // Sorting makes the comparison independent of the order the server lists entries in, and
    // Arrays.toString yields text like "[alex: 416-555-0100, test: 416-555-1212]".
    Arrays.sort(s);
    return Arrays.toString(s);
  }

  /**
   * Sends the requests one after the other on one connection and returns
   * each answer's status line and body, separated by a newline.
   * Each answer must give its Content-Length, as the connection may be
   * kept alive.
   */
  String[] exchange(String... requests) throws IOException {
    Socket socket = new Socket("localhost", port);
    // A 5 second read timeout turns a missing answer into a SocketTimeoutException rather than a
    // blocked test.
    socket.setSoTimeout(5000);
    BufferedReader in = new BufferedReader(
      new InputStreamReader(socket.getInputStream()));
    String[] answers = new String[requests.length];
    for (int i = 0; i < requests.length; ++i) {
      socket.getOutputStream().write(requests[i].getBytes());
      String status = in.readLine();
      int length = -1;
      String line;
      // Headers end at the first empty line; readLine has already stripped the CRLF.
      while ((line = in.readLine()).length() > 0) {
        if (line.startsWith("Content-Length: ")) {
          // 16 is the length of the "Content-Length: " prefix, so only the number is parsed.
          length = Integer.parseInt(line.substring(16));
        }
      }
      assertTrue("no Content-Length: " + status, length >= 0);
      char[] body = new char[length];
      // read may return fewer chars than asked, so it loops, advancing n until the whole body is
      // filled.
      for (int n = 0; n < length; n += in.read(body, n, length - n));
      answers[i] = status + '\n' + new String(body);
    }
    socket.close();
    return answers;
  }

  /**
   * Sends the data, ends the stream and returns all that the server sends
   * before it closes the connection.
   */
  String sendAndClose(String data) throws IOException {
    Socket socket = new Socket("localhost", port);
    socket.setSoTimeout(5000);
    socket.getOutputStream().write(data.getBytes());
    // Ending the output tells the server the client's stream is over, and readAllBytes then
    // returns only once the server closes its side.
    socket.shutdownOutput();
    String answer = new String(socket.getInputStream().readAllBytes());
    socket.close();
    return answer;
  }

  String get(String requestUri) throws IOException {
    return exchange("GET " + requestUri + " HTTP/1.1\r\n\r\n")[0];
  }

  @Test
  public
  void startsWithTestEntries() throws IOException {
    start(null);
    assertEquals("[alex: 416-555-0100, test: 416-555-1212]", entries());
  }

  @Test
  public
  void startsWithEntriesOfFile() throws IOException {
    File file = folder.newFile("phones.properties");
    FileWriter writer = new FileWriter(file);
    // Properties format, one name=phone pair per line.
    writer.write("ann=416-555-0111\nben=416-555-0122\n");
    writer.close();
    start(file.getPath());
    assertEquals("[ann: 416-555-0111, ben: 416-555-0122]", entries());
  }

  @Test
  public
  void looksUpEntries() throws IOException {
    start(null);
    PhoneBookEntry e = client.getEntry("alex");
    assertEquals("alex", e.name);
    assertEquals("416-555-0100", e.phone);
    try {
      client.getEntry("nobody");
      fail("a missing name must throw");
    } catch (IOException expected) {
    }
    // an answer without Content-Length ends when the connection closes
    final ServerSocket other = new ServerSocket(0);
    new Thread() {
      public
      void run() {
        try {
          Socket socket = other.accept();
          BufferedReader in = new BufferedReader(
            new InputStreamReader(socket.getInputStream()));
          while (in.readLine().length() > 0);
          // Writes a status line and an empty header block, so the client has no length and must
          // read the body until the close below.
          socket.getOutputStream().write(
            "HTTP/1.1 200 OK\r\n\r\nann=416-555-0111".getBytes());
          socket.close();
        } catch (IOException e) {
        }
      }
    }.start();
    assertEquals("ann: 416-555-0111", new PhoneBookClient("localhost",
      other.getLocalPort()).getEntry("ann").toString());
    other.close();
  }

  @Test
  public
  void updatesEntries() throws IOException {
    start(null);
    client.updateEntry(new PhoneBookEntry("bob", "416-555-0199"));
    client.updateEntry(new PhoneBookEntry("alex", "416-555-0101"));
    assertEquals("[alex: 416-555-0101, bob: 416-555-0199, "
      + "test: 416-555-1212]", entries());
    assertEquals("bob: 416-555-0199", client.getEntry("bob").toString());
    // The name holds a percent-encoded multibyte UTF-8 sequence, so the body has more bytes than
    // chars.
    String answer = sendAndClose(
      "GET /update?name=jos%C3%A9&phone=416-555-0144 HTTP/1.1\r\n\r\n");
    String body = answer.substring(answer.indexOf("\r\n\r\n") + 4);
    // Content-Length must match the body's byte count, not its char count.
    assertTrue(answer.contains("Content-Length: " + body.getBytes().length
      + "\r\n"));
    // An update without a phone yields a 500 whose body starts with the exception's class name.
    assertTrue(get("/update?name=bob").startsWith("HTTP/1.1 500 Server error\n"
      + "java.lang.StringIndexOutOfBoundsException"));
  }

  @Test
  public
  void removesEntries() throws IOException {
    start(null);
    client.removeEntry(new PhoneBookEntry("test", "416-555-1212"));
    assertEquals(1, client.getEntryCount());
    assertEquals("[alex: 416-555-0100]", entries());
  }

  @Test
  public
  void countsEntriesAndGivesInfo() throws IOException {
    start(null);
    assertEquals("HTTP/1.1 200 OK\n2 entries", get("/count"));
    // Directory info is the server class name, '@' and the listening port.
    assertEquals(PhoneBookServer.class.getName() + '@' + port,
      client.getDirectoryInfo());
  }

  @Test
  public
  void answersErrors() throws IOException {
    start(null);
    assertEquals("HTTP/1.1 404 Not found\n/nope", get("/nope"));
    // Only GET is handled; other methods get 501 with an empty body.
    assertEquals("HTTP/1.1 501 Not implemented\n",
      exchange("POST / HTTP/1.1\r\n\r\n")[0]);
    assertEquals("HTTP/1.1 400 Bad request\n", get("/lookup?name="));
    assertEquals("HTTP/1.1 400 Bad request\n", get("/lookup"));
    // A trailing '%' without two hex digits is a malformed escape, rejected like the empty or
    // missing name above.
    assertEquals("HTTP/1.1 400 Bad request\n", get("/lookup?name=50%"));
    // A request line lacking the HTTP version is also a bad request.
    assertEquals("HTTP/1.1 400 Bad request\n", exchange("GET /\r\n\r\n")[0]);
  }

  @Test
  public
  void answersTwoRequestsOnOneConnection() throws IOException {
    start(null);
    // The first request keeps the connection open and the second asks to close it, so both answers
    // arrive on one socket.
    String[] answers = exchange(
      "GET /count HTTP/1.1\r\nConnection: Keep-Alive\r\n\r\n",
      "GET /lookup?name=test HTTP/1.1\r\nConnection: Close\r\n\r\n");
    assertEquals("HTTP/1.1 200 OK\n2 entries", answers[0]);
    assertEquals("HTTP/1.1 200 OK\ntest=416-555-1212", answers[1]);
    // the server closes when the client's stream ends
    assertTrue(sendAndClose("GET /count HTTP/1.1\r\n"
      + "Connection: Keep-Alive\r\n\r\n").endsWith("2 entries"));
    // Even a request whose headers never reach the empty line is answered once the client's stream
    // ends.
    assertTrue(sendAndClose("GET /count HTTP/1.1\r\n").endsWith("2 entries"));
  }

}
