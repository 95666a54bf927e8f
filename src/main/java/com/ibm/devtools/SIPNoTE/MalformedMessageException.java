package com.ibm.devtools.SIPNoTE;

/**
 * The MalformedMessageException Exception is thrown when a SIP message
 * is constructed incorrectly.
 * 
 * @see SIPMessage
 */
public class MalformedMessageException extends Exception{
  /**
   * Creates a new MalformedMessageException without any explanatory
   * message.
   */
  MalformedMessageException(){super();}

  /**
   * Creates a new MalformedMessageException with a specified
   * explanatory message.
   */
  MalformedMessageException(String message){super(message);}
}
