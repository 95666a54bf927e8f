/*
 * Handles one TCP connection to the server. It reads a single SIP request from the socket, acts on
 * it by method, answers on the same socket and then closes it. REGISTER and UNREGISTER add or
 * remove the sender's host and port in the shared SNServer.users table, which is keyed by
 * lowercased user, and then multicast a notification built through JephyrSIPTransform. MESSAGE
 * checks every named user, answers 200 or 404, and then relays the request over new TCP
 * connections to each registered location or subscriber. LOCATE answers with one location URL per
 * registered host of each named user, and SendResponseMsg builds the plain status replies.
 */
package com.ibm.devtools.SIPNoTE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

class ServerConnection extends Thread{

	Socket client;

	ServerConnection(Socket clientsock) throws SocketException
	{
	    client = clientsock;
	    // Each handler thread runs one step below the default thread priority.
	    setPriority(NORM_PRIORITY - 1);
	}

	public void run()
	{
	    Enumeration locations;
	    InputStream in;
	    OutputStream out;
	    SIPMessage msg = new SIPMessage();
	    SIPMessage response = new SIPMessage();
	    String user;
	    byte buf[];
	    JMessage jm;
	    DatagramPacket pkt;
	    InetAddress group;
	    ByteArrayOutputStream os;
	    int i;

	    try
	    {
		try
		{
		    in = client.getInputStream();
		    out = client.getOutputStream();
		}
		catch (IOException e)
		{
		    System.err.println(e);
		    return;
		}
		// The whole request is parsed before anything else. A MalformedMessageException from
		// readMessage reaches the outer catch, which closes the socket without sending any reply.
		msg.readMessage(in);
		response = new SIPMessage();
		switch (msg.getMethod())
		{
		    case SIPMessage.REGISTER:
		    {
			// Only the first request URI names the user. Lowercasing it makes the key match the
			// lookups in MESSAGE and LOCATE, which also lowercase.
			user = msg.getRequestURI()[0].getUser().toLowerCase();
			ViaEntity via;
			try
			{
			    // The originator Via supplies the host and port that later MESSAGE relays and
			    // LOCATE replies use for this user. If it cannot be parsed, the sender gets a 400
			    // and nothing is stored.
			    via = msg.getOriginatorVia();
			}
			catch (MalformedHeaderException e)
			{
			    this.SendResponseMsg(out,
						 SIPMessage.REGISTER, 400, e.toString());
			    System.err.println(e);
			    try
			    {
				client.close();
			    }
			    catch (IOException e2)
			    {
				System.err.println("I/O Error --> " + e2);
			    }
			    return;
			}
			HostRecord host = new HostRecord(via.getHost(), via.getPort());
			// Locking the shared table turns the contains-then-get and contains-then-put pairs
			// into one step with respect to other handler threads that lock it too.
			synchronized (SNServer.users)
			{
			    if (SNServer.users.containsKey(user))
			    {
				/* update existing location */
				UserRecord userrecord =
					    (UserRecord)SNServer.users.get(user);
				// Registering again from a known host adds nothing, because addLocation ignores a
				// location the record already holds. New subscription names are merged in the same
				// way.
				userrecord.addLocation(host);
				userrecord.addSubscriptions(msg.getSubscriptions());
			    }
			    else
			    {
				/* create a new location and subscription set*/
				try{
				UserRecord userrecord = new UserRecord(user, host);
				SNServer.users.put(user, userrecord);
				userrecord.addSubscriptions(msg.getSubscriptions());
				}
				catch(NullPointerException e)
				{
				    System.err.println(e);
				    break;
				}
			    }
			}
			/* return response */
			this.SendResponseMsg(out,
					     SIPMessage.REGISTER, 200, "Register Succeeded");
			/* notify subscriptions */
			jm = new JMessage(new String[]{user + " logged onto " + via.getHost()},
					  "SIPNoTE Server",
					  new String[]{";SNNotification"});
			msg = (new JephyrSIPTransform(jm)).JephyrToSIP(SNServer.localhostname,SNServer.localport,SNServer.localhostname,SNServer.localport);
			os = new ByteArrayOutputStream();
			msg.writeMessage(os);
			// The multicast socket is opened on the group port just to send one datagram, and
			// try-with-resources closes it. Failures here are only printed, and the 200 reply has
			// already gone out.
			try (MulticastSocket ms = new MulticastSocket(SNServer.mport)) {
			    group = InetAddress.getByName(SNServer.maddr);
			    /* send to multicast group address */
			    buf = os.toByteArray();
			    pkt = new DatagramPacket(buf, buf.length, group, SNServer.mport);
			    // A time-to-live of 1 keeps the datagram on the local network segment, since
			    // routers drop it rather than forward it.
			    ms.send(pkt, (byte)1);
			}
			catch (UnknownHostException e) {
			    e.printStackTrace(System.err);
			}
			catch (IOException e) {
			    e.printStackTrace(System.err);
			}
			break;
		    }
		    case SIPMessage.UNREGISTER:
		    {
			user = msg.getRequestURI()[0].getUser().toLowerCase();
			ViaEntity via;
			try
			{
			    via = msg.getOriginatorVia();
			}
			catch (MalformedHeaderException e)
			{
			    this.SendResponseMsg(out,
						 SIPMessage.UNREGISTER, 400, e.toString());
			    System.err.println(e);
			    try
			    {
				client.close();
			    }
			    catch (IOException e2)
			    {
				System.err.println("I/O Error --> " + e2);
			    }
			    return;
			}
			HostRecord host = new HostRecord(via.getHost(), via.getPort());
			synchronized (SNServer.users)
			{
			    // Unregistering a user the table does not hold changes nothing, but it still
			    // returns 200 and sends the notification.
			    if (SNServer.users.containsKey(user))
			    {
				/* remove location */
				UserRecord userrecord =
					    (UserRecord)SNServer.users.get(user);
				// removeLocation returns the number of hosts left. When the last one goes, the
				// whole record is dropped along with its subscriptions, so a later REGISTER starts
				// with an empty subscription set.
				if (userrecord.removeLocation(host) == 0)
				{
				    SNServer.users.remove(user);
				}
			    }
			}
			/* return response */
			this.SendResponseMsg(out,
					     SIPMessage.UNREGISTER, 200, "Unregister Succeeded");
			/* notify subscriptions */
			jm = new JMessage(new String[]{user + " logged out of " + via.getHost()},
					  "SIPNoTE Server",
					  new String[]{";SNNotification"});
			msg = (new JephyrSIPTransform(jm)).JephyrToSIP(SNServer.localhostname,SNServer.localport,SNServer.localhostname,SNServer.localport);
			os = new ByteArrayOutputStream();
			msg.writeMessage(os);
			try (MulticastSocket ms = new MulticastSocket(SNServer.mport)) {
			    group = InetAddress.getByName(SNServer.maddr);
			    /* send to multicast group address */
			    buf = os.toByteArray();
			    pkt = new DatagramPacket(buf, buf.length, group, SNServer.mport);
			    ms.send(pkt, (byte)1);
			}
			catch (UnknownHostException e) {
			    e.printStackTrace(System.err);
			}
			catch (IOException e) {
			    e.printStackTrace(System.err);
			}
			break;
		    }
		    case SIPMessage.MESSAGE:
		    {
			SIPurl[] sipurls = msg.getRequestURI();
			// Each unknown user is appended with a trailing space, so for unknown alice and bob
			// the 404 reason reads "User(s): alice bob Not Found".
			String badusers = new String();
			for (i = 0; i < sipurls.length; i++)
			{
			    user = sipurls[i].getUser();
			    // Entries starting with ";" name a subscription topic rather than a user, so they
			    // are never checked against the table and can never cause a 404.
			    if (user.startsWith(";"))
				continue; // skip ;subscription identifiers
			    if (!SNServer.users.containsKey(user.toLowerCase()))
			    {
				badusers = badusers.concat(user +" ");
			    }
			}
			// The sender gets 200 before any relaying starts. Delivery failures afterwards are
			// only printed and never reported back.
			if (badusers.length() == 0)
			{
			    /* all users found, return response */
			    this.SendResponseMsg(out, SIPMessage.MESSAGE, 200,
						 "Message Received");
			    /* update via */
			    ViaEntity newvia = new ViaEntity();
			    newvia.setHost(SNServer.localhostname);
			    newvia.setPort(SNServer.localport);
			    try
			    {
				// The server adds its own host and port as a Via entry before relaying, so
				// receivers see this hop.
				msg.addVia(newvia);
			    }
			    catch (MalformedMessageException e)
			    {
				System.err.println("Error adding local via: " + e);
				break;
			    }
			    /* forward message */
			    for (i = 0; i < sipurls.length; i++)
			    {
				user = sipurls[i].getUser();
				if (user.startsWith(";"))
				{
				    /* multicast to subscription holders */
				    Enumeration en = SNServer.users.elements();
				    try {
					while (true) {
					    UserRecord tempuser = (UserRecord)en.nextElement();
					    // substring(1) drops the leading ";", and isSubscribedTo compares in upper
					    // case. So ";news" matches a user subscribed to "NEWS" or to "*".
					    if (tempuser.isSubscribedTo(user.substring(1))) {
						locations = tempuser.getLocation();
						try {
						    while (true) {
							HostRecord loc = (HostRecord)locations.nextElement();
							// Each location gets a new TCP connection that carries the message and
							// waits for one reply. A host that cannot be reached or answers badly
							// is printed and skipped, and the loop moves on to the next location.
							try (Socket sock = new Socket(loc.getHostname(), loc.getPort())) {
							    msg.writeMessage(sock.getOutputStream());
							    // response is one object reused for every relay, so each
							    // readMessage replaces what the previous host sent.
							    response.readMessage(sock.getInputStream());
							}
							catch (UnknownHostException e) {
							    System.err.println(e);
							    continue;
							}
							catch (IOException e) {
							    System.err.println(e);
							    continue;
							}
							catch (MalformedMessageException e) {
							    System.err.println(e);
							    continue;
							}
							if (response.getMessageType() != SIPMessage.RESPONSE) {
							    System.err.println("Failed to receive response message.");
							    continue;
							}
							if (response.getStatusCode() != 200) {
							    System.err.println("Error Forwarding Message to Host: " + response.getStatusCode());
							    System.err.println("Response: " + response.getReasonPhrase());
							}
						    }
						}
						catch (NoSuchElementException e2) {
						}
					    }
					}
				    }
				    catch (NoSuchElementException e) {
				    }
				}
				else
				{
				    user = user.toLowerCase();
				    /* forward to all known clients for that url */
				    UserRecord toUser = (UserRecord)SNServer.users.get(user);
				    if (toUser == null)
					continue; // unregistered since the check above
				    locations = toUser.getLocation();
				    try
				    {
					while (true)
					{
					    HostRecord loc = (HostRecord)locations.nextElement();
					    try
					    {
						SIPurl sipurl = new SIPurl();
						try
						{
						    // The request URI is rewritten before each send, so user "bob" at host
						    // h1, port 5060 gets "bob@h1:5060". A parse error is ignored and the
						    // SIPurl is used as it stands.
						    sipurl.fromString(user +"@"+ loc.getHostname() + ":" + loc.getPort());
						}
						catch (MalformedSIPurlException e) {
						}
						msg.setRequestURI(new SIPurl[]{sipurl});
						try (Socket sock = new Socket(loc.getHostname(),
									      loc.getPort()))
						{
						    msg.writeMessage(sock.getOutputStream());
						    response.readMessage(sock.getInputStream());
						}
					    }
					    catch (UnknownHostException e)
					    {
						System.err.println(e);
						continue;
					    }
					    catch (IOException e)
					    {
						System.err.println(e);
						continue;
					    }
					    catch (MalformedMessageException e)
					    {
						System.err.println(e);
						continue;
					    }
					    if (response.getMessageType() != SIPMessage.RESPONSE)
					    {
						System.err.println("Failed to receive response message.");
						continue;
					    }
					    if (response.getStatusCode() != 200)
					    {
						System.err.println("Error Forwarding Message to Host: " + response.getStatusCode());
						System.err.println("Response: " + response.getReasonPhrase());
					    }
					}
				    }
				    catch (NoSuchElementException e)
				    {
				    }
				}
			    }
			}
			else
			{
			    /* user unknown, return response */
			    this.SendResponseMsg(out, SIPMessage.MESSAGE, 404,
						 "User(s): " + badusers + "Not Found");
			}
			break;
		    }
		    case SIPMessage.LOCATE:
			/* return response */
			response = new SIPMessage();
			ViaEntity newvia = new ViaEntity();
			response.setMessageType(SIPMessage.RESPONSE);
			response.setMethod(SIPMessage.LOCATE);
			response.setStatusCode(200);
			response.setReasonPhrase("Locate Succeeded");
			newvia.setHost(SNServer.localhostname);
			newvia.setPort(SNServer.localport);
			try
			{
			    response.addVia(newvia);
			}
			catch (MalformedMessageException e)
			{
			    System.err.println(e);
			    return;
			}
			SIPurl[] sipurls = msg.getRequestURI();
			for (i = 0; i < sipurls.length; i++)
			{
			    user = sipurls[i].getUser().toLowerCase();
			    UserRecord toUser = (UserRecord)SNServer.users.get(user);
			    // Unknown users add nothing, so a LOCATE naming only unknown users still gets 200
			    // with no locations.
			    if (toUser != null)
			    {
				locations = toUser.getLocation();
				try
				{
				    while (true)
				    {
					SIPurl sipurl = new SIPurl();
					HostRecord loc = (HostRecord)locations.nextElement();
					sipurl.setUser(user);
					sipurl.setHost(loc.getHostname());
					sipurl.setPort(loc.getPort());
					response.addLocation(sipurl);
				    }
				}
				catch (NoSuchElementException e)
				{
				}
			    }
			}
			/* return response */
			try
			{
			    // The reply holds one location per registered host of each named user, in the
			    // order of the request URIs.
			    response.writeMessage(out);
			}
			catch (MalformedMessageException e)
			{
			    System.err.println(e);
			    return;
			}
			break;
		    // Any other method gets no reply at all, and the socket is then closed.
		    default:
			System.err.println("Unsupported message type, ignoring.");
		}
	    }
	    catch(MalformedMessageException e)
	    {
		System.err.println(e);
		try
		{
		    client.close();
		}
		catch (IOException e2)
		{
		    System.err.println("I/O Error --> " + e2);
		}
		return;
	    }
	    try
	    {
		client.close();
	    }
	    catch (IOException e)
	    {
		System.err.println("I/O Error --> " + e);
	    }
	    return;
	}

	/**
	 * Builds and writes a bare status reply with the given method, code and reason plus the
	 * server's own Via. Any failure to build or write it is printed and swallowed, so callers
	 * carry on as though it was sent.
	 */
	private void SendResponseMsg(OutputStream os,
				     int method, int code, String reason)
	{
	    SIPMessage response = new SIPMessage();
	    ViaEntity newvia = new ViaEntity();
	    response.setMessageType(SIPMessage.RESPONSE);
	    response.setMethod(method);
	    response.setStatusCode(code);
	    response.setReasonPhrase(reason);
	    newvia.setHost(SNServer.localhostname);
	    newvia.setPort(SNServer.localport);
	    try
	    {
		response.addVia(newvia);
	    }
	    catch (MalformedMessageException e)
	    {
		System.err.println(e);
		return;
	    }
	    try
	    {
		response.writeMessage(os);
	    }
	    catch (MalformedMessageException e)
	    {
		System.err.println(e);
		return;
	    }
	    return;
	}
}
