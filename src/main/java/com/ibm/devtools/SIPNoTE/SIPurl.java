/*
 * Parses and formats SIP-URL strings of the form user@host with an optional port. fromString fills
 * the user, host and port fields from text, and toURLString rebuilds text from those fields,
 * failing if user or host is unset. The main method reads one line from the console, parses it and
 * prints each field.
 */
package com.ibm.devtools.SIPNoTE;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
* Class that handles the SIP URL objects.
   */
public class SIPurl {

  private String user;
  private String host;
  private int port;

  public SIPurl()
  {
    port = 1107;
  }

  public void fromString(String url) throws MalformedSIPurlException {
    // Both '@' and ':' act as delimiters, so "bob@lab:5060" yields the tokens bob, lab and 5060;
    // any tokens after the third are ignored.
    StringTokenizer tokens = new StringTokenizer(url, "@:");

    try {
      user = tokens.nextToken();
      host = tokens.nextToken();
    } catch (NoSuchElementException e) {
      throw new MalformedSIPurlException("Malformed SIP-URL --> " + url);
    }

    // If there's no port, the default value will be used
    try {
      port = new Integer(tokens.nextToken()).intValue();
    } catch (NoSuchElementException e) {
      // With no third token, port keeps its current value, which is 1107 unless setPort changed
      // it.
      return;
    } catch (NumberFormatException e) {
      throw new MalformedSIPurlException("Malformed SIP-URL --> " + url);
    }
  }

  public String toURLString() throws MalformedSIPurlException {
    if (user == null)
      throw new MalformedSIPurlException("Missing userid");

    if (host == null)
      throw new MalformedSIPurlException("Missing hostname");

    // A port of 0 leaves the port out, so user bob, host lab and port 0 give "bob@lab".
    if (port == 0)
      return new String(user + "@" + host);
    else
      return new String(user + "@" + host + ":" + port);
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  // ---------------------- TEST PROGRAM ------------------------- \\

  public static void main(String[] params) throws Exception {
    SIPurl sipurl = new SIPurl();

    BufferedReader cons = new BufferedReader(new InputStreamReader(System.in));

    System.out.println("Enter the SIP-URL line:");
    sipurl.fromString(cons.readLine());

    System.out.println();
    System.out.println("User: " + sipurl.getUser());
    System.out.println("Host: " + sipurl.getHost());
    System.out.println("Port: " + sipurl.getPort());
    System.out.println(sipurl.toURLString());
  }
}
