package com.ibm.devtools.SIPNoTE;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

public class jlocate
{
    static Properties props = new Properties();

    public static void main(String[] argv)
    {
	ObjectOutputStream outstream;
	ObjectInputStream instream;
	JMessage msg, response;
	int port;
	FileInputStream propfile;
	int i, j;
	boolean once = false;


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

	if (argv.length < 1)
	{
	    System.out.println("Usage: jlocate <userid[s]>");
	    return;
	}
	msg = new JMessage(new String[]{"LOCATE"},
			   System.getProperty("user.name"), argv);
	msg.setCommandMessage(true);

	try (Socket clntsock = new Socket("127.0.0.1", port))
	{
	    // The output stream is created first because the ObjectInputStream constructor blocks
	    // until it has read the peer's stream header.
	    outstream = new ObjectOutputStream(clntsock.getOutputStream());
	    instream = new ObjectInputStream(clntsock.getInputStream());
	    outstream.writeObject(msg);
	    outstream.flush();
	    Object o = instream.readObject();
	    if (o instanceof JMessage) {
	    	response = (JMessage)o;
	    	String[] str = response.getMessage();
	    	i = 0;
	    	j = 0;
	    	once = false;
	    	// i walks the arguments and j walks the reply entries, and once records whether the
	    	// current argument has matched at least one entry. With arguments alice, bob and
	    	// entries alice@h1:1, alice@h2:1, bob@h3:1, it prints "alice: h1" and "alice: h2", the
	    	// mismatch on bob advances i, and then "bob: h3" follows.
	    	while (i < argv.length && j < str.length)
	    	{
	    		StringTokenizer tokens = new StringTokenizer(str[j], "@:");
			
	    		try
	    		{
	    			String user = tokens.nextToken();
			    
	    			if (argv[i].equalsIgnoreCase(user))
	    			{
	    				once = true;
	    				String hostname = tokens.nextToken();
				    
	    				System.out.println(argv[i] + ": " +
	    					hostname);
	    				j++;
	    				continue;
	    			}
	    			else
	    			{
	    				if (!once)
	    				{
	    					System.out.println(argv[i] +
	    						" not logged in, or not subscribing to messages.");
	    					i++;
	    					continue;
	    				}
	    				else
	    				{
	    					once = false;
	    					i++;
	    					continue;
	    				}
	    			}
	    		}
	    		catch (NoSuchElementException e)
	    		{
			    /* malformed entry, skip it */
	    			j++;
	    		}
	    	}
	    	// If the last argument matched, it is stepped past here; every argument still
	    	// remaining had no entry.
	    	if (once)
	    		i++;
	    	for (; i < argv.length; i++)
	    		System.out.println(argv[i] +
	    			" not logged in, or not subscribing to messages.");
	    
	    }
	}
	catch (ClassNotFoundException e)
	{
	    System.err.println("Missing class for returned object --> " + e);
	    return;
	}
	catch (IOException e)
	{
	    System.err.println("I/O Error --> " + e);
	    return;
	}
	return;
    }
}
