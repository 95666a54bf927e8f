package com.ibm.devtools.SIPNoTE;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The JephyrWndMouseListener listens for mouse events in the JephyrWnd
 * window and closes it when it's clicked.
 */
class JephyrWndMouseListener extends MouseAdapter{
  private JephyrWnd window;
  private JMessage msg;

  /**
   * Initializes the MouseListner, sets it to listen in the
   * JTextArea of window.
   */
  JephyrWndMouseListener(JMessage message, JephyrWnd parentwindow){
    window=parentwindow;
    msg=message;
    window.messagearea.addMouseListener(this);
  }

  /**
   * Overrides mouseClicked in MouseAdapter
   */
  public void mouseClicked(MouseEvent e){
    window.myFrame.dispose();
  }
}
