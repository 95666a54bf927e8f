/*
 * Shows a buddy list window for the people named in the .snwatch file and refreshes it by asking
 * the local JOutgoing thread which of them are present. The constructor reads the JOutgoing port
 * from .sipnote, parses .snwatch into watchtable and jwatchentries, and opens a Swing frame whose
 * JList shows displaylist. displaylist and aliaslist are kept parallel, so the same index holds a
 * shown name and its alias, and the listeners read aliaslist by the JList's selected indices. poll
 * rebuilds both lists from scratch, addAlias and removeAlias change one entry, and main calls poll
 * every 30 seconds.
 */
package com.ibm.devtools.SIPNoTE;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * SNWatch describes a presence watcher. It watches for notifications through
 * the Presence Server and displays a pseudo buddy list for the users
 * described in the .snwatch file.
 */
public class SNWatch
{
    Hashtable watchtable;       // maps alias to name
    Vector    displaylist;	// displayed buddy list of names
    Vector    aliaslist;        // list of aliases (same idx)
    Vector    jwatchentries;    // current list as specified by user (.snwatch) unsorted
    /**
     * Sizes the names array sent by poll, so it must equal the number of entries in jwatchentries
     * that do not start with ';'.
     */
    int       numpeople;    	// number of entries not starting with ';'
    int       localport;        // port JOutgoing is listening on

    JFrame wndFrame;

    /**
     * The displayed buddy list
     */
    JList namelist;

    /**
     * buddy list keyboard listener
     */
    SNWatchKeyListener klistener;

    /**
     * buddy list mouse listener
     */
    SNWatchMouseListener mlistener;

    /**
     * window close listener
     */
    SNWatchWndListener wlistener;

    /**
     * Initialize buddy list from '.snwatch' file and results
     * from '.sipnote' file (for local connection port number).
     */
    public SNWatch() throws Exception
    {
        Properties props = new Properties();

	try
	{
	    FileInputStream propstream = new FileInputStream(".sipnote");
            props.load(propstream);
            propstream.close();
	}
	catch(FileNotFoundException e) { }  // quietly ignore
	catch(IOException e)
	{
	    System.err.println(
		"I/O Error loading .sipnote file --> " + e);
	}

        // A non-numeric SNClient.jport throws NumberFormatException out of the constructor, and
        // main then quits.
        localport = (new Integer(
            props.getProperty("SNClient.jport", "5062"))).intValue();

    	System.out.println("Parsing .snwatch file.\n");

	BufferedReader in;

	try
	{
	    in = new BufferedReader(new FileReader(".snwatch"));
	}
	catch(FileNotFoundException e)
	{
	    e.printStackTrace(System.err);
	    // A missing .snwatch ends construction with a bare Exception, so main returns without
	    // opening a window.
	    throw new Exception();
	}

    	watchtable = new Hashtable();
	displaylist = new Vector();
        aliaslist     = new Vector();
        jwatchentries = new Vector();

	try
	{
	    String line;

	    while((line = in.readLine()) != null)
	    {
		if(line.length() == 0 || line.trim().startsWith("#"))
			continue;

		String alias, name;

                StringTokenizer st = new StringTokenizer(line);

		try
		{
		    // Passing ':' changes the tokenizer's delimiters for this and later calls, so for
		    // "bob:Bob Smith" the alias is "bob" and the next nextToken() returns "Bob Smith",
		    // spaces included.
		    alias = st.nextToken(":");

                    // Entries starting with ';' are not counted; poll shows them every time
                    // without asking JOutgoing.
                    if(!alias.startsWith(";"))
                        numpeople++;
		}
		catch(NoSuchElementException e)
                {
                    System.err.println(
                        "Error processing .snwatch file: " + line);
                    continue;
		}

		try
		{
		    name = st.nextToken();

		    // A repeated alias overwrites its name here but is added to jwatchentries and counted
		    // again.
		    watchtable.put(alias, name);
                    jwatchentries.addElement(alias);
		}
		catch(NoSuchElementException e)
		{
		    try
		    {
			// A line with no name, such as "bob", stores an empty string, which later means the
			// alias itself is shown.
			watchtable.put(alias, "");
                        jwatchentries.addElement(alias);
		    }
		    catch(NullPointerException f)
		    {
			f.printStackTrace(System.err);
		    }
		}
		catch(NullPointerException e)
		{
		    e.printStackTrace(System.err);
		}
	    }
	}
	catch(IOException e)
	{
	    e.printStackTrace(System.err);
	    in.close();
	    throw new Exception();
	}

	in.close();

        wndFrame = new JFrame("SNWatch");
        namelist = new JList(displaylist);
        // Each listener attaches itself in its constructor to namelist or wndFrame, so both must
        // exist before these lines.
        klistener = new SNWatchKeyListener(this);
        mlistener = new SNWatchMouseListener(this);
        wlistener = new SNWatchWndListener(this);

        namelist.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        wndFrame.getContentPane().add(namelist);
        wndFrame.pack();
	wndFrame.show();
	wndFrame.toFront();
    }

    /**
     * Remove a name from the display.
     * @param alias person to remove.
     */
    public void removeAlias(String alias)
    {
        int index;

        // Both lists share the index because they are parallel; an alias that is not shown is
        // ignored.
        if((index = aliaslist.indexOf(alias)) == -1)
            return;

        try
        {
            aliaslist.removeElementAt(index);
            displaylist.removeElementAt(index);
	}
	catch(ArrayIndexOutOfBoundsException e)
	{
	    e.printStackTrace(System.err);
	}

        // setListData makes the JList show the changed vector, and pack resizes the frame to fit
        // it.
        namelist.setListData(displaylist);
        wndFrame.pack();
	namelist.repaint();
    }

    /**
     * Add a name to the display.
     * @param alias person to add.
     */
    public void addAlias(String alias)
    {
        boolean added = false;
        int     index;

        // An alias already shown is not added twice, and one not in .snwatch cannot be added at
        // all.
        if(aliaslist.contains(alias))
            return;

        if((index = jwatchentries.indexOf(alias)) == -1)
            return;

        // Search backwards from the preceding file entry for one already displayed
        index--;

        while(index >= 0)
        {
            if(!aliaslist.contains(jwatchentries.elementAt(index)))
	    {
                index--;
		continue;
	    }

            // Insert after that entry where it is displayed, not where it is in the file
            index = aliaslist.indexOf(jwatchentries.elementAt(index));

     	    try
	    {
                if(index + 1 > aliaslist.size())
		    aliaslist.addElement(alias);
		else
                    aliaslist.insertElementAt(alias, index + 1);

	        // The lookup is not null because every alias in jwatchentries was put into watchtable
	        // by the constructor.
	        String displayname = (String)watchtable.get(alias);

                if(displayname.length() == 0)
		   displayname = alias;

                if(index + 1 > displaylist.size())
                   displaylist.addElement(displayname);
		else
                   displaylist.insertElementAt(displayname, index + 1);
	    }
	    catch(ArrayIndexOutOfBoundsException e)
	    {
	       e.printStackTrace(System.err);
	    }

            added = true;
            break;
	}

        // No earlier file entry is shown, so the alias goes to the top: with file order a, b, c
        // and [c] shown, adding b gives [b, c], while with [a, c] shown the search stops at a and
        // gives [a, b, c].
        if(!added)
        {
            try
            {
                aliaslist.insertElementAt(alias, 0);

                String displayname = (String)watchtable.get(alias);

                if(displayname.length() == 0)
                   displayname = alias;

                displaylist.insertElementAt(displayname, 0);
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                e.printStackTrace(System.err);
            }
        }

        namelist.setListData(displaylist);
        wndFrame.pack();
	namelist.repaint();
    }

    /**
     * 'poll' or get buddy list information from JOutgoing thread by 'LOCATE'.
     */
    public void poll()
    {
        // Holds the non-';' aliases in file order; numpeople is its exact size.
        String[] names = new String[numpeople];

        int index = 0;
        String to;

        Enumeration e = jwatchentries.elements();
        String t;

	// Clearing first means each poll replaces the whole display with this round's result rather
	// than adding to it.
	displaylist.removeAllElements();
	aliaslist.removeAllElements();

        while(true)
        {
            try
            {
                t = (String)e.nextElement();
            }
            catch(NoSuchElementException ex)
            {
                break;
	    }

            // ';' entries are shown on every poll, by their name or, when that is empty, by the
            // alias.
            if(t.startsWith(";"))
            {
		String displayname = (String)watchtable.get(t);

                if(displayname.length() != 0)
		{
		    displaylist.addElement(displayname);
		    aliaslist.addElement(t);
		}
	        else
		{
                    displaylist.addElement(t);
		    aliaslist.addElement(t);
		}

                continue;
	    }

            names[index++] = t;
        }

	// Do nothing if nothing is in set
	if(index > 0)
	{
	    // Send notification off to JOutgoing thread
	    JMessage message = new JMessage(
		new String[]{ "LOCATE" },
		System.getProperty("user.name"),
		names);
	    message.setCommandMessage(true);

	    Socket    conn = null;
	    ObjectOutputStream  jms  = null;
	    ObjectInputStream   jmr  = null;
	    Object    result = null;

	    try
	    {
		conn = new Socket("127.0.0.1", localport);
		// The ObjectInputStream constructor blocks until it reads the peer's stream header, so
		// this side's output stream, whose constructor writes its own header, is created first.
		jms = new ObjectOutputStream(conn.getOutputStream());
		jmr = new ObjectInputStream (conn.getInputStream())
		{
		    protected Class resolveClass(ObjectStreamClass desc)
			throws IOException, ClassNotFoundException
		    {
			// Every class named in the reply is checked before loading; an unexpected one raises
			// InvalidClassException, which is caught below as an IOException and leaves only the
			// ';' entries shown.
			if(!isExpectedClass(desc.getName()))
			    throw new InvalidClassException(desc.getName(),
				"Unexpected class in reply");
			return super.resolveClass(desc);
		    }
		};
		jms.writeObject(message);
		jms.flush();	    
		result = jmr.readObject();

		// Change display depending on results
		if(result instanceof JMessage)
		{
		    names = ((JMessage)result).getMessage();
                    String displayname;

		    for(index = 0; index < names.length; index++)
                    {
			StringTokenizer st = new StringTokenizer(names[index]);

                        try
                        {
                           // The alias is the text before the first '@', so "bob@host" gives
                           // "bob".
                           to = st.nextToken("@");
                    	   displayname = (String)watchtable.get(to);

                           // An empty name shows the alias itself, as in addAlias.
                           if("".equals(displayname))
                               displayname = to;

	                   // The check compares shown names, so two aliases with the same name appear
	                   // once.
	                   if(!displaylist.contains(displayname))
		           {
			        displaylist.addElement(displayname);
				aliaslist.addElement(to);
			   }
                        }
                        catch(NoSuchElementException ex)
                        {
                                                                                
                        }
		    }
	        }
            }
	    catch(ClassNotFoundException e1)
	    {
		System.err.println(
		    "Missing class for returned object --> " + e1);
	    }
	    catch(IOException e1)
	    {
		System.err.println(
		    "I/O Error --> " + e1);
	    }
	    finally
	    {
		try
		{
		    if(conn != null)
			conn.close();
		}
		catch(IOException e1) { }
	    }
        }

        // The list is redrawn even when nothing was sent or the request failed, leaving at least
        // the ';' entries.
        namelist.setListData(displaylist);
        wndFrame.pack();
	namelist.repaint();
    }

    /**
     * Accepts classes of this package, java.lang and java.util
     * (and arrays of them or of primitives) in replies from JOutgoing.
     */
    private static boolean isExpectedClass(String name)
    {
        int dims = 0;
        // Counts the leading '[' of an array name; "[Ljava.lang.String;" has one, then the 'L' and
        // trailing ';' are stripped to leave "java.lang.String", whose package "java.lang" passes.
        while(dims < name.length() && name.charAt(dims) == '[')
            dims++;
        if(dims == name.length())
            return false;
        if(dims > 0)
        {
            // Any other code after the brackets, such as "[I", is a primitive array and is
            // accepted.
            if(name.charAt(dims) != 'L')
                return true;
            name = name.substring(dims + 1, name.length() - 1);
        }
        int dot = name.lastIndexOf('.');
        // A class with no package gets "", which matches none of the three; packages must match
        // exactly, so subpackages such as java.util.concurrent are refused.
        String pkg = dot < 0 ? "" : name.substring(0, dot);
        String own = SNWatch.class.getName();
        own = own.substring(0, own.lastIndexOf('.'));
        return pkg.equals(own) || pkg.equals("java.lang") || pkg.equals("java.util");
    }

    public static void main(String[] args)
    {
        SNWatch me;

	try
	{
	    me = new SNWatch();
	}
	catch(Exception e)
	{
	    return;
	}

	while(true)
	{
	    me.poll();

	    try
	    {
		Thread.sleep(30000); // 1000 = 1 sec
	    }
	    catch(InterruptedException e)
	    {
		break;
	    }
	}
    }
}
