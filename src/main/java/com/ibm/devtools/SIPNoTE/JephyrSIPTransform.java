/*
 * Converts between a SIPMessage and a JMessage. Each constructor takes one side and starts an
 * empty other side, which the matching method then fills. SIPToJephyr parses an application/jephyr
 * body into recipients, sender and lines. JephyrToSIP builds a MESSAGE request carrying that body,
 * or, for a command message, a LOCATE, REGISTER or UNREGISTER request with Via and To headers. On
 * failure each method replaces its output field with a fresh object and returns null.
 */
package com.ibm.devtools.SIPNoTE;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class JephyrSIPTransform {

  SIPMessage sipmsg;
  JMessage jmsg;

  /**
   * Incoming direction, as ClientConnection uses it: fill jmsg from a parsed SIP message.
   */
  JephyrSIPTransform(SIPMessage sipmsg) {
    this.sipmsg = sipmsg;
    jmsg = new JMessage();
  }

  /**
   * Outgoing direction: build sipmsg from a JMessage.
   */
  JephyrSIPTransform(JMessage jmsg) {
    sipmsg = new SIPMessage();
    this.jmsg = jmsg;
  }

  /**
   * Body layout is one line of whitespace-separated recipients, one sender line, then message
   * lines. A wrong content type, an empty body or a read error resets jmsg and returns null.
   */
  public JMessage SIPToJephyr() {

    // InputStreamReader is given no charset here, so the body bytes are decoded with the platform
    // default.
    ByteArrayInputStream byteinstream = new ByteArrayInputStream(sipmsg
        .getMessageBody());
    BufferedReader bufferedinstream = new BufferedReader(
        new InputStreamReader(byteinstream));
    String token;
    // Holds the body lines; it starts at 20 slots and grows by 20.
    String[] message = new String[20];
    int count = 0;

    // The comparison ignores case, so "Application/Jephyr" is accepted too.
    if (!sipmsg.getContentType().equalsIgnoreCase("application/jephyr")) {
      System.err
          .println("Unsupported content type: " + sipmsg.getContentType());
      jmsg = new JMessage();
      return null;
    }

    // Body layout: recipient line, sender line, then the message lines
    try {
      token = bufferedinstream.readLine();
      if (token == null) {
        jmsg = new JMessage();
        return null;
      }
      StringTokenizer stz = new StringTokenizer(token);
      // Sized from countTokens, so a blank recipient line gives zero recipients rather than an
      // error.
      String[] recipientList = new String[stz.countTokens()];
      for (int i = 0; i < recipientList.length; i++) {
        try {
          recipientList[i] = stz.nextToken();
        } catch (NoSuchElementException e) {
          System.err.println("countTokens in error --> " + e);
          jmsg = new JMessage();
          return null;
        }
      }
      jmsg.setRecipientList(recipientList);

      // If the body ends after the recipient line, readLine returns null and the sender is null.
      jmsg.setSender(bufferedinstream.readLine());

    } catch (IOException e) {
      e.printStackTrace(System.err);
      jmsg = new JMessage();
      return null;
    }

    while (true) {
      try {
        message[count] = bufferedinstream.readLine();
      } catch (IOException e) {
        e.printStackTrace(System.err);
        jmsg = new JMessage();
        return null;
      }
      // A null from readLine marks the end of the body. For example, 3 lines fill slots 0 to 2,
      // slot 3 gets null, and the array is trimmed to length 3.
      if (message[count] == null) {
        String[] holding = new String[count];
        System.arraycopy(message, 0, holding, 0, count);
        message = holding;
        break;
      }
      count++;
      // After the 20th line the array grows to 40 slots, then to 60, and so on.
      if (count == message.length) {
        String[] holding = new String[message.length + 20];
        System.arraycopy(message, 0, holding, 0, message.length);
        message = holding;
      }

    }
    jmsg.setMessage(message);

    return jmsg;
  }

  /**
   * viahost and viaport go into the Via header. urihost and uriport are the host
   * and port of every request URI. On error this resets sipmsg and returns null.
   */
  public SIPMessage JephyrToSIP(String viahost, int viaport,
      String urihost, int uriport) {

    ByteArrayOutputStream byteoutstream = new ByteArrayOutputStream(255);

    DataOutputStream dataoutstream = new DataOutputStream(byteoutstream);

    ViaEntity outgoingVia = new ViaEntity();
    outgoingVia.setHost(viahost);
    outgoingVia.setPort(viaport);

    // The flag comes from the JMessage; the two-argument JMessage constructor sets it, and this
    // choice decides between a MESSAGE request and a command request.
    if (jmsg.isCommandMessage() == false) {
      String[] recipientList = jmsg.getRecipientList();
      // One request URI and one To entity per recipient, each with the recipient as user at
      // urihost:uriport; recipients a and b give two URIs.
      SIPurl[] requesturl = new SIPurl[recipientList.length];
      ToEntity[] toheader = new ToEntity[recipientList.length];

      for (int i = 0; i < recipientList.length; i++) {
        requesturl[i] = new SIPurl();
        requesturl[i].setHost(urihost);
        requesturl[i].setPort(uriport);
        requesturl[i].setUser(recipientList[i]);

        toheader[i] = new ToEntity();
        toheader[i].setURL(requesturl[i]);
      }
      // The From entity is the sender at the Via host and port.
      SIPurl fromurl = new SIPurl();
      fromurl.setHost(viahost);
      fromurl.setPort(viaport);
      fromurl.setUser(jmsg.getSender());
      FromEntity fromheader = new FromEntity();
      fromheader.setURL(fromurl);

      sipmsg.setMessageType(SIPMessage.REQUEST);
      sipmsg.setMethod(SIPMessage.MESSAGE);
      sipmsg.setRequestURI(requesturl);
      try {
        sipmsg.addVia(outgoingVia);
        sipmsg.addTo(toheader);
        sipmsg.addFrom(fromheader);
      } catch (MalformedMessageException e) {
        e.printStackTrace(System.err);
        sipmsg = new SIPMessage();
        return null;
      }

      // Writes the layout SIPToJephyr reads: each recipient followed by a space, a newline, the
      // sender, a newline, then the lines with no separator added, so line breaks come only from
      // the lines themselves. writeBytes keeps only the low eight bits of each char.
      try {
        for (int i = 0; i < recipientList.length; i++) {
          dataoutstream.writeBytes(recipientList[i]);
          dataoutstream.writeByte(' ');
        }
        dataoutstream.writeByte('\n');
        dataoutstream.writeBytes(jmsg.getSender());
        dataoutstream.writeByte('\n');

        String message[] = jmsg.getMessage();
        for (int i = 0; i < message.length; i++) {
          dataoutstream.writeBytes(message[i]);
        }
        dataoutstream.flush();
      } catch (IOException e) {
        e.printStackTrace(System.err);
        sipmsg = new SIPMessage();
        return null;
      }

      byte[] messagebody = byteoutstream.toByteArray();
      sipmsg.setContentType("application/jephyr");
      sipmsg.setMessageBody(messagebody);
    } else {
      ToEntity[] toheader;
      String[] command = jmsg.getMessage();
      // The first line of a command message chooses the request method; LOCATE addresses the
      // listed recipients.
      if (command[0].equalsIgnoreCase("LOCATE")) {
        sipmsg.setMethod(SIPMessage.LOCATE);

        String[] recipientList = jmsg.getRecipientList();
        SIPurl[] requesturl = new SIPurl[recipientList.length];
        toheader = new ToEntity[recipientList.length];

        for (int i = 0; i < recipientList.length; i++) {
          requesturl[i] = new SIPurl();
          requesturl[i].setHost(urihost);
          requesturl[i].setPort(uriport);
          requesturl[i].setUser(recipientList[i]);

          toheader[i] = new ToEntity();
          toheader[i].setURL(requesturl[i]);
        }
        sipmsg.setRequestURI(requesturl);
        sipmsg.setMessageType(SIPMessage.REQUEST);
      } else {
        // REGISTER adds one subscription for each non-empty line of .jsubs. A missing file adds
        // none, and other read errors are printed while the request is still built.
        if (command[0].equalsIgnoreCase("REGISTER")) {
          sipmsg.setMethod(SIPMessage.REGISTER);
          try (BufferedReader reader = new BufferedReader(
                new FileReader(".jsubs"))) {
            String sub;
            while ((sub = reader.readLine()) != null) {
              if (sub.length() != 0)
                sipmsg.addSubscription(sub);
            }
          } catch (FileNotFoundException e) {
          } catch (IOException e) {
            System.err.println("Error reading .jsubs file. --> " + e);
          } catch (MalformedMessageException e) {
            e.printStackTrace(System.err);
            sipmsg = new SIPMessage();
            return null;
          }
        } else if (command[0].equalsIgnoreCase("UNREGISTER")) {
          sipmsg.setMethod(SIPMessage.UNREGISTER);
        }

        // For any command other than LOCATE, the single request URI and To entity name the sender
        // at urihost:uriport.
        SIPurl[] requesturl = new SIPurl[1];
        requesturl[0] = new SIPurl();
        requesturl[0].setHost(urihost);
        requesturl[0].setPort(uriport);
        requesturl[0].setUser(jmsg.getSender());

        toheader = new ToEntity[1];
        toheader[0] = new ToEntity();
        toheader[0].setURL(requesturl[0]);
        sipmsg.setMessageType(SIPMessage.REQUEST);
        sipmsg.setRequestURI(requesturl);
      }
      // Command requests get Via and To headers only: no From header and no body.
      try {
        sipmsg.addVia(outgoingVia);
        sipmsg.addTo(toheader);
      } catch (MalformedMessageException e) {
        e.printStackTrace(System.err);
        sipmsg = new SIPMessage();
        return null;
      }
    }

    return sipmsg;

  }

}
