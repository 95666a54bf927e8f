package com.ibm.devtools.SIPNoTE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

/** SNServer started through its main on its default port, with fake agents. */
public class ServerTest extends Harness {

  static MulticastSocket group;

  @BeforeClass
  public static void startServer() throws Exception {
    // The notices go to the group and port of this .sipnote, not the defaults.
    write(".sipnote", "SNClient.maddr=228.5.6.7\nSNClient.mport=5073\n");
    // The group is joined before the server starts so that no notice is sent before the test is
    // listening; the timeout makes receive throw instead of blocking forever.
    group = new MulticastSocket(5073);
    group.joinGroup(InetAddress.getByName("228.5.6.7"));
    group.setSoTimeout(10000);
    start(() -> SNServer.main(new String[0]));
    awaitConsole("SIPNoTEServer started on port 5060.");
  }

  /** Reads the group's notices until one reads text; fails when none comes within 10 s. */
  static void notice(String text) throws Exception {
    // Notices from other tests arrive on the same group, so they are parsed and skipped until the
    // first message line matches; a datagram over 4000 bytes would be cut short.
    while (true) {
      DatagramPacket pkt = new DatagramPacket(new byte[4000], 4000);
      group.receive(pkt);
      SIPMessage msg = new SIPMessage();
      msg.readMessage(new ByteArrayInputStream(pkt.getData(), 0, pkt.getLength()));
      if (new JephyrSIPTransform(msg).SIPToJephyr().getMessage()[0].equals(text))
        return;
    }
  }

  /**
   * Users that are not found add no Location, so the status is still 200 and an unknown name
   * simply drops out of the result.
   */
  static String locate(String... users) throws Exception {
    JMessage jm = new JMessage(new String[] {"LOCATE"}, "tester", users);
    jm.setCommandMessage(true);
    SIPMessage response = send(new JephyrSIPTransform(jm).JephyrToSIP("127.0.0.1", 6000, "localhost", 5060));
    assertEquals(200, response.getStatusCode());
    String found = "";
    for (SIPurl url : response.getLocation())
      found += url.toURLString() + " ";
    return found.trim();
  }

  static SIPMessage message(String text, String... recipients) throws Exception {
    JMessage jm = new JMessage(new String[] {text}, "tester", recipients);
    return send(new JephyrSIPTransform(jm).JephyrToSIP("127.0.0.1", 6000, "localhost", 5060));
  }

  /** A fake agent on port: answers each MESSAGE with 200 and queues it. */
  static BlockingQueue<String> agent(int port) throws Exception {
    // The socket is bound before this returns, so the agent is listening before its user registers
    // and the server forwards to it.
    ServerSocket server = new ServerSocket(port);
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    start(() -> {
      while (true) {
        try (Socket sock = server.accept()) {
          SIPMessage msg = new SIPMessage();
          msg.readMessage(sock.getInputStream());
          SIPMessage ok = new SIPMessage();
          ok.setMessageType(SIPMessage.RESPONSE);
          ok.setMethod(msg.getMethod());
          ok.setStatusCode(200);
          ok.setReasonPhrase("OK");
          ok.addVia(msg.getOriginatorVia());
          ok.writeMessage(sock.getOutputStream());
          // The entry is queued only after the 200 has been written, so when a test reads it the
          // answer has already gone out.
          received.add(msg.getRequestURI()[0].toURLString() + " "
              + new JephyrSIPTransform(msg).SIPToJephyr().getMessage()[0]);
        }
      }
    });
    return received;
  }

  /**
   * Returns null after 10 s, which makes the following assertEquals fail.
   */
  static String next(BlockingQueue<String> queue) throws Exception {
    return queue.poll(10, TimeUnit.SECONDS);
  }

  @Test
  public void badArgumentPrintsUsage() throws Exception {
    assertTrue(run("", () -> SNServer.main(new String[] {"-x"})).startsWith("Usage: SNServer [-p <port>]"));
    assertTrue(run("", () -> SNServer.main(new String[] {"-p", "x"})).contains("Bad port number for -p"));
  }

  @Test
  public void registerKeepsTheLocationAndNotifiesTheGroup() throws Exception {
    // The user registers as "Alice" but is found and announced as "alice", and the "news"
    // subscription also matches "NEWS".
    SIPMessage response = send(request(SIPMessage.REGISTER, "Alice", 6001, "news"));
    assertEquals(SIPMessage.RESPONSE, response.getMessageType());
    assertEquals(200, response.getStatusCode());
    notice("alice logged onto 127.0.0.1");
    assertEquals("alice@127.0.0.1:6001", locate("alice", "nobody"));
    assertTrue(((UserRecord) SNServer.users.get("alice")).isSubscribedTo("NEWS"));
  }

  @Test
  public void unregisterDropsOneLocationAndTheUserAtZero() throws Exception {
    // Each Via port becomes its own location, so bob has two locations until one is unregistered.
    send(request(SIPMessage.REGISTER, "bob", 6002));
    send(request(SIPMessage.REGISTER, "bob", 6003));
    assertEquals("bob@127.0.0.1:6002 bob@127.0.0.1:6003", locate("bob"));
    assertEquals(200, send(request(SIPMessage.UNREGISTER, "bob", 6002)).getStatusCode());
    assertEquals("bob@127.0.0.1:6003", locate("bob"));
    send(request(SIPMessage.UNREGISTER, "bob", 6003));
    assertNull(SNServer.users.get("bob"));
    notice("bob logged out of 127.0.0.1");
  }

  @Test
  public void messageToAnUnknownUserIs404() throws Exception {
    // The reason phrase lists every missing user in the order they were sent.
    SIPMessage response = message("hi", "nobody", "nemo");
    assertEquals(404, response.getStatusCode());
    assertEquals("User(s): nobody nemo Not Found", response.getReasonPhrase().trim());
  }

  @Test
  public void messageIsForwardedToEachLocationOfTheUser() throws Exception {
    // The agents start before registration; "Carol" reaches carol, and each location receives its
    // own copy with that location as the request URI.
    BlockingQueue<String> one = agent(6004), two = agent(6005);
    send(request(SIPMessage.REGISTER, "carol", 6004));
    send(request(SIPMessage.REGISTER, "carol", 6005));
    assertEquals(200, message("hello carol", "Carol").getStatusCode());
    assertEquals("carol@127.0.0.1:6004 hello carol", next(one));
    assertEquals("carol@127.0.0.1:6005 hello carol", next(two));
    // The server closes each forwarding connection once the agent has answered.
    assertTrue(closed(6004) && closed(6005));
  }

  @Test
  public void topicMessageReachesItsSubscribersAndStar() throws Exception {
    // dave's "*" and erin's "Sports" both match ";sports", and the forwarded request URI stays the
    // topic at the server's address; frank, subscribed only to weather, receives nothing within a
    // second.
    BlockingQueue<String> dave = agent(6006), erin = agent(6007), frank = agent(6008);
    send(request(SIPMessage.REGISTER, "dave", 6006, "*"));
    send(request(SIPMessage.REGISTER, "erin", 6007, "Sports"));
    send(request(SIPMessage.REGISTER, "frank", 6008, "weather"));
    assertEquals(200, message("goal", ";sports").getStatusCode());
    assertEquals(";sports@localhost:5060 goal", next(dave));
    assertEquals(";sports@localhost:5060 goal", next(erin));
    assertTrue(closed(6006) && closed(6007));
    assertNull(frank.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void jlogonReportsAnUnreachableOutgoingBox() throws Exception {
    // No SNClient runs in this class, so nothing listens on the outgoing box port, and both tools
    // print the connect failure.
    assertTrue(run("", () -> jlogon.main(new String[0])).startsWith("I/O Error --> java.net.ConnectException"));
    assertTrue(run("", () -> jlogoff.main(new String[0])).startsWith("I/O Error --> java.net.ConnectException"));
  }
}
