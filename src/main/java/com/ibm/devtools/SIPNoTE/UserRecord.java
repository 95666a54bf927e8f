/*
 * Keeps one user's registered hosts and subscription names, both without duplicates. Subscriptions
 * are stored upper-cased so later checks ignore case, and a "*" entry matches every topic.
 */
package com.ibm.devtools.SIPNoTE;

import java.util.Enumeration;
import java.util.Vector;

public class UserRecord extends Object
{
    String userid;
    Vector locations;
    Vector subscriptions;

    public UserRecord(String user, HostRecord l)
    {
	this.locations = new Vector();
	this.subscriptions = new Vector();
	userid = user;
	locations.addElement(l);
    }

    /**
     * Duplicates are judged by Vector.contains, which means by HostRecord's equals.
     */
    public void addLocation(HostRecord l)
    {
	if (this.locations.contains(l))
	    return; // if already known, ignore
	locations.addElement(l);
    }

    public void addSubscriptions(String[] s)
    {
	for (int i = 0; i < s.length; i++)
	{
	    if (!this.subscriptions.contains(s[i].toUpperCase()))
	    {
		this.subscriptions.addElement(s[i].toUpperCase());
	    } // else ignore
	}
    }

    public boolean isSubscribedTo(String s)
    {
	if (this.subscriptions.contains(s.toUpperCase()) ||
	    this.subscriptions.contains("*"))
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }

    public Enumeration getLocation()
    {
	return locations.elements();
    }

    /**
     * Returns how many hosts remain after the removal, which callers test for zero. Removing an
     * unknown host only prints a warning.
     */
    public int removeLocation(HostRecord l)
    {
	if (!locations.removeElement(l))
	{
	    System.err.println("Error, attempted to remove location from UserRecord that wasn't there.");
	}
	return locations.size();
    }
}
