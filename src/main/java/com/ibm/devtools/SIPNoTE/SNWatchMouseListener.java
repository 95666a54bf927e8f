/*
 * Registers itself on the buddy list and, on a left-button double-click, opens a JSendWnd
 * addressed to the selected aliases, then clears the selection.
 */
package com.ibm.devtools.SIPNoTE;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SNWatchMouseListener extends MouseAdapter
{
    private SNWatch watch;

    SNWatchMouseListener(SNWatch watch)
    {
        this.watch = watch;
	watch.namelist.addMouseListener(this);
    }

    public void mouseClicked(MouseEvent e)
    {
	// Single clicks fall through, leaving normal selection to the JList.
	if((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0 && e.getClickCount() == 2)
	{
            String sendto = new String();
            int selectedindices[] = watch.namelist.getSelectedIndices();

            for(int i = 0; i < selectedindices.length; i++)
            {
                sendto += watch.aliaslist.elementAt(selectedindices[i]) + " ";
            }

	    new JSendWnd(sendto);
            watch.namelist.clearSelection();
	    return;
	}
    }
}
