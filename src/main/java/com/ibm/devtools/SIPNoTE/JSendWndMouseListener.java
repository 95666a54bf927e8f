package com.ibm.devtools.SIPNoTE;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class JSendWndMouseListener extends MouseAdapter {

  private Component glasspane;

  private JSendWnd sendwnd;

  /**
   * Registers itself on the glass pane, which covers the whole window.
   */
  JSendWndMouseListener(Component source, JSendWnd sendwnd) {
    glasspane = source;
    this.sendwnd = sendwnd;

    glasspane.addMouseListener(this);

  }

  public void mouseClicked(MouseEvent e) {

    // Only a right or meta click sends the message and closes the window; other clicks are ignored.
    boolean meta = (e.getModifiers() & InputEvent.META_MASK) > 0;

    if (meta) {
      sendwnd.sendMsg();
      sendwnd.mainframe.dispose();
    }

  }
}
