package com.ibm.devtools.SIPNoTE;

/**
 * The MalformedSIPurlException Exception is thrown when a sip url is
 * constructed incorrectly.
 * 
 * @see SIPurl
 */
public class MalformedSIPurlException extends Exception{
  /**
   * Creates a new MalformedSIPurlException without any explanatory
   * message.
   */
  MalformedSIPurlException(){super();}

  /**
   * Creates a new MalformedSIPurlException with a specified
   * explanatory message.
   */
  MalformedSIPurlException(String message){super(message);}
}
