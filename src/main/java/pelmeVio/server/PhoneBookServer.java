package pelmeVio.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

public
class PhoneBookServer {

  static final String CRLF = "\r\n";
  static final String TEXTPLAIN = "text/plain";
  static final String HEADER = "Properties file for " + 
    PhoneBookServer.class.getName();
  
  static final int LOG_TRIM_LENGTH = 64;

  Properties properties = new Properties();
  PrintStream logStream = System.out;

  ServerSocket serverSocket;
  volatile boolean run;

  public static
  void main(String[] args) {
    try {
      if (args.length == 1) {
        new PhoneBookServer(Integer.parseInt(args[0]), null).start();
      } else {
        new PhoneBookServer(Integer.parseInt(args[0]), args[1]).start();
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      System.err.println("Usage: java " + PhoneBookServer.class.getName() 
        + " port [filename]");
    } catch (NumberFormatException nfe) {
      System.err.println("Invalid port: " + args[0]);
    } catch (IOException ioe) {
      System.err.println("Error starting server: " + ioe);
    }
  }

  /**
   * Creates a Server with the given TCP <code>port</code>.
   * Loads the initial phone book entries from the given properties file.
   * If no filename is given, two test entries are used.
   */
  public
  PhoneBookServer(int port, String filename) throws IOException {
    System.out.println("\n** PhoneBookServer");
    if (filename != null) {
      log("\nLoading content from file " + filename);
      FileInputStream in = new FileInputStream(filename);
      properties.load(in);
      in.close();
    } else {
      log("\nUsing test data (2 entries: alex, test)");
      properties.setProperty("alex", "416-555-0100");
      properties.setProperty("test", "416-555-1212");
    }
    serverSocket = new ServerSocket();
    serverSocket.setReuseAddress(true);
    serverSocket.setSoTimeout(2500);
    serverSocket.bind(new InetSocketAddress(port));
  }
 
  /**
   * Starts the server's main loop, which accepts and creates a ServerThread
   * for every Socket until <code>stop()</code> is called.  
   * <code>ServerSocket.accept()</code> times out periodically so that a
   * call to <code>stop()</code> takes effect.
   */
  public
  void start() throws IOException {
    if (run) {
      return;
    } 
    run = true;
    log("\nServer started on port " + serverSocket.getLocalPort());
    while (run) {
      try {
        new ServerThread(this, serverSocket.accept()).start();
      } catch (SocketTimeoutException t) {
        // no traffic, exception needs to be caught
      }
    }
    serverSocket.close();
    log("Server stopped");
  }

  /**
   * Stops the main loop if it is running.
   */
  public
  void stop() {
  	run = false;
  }

  /**
   * Writes the message to the log stream, which is <code>System.out</code>
   * by default.
   */
  void log(String message) {
    logStream.println(new Date() + ": " + message);
  }

  /**
   * Returns the server's class name and the port the serverSocket listens on.
   */
  public
  String toString() {
    return getClass().getName() + '@' + serverSocket.getLocalPort();
  }

  /**
   * Handles HTTP 1.1 GET requests on a single client connection.
   */
  static
  class ServerThread extends Thread {

    final Socket socket;
    final BufferedReader in;
    final PrintWriter out;
    final StringBuffer logEntry;
    final PhoneBookServer server;

    /**
     * Creates an input reader and output writer around the socket's 
     * streams and prepares
     * a log entry.
     */
    public
    ServerThread(PhoneBookServer server, Socket socket) 
      throws IOException {
      this.server = server;
      this.socket = socket;
      in = new BufferedReader(
        new InputStreamReader(socket.getInputStream()));
      out = new PrintWriter(socket.getOutputStream());
      logEntry = new StringBuffer(
        ((InetSocketAddress)socket.getRemoteSocketAddress()).getHostName() + ' ');
    }

    /**
     * Reads HTTP 1.1 requests from the Socket, keeping the connection open
     * while the client asks for <code>Connection: Keep-Alive</code>.
     * The socket is closed when the connection is not kept alive, or when
     * the stream has ended.
     */
    public
    void run() {
      boolean keepalive = false;
      do {
        try {
          String line;
          if ((line = in.readLine()) == null) {
            break;
          } else {
            logEntry.setLength(logEntry.indexOf(" ") + 1);
            StringTokenizer st = new StringTokenizer(line);
            String method = st.nextToken();
            String requestUri = st.nextToken();
            String queryString = "";
            if (!st.nextToken().startsWith("HTTP")) {
              throw new IOException ("Bad request: " + line);
            }
            int index;
            if ((index = requestUri.indexOf('?')) > 0) {
              queryString = requestUri.substring(index + 1);
              requestUri = requestUri.substring(0, index);
            }
            requestUri = URLDecoder.decode(requestUri);
            logEntry.append(method + ' ' + requestUri + ": ");
            
            // parse other request headers
            while ((line = in.readLine()) != null && line.length() > 0) {
              if (line.startsWith("Connection:")) {
                st = new StringTokenizer(line);
                st.nextToken();
                String token = st.nextToken();
                if (token.equals("Keep-Alive")) {
                  keepalive = true;
                } else if (token.equals("Close")) {
                  keepalive = false;
                }
              }
            }

            // read the request body, as it comes
            StringBuffer contentBody = new StringBuffer();
            while (in.ready()) {
              if ((line = in.readLine()) == null) {
                break;
              } else {
                contentBody.append(line);
                contentBody.append('\n');
              }
            }

            // dispatch the request depending on the method
            if (method.equals("GET")) {
              doGet(requestUri, queryString);
            } else {
              // 501	Not Implemented
              sendResponse(501, "Not implemented");
            }

            // force the response out
            socket.getOutputStream().flush();
          }
        } catch (IOException e) {
          System.err.println(getClass().getName() + ": " + e);
        } catch (NoSuchElementException e) {
          // 400 Bad Request
          sendResponse(400, "Bad request");
        } catch (IllegalArgumentException e) {
          sendResponse(400, "Bad request");
        }
      } while (keepalive);
      try {
        socket.close();
      } catch (IOException e) {
        System.err.println(getClass().getName() + ": " + e);
      }
    }

    /**
     * Handles an HTTP 1.1 GET request.  Recognizes paths / (index), 
     * /lookup, /remove, /update, /count and /info.
     */
    void doGet(String requestUri, String queryString) throws IOException {
      if (requestUri.equals("/lookup")) {
        doLookup(requestUri, queryString, false);
      } else if (requestUri.equals("/remove")) {
        doLookup(requestUri, queryString, true);
      } else if (requestUri.equals("/update")) {
        doUpdate(requestUri, queryString);
      } else if (requestUri.equals("/count")) {
        doCount(requestUri, queryString);
      } else if (requestUri.equals("/info")) {
        sendResponse(200, "OK", server.toString(), TEXTPLAIN);
      } else if (requestUri.equals("/")) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        server.properties.store(stream, HEADER);
        sendResponse(200, "OK", new String(stream.toByteArray()), TEXTPLAIN);
      } else {
        // 404	Not Found
        sendResponse(404, "Not found", requestUri, TEXTPLAIN);
      }
    }

    /**
     * Looks up the entry for the name=<i>name</i> parameter and responds
     * with name=phone, removing the entry if <code>remove</code> is set.
     * Returns 404 if no such entry is found.
     */
    void doLookup(String requestUri, String queryString, boolean remove) 
        throws IOException {
      try {
        StringTokenizer st = new StringTokenizer(queryString, "=&");
        if (st.nextToken().equals("name")) {
          String name = URLDecoder.decode(st.nextToken());
          String phone = server.properties.getProperty(name);
          if (phone == null) {
            sendResponse(404, "Not found", 
              "No such entry: " + name, TEXTPLAIN);
          } else if (remove) {
            server.properties.remove(name);
            sendResponse(200, "OK", "Removed " + name + '=' + phone, 
              TEXTPLAIN);
          } else {
            sendResponse(200, "OK", name + '=' + phone, TEXTPLAIN);
          }
        } else {
          sendResponse(400, "Bad request");
        }
      } catch (NoSuchElementException e) {
        // 400 Bad Request
        sendResponse(400, "Bad request");
      }
    }

    void doCount(String requestUri, String queryString) throws IOException {
      sendResponse(200, "OK", Integer.toString(server.properties.size()) + 
        " entries", TEXTPLAIN);
    }

    /**
     * Updates a Properties entry.
     * @param queryString must be name=<i>name</i>&phone=<i>phone</i>
     */
    void doUpdate(String requestUri, String queryString) 
        throws IOException {
      try {
        int index = queryString.indexOf('&');
        StringTokenizer[] st = {new StringTokenizer(
          queryString.substring(0, index), "="), new StringTokenizer(
          queryString.substring(index + 1), "=")};
        if (st[0].nextToken().equals("name") && 
            st[1].nextToken().equals("phone")) {
          String name, value;
          server.properties.setProperty(
            name = URLDecoder.decode(st[0].nextToken()),
            value = URLDecoder.decode(st[1].nextToken()));
          sendResponse(200, "OK", "Updated successfully: " + name + '=' + 
            value, TEXTPLAIN);
        } else {
          sendResponse(400, "Bad request", "Invalid query: " + 
            queryString.trim(), TEXTPLAIN);
        }
      } catch (IndexOutOfBoundsException e) {
        sendResponse(500, "Server error", e.toString(), TEXTPLAIN);
      } catch (NoSuchElementException e) {
        // 500 Server error (internal server error) does not fit too well
        sendResponse(500, "Server error", e.toString(), TEXTPLAIN);
      }
    }

    /**
     * Outputs a simple reply header without a body.
     */
    void sendResponse(int code, String reason) {
      out.print("HTTP/1.1 " + code + " " + reason + CRLF);
      out.print("Content-Length: 0" + CRLF);
      out.print(CRLF);
      out.flush();
      logEntry.append(code);
      logEntry.append(' ');
      logEntry.append(reason);
      server.log(logEntry.toString());
    }

    /**
     * Outputs an HTTP response header with <code>Content-Type</code> and 
     * <code>Content-Length</code>, followed by an HTTP body consisting of 
     * <code>body</code>.
     */
    void sendResponse(int code, String reason, String body, String contentType) {
      out.print("HTTP/1.1 " + code + " " + reason + CRLF);
      out.print("Content-Type: " + contentType + CRLF);
      out.print("Content-Length: " + body.getBytes().length + CRLF);
      out.print(CRLF);
      out.print(body);
      out.flush();
      logEntry.append(code);
      logEntry.append(' ');
      logEntry.append(reason);
      logEntry.append(" (");
      logEntry.append(trim(body));
      logEntry.append(')');
      server.log(logEntry.toString());
    }

    /**
     * Shortens the string to no more than <code>LOG_TRIM_LENGTH</code>
     * characters, trims any white space, and adds <code>...</code> if the
     * string was too long.
     */
    String trim(String contentBody) {
      if (contentBody == null) {
        return "empty response";
      } else if (contentBody.length() > LOG_TRIM_LENGTH) {
        return contentBody.substring(0, LOG_TRIM_LENGTH).trim() + "...";
      } else {
        return contentBody.trim();
      }
    }

  }

}
