package com.ibm.devtools.SIPNoTE;

/**
 * The MalformedHeaderException Exception is thrown when a SIP header
 * is constructed incorrectly.
 */
public class MalformedHeaderException extends Exception{
  /**
   * Creates a new MalformedHeaderException without any explanatory
   * message.
   */
  MalformedHeaderException(){super();}

  /**
   * Creates a new MalformedHeaderException with a specified
   * explanatory message.
   */
  MalformedHeaderException(String message){super(message);}
}
