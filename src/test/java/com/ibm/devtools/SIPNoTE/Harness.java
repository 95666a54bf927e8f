package com.ibm.devtools.SIPNoTE;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.BeforeClass;

/**
 * Base of the test classes that start the server or the agent: they run only where no
 * non-loopback interface is up, so that no multicast notice leaves the machine.
 */
public abstract class Harness {

  /** Everything printed on System.out since the class started, besides the console. */
  static final ByteArrayOutputStream console = new ByteArrayOutputStream();

  @BeforeClass
  public static void loopbackOnly() throws IOException {
    for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
      if (nif.isUp() && !nif.isLoopback())
        fail("Interface " + nif.getName() + " is up: run the tests inside the sipnote namespace");
    final PrintStream out = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        out.write(b);
        synchronized (console) {
          console.write(b);
        }
      }
    }, true));
  }

  interface Main {
    void run() throws Exception;
  }

  static void write(String file, String text) throws IOException {
    try (FileWriter w = new FileWriter(file)) {
      w.write(text);
    }
  }

  static void start(Main main) {
    Thread t = new Thread(() -> {
      try {
        main.run();
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    t.setDaemon(true);
    t.start();
  }

  /** Runs a program's main with this stdin and returns what it printed on stdout and stderr. */
  static String run(String stdin, Main main) throws Exception {
    InputStream in = System.in;
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(buf, true);
    System.setIn(new ByteArrayInputStream(stdin.getBytes()));
    System.setOut(ps);
    System.setErr(ps);
    try {
      main.run();
    } finally {
      System.setIn(in);
      System.setOut(out);
      System.setErr(err);
    }
    return buf.toString();
  }

  /** Calls probe until it gives something other than null or false, for up to 10 s. */
  static <T> T await(Callable<T> probe) throws Exception {
    for (int i = 0; i < 100; i++) {
      T v = probe.call();
      if (v != null && !Boolean.FALSE.equals(v))
        return v;
      Thread.sleep(100);
    }
    fail("Timed out");
    return null;
  }

  static void awaitConsole(String line) throws Exception {
    await(() -> {
      synchronized (console) {
        return console.toString().contains(line);
      }
    });
  }

  /** A request to the server for one user, from 127.0.0.1 at viaport. */
  static SIPMessage request(int method, String user, int viaport, String... subscriptions)
      throws Exception {
    SIPMessage msg = new SIPMessage();
    SIPurl url = new SIPurl();
    url.setUser(user);
    url.setHost("localhost");
    url.setPort(5060);
    msg.setMessageType(SIPMessage.REQUEST);
    msg.setMethod(method);
    msg.setRequestURI(new SIPurl[] {url});
    ViaEntity via = new ViaEntity();
    via.setHost("127.0.0.1");
    via.setPort(viaport);
    msg.addVia(via);
    ToEntity to = new ToEntity();
    to.setURL(url);
    msg.addTo(new ToEntity[] {to});
    for (String s : subscriptions)
      msg.addSubscription(s);
    return msg;
  }

  /** Sends msg to the server and returns its response. */
  static SIPMessage send(SIPMessage msg) throws Exception {
    try (Socket sock = new Socket("localhost", 5060)) {
      msg.writeMessage(sock.getOutputStream());
      SIPMessage response = new SIPMessage();
      response.readMessage(sock.getInputStream());
      return response;
    }
  }

  /**
   * True once no connection to port is left open on this side after its peer closed it (CLOSE_WAIT
   * in the namespace's TCP tables); false if one still is after a second. A dropped socket closes
   * only when it is collected, so this looks within a second rather than the ten of await.
   */
  static boolean closed(int port) throws Exception {
    for (int i = 0; i < 10; i++, Thread.sleep(100)) {
      int open = 0;
      for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
        for (String line : Files.readAllLines(Paths.get(table))) {
          String[] f = line.trim().split("\\s+");
          if (f[2].endsWith(String.format(":%04X", port)) && f[3].equals("08"))
            open++;
        }
      if (open == 0)
        return true;
    }
    return false;
  }

  static List<JFrame> frames(String title) {
    List<JFrame> found = new ArrayList<>();
    for (Frame f : Frame.getFrames())
      if (f.isDisplayable() && f.getTitle().equals(title))
        found.add((JFrame) f);
    return found;
  }

  /** The first component of this type inside c, depth first. */
  static <T> T find(Container c, Class<T> type) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child))
        return type.cast(child);
      if (child instanceof Container) {
        T t = find((Container) child, type);
        if (t != null)
          return t;
      }
    }
    return null;
  }

  /** Hands a key press to the component's own key listeners on the event thread. */
  static void press(Component c, int key, int modifiers) throws Exception {
    KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED);
    SwingUtilities.invokeAndWait(() -> {
      for (KeyListener l : c.getKeyListeners())
        l.keyPressed(e);
    });
  }
}
