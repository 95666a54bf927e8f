/*
 * Holds a host name and a port, prints them as "host:port", and compares two records by both
 * fields.
 */
package com.ibm.devtools.SIPNoTE;

public class HostRecord {

  String hostname;
  int port;

  public HostRecord(String host, int portnum) {
    hostname = host;
    port = portnum;
  }

  public String toHostRecordString() {
    String outStr;

    // Port 0 means no port: ("h", 0) prints "h" and ("h", 5062) prints "h:5062".
    if (port != 0) {
      outStr = new String(hostname + ":" + port);
    } else {
      outStr = new String(hostname);
    }
    return outStr;
  }

  public String getHostname() {
    return hostname;
  }

  public int getPort() {
    return port;
  }

  public void setHostname(String inhostname) {
    hostname = inhostname;
  }

  public void setPort(int inport) {
    port = inport;
  }

  /**
   * Equal only when the other object is a HostRecord with the same hostname text and the same
   * port.
   */
  public boolean equals(Object obj) {
    if ((obj != null) && (obj instanceof HostRecord)) {
      HostRecord href = (HostRecord) obj;
      if ((hostname.equals(href.hostname)) && (port == href.port))
        return true;

    }
    return false;
  }
}
