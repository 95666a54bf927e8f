package com.ibm.devtools.SIPNoTE;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * SNClient is a client-side Presence agent that registers the current user
 * with the Presence Server. It also handles subscriptions and notifications.
 */
public class SNClient
{
    /**
     * Filled from .sipnote in main; if the file is missing it stays empty and every getProperty
     * call returns its default.
     */
    static Properties props = new Properties();
    /**
     * Started by main. exit() stops it; while it is null SNClient did not start, nothing was
     * registered, and exit() only ends the program.
     */
    static SIPMCastIn mcastthread;

    static InetAddress localhost;
    static String localhostname;
    static String localhostaddr;
    /**
     * -1 means "no -p given"; main then reads SNClient.sport, which defaults to 5061.
     */
    static int    localport = -1;
    static String servername;
    static int    serverport;
    /**
     * Set by -i; picks whether the Via host is the numeric address or the host name.
     */
    static boolean useipaddr = false;

    /**
     * Registers the current user with the Presence Server indicating that
     * s/he is now available.
     *
     * @param user User name.
     * @return true if successfull, false otherwise.
     */
    private static boolean register(String user)
    {
	SIPMessage sendmes   = new SIPMessage();
	SIPMessage recvmes   = new SIPMessage();
	SIPurl     url       = new SIPurl();
	ViaEntity  via       = new ViaEntity();
	ToEntity   to        = new ToEntity();

	// Build url
	url.setHost(servername);
	url.setPort(serverport);
	url.setUser(user);

	// Build message (request type, register method)
	sendmes.setMessageType(SIPMessage.REQUEST);
	sendmes.setMethod(SIPMessage.REGISTER);
	SIPurl[] urls = new SIPurl[1];
	urls[0] = url;
	sendmes.setRequestURI(urls);

        // Create 'via' header
        if (useipaddr)
	    via.setHost(localhostaddr);
        else
            via.setHost(localhostname);
	// Carries localport, the port main later binds its ServerSocket to for ClientConnections.
	via.setPort(localport);

        try
        {
	    sendmes.addVia(via);

	    // Create 'to' header
	    to.setURL(url);
	    ToEntity[] tos = new ToEntity[1];
	    tos[0] = to;
	    sendmes.addTo(tos);
        }
        catch(MalformedMessageException mme)
        {
            mme.printStackTrace(System.err);
            return( false );
        }

        // Read .snsubs file and process subscriptions, ignoring errors
        try(BufferedReader in = new BufferedReader(
                                new FileReader(".snsubs")))
        {
            // .snsubs is read from the current directory. Each line that is not blank and not a
            // '#' comment becomes one subscription.

            String line;
            while((line = in.readLine()) != null)
            {
                if(line.length() == 0 || line.trim().startsWith("#"))
                    continue;

                try
                {
                    // Only a ';' in the very first column is stripped, so " ;bob" keeps its ';'.
                    if(line.charAt(0) == ';')
                        line = line.substring(1);

                    // Add just the URL to the subscription header
                    sendmes.addSubscription(line);
                }
                catch(StringIndexOutOfBoundsException e) { } //Ignore error
            }
        }
        catch(FileNotFoundException e) { } // Quietly ignore error
        catch(IOException e)              // Loudly complain
        {
            System.err.println(
                "Error reading .snsubs file. --> " + e);
        }
        catch(MalformedMessageException mme)
        {
            mme.printStackTrace(System.err);
            return( false );
        }

        try(Socket sock = new Socket(servername, serverport))
        {
            // One connection per request; the reply is read on the same socket before success is
            // judged.
            sendmes.writeMessage(sock.getOutputStream());
            recvmes.readMessage(sock.getInputStream());
        }
        catch(UnknownHostException e)
        {
            e.printStackTrace(System.err);
            return( false );
        }
        catch(IOException e)
        {
            e.printStackTrace(System.err);
            return( false );
        }
        catch(MalformedMessageException mme)
        {
            mme.printStackTrace(System.err);
            return( false );
        }

        if(recvmes.getMessageType() != SIPMessage.RESPONSE)
        {
            System.err.println(
                "Failed to receive response message.");
            return( false );
        }

        // Only exactly 200 counts as success; any other code, including other 2xx codes, fails the
        // registration.
        if(recvmes.getStatusCode() != 200)
        {
            System.err.println(
                "Error Registering to Server: " + recvmes.getStatusCode());
            System.err.println(
                "Response: " + recvmes.getReasonPhrase());
            return( false );
        }

        return( true );
    }

    /**
     * Unregisters the current user with the Presence Server and exits.
     */
    public static void exit()
    {
	SIPMessage sendmes   = new SIPMessage();
	SIPMessage recvmes   = new SIPMessage();
	SIPurl     url       = new SIPurl();
	ViaEntity  via       = new ViaEntity();
	ToEntity   to        = new ToEntity();
	Socket     sock;

        // Stopped before the server is contacted, so it is halted even when unregistering fails.
        // Every path below ends in System.exit(0), so the exit status is 0 whether or not the
        // unregister succeeded.
        if (mcastthread == null)
            System.exit(0);
        mcastthread.stop();

        url.setHost(servername);
        url.setPort(serverport);
	// Same user.name that main passes to register, so the server sees the same user.
	url.setUser(System.getProperty("user.name"));

	// Build SIP message (request type, unregister method)
        sendmes.setMessageType(SIPMessage.REQUEST);
	sendmes.setMethod(SIPMessage.UNREGISTER);
	SIPurl[] urls = new SIPurl[1];
	urls[0] = url;
	sendmes.setRequestURI(urls);

	// Create and add via and to headers
        if (useipaddr)
	    via.setHost(localhostaddr);
        else
            via.setHost(localhostname);
	via.setPort(localport);

        try
        {
	    sendmes.addVia(via);
	    to.setURL(url);
	    ToEntity[] tos = new ToEntity[1];
	    tos[0] = to;
	    sendmes.addTo(tos);
        }
        catch(MalformedMessageException mme)
        {
            mme.printStackTrace(System.err);
            System.exit(0);
        }

        try
        {
            sock = new Socket(servername, serverport);
            sendmes.writeMessage(sock.getOutputStream());
            recvmes.readMessage(sock.getInputStream());
        }
        catch(UnknownHostException e)
        {
            e.printStackTrace(System.err);
            System.exit(0);
        }
        catch(IOException e)
        {
            e.printStackTrace(System.err);
            System.exit(0);
        }
        catch(MalformedMessageException mme)
        {
            mme.printStackTrace(System.err);
            System.exit(0);
        }

        if(recvmes.getMessageType() != SIPMessage.RESPONSE)
        {
            System.err.println(
                "Failed to receive response message.");
            System.exit(0);
        }

        if(recvmes.getStatusCode() != 200)
        {
            System.err.println(
                "Error UnRegistering: " + recvmes.getStatusCode());
            System.err.println(
                "Response: " + recvmes.getReasonPhrase());
            System.exit(0);
        }

	System.exit(0);
    }

    /**
     * SNClient main; responsible for registering with the Presence Server
     * and starting the notification client thread to listen for SIP messages.
     *
     * @param args Array of arguments from the command line.
     */
    public static void main(String[] args)
    {
	boolean goodcmdline = true;

	// .sipnote is optional, but any other read error aborts startup before the command line is
	// parsed.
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
		i++;
		if(i < args.length)
		{
		    try
		    {
			// No range check happens here; the value is first used when the ServerSocket is
			// created.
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
            else if (args[i].equalsIgnoreCase("-i"))
                useipaddr = true;
	    else
	    {
		goodcmdline = false;
	    }

	    if(!goodcmdline)
	    {
		System.out.println(
		    "Usage: SNClient [-p <port>] [-i]");
		System.out.println(
		    "  -p: Port number for SIP messages");
                System.out.println(
                    "  -i: Use IP address instead of hostname");
		return;
	    }
	}

	// -1 doubles as "absent", so "-p -1" also falls back to SNClient.sport.
	if(localport == -1)
	{
	    localport = (new Integer(
		props.getProperty("SNClient.sport", "5061"))).intValue();
        }

        try
        {
            // Both forms are resolved up front because -i chooses between them for every Via
            // header.
            localhost = InetAddress.getLocalHost();
            localhostaddr = localhost.getHostAddress();
            localhostname = localhost.getHostName();
        }
        catch(UnknownHostException e)
        {
            e.printStackTrace(System.err);
            return;
        }

	// register reads servername and serverport, so they must be set before the call below.
	servername = props.getProperty("SNServer.name", "localhost");
	serverport = (new Integer(props.getProperty(
	    "SNServer.port", "5060"))).intValue();

        // Register with Presence Server
        if(!register(System.getProperty("user.name")))
            return;  // If we fail, then quit.

	// Start the thread to send notifications to Presence Server
        JOutgoing outthread = new JOutgoing();
        outthread.start();

	// Start the multicast notification reception thread
	mcastthread = new SIPMCastIn();
	mcastthread.start();

        try
        {
            // Bound only after registering, although the Via header sent during registration
            // already named localport.
            ServerSocket servsock =
                new ServerSocket(localport);

            System.out.println(
                "SIPNoTEClient started on port " + localport + ".");

            // Each accepted socket gets its own ClientConnection thread. The loop ends only when
            // accept throws.
            while(true)
            {
                new ClientConnection(servsock.accept()).start();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace(System.err);
        }
    }
}
