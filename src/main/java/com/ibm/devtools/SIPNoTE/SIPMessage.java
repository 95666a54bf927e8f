package com.ibm.devtools.SIPNoTE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
* Represents an SIPNoTE message.
*/
public class SIPMessage {

  // Valid values for messagetype
  public static final int UNKNOWN = 0;
  public static final int REQUEST = 1;
  public static final int RESPONSE = 2;

  // Valid values for method
  public static final int REGISTER = 1;
  public static final int UNREGISTER = 2;
  public static final int INVITE = 3;
  public static final int ACK = 4;
  public static final int OPTIONS = 5;
  public static final int BYE = 6;
  public static final int MESSAGE = 7;
  public static final int LOCATE = 8;

  int messagetype = UNKNOWN;
  int method = 0;
  String startline;

  String[] messageheaderlines = new String[20];
  int currentline;

  byte[] messagebody;
  int messagebodylen;
  String contenttype;

  int firstvialine = -1;
  int lastvialine = -1;

  SIPurl[] requestURIs = new SIPurl[5];

  int statuscode;

  String reasonphrase;

  String sipversion = new String("SIP/2.0");

  // -1 until the corresponding header line has been seen
  int toline = -1;
  int fromline = -1;
  String[] via = new String[20];

  int timestampline;

  /**
  * Writes this SIPNoTE message to the output stream.
  *
  * @param stream An <code>OutputStream</code> instance where this SIPNoTE message will be written.
  * @see OutputStream
  */
  public void writeMessage(OutputStream stream) throws MalformedMessageException {
    String errormsg;
    PrintWriter out = new PrintWriter(new OutputStreamWriter(stream), true);

    switch (messagetype) {
      case REQUEST:
        // Make sure the message is okay before trying to send it
        switch (method) {
          case REGISTER:
            errormsg = validateRegister();
            if (errormsg != null)
              throw new MalformedMessageException(errormsg);

            out.print("REGISTER ");
            break;
          case UNREGISTER:
            errormsg = validateUnregister();
            if (errormsg != null)
              throw new MalformedMessageException(errormsg);

            out.print("UNREGISTER ");
            break;
          case INVITE:
            out.print("INVITE ");
            break;
          case ACK:
            out.print("ACK ");
            break;
          case OPTIONS:
            out.print("OPTIONS ");
            break;
          case BYE:
            out.print("BYE ");
            break;
          case MESSAGE:
            errormsg = validateMessage();
            if (errormsg != null)
              throw new MalformedMessageException(errormsg);

            out.print("MESSAGE ");
            break;
          case LOCATE:
            errormsg=validateLocate();
            if (errormsg != null)
              throw new MalformedMessageException(errormsg);

            out.print("LOCATE ");
            break;
          default:
            throw new MalformedMessageException("Attempted to send unknown message type\n");
        }

        try {
          for (int i=0; i<requestURIs.length; i++)
            out.print(requestURIs[i].toURLString() + " ");

          out.print(sipversion + "\n");
        }
        catch (MalformedSIPurlException ex) {
          throw new MalformedMessageException(ex.toString());
        }
        break;

      case RESPONSE:
        switch (method) {
          case REGISTER:
            errormsg = validateRegisterRsp();
            if (errormsg != null)
              throw new MalformedMessageException(errormsg);
            break;

          case UNREGISTER:
            errormsg = validateUnregisterRsp();
            if (errormsg != null)
              throw new MalformedMessageException(errormsg);
            break;
          case INVITE:
            break;
          case ACK:
            break;
          case OPTIONS:
            break;
          case BYE:
            break;
          case MESSAGE:
            errormsg = validateMessageRsp();
            if (errormsg != null)
              throw new MalformedMessageException(errormsg);
            break;
          case LOCATE:
            errormsg=validateLocateRsp();
            if (errormsg != null)
              throw new MalformedMessageException(errormsg);
            break;
          default:
            throw new MalformedMessageException("Attempted to send unknown message type\n");
        }

        out.print(sipversion + " " + statuscode + " " + reasonphrase + "\n");
        break;
      default:
        // Unknown message type: nothing is written
        return;
    }

    for (int i=0; i<currentline; i++)
      out.print(messageheaderlines[i] + "\n");

    // Content headers go with any body, so the reader takes it
    if (messagebodylen > 0) {
      out.print("Content-Type: " + contenttype + "\n");
      out.print("Content-Length: " + messagebodylen + "\n");
    }

    out.print("\n");
    out.flush();

    if (messagebodylen > 0)
    {
        try {
          stream.write(messagebody, 0, messagebodylen);
        }
        catch (IOException ex) {
          throw new MalformedMessageException("IOException -->" + ex);
        }
    }
    try {
      stream.flush();
    }
    catch (IOException ex) {
      throw new MalformedMessageException("IOException -->" + ex);
    }
  }

  public void readMessage(InputStream stream) throws MalformedMessageException {
    String line, errormsg=null;

    ModDataInputStream in = new ModDataInputStream(stream);

    try {
      // Read the start-line
      while (true) {
        line = in.readLinelf();

        if (line == null)
          throw new MalformedMessageException("Missing start-line of SIP message.");
        else if (line.length()==0)
          continue;

        setStartLine(line);
        break;
      }

      // Read the message-header lines
      while (true) {
        line = in.readLinelf();

        if (line == null)
          throw new MalformedMessageException("Missing message-header in SIP message.");

        // If this is an empty line, then we're done w/ the message-header
        if (line.length()==0)
          break;

        setMessageHeaderLine(line);
      }

      if (messagetype == REQUEST) {
        // Make sure that we understand this type of message and that it has valid values
        switch (method) {
          case REGISTER:
            errormsg = validateRegister();
            break;

          case UNREGISTER:
            errormsg = validateUnregister();
            break;

          case INVITE:
            break;

          case ACK:
            break;

          case OPTIONS:
            break;

          case BYE:
            break;

          case MESSAGE:
            errormsg = validateMessage();
            break;

          case LOCATE:
            errormsg = validateLocate();
            break;

          default:
            break;
        }
      } else {
        // Make sure that we understand this type of response and that it has valid values
        switch (method) {
          case REGISTER:
            errormsg = validateRegisterRsp();
            break;

          case UNREGISTER:
            errormsg = validateUnregisterRsp();
            break;

          case INVITE:
            break;

          case ACK:
            break;

          case OPTIONS:
            break;

          case BYE:
            break;

          case MESSAGE:
            errormsg = validateMessageRsp();
            break;

          case LOCATE:
            errormsg = validateLocateRsp();
            break;

          default:
            break;
        }
      }

      if (errormsg != null)
        throw new MalformedMessageException(errormsg);

      // Read the message-body, growing the buffer as the data arrives
      messagebody = new byte[Math.min(messagebodylen, 8192)];
      int bytesread;
      int totalread = 0;

      while (totalread < messagebodylen){
        if (totalread == messagebody.length) {
          byte[] bigger = new byte[(int) Math.min((long) messagebody.length * 2, messagebodylen)];
          System.arraycopy(messagebody, 0, bigger, 0, totalread);
          messagebody = bigger;
        }

        bytesread = stream.read(messagebody, totalread, messagebody.length - totalread);

        if (bytesread == -1)
          throw new MalformedMessageException("Missing message data. Read: " + totalread +
                                              " bytes, Expecting: " + messagebodylen + " bytes.");

        totalread += bytesread;
      }
    }
    catch (IOException ex) {
      throw new MalformedMessageException("IOException -->" + ex);
    }
  }

  private void setStartLine(String startline) throws MalformedMessageException {
    try {
      StringTokenizer tokenizer = new StringTokenizer(startline);
      String token = tokenizer.nextToken();

      String nextToken;
      this.startline = startline;

      // The first token is either a method name (request) or the SIP-Version (response).
      if (token.indexOf("SIP") == -1) {
        // Request
        messagetype = REQUEST;

        // Determine what method of request
        if (token.equalsIgnoreCase("REGISTER"))
          method = REGISTER;
        else if (token.equalsIgnoreCase("UNREGISTER"))
          method = UNREGISTER;
        else if (token.equalsIgnoreCase("INVITE"))
          method = INVITE;
        else if (token.equalsIgnoreCase("ACK"))
          method = ACK;
        else if (token.equalsIgnoreCase("OPTIONS"))
          method = OPTIONS;
        else if (token.equalsIgnoreCase("BYE"))
          method = BYE;
        else if (token.equalsIgnoreCase("MESSAGE"))
          method = MESSAGE;
        else if (token.equalsIgnoreCase("LOCATE"))
          method = LOCATE;
        else
          throw new MalformedMessageException("Unknown method on start-line of SIP message --> " + startline);

        // In here, we expect zero or more SIP-URLs and the Request-Line ends with the SIP-Version.
        // We'll put this in a try/catch to detect parsing errors.
        try {
          int count = 0;

          while (true) {
            // Pull out the next token.
            nextToken = tokenizer.nextToken();

            // If it we find the SIP-Version, we can stop.
            if (nextToken.toUpperCase().startsWith("SIP/"))
              break;

            // Otherwise, start building our array of SIPurls.
            if (count == requestURIs.length) {
              SIPurl[] temp = new SIPurl[requestURIs.length + 5];
              System.arraycopy(requestURIs, 0, temp, 0, requestURIs.length);
              requestURIs = temp;
            }

            requestURIs[count] = new SIPurl();
            requestURIs[count].fromString(nextToken);
            count++;
          }

          if (count != requestURIs.length) {
            SIPurl[] temp = new SIPurl[count];
            System.arraycopy(requestURIs, 0, temp, 0, count);
            requestURIs = temp;
          }
        }
        catch (MalformedSIPurlException ex) {
          throw new MalformedMessageException("Invalid requestURI on start-line of SIP message --> " + startline);
        }

        // Get the SIP version here
        sipversion = nextToken;
      } else {
        // Response
        messagetype = RESPONSE;

        sipversion = token;
        token = tokenizer.nextToken();

        // If we can't turn the 2nd token into an Integer, that's a problem.
        try {
          statuscode = new Integer(token).intValue();
        }
        catch (NumberFormatException ex) {
          throw new MalformedMessageException("Bad Status-Code --> " + token);
        }

        // And the rest of the tokens make up the Reason Phrase.
        reasonphrase = tokenizer.nextToken("\n");
      }
    }
    catch (NoSuchElementException ex) {
      throw new MalformedMessageException("Malformed start-line on SIP message --> " + startline);
    }
  }

  private void setMessageHeaderLine(String line) throws MalformedMessageException {
    messageheaderlines[currentline] = line;
    currentline++;

    // If we're out of room, make a larger array
    if (currentline == messageheaderlines.length) {
      String[] temp = new String[messageheaderlines.length + 20];
      System.arraycopy(messageheaderlines, 0, temp, 0, messageheaderlines.length);
      messageheaderlines = temp;
    }

    try {
      StringTokenizer tokenizer = new StringTokenizer(line);
      String token = tokenizer.nextToken();

      if (token.equalsIgnoreCase("Via:")) {
        // Via: header line.
        if (firstvialine == -1)
          firstvialine = currentline-1;
        lastvialine = currentline-1;
      } else if(token.equalsIgnoreCase("Content-Length:")) {
        // Content-Length: header line.
        try {
          Integer temp = new Integer(tokenizer.nextToken());
          if (temp.intValue() < 0)
            throw new MalformedMessageException("Bad Message-Header Line--> " + line);
          messagebodylen = temp.intValue();
        }
        catch (NumberFormatException ex) {
          throw new MalformedMessageException("Bad Message-Header Line--> " + line);
        }
      } else if(token.equalsIgnoreCase("Content-Type:")) {
        // Content-Type: header line.
        contenttype = tokenizer.nextToken();
      } else if(token.equalsIgnoreCase("To:")) {
        // To: header line.
        toline = currentline-1;
      } else if(token.equalsIgnoreCase("From:")) {
        // From: header line.
        fromline = currentline-1;
      }
    }
    catch (NoSuchElementException ex) {
      throw new MalformedMessageException("Bad Message-Header Line--> " + line);
    }
  }

  private String validateRegister() {
    // Make sure there aren't more than 1 Request-URIs
    if (requestURIs.length > 1)
      return new String("Too many request URIs in SIP Register message.");

    // Make sure there's a To: line
    if (toline == -1)
      return new String("Missing To: header in SIP Register message.");

    // Make sure there's a Via: line
    if (firstvialine == -1)
      return new String("Missing Via: line(s) in SIP Register message.");

    return null;
  }

  private String validateRegisterRsp() {
    // Make sure there's a Via: line
    if (firstvialine == -1)
      return new String("Missing Via: line(s) in SIP Register Response message.");

    return null;
  }

  private String validateUnregister() {
    // Make sure there aren't more than 1 Request-URIs
    if (requestURIs.length > 1)
      return new String("Too many request URIs in SIP Register message.");

    // Make sure there's a To: line
    if (toline == -1)
      return new String("Missing To: header in SIP Unregister message.");

    // Make sure there's a Via: line
    if (firstvialine == -1)
      return new String("Missing Via: line(s) in SIP Unregister message.");

    return null;
  }

  private String validateUnregisterRsp() {
    // Make sure there's a Via: line
    if (firstvialine == -1)
      return new String("Missing Via: line(s) in SIP Unregister Response message.");

    return null;
  }

  private String validateMessage() {
    // Make sure there's a To: line
    if (toline == -1)
      return new String("Missing To: header in SIP Register message.");

    // Make sure there's a From: line
    if (fromline == -1)
      return new String("Missing From: header in SIP Register message.");

    // Make sure there's a Via: line
    if (firstvialine == -1)
      return new String("Missing Via: line(s) in SIP Register message.");

    return null;
  }

  private String validateMessageRsp() {
    // Make sure there's a Via: line
    if (firstvialine == -1)
      return new String("Missing Via: line(s) in SIP Register Response message.");

    return null;
  }

  private String validateLocate() {
    // Make sure there's a To: line
    if (toline == -1)
      return new String("Missing To: header in SIP Locate message.");

    // Make sure there's a Via: line
    if (firstvialine == -1)
      return new String("Missing Via: line(s) in SIP Locate message.");

    return null;
  }

  private String validateLocateRsp() {
    // Make sure there's a Via: line
    if (firstvialine == -1)
      return new String("Missing Via: line(s) in SIP Locate Response message.");

    return null;
  }

  /**
* Returns the type of this message. The values of this parameter are defined by the
   * static variables <code>UNKNOWN</code>, <code>REQUEST</code> and <code>RESPONSE</code>.
   *
   * @return An <code>int</code> representing the type of SIPNoTE message.
   */
  public int getMessageType() {
    return messagetype;
  }

  /**
   * Set the type of this message. The values of this parameter are defined by the
   * static variables <code>UNKNOWN</code>, <code>REQUEST</code> and <code>RESPONSE</code>.
   *
   * @param <code>int</code> representing the type of SIPNoTE message.
   */
  public void setMessageType(int messagetype) {
    this.messagetype = messagetype;
  }

  /**
   * Returns the method of this message. The values of this parameter are defined by the
   * static variables <code>REGISTER</code>, <code>UNREGISTER</code>, <code>INVITE</code>,
   * <code>ACK</code>, <code>OPTIONS</code>, <code>BYE</code>, <code>MESSAGE</code>,
   * and <code>LOCATE</code>.
   *
   * @return An <code>int</code> representing the request-line of SIPNoTE message.
   */
  public int getMethod() {
    return method;
  }

  /**
   * Sets the method of this message. The values of this parameter are defined by the
   * static variables <code>REGISTER</code>, <code>UNREGISTER</code>, <code>INVITE</code>,
   * <code>ACK</code>, <code>OPTIONS</code>, <code>BYE</code>, <code>MESSAGE</code>,
   * and <code>LOCATE</code>.
   *
   * @param <code>int</code> representing the request-method of SIPNoTE message.
   */
  public void setMethod(int method) {
    this.method = method;
  }

  /**
   * Returns the Request-URI(s) of this message
   *
   * @return An array of <code>SIPurl</code> objects representing the SIP-URL of target users.
   */
public SIPurl[] getRequestURI() {
    return requestURIs;
  }

  /**
* Sets the Request-URI(s) of this message
   *
   * @param An array of <code>SIPurl</code> objects representing the SIP-URL of target users.
   */
  public void setRequestURI(SIPurl[] requestURI) {
    requestURIs = new SIPurl[requestURI.length];
    System.arraycopy(requestURI, 0, requestURIs, 0, requestURI.length);
  }

  /**
   * Returns the status-code of this message
   *
   * @return An <code>int</code> representing the status-code of SIPNoTE REPONSE message.
   */
  public int getStatusCode() {
    return statuscode;
  }

  /**
   * Sets the status-code of this message
   *
   * @param An <code>int</code> representing the status-code of SIPNoTE REPONSE message.
   */
  public void setStatusCode(int code) {
    this.statuscode = code;
  }

  /**
   * Returns the reason-phrase of this message
   *
   * @return An <code>String</code> representing the reason-phrase of SIPNoTE REPONSE message.
   */
  public String getReasonPhrase() {
    return reasonphrase;
  }

  /**
   * Sets the reason-phrase of this message
   *
   * @param An <code>String</code> representing the reason-phrase of SIPNoTE REPONSE message.
   */
  public void setReasonPhrase(String reasonphrase) {
    this.reasonphrase = reasonphrase;
  }

  /**
* Returns the originator's Via entity of this message. This will be the oldest Via line in the message.
   *
   * @return <code>ViaEntity</code> object representing the originator's Via entity.
   * @see ViaEntity
   */
  public ViaEntity getOriginatorVia() throws MalformedHeaderException {
    ViaEntity via_line = new ViaEntity();

      via_line.fromString(messageheaderlines[lastvialine]);

    return via_line;
  }

  /**
   * Sets via entity of this message.
   * New via line added as the newest one.
   *
   * @param <code>ViaEntity</code> object representing the via entity.
   * @see ViaEntity
   */
  public void addVia(ViaEntity via) throws MalformedMessageException {
    String[] temp = new String[messageheaderlines.length + 1];

    try {
      // The newest via line goes @ the beginning of the message header
      temp[0] = via.toViaString();
    }
    catch (MalformedHeaderException ex) {
      throw new MalformedMessageException(ex.toString());
    }

    System.arraycopy(messageheaderlines, 0, temp, 1, messageheaderlines.length);
    messageheaderlines = temp;

    // Adjust the message-header length info
    firstvialine = 0;

    // If there are no Via lines yet, this one will be the last;
    // otherwise the oldest Via line has moved down by one.
    if (lastvialine == -1)
      lastvialine = 0;
    else
      lastvialine++;

    currentline++;
  }

  /**
   * Get subscriptions for this message
   */
  public String[] getSubscriptions() {
    String[] temp;
    int count = 0;

    temp = new String[5];

    for (int i=0; i<currentline; i++) {
      if (messageheaderlines[i].toUpperCase().startsWith("SUBSCRIBE:")) {
        if (count == temp.length) {
          String[] bigger = new String[temp.length + 5];
          System.arraycopy(temp, 0, bigger, 0, temp.length);
          temp = bigger;
        }

        // The subscription is everything after "SUBSCRIBE: "
        temp[count] = messageheaderlines[i].substring(11);
        count++;
      }
    }

    if (count != temp.length) {
      String[] smaller = new String[count];
      System.arraycopy(temp, 0, smaller, 0, count);
      temp = smaller;
    }

    return temp;
  }

  /**
   * Set subscriptions for this message
   */
  public void addSubscription(String sub) throws MalformedMessageException {
    setMessageHeaderLine("Subscribe: " + sub);
  }

  /**
   * Get locations for this message
   */
  public SIPurl[] getLocation() throws MalformedMessageException {
    SIPurl[] temp;
    int count = 0;

    temp = new SIPurl[5];

    for (int i=0; i<currentline; i++) {
      try {
        if (messageheaderlines[i].toUpperCase().startsWith("LOCATION:")) {
          if (count == temp.length) {
            SIPurl[] bigger = new SIPurl[temp.length + 5];
            System.arraycopy(temp, 0, bigger, 0, temp.length);
            temp = bigger;
          }

          temp[count] = new SIPurl();

          // The location is everything after "LOCATION: "
          temp[count].fromString(messageheaderlines[i].substring(10));

          count++;
        }
      } catch (MalformedSIPurlException ex) {
        // SIP-URL woudn't parse
        throw new MalformedMessageException("Invalid location in SIP message --> " + messageheaderlines[i]);
      }
    }

    if (count != temp.length) {
      SIPurl[] smaller = new SIPurl[count];
      System.arraycopy(temp, 0, smaller, 0, count);
      temp = smaller;
    }

    return temp;
  }

  /**
   * Set locations for this message
   */
  public void addLocation(SIPurl loc) throws MalformedMessageException {
    try {
      setMessageHeaderLine("Location: " + loc.toURLString());
    } catch (MalformedSIPurlException ex) {
      // Invalid SIP-URL
      throw new MalformedMessageException(ex.toString());
    }
  }

  /**
   * Sets the To: entities of this message.
   *
   * @param <code>ToEntity[]</code> array of objects representing the To entities.
   * @see ToEntity
   */
  public void addTo(ToEntity[] to) throws MalformedMessageException {
    String toheader= new String();

    try {
      for (int i=0; i<to.length; i++) {
        if (i == 0) {
          toheader = to[i].toToString();
        }
        else {
          // Drop the "To: " from the string
          toheader += ", " + to[i].toToStringWithoutHeader();
        }
      }
    }
    catch (MalformedHeaderException ex) {
      throw new MalformedMessageException(ex.toString());
    }

    if(to.length != 0)
      setMessageHeaderLine(toheader);
  }

  /**
   * Sets the From: entity of this message.
   *
   * @param <code>FromEntity</code> object representing the From entity.
   * @see FromEntity
   */
  public void addFrom(FromEntity from) throws MalformedMessageException {
    try {
      setMessageHeaderLine(from.toFromString());
    }
    catch (MalformedHeaderException ex) {
      throw new MalformedMessageException(ex.toString());
    }
  }

  /**
   * Set the content-type for this message.
   */
  public void setContentType(String contenttype) {
    this.contenttype = contenttype;
  }

  /**
   * Get the content-type for this message.
   */
  public String getContentType() {
    return contenttype;
  }

  /**
   * Set the message body
   */
  public void setMessageBody(byte[] body) {
    messagebody = body;
    messagebodylen = body.length;
  }

  /**
   * Get the message body
   */
  public byte[] getMessageBody() {
    return messagebody;
  }
}
