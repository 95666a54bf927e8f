/*
 * Key listener that registers itself on the given component when constructed, so creating it is
 * all a caller has to do. JSendWnd makes one for the To field and one for the message area. The
 * shortcuts call the window's sendMsg and dispose its frame.
 */
package com.ibm.devtools.SIPNoTE;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class JSendWndKeyListener extends KeyAdapter {

  private Component attachpoint;

  private JSendWnd sendwnd;

  JSendWndKeyListener(Component source, JSendWnd sendwnd) {
    attachpoint = source;
    this.sendwnd = sendwnd;

    attachpoint.addKeyListener(this);
  }

  public void keyPressed(KeyEvent e) {

    // Ctrl+S sends and closes, Ctrl+C closes without sending
    if ((e.getKeyCode() == KeyEvent.VK_S) && (e.isControlDown())) {
      sendwnd.sendMsg();
      // Disposal follows sendMsg unconditionally, including when sendMsg returned early after an
      // error.
      sendwnd.mainframe.dispose();
    }
    if ((e.getKeyCode() == KeyEvent.VK_C) && (e.isControlDown())) {
      sendwnd.mainframe.dispose();
    }
  }
}
