package com.ibm.devtools.SIPNoTE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SNServer and SNClient -i started through their main, with the tools run as alice. */
// jlogoff and jlogon replace the agent's registration, so the agent's own test runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTest extends Harness {

  static HostRecord alice;

  @BeforeClass
  public static void startServerAndAgent() throws Exception {
    System.setProperty("user.name", "alice");
    // A non-default outgoing box port, which every tool and JSendWnd must read from here.
    write(".sipnote", "SNClient.jport=5072\n");
    write(".snsubs", "# topics\n;news\n");
    write(".jsubs", "sports\n");
    write(".snwatch", "alice\nbob:Bob Smith\n;news:News\n");
    start(() -> SNServer.main(new String[0]));
    awaitConsole("SIPNoTEServer started on port 5060.");
    start(() -> SNClient.main(new String[] {"-i"}));
    awaitConsole("SIPNoTEClient started on port 5061.");
    awaitConsole("Outgoing box started on port 5072.");
    alice = new HostRecord(SNClient.localhostaddr, 5061);
  }

  static UserRecord user(String name) {
    return (UserRecord) SNServer.users.get(name);
  }

  /** The text of the shown JephyrWnd that contains part, once one does. */
  static String jephyrWnd(String part) throws Exception {
    return await(() -> {
      for (JFrame f : frames("Jephyr")) {
        String text = find(f.getContentPane(), JTextArea.class).getText();
        if (text.contains(part))
          return text;
      }
      return null;
    });
  }

  static List<Object> shown(JList list) {
    List<Object> names = new ArrayList<>();
    ListModel model = list.getModel();
    for (int i = 0; i < model.getSize(); i++)
      names.add(model.getElementAt(i));
    return names;
  }

  @Test
  public void agentRegistersItsAddressWithTheSnsubsSubscriptions() throws Exception {
    assertTrue(user("alice").locations.contains(alice));
    assertTrue(user("alice").isSubscribedTo("news"));
    assertFalse(user("alice").isSubscribedTo("sports"));
  }

  @Test
  public void jwriteLinesArriveAsTypedInAJephyrWnd() throws Exception {
    String out = run("hello alice\nsecond line\n.\n", () -> jwrite.main(new String[] {"alice"}));
    assertEquals("Enter your message followed by a '.' on a line by itself.\n", out);
    assertEquals("To: alice\nFrom: alice\n\nhello alice\nsecond line\n", jephyrWnd("hello alice"));
    // Neither the box's connection to the server nor the server's to the agent is left open.
    assertTrue(closed(5060) && closed(5061));
  }

  @Test
  public void jlocateFindsTheUserOrSaysNotLoggedIn() throws Exception {
    assertEquals("alice: " + SNClient.localhostaddr + "\nnobody not logged in, or not subscribing to messages.\n",
        run("", () -> jlocate.main(new String[] {"alice", "nobody"})));
  }

  @Test
  public void jlogoffRemovesTheRegisteredLocationAndJlogonAddsIt() throws Exception {
    assertEquals("", run("", () -> jlogoff.main(new String[0])));
    assertNull(user("alice"));
    assertEquals("", run("", () -> jlogon.main(new String[0])));
    assertTrue(user("alice").locations.contains(alice));
    assertTrue(user("alice").isSubscribedTo("sports"));
  }

  @Test
  public void jsendWndSendsThroughTheOutgoingBox() throws Exception {
    JSendWnd wnd = new JSendWnd("alice");
    wnd.msgarea.setText("from the send window\nline two");
    press(wnd.tofield, KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK);
    assertFalse(wnd.mainframe.isDisplayable());
    assertEquals("To: alice\nFrom: alice\n\nfrom the send window\nline two\n", jephyrWnd("from the send window"));
  }

  @Test
  public void jephyrWndSPrefillsTheReplyAndEscapeCloses() throws Exception {
    JephyrWnd wnd = new JephyrWnd(new JMessage(new String[] {"hi"}, "bob", new String[] {"Alice", "carol"}));
    press(wnd.messagearea, KeyEvent.VK_S, 0);
    await(() -> {
      for (JFrame f : frames("Jephyr Send"))
        if (find(f.getContentPane(), JTextField.class).getText().equals("carol bob"))
          return true;
      return null;
    });
    press(wnd.messagearea, KeyEvent.VK_ESCAPE, 0);
    assertFalse(wnd.myFrame.isDisplayable());
  }

  @Test
  public void snwatchPollsAndFollowsTheNotices() throws Exception {
    JList list = find(await(() -> frames("SNWatch").stream().findFirst().orElse(null)).getContentPane(), JList.class);
    press(list, KeyEvent.VK_R, 0);
    // alice has no name in .snwatch, so her alias is shown.
    assertEquals("[News, alice]", shown(list).toString());
    // The listener joins its group after the first poll, and a notice leaves after the server's
    // answer, so each request is repeated until its notice is seen.
    await(() -> send(request(SIPMessage.REGISTER, "bob", 6010)) != null && shown(list).contains("Bob Smith"));
    await(() -> send(request(SIPMessage.UNREGISTER, "bob", 6010)) != null && !shown(list).contains("Bob Smith"));
  }

  @Test
  public void jephyrWndSampleShowsItsMessage() throws Exception {
    start(() -> JephyrWnd.main(new String[0]));
    assertEquals("To: Recipient1, Recipient2\nFrom: TestSender\n\nThis is a\ntest.\n", jephyrWnd("TestSender"));
  }
}
