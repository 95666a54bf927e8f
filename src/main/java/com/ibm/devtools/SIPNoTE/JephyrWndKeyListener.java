package com.ibm.devtools.SIPNoTE;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * The JephyrWndKeyListener listens for key events in the JephyrWnd
 * window and takes appropriate actions when certain keys are
 * pressed.
 */
class JephyrWndKeyListener extends KeyAdapter{
  private JephyrWnd window;
  private JMessage msg;

  /**
   * Initializes the KeyListner, sets it to listen in the
   * JTextArea of window.
   */
  JephyrWndKeyListener(JMessage message, JephyrWnd parentwindow){
    window=parentwindow;
    msg=message;
    window.messagearea.addKeyListener(this);
  }

  /**
   * Overrides keyPressed in KeyAdapter
   */
  public void keyPressed(KeyEvent e){
    if(e.getKeyCode()==KeyEvent.VK_S){
      String recipient = new String();
      // This is where you add the default recipients.
      for(int i = 0; i < msg.getRecipientList().length; i++)
	if(!msg.getRecipientList()[i].equalsIgnoreCase(System.getProperty("user.name")))
	  recipient+=(msg.getRecipientList()[i]+" ");
      recipient+=(msg.getSender());
      new JSendWnd(recipient);
    }
    if(e.getKeyCode()==KeyEvent.VK_ESCAPE){
      window.myFrame.dispose();
    }
  }
}
