package pelmeVio.server;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * A phone book entry, as a pair consisting of a name and a phone number.
 * Objects of this class are immutable.
 */

public
class PhoneBookEntry implements Serializable {

  /** The name. */
  public final String name;
  /** The phone number. */
  public final String phone;

  public
  PhoneBookEntry(String name, String phone) {
    this.name = name;
    this.phone = phone;
  }

  public
  PhoneBookEntry(String nameValue) {
    StringTokenizer st = new StringTokenizer(nameValue, "=");
    name = st.nextToken();
    phone = st.nextToken();
  }

  public
  String toString() {
    return name + ": " + phone;
  }

}
