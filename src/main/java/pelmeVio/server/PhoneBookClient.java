/*
 * Implements an HTTP client for the phone book server. Each public call builds a request path with
 * URL-encoded query parameters and sends it through getConnection, which resolves the hostname
 * once and caches the address. getString reads a whole response as text, while getEntries parses
 * the root listing as a Properties file.
 */
package pelmeVio.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

public
class PhoneBookClient {

  final String hostname;
  final int port;
  /**
   * Resolved on the first request and reused after that.
   */
  private InetAddress address;

  public
  PhoneBookClient(String hostname, int port) {
    this.hostname = hostname;
    this.port = port;
  }

  public
  PhoneBookEntry[] getEntries() throws IOException {
    Properties p = new Properties();
    InputStream in = getStream("/");
    p.load(in);
    in.close();
    Enumeration e = p.propertyNames();
    // Sized from p.size() because each property name is enumerated once, in no fixed order.
    PhoneBookEntry[] r = new PhoneBookEntry[p.size()];
    for (int i = 0; e.hasMoreElements(); ++i) {
      String s;
      r[i] = new PhoneBookEntry(s = (String)e.nextElement(), p.getProperty(s));
    }
    return r;
  }
  
  public
  PhoneBookEntry getEntry(String name) throws IOException {
    return new PhoneBookEntry(
      getString("/lookup?name=" + URLEncoder.encode(name)));
  }

  public
  void updateEntry(PhoneBookEntry e) throws IOException {
    // Name must come before phone, since the server splits the query at the first '&'.
    getString(
      "/update?name=" + URLEncoder.encode(e.name) + 
      "&phone=" + URLEncoder.encode(e.phone));
  }

  public
  void removeEntry(PhoneBookEntry e) throws IOException {
    getString("/remove?name=" + URLEncoder.encode(e.name));
  }

  public
  int getEntryCount() throws IOException {
    // Downloads and parses the full listing instead of asking /count.
    return getEntries().length;
  }

  public
  String getDirectoryInfo() throws IOException {
    return getString("/info");
  }

  String getString(String requestUri) throws IOException {
    URLConnection c = getConnection(requestUri);
    InputStream in = c.getInputStream();
    byte[] b = in.readAllBytes();
    in.close();
    // Decodes the bytes with the platform default charset.
    return new String(b);
  }

  InputStream getStream(String requestUri) throws IOException {
    return getConnection(requestUri).getInputStream();
  }

  URLConnection getConnection(String requestUri) throws IOException {
    if (address == null) {
      address = InetAddress.getByName(hostname);
    }
    // Uses the cached numeric address, so the host name is not looked up again.
    return (new URL("http", address.getHostAddress(), port, 
      requestUri)).openConnection();
  }

}
