package com.ibm.devtools.SIPNoTE;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class FromEntity {

  SIPurl url;
  String comment;

  /**
   * Expects the header name, the URL, then an optional comment that runs to the end of the line.
   * Missing tokens or a bad URL become MalformedHeaderException.
   */
  public void fromString(String st) throws MalformedHeaderException {

    StringTokenizer stz = new StringTokenizer(st);

    try {
      stz.nextToken();// Consume From:
      url = new SIPurl();
      // nextToken(" ") makes plain space the only delimiter from here on, so tabs and newlines
      // stay inside the URL and comment tokens.
      url.fromString(stz.nextToken(" "));
    } catch (NoSuchElementException e) {
      if (DebugDefine.DEBUG)
        System.out.println(e);
      throw new MalformedHeaderException("Malformed From: --> " + st);
    } catch (MalformedSIPurlException e) {
      if (DebugDefine.DEBUG)
        System.out.println(e);
      throw new MalformedHeaderException("Malformed From: --> " + st);
    }

    try {
      // The rest of the line is the comment. If there is none, comment keeps its previous value.
      comment = stz.nextToken("").trim();
    } catch (NoSuchElementException e) {
    }
  }

  public String toFromString() throws MalformedHeaderException {

    if (url == null)
      throw new MalformedHeaderException("Missing SIP-URL\n");

    String outStr;

    try {
      if (comment == null) {
        outStr = new String("From: " + url.toURLString());
      } else {
        outStr = new String("From: " + url.toURLString() + " " + comment);
      }
    } catch (MalformedSIPurlException e) {
      throw new MalformedHeaderException(e.toString());
    }

    return outStr;
  }

  public SIPurl getURL() {
    return url;
  }

  public void setURL(SIPurl inurl) {
    url = inurl;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String incomment) {
    comment = incomment;
  }

}
