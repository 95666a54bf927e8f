/*
 * Closing the SNWatch window calls SNClient.exit, which ends the whole program.
 */
package com.ibm.devtools.SIPNoTE;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SNWatchWndListener extends WindowAdapter
{
    private SNWatch watch;

    SNWatchWndListener(SNWatch watch)
    {
        this.watch = watch;
	watch.wndFrame.addWindowListener(this);
    }

    public void windowClosing(WindowEvent e)
    {
	SNClient.exit();
    }
}
