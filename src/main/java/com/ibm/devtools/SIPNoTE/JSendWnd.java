/*
 * Shows a compose window with an editable To field, a read-only From field holding the user.name
 * property, and a message area. Key presses in either editable component, or a meta click on the
 * glass pane, call sendMsg and then dispose the frame. sendMsg splits the To text into recipients
 * and reads the body line by line. It then writes one JMessage over an object stream to the
 * loopback port named by SNClient.jport in .sipnote.
 */
package com.ibm.devtools.SIPNoTE;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import java.awt.Color;
import java.awt.FlowLayout;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

public class JSendWnd {

  JFrame mainframe = new JFrame("Jephyr Send");
  JLabel tolabel;
  JLabel fromlabel;
  JTextField tofield;
  JNonEditableTextField fromfield;
  JPanel topanel;
  JPanel frompanel;
  JPanel headerpanel;
  JTextArea msgarea;
  PlainDocument msgdoc;
  Box headerbox;
  JPanel msgpanel;
  JScrollPane msgscroll;

  /**
   * Registers itself on the glass pane when it is constructed.
   */
  private JSendWndMouseListener wndmlistener = new JSendWndMouseListener(
      mainframe.getGlassPane(), this);
  private JSendWndKeyListener wndklistener;
  private JSendWndKeyListener mwndklistener;

  public JSendWnd() {
    this(null);
  }

  public JSendWnd(String msgheader) {
    // The glass pane must be visible for the mouse listener registered on it to receive clicks.
    mainframe.getGlassPane().setVisible(true);
    mainframe.getContentPane().setLayout(
        new BoxLayout(mainframe.getContentPane(), BoxLayout.Y_AXIS));

    headerpanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

    headerbox = Box.createVerticalBox();

    topanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

    tolabel = new JLabel("To:");
    // msgheader fills in the recipients in advance; with null the field starts empty.
    tofield = new JTextField(msgheader, 40);
    tofield.setBackground(Color.lightGray);

    // Each listener attaches itself to its component, so both the To field and the message area
    // react to the send and close keys.
    wndklistener = new JSendWndKeyListener(tofield, this);
    topanel.add(tolabel);
    topanel.add(tofield);
    headerbox.add(topanel);

    frompanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

    fromlabel = new JLabel("From:");
    fromfield = new JNonEditableTextField(
        System.getProperty("user.name"), 40);
    fromfield.setBorder(null);
    fromfield.setBackground(Color.lightGray);
    fromfield.setEditable(false);
    frompanel.add(fromlabel);
    frompanel.add(fromfield);
    headerbox.add(frompanel);

    headerpanel.add(headerbox);

    mainframe.getContentPane().add(headerpanel);

    msgdoc = new PlainDocument();
    msgarea = new JTextArea(msgdoc, null, 25, 75);
    mwndklistener = new JSendWndKeyListener(msgarea, this);
    msgscroll = new JScrollPane(msgarea);
    msgpanel = new JPanel();
    msgpanel.add(msgscroll);

    mainframe.getContentPane().add(msgpanel);

    mainframe.pack();

    mainframe.show();

    // With the recipients already filled in, start typing in the body
    if (msgheader != null)
      msgarea.requestFocus();

  }

  public static void main(String args[]) {
    new JSendWnd();
  }

  public void sendMsg() {

    // Starts with 5 slots and grows by 5 when full. For example, 7 names fill 5 slots, grow the
    // array to 10, and are then trimmed to 7.
    String[] recipientlist = new String[5];
    int count = 0;

    String tolist = tofield.getText();

    StringTokenizer stz = new StringTokenizer(tolist);
    String username;

    while (true) {
      try {
        // Spaces and commas both separate names, so "a, b c" yields a, b and c, and runs of
        // delimiters yield no empty names.
        username = stz.nextToken(" ,");
        if (count == recipientlist.length) {
          String[] holding = new String[recipientlist.length + 5];
          System.arraycopy(recipientlist, 0, holding, 0, count);
          recipientlist = holding;
        }
        recipientlist[count++] = username;
      } catch (NoSuchElementException e) {
        break;
      }
    }

    // Trims the array to the names actually read; an empty To field gives a zero-length list.
    if (recipientlist.length > count) {
      String[] holding = new String[count];
      System.arraycopy(recipientlist, 0, holding, 0, count);
      recipientlist = holding;
    }

    // Each entry spans from a line's start offset to its end offset, so it keeps the line's
    // newline when the line has one; a BadLocationException leaves that entry null.
    String[] message = new String[msgarea.getLineCount()];

    for (int i = 0; i < message.length; i++) {
      try {
        message[i] = msgdoc.getText(msgarea.getLineStartOffset(i), msgarea
            .getLineEndOffset(i)
            - msgarea.getLineStartOffset(i));
      } catch (BadLocationException ne) {
      }
    }

    Properties props = new Properties();

    // A missing .sipnote file just means defaults are used. Any other read error cancels the send.
    try (FileInputStream propstream = new FileInputStream(".sipnote")) {
      props.load(propstream);
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
      System.err.println("I/O Error loading .sipnote file --> " + e);
      return;
    }

    // The same key that JOutgoing listens on.
    int lport = new Integer(props.getProperty("SNClient.jport", "5062"))
        .intValue();

    JMessage jmessageObject = new JMessage(message, System
        .getProperty("user.name"), recipientlist);

    // Connects on loopback; try-with-resources closes the socket once the object is written or an
    // error occurs.
    try (Socket clientSocket = new Socket("127.0.0.1", lport)) {
      ObjectOutputStream send = new ObjectOutputStream(clientSocket
          .getOutputStream());
      // Building an ObjectInputStream reads the peer's stream header, so this step waits until the
      // receiving side has opened its object output stream.
      ObjectInputStream recv = new ObjectInputStream(clientSocket
          .getInputStream());
      send.writeObject(jmessageObject);
      send.flush();
    } catch (IOException e) {
      // Errors are only printed; both listeners still dispose the window after sendMsg returns.
      System.err.println("I/O Error --> " + e);
    }
    return;
  }

}
