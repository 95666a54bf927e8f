/*
 * Parses and prints a "To:" header, which is a SIP URL followed by an optional free-text comment.
 * With "To: X Bob Smith", the token X is parsed as the URL and "Bob Smith" becomes the comment.
 */
package com.ibm.devtools.SIPNoTE;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ToEntity {

	SIPurl url;
	String comment;

	public void fromString(String s) throws MalformedHeaderException
	{
	    StringTokenizer tokens = new StringTokenizer(s);
	    try
	    {
		tokens.nextToken(); // "To:"
		this.url = new SIPurl();
		// The switch of the tokenizer's delimiters to a single space stays in effect, so only a
		// space ends the URL token.
		this.url.fromString(tokens.nextToken(" ")); // space separates URL and comment
	    }
	    catch (NoSuchElementException e)
	    {
		throw new MalformedHeaderException("Malformed To: --> " + s);
	    }
	    catch (MalformedSIPurlException e)
	    {
		throw new MalformedHeaderException("Malformed To: --> " + s);
	    }
	    try
	    {
		// If there is no text after the URL, the comment keeps whatever value it already had.
		this.comment = tokens.nextToken("").trim(); // the rest of the line
	    }
	    catch (NoSuchElementException e)
	    {
	    }
	}

	public String toToStringWithoutHeader() throws MalformedHeaderException
	{
	    if (url == null)
	    {
		throw new MalformedHeaderException("Missing SIP-URL\n");
	    }
	    else
	    {
		try
		{
		    // A null comment is left out entirely, so no trailing space follows the URL.
		    if (comment == null)
		    {
			return new String(url.toURLString());
		    }
		    else
		    {
			return new String(url.toURLString() + " " + comment);
		    }
		}
		catch (MalformedSIPurlException e)
		{
		    throw new MalformedHeaderException(e.toString());
		}
	    }
	}

	public String toToString() throws MalformedHeaderException
	{
	    return "To: " + toToStringWithoutHeader();
	}

	public SIPurl getURL()
	{
	    return url;
	}

	public void setURL(SIPurl url)
	{
	    this.url = url;
	}

	public String getComment()
	{
	    return comment;
	}

	public void setComment(String comment)
	{
	    this.comment = comment;
	}
}
