/*
 * Reads and writes a "Via:" header carrying version, transport, host and an optional port.
 * fromString takes only the host and port from the text. Version and transport keep their current
 * values, starting at SIP/2.0 and TCP, and the port keeps 1107 or whatever was set when the text
 * gives none. A main method reads one line from standard input and prints the parsed fields and
 * the rebuilt header.
 */
package com.ibm.devtools.SIPNoTE;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ViaEntity
{
    String version = new String("SIP/2.0");
    String transport = new String("TCP");
    String host;
    int port = 1107;

    public void fromString(String s) throws MalformedHeaderException
    {
	StringTokenizer tokens = new StringTokenizer(s);
	try
	{
	    tokens.nextToken(); // "Via:"
	    // This skips the version/transport token. Switching the delimiters to space and colon then
	    // splits "h1:5060" into host "h1" and port "5060".
	    tokens.nextToken();
	    this.host = tokens.nextToken(" :");
	}
	catch (NoSuchElementException e)
	{
	    throw new MalformedHeaderException("Malformed VIA: --> " + s);
	}
	try
	{
	    // A non-numeric port rejects the whole header.
	    this.port = (new Integer(tokens.nextToken())).intValue();
	}
	catch (NoSuchElementException e)
	{
	    // no port given, keep the default
	}
	catch (NumberFormatException e)
	{
	    throw new MalformedHeaderException("Malformed VIA: --> " + s);
	}
    }

    public String toViaString() throws MalformedHeaderException
    {
	if (host == null)
	{
	    throw new MalformedHeaderException("Missing hostname");
	}
	else
	{
	    // A port of 0 is written with no ":port" suffix.
	    if (port == 0)
	    {
		return new String("Via: " + version + "/" +
				  transport + " " + host);
	    }
	    else
	    {
		return new String("Via: " + version + "/" +
				  transport + " " + host + ":" + port);
	    }
	}
    }

    public String getVersion()
    {
	return version;
    }

    public void setVersion(String version)
    {
	this.version = version;
    }

    public String getTransport()
    {
	return transport;
    }

    public void setTransport(String transport)
    {
	this.transport = transport;
    }

    public String getHost()
    {
	return host;
    }

    public void setHost(String host)
    {
	this.host = host;
    }

    public int getPort()
    {
	return port;
    }

    public void setPort(int port)
    {
	this.port = port;
    }

    public static void main(String[] argv) throws Exception
    {
	ViaEntity via = new ViaEntity();
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	System.out.println("Enter the via line:");
	via.fromString(in.readLine());
	System.out.println();
	System.out.println("Version: " + via.getVersion());
	System.out.println("Transport: " + via.getTransport());
	System.out.println("Host: " + via.getHost());
	System.out.println("Port: " + via.getPort());
	System.out.println(via.toViaString());
    }
}
