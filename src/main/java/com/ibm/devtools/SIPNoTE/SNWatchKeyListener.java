/*
 * Registers itself on the buddy list. Ctrl+C calls SNClient.exit, which ends the program; R polls
 * again; S opens a JSendWnd addressed to the selected aliases and clears the selection.
 */
package com.ibm.devtools.SIPNoTE;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SNWatchKeyListener extends KeyAdapter
{
    private SNWatch watch;

    SNWatchKeyListener(SNWatch watch)
    {
        this.watch = watch;
	watch.namelist.addKeyListener(this);
    }

    public void keyPressed(KeyEvent e)
    {
        if(e.getKeyCode() == KeyEvent.VK_C && e.isControlDown())
	{
	    SNClient.exit();
	}

	if(e.getKeyCode() == KeyEvent.VK_R)
	{
	    watch.poll();
	}

        if(e.getKeyCode() == KeyEvent.VK_S)
        {
            String sendto = new String();
            int selectedindices[] = watch.namelist.getSelectedIndices();

            for(int i = 0; i < selectedindices.length; i++)
            {
                // Selected indices read aliaslist because it is parallel to the shown list; each
                // alias ends with a space, for example "amy bob ".
                sendto += watch.aliaslist.elementAt(selectedindices[i]) + " ";
            }

            new JSendWnd(sendto);
            watch.namelist.clearSelection();
	    return;
	}
    }
}
