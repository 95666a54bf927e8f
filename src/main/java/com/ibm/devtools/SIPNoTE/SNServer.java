/*
 * Starts the presence server. It loads optional settings from the .sipnote properties file and
 * takes the listening port from -p, or else from SNServer.port (default 5060). It then reads the
 * logon/logoff multicast group and port and resolves the local host name and address into
 * package-visible static fields. Finally it accepts connections forever, starting a new
 * ServerConnection thread for each one.
 */
package com.ibm.devtools.SIPNoTE;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;

public class SNServer
{
    static Hashtable users = new Hashtable();
    /**
     * -1 means no -p was given; main then fills it from the properties.
     */
    static int       localport = -1;
    static String    localhostname;
    static String    localhostaddr;
    /**
     * The multicast group and port of the logon/logoff notices: the same keys, with the same
     * defaults, that SIPMCastIn listens on.
     */
    static String    maddr;
    static int       mport;
    static Properties props = new Properties();

    public static void main(String[] args)
    {
        boolean goodcmdline = true;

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
	    return;
	}

        // Process command line
        for(int i = 0; i < args.length; i++)
        {
            if(args[i].equalsIgnoreCase("-p"))
            {
                // Skips past the value so it is not checked again as an option; if -p is the last
                // argument there is nothing to read and it is reported missing.
                i++;
                if(i < args.length)
                {
                    try
                    {
                        localport = (new Integer(args[i])).intValue();
                    }
                    catch(NumberFormatException e)
                    {
                        System.err.println(
                            "Bad port number for -p");
                        goodcmdline = false;
                    }
                }
                else
                {
                    System.err.println(
                        "Missing port number for -p");
                    goodcmdline = false;
                }
            }
            else
            {
                 // Any argument other than -p and its value is rejected.
                 goodcmdline = false;
            }

            // Checked after each argument, so the first bad one prints the usage and returns
            // before anything listens.
            if(!goodcmdline)
            {
                System.out.println(
                    "Usage: SNServer [-p <port>]");
                System.out.println(
                    "  -p: Port number for SIP messages");
                return;
            }
         }

	if(localport == -1)
	{
	    localport = (new Integer(
		props.getProperty("SNServer.port", "5060"))).intValue();
	}
	maddr = props.getProperty("SNClient.maddr", "228.4.9.12");
	mport = (new Integer(props.getProperty("SNClient.mport", "5063"))).intValue();

        try
        {
            InetAddress localhost = InetAddress.getLocalHost();
            localhostaddr = localhost.getHostAddress();
            localhostname = localhost.getHostName();
        }
        catch(UnknownHostException e)
        {
            // Without the local host name and address the server stops before opening its socket.
            System.err.println(e);
            return;
        }

        try
        {
            ServerSocket servsock =
                new ServerSocket(localport);

            System.out.println(
                "SIPNoTEServer started on port " + localport + ".");

            // Each accepted socket goes to its own ServerConnection thread so the loop can return
            // to accept at once; an IOException from opening the socket or from accept ends main.
            while(true)
            {
                new ServerConnection(servsock.accept()).start();
            }
        }
        catch(IOException e)
        {
            System.err.println("I/O error: " + e);
        }
    }
}
