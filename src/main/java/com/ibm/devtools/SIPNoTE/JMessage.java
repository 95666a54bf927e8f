/*
 * Carries one Jephyr message: body lines, sender, recipient list and a flag for command messages.
 * It is Serializable, so JSendWnd can write it over an object stream. The constructors and setters
 * copy the arrays they receive, while the getters return the held arrays themselves.
 */
package com.ibm.devtools.SIPNoTE;

import java.io.Serializable;

public class JMessage implements Serializable {

  private String[] messagelines;
  private String sender;
  private String[] recipientlist;
  private boolean commandmsg;
  private int version;

  public JMessage() {

    version = 1;
  }

  /**
   * Builds an ordinary message; commandmsg stays false, so JephyrToSIP builds a MESSAGE request
   * from it.
   */
  public JMessage(String[] messages, String sender, String[] recipientlist) {

    messagelines = new String[messages.length];
    System.arraycopy(messages, 0, messagelines, 0, messages.length);
    this.sender = sender;
    this.recipientlist = new String[recipientlist.length];
    System.arraycopy(recipientlist, 0, this.recipientlist, 0,
        recipientlist.length);
    version = 1;

  }

  /**
   * Builds a command message: commandmsg is set and recipientlist stays null, and the first line
   * names the command.
   */
  public JMessage(String[] messages, String sender) {

    messagelines = new String[messages.length];
    System.arraycopy(messages, 0, messagelines, 0, messages.length);
    this.sender = sender;
    version = 1;
    commandmsg = true;
  }

  public String[] getMessage() {

    return messagelines;
  }

  public void setMessage(String[] message) {

    messagelines = new String[message.length];
    System.arraycopy(message, 0, messagelines, 0, message.length);

  }

  public String getSender() {

    return sender;
  }

  public void setSender(String sender) {

    this.sender = sender;
  }

  public String[] getRecipientList() {

    return recipientlist;

  }

  public void setRecipientList(String[] recipientlist) {

    this.recipientlist = new String[recipientlist.length];
    System.arraycopy(recipientlist, 0, this.recipientlist, 0,
        recipientlist.length);

  }

  public boolean isCommandMessage() {

    return commandmsg;
  }

  public void setCommandMessage(boolean commandmsg) {

    this.commandmsg = commandmsg;
  }

  /**
   * Writes a To line with recipients separated by ", " (for example {"a","b"} gives "To: a, b"),
   * then the From line, then each body line.
   */
  public void print() {

    System.out.print("To: ");
    for (int i = 0; i < recipientlist.length; i++) {
      System.out.print(recipientlist[i]);
      if (i != (recipientlist.length - 1))
        System.out.print(", ");
    }
    System.out.print("\n");
    System.out.println("From: " + sender);
    for (int i = 0; i < messagelines.length; i++) {
      System.out.println(messagelines[i]);
    }
  }

}
