/*
 * Tests the message format, the header entities and UserRecord without any server, by building
 * messages, writing them to byte streams and reading them back. Wire text is compared exactly, so
 * a change to spacing or header order in SIPMessage shows up here first. The read helper parses a
 * string and the error helper turns a throwing action into its message, which lets the error cases
 * be checked as plain string tables.
 */
package com.ibm.devtools.SIPNoTE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** The message format, the headers and the user records that the programs rest on. */
public class ProtocolTest {

  /**
   * Parses text as one message from an in-memory stream; malformed input surfaces as the
   * MalformedMessageException that the error tables compare against.
   */
  static SIPMessage read(String text) throws MalformedMessageException {
    SIPMessage msg = new SIPMessage();
    msg.readMessage(new ByteArrayInputStream(text.getBytes()));
    return msg;
  }

  /** The message of what action throws, or null. */
  static String error(Harness.Main action) {
    // A null return means the action succeeded, so a table row expecting null (such as the bare
    // 200 OK response) passes through the same assertEquals as the failing rows.
    try {
      action.run();
      return null;
    } catch (Exception e) {
      return e.getMessage();
    }
  }

  @Test
  public void messageIsWrittenAndReadBackThroughTheTransform() throws Exception {
    // The recipient ";news" is a topic and is carried like any other recipient; the first message
    // line ends in a newline and the second does not.
    JMessage jm = new JMessage(new String[] {"one\n", "two"}, "alice", new String[] {"bob", ";news"});
    SIPMessage msg = new JephyrSIPTransform(jm).JephyrToSIP("host", 5061, "srv", 5060);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    msg.writeMessage(out);
    // The body layout is each recipient followed by a space, a newline, the sender, then the
    // message text: 11 + 6 + 4 + 3 = 24 characters, all ASCII, so Content-Length is 24.
    String body = "bob ;news \nalice\none\ntwo";
    assertEquals("MESSAGE bob@srv:5060 ;news@srv:5060 SIP/2.0\n"
        + "Via: SIP/2.0/TCP host:5061\nTo: bob@srv:5060, ;news@srv:5060\nFrom: alice@host:5061\n"
        + "Content-Type: application/jephyr\nContent-Length: " + body.length() + "\n\n" + body,
        out.toString());

    // Bytes past Content-Length are left unread, so the appended "trailing" does not reach the
    // body; the message lines come back without their newline.
    JMessage back = new JephyrSIPTransform(read(out.toString() + "trailing")).SIPToJephyr();
    assertArrayEquals(new String[] {"bob", ";news"}, back.getRecipientList());
    assertEquals("alice", back.getSender());
    assertArrayEquals(new String[] {"one", "two"}, back.getMessage());
  }

  @Test
  public void commandsBecomeLocateRegisterAndUnregister() throws Exception {
    // Only the command flag turns the lowercase "locate" into a LOCATE request; each recipient
    // becomes its own request URI, so index 1 is carol.
    JMessage locate = new JMessage(new String[] {"locate"}, "alice", new String[] {"bob", "carol"});
    locate.setCommandMessage(true);
    SIPMessage msg = new JephyrSIPTransform(locate).JephyrToSIP("host", 5061, "srv", 5060);
    assertEquals(SIPMessage.LOCATE, msg.getMethod());
    assertEquals("carol", msg.getRequestURI()[1].getUser());

    // With no recipient list, REGISTER uses the sender at the server's host and port as its
    // request URI, and its Via carries the local host.
    SIPMessage register = new JephyrSIPTransform(new JMessage(new String[] {"REGISTER"}, "alice"))
        .JephyrToSIP("host", 5061, "srv", 5060);
    assertEquals(SIPMessage.REGISTER, register.getMethod());
    assertEquals("alice@srv:5060", register.getRequestURI()[0].toURLString());
    assertEquals("host", register.getOriginatorVia().getHost());

    SIPMessage unregister = new JephyrSIPTransform(new JMessage(new String[] {"UNREGISTER"}, "alice"))
        .JephyrToSIP("host", 5061, "srv", 5060);
    assertEquals(SIPMessage.UNREGISTER, unregister.getMethod());
  }

  @Test
  public void siptoJephyrRefusesOtherContentTypes() throws Exception {
    // A body with any content type other than application/jephyr gives null rather than an
    // exception; an empty jephyr body does too.
    SIPMessage msg = read("MESSAGE a@b SIP/2.0\nVia: SIP/2.0/TCP h:1\nTo: a@b\nFrom: c@d\n"
        + "Content-Type: text/plain\nContent-Length: 2\n\nhi");
    assertNull(new JephyrSIPTransform(msg).SIPToJephyr());
    SIPMessage empty = read("MESSAGE a@b SIP/2.0\nVia: SIP/2.0/TCP h:1\nTo: a@b\nFrom: c@d\n"
        + "Content-Type: application/jephyr\n\n");
    assertNull(new JephyrSIPTransform(empty).SIPToJephyr());
  }

  @Test
  public void aUserNamedLikeTheVersionAndAResponseBodyReadBack() throws Exception {
    // The user name begins with the same letters as the SIP version token, yet the start-line
    // parser still reads it as the user.
    SIPMessage locate = read("LOCATE sipho@srv SIP/2.0\nVia: SIP/2.0/TCP h:1\nTo: sipho@srv\n\n");
    assertEquals("sipho", locate.getRequestURI()[0].getUser());

    // The request's originator Via is copied in because writing a response without a Via fails, as
    // responsesWithoutViaAreNotWritten shows.
    SIPMessage response = new SIPMessage();
    response.setMessageType(SIPMessage.RESPONSE);
    response.setMethod(SIPMessage.MESSAGE);
    response.setStatusCode(200);
    response.setReasonPhrase("OK");
    response.addVia(locate.getOriginatorVia());
    response.setMessageBody("body".getBytes());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    response.writeMessage(out);
    assertEquals("body", new String(read(out.toString()).getMessageBody()));
  }

  @Test
  public void toAndFromReadBackWithTheirComment() throws Exception {
    // The comment holds a space and still round-trips after the URL in both To and From.
    SIPurl url = new SIPurl();
    url.fromString("bob@h:5");
    ToEntity to = new ToEntity();
    to.setURL(url);
    to.setComment("Bob Smith");
    ToEntity toBack = new ToEntity();
    toBack.fromString(to.toToString());
    assertEquals("bob@h:5 Bob Smith", toBack.getURL().toURLString() + " " + toBack.getComment());
    FromEntity from = new FromEntity();
    from.setURL(url);
    from.setComment("Bob Smith");
    FromEntity fromBack = new FromEntity();
    fromBack.fromString(from.toFromString());
    assertEquals("bob@h:5 Bob Smith", fromBack.getURL().toURLString() + " " + fromBack.getComment());
  }

  @Test
  public void responsesAndViaOrderAreRead() throws Exception {
    // A blank line before the start-line is skipped; the reason phrase keeps its inner spaces and
    // colon, and trim removes surrounding whitespace.
    SIPMessage msg = read("\nSIP/2.0 404 User(s): x Not Found\nVia: SIP/2.0/TCP near:2\n"
        + "Via: SIP/2.0/TCP far:1\nLocation: a@h:5\nLocation: b@h\n\n");
    assertEquals(SIPMessage.RESPONSE, msg.getMessageType());
    assertEquals(404, msg.getStatusCode());
    assertEquals("User(s): x Not Found", msg.getReasonPhrase().trim());
    // The originator is the last Via line, the farthest hop, not the first.
    assertEquals("far", msg.getOriginatorVia().getHost());
    assertEquals(2, msg.getLocation().length);
    // The second Location has no port and reads back with 1107.
    assertEquals(1107, msg.getLocation()[1].getPort());
  }

  @Test
  public void eachReadErrorIsReported() {
    // Each row pairs an input with the exact message that reading it throws, or null when reading
    // succeeds.
    String via = "Via: SIP/2.0/TCP h:1\n", to = "To: a@b\n", from = "From: c@d\n";
    String[][] cases = {
        {"REGISTER a@b c@d SIP/2.0\n" + via + to + "\n", "Too many request URIs in SIP Register message."},
        {"REGISTER a@b SIP/2.0\n" + via + "\n", "Missing To: header in SIP Register message."},
        {"REGISTER a@b SIP/2.0\n" + to + "\n", "Missing Via: line(s) in SIP Register message."},
        {"UNREGISTER a@b c@d SIP/2.0\n" + via + to + "\n", "Too many request URIs in SIP Register message."},
        {"UNREGISTER a@b SIP/2.0\n" + via + "\n", "Missing To: header in SIP Unregister message."},
        {"UNREGISTER a@b SIP/2.0\n" + to + "\n", "Missing Via: line(s) in SIP Unregister message."},
        {"MESSAGE a@b SIP/2.0\n" + via + from + "\n", "Missing To: header in SIP Register message."},
        {"MESSAGE a@b SIP/2.0\n" + via + to + "\n", "Missing From: header in SIP Register message."},
        {"MESSAGE a@b SIP/2.0\n" + to + from + "\n", "Missing Via: line(s) in SIP Register message."},
        {"LOCATE a@b SIP/2.0\n" + via + "\n", "Missing To: header in SIP Locate message."},
        {"LOCATE a@b SIP/2.0\n" + to + "\n", "Missing Via: line(s) in SIP Locate message."},
        {"SIP/2.0 200 OK\n\n", null},
        {"", "Missing start-line of SIP message."},
        {"FETCH a@b SIP/2.0\n", "Unknown method on start-line of SIP message --> FETCH a@b SIP/2.0"},
        {"REGISTER nohost SIP/2.0\n", "Invalid requestURI on start-line of SIP message --> REGISTER nohost SIP/2.0"},
        {"REGISTER a@b\n", "Malformed start-line on SIP message --> REGISTER a@b"},
        {"SIP/2.0 OK fine\n", "Bad Status-Code --> OK"},
        {"REGISTER a@b SIP/2.0\nContent-Length: -1\n", "Bad Message-Header Line--> Content-Length: -1"},
        {"REGISTER a@b SIP/2.0\n" + via + to, "Missing message-header in SIP message."},
        {"REGISTER a@b SIP/2.0\n" + via + to + "Content-Length: 5\n\nab",
            "Missing message data. Read: 2 bytes, Expecting: 5 bytes."},
    };
    // The input is passed as the assertion message, so a failing row names its own text.
    for (String[] c : cases)
      assertEquals(c[0], c[1], error(() -> read(c[0])));
  }

  @Test
  public void responsesWithoutViaAreNotWritten() {
    // The value 99 is no known method and stands for the unknown-type branch; every RESPONSE here
    // lacks a Via, so none of them can be written.
    int[] methods = {SIPMessage.REGISTER, SIPMessage.UNREGISTER, SIPMessage.MESSAGE, SIPMessage.LOCATE, 99};
    String[] errors = {"Missing Via: line(s) in SIP Register Response message.",
        "Missing Via: line(s) in SIP Unregister Response message.",
        "Missing Via: line(s) in SIP Register Response message.",
        "Missing Via: line(s) in SIP Locate Response message.", "Attempted to send unknown message type\n"};
    for (int i = 0; i < methods.length; i++) {
      SIPMessage msg = new SIPMessage();
      msg.setMessageType(SIPMessage.RESPONSE);
      msg.setMethod(methods[i]);
      assertEquals(errors[i], error(() -> msg.writeMessage(new ByteArrayOutputStream())));
    }
  }

  @Test
  public void headerEntitiesRefuseMalformedInput() {
    // Each fromString rejects malformed text, and each to-string method rejects an entity whose
    // required field was never set.
    assertEquals("Malformed SIP-URL --> nohost", error(() -> new SIPurl().fromString("nohost")));
    assertEquals("Missing userid", error(() -> new SIPurl().toURLString()));
    assertEquals("Malformed VIA: --> Via: SIP/2.0/TCP", error(() -> new ViaEntity().fromString("Via: SIP/2.0/TCP")));
    assertEquals("Missing hostname", error(() -> new ViaEntity().toViaString()));
    assertEquals("Malformed To: --> To: x nohost", error(() -> new ToEntity().fromString("To: x nohost")));
    assertEquals("Missing SIP-URL\n", error(() -> new ToEntity().toToString()));
    assertEquals("Malformed From: --> From:", error(() -> new FromEntity().fromString("From:")));
    assertEquals("Missing SIP-URL\n", error(() -> new FromEntity().toFromString()));
  }

  @Test
  public void sipurlAndViaEntityParseALineFromStdin() throws Exception {
    // Each main prints a prompt, reads one line from stdin, prints the parsed fields and then the
    // line rebuilt from them; the Via without a port is rebuilt with 1107.
    assertEquals("Enter the SIP-URL line:\n\nUser: bob\nHost: host\nPort: 5070\nbob@host:5070\n",
        Harness.run("bob@host:5070\n", () -> SIPurl.main(new String[0])));
    assertEquals("Enter the via line:\n\nVersion: SIP/2.0\nTransport: TCP\nHost: host\nPort: 1107\n"
        + "Via: SIP/2.0/TCP host:1107\n",
        Harness.run("Via: SIP/2.0/TCP host\n", () -> ViaEntity.main(new String[0])));
  }

  @Test
  public void userRecordKeepsLocationsAndSubscriptions() {
    // The constructor stores the first location, so adding the same host and port again leaves two
    // entries rather than three.
    UserRecord user = new UserRecord("alice", new HostRecord("h", 1));
    user.addLocation(new HostRecord("h", 1));
    user.addLocation(new HostRecord("h", 2));
    assertEquals(2, user.locations.size());
    // removeLocation returns the number of locations left; removing a host that was never added
    // leaves the count unchanged at 1.
    assertEquals(1, user.removeLocation(new HostRecord("h", 1)));
    assertEquals(1, user.removeLocation(new HostRecord("x", 2)));
    assertEquals(0, user.removeLocation(new HostRecord("h", 2)));

    // Subscriptions are compared without regard to case, so "News" and "NEWS" collapse into one
    // entry.
    user.addSubscriptions(new String[] {"News", "NEWS"});
    assertEquals(1, user.subscriptions.size());
    assertTrue(user.isSubscribedTo("news"));
    assertFalse(user.isSubscribedTo("sports"));
    // "*" subscribes to every topic, including ones never named.
    user.addSubscriptions(new String[] {"*"});
    assertTrue(user.isSubscribedTo("sports"));
  }
}
