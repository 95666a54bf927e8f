/*
 * Command-line tool that takes no arguments and sends one serialized REGISTER JMessage for the
 * current system user to the local client at 127.0.0.1. The port is SNClient.jport from an
 * optional .sipnote file in the working directory, or 5062 by default. A missing file is ignored,
 * but an error while reading it ends the tool. After sending, it waits for one reply object or the
 * end of the stream, then closes.
 */
package com.ibm.devtools.SIPNoTE;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Properties;

public class jlogon
{
    static Properties props = new Properties();

    public static void main(String[] argv)
    {
	ObjectOutputStream outstream;
	ObjectInputStream instream;
	JMessage msg;
	int port;
	FileInputStream propfile;

	try
	{
	    propfile = new FileInputStream(".sipnote");
	    props.load(propfile);
	    propfile.close();
	}
	catch (FileNotFoundException e)
	{
	}
	catch (IOException e)
	{
	    System.err.println("I/O Error loading .sipnote file --> " + e);
	    return;
	}
	port = (new Integer(props.getProperty("SNClient.jport","5062"))).intValue();

	if (argv.length > 0)
	{
	    System.out.println("Usage: jlogon");
	    return;
	}

	msg = new JMessage(new String[]{"REGISTER"}, System.getProperty("user.name"));

	try (Socket clntsock = new Socket("127.0.0.1", port))
	{
	    outstream = new ObjectOutputStream(clntsock.getOutputStream());
	    instream = new ObjectInputStream(clntsock.getInputStream());
	    outstream.writeObject(msg);
	    outstream.flush();
	    try
	    {
		instream.readObject();
	    }
	    catch (ClassNotFoundException e)
	    {
		// the reply is ignored anyway
	    }
	    catch (EOFException e)
	    {
		// the outgoing box closes without a reply once it is done
	    }
	}
	catch (IOException e)
	{
	    System.err.println("I/O Error --> " + e);
	    return;
	}
	return;
    }
}
