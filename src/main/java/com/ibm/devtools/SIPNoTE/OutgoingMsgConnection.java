package com.ibm.devtools.SIPNoTE;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The OutgoingMsgConnection class represents an outgoing Jephyr
 * message and contains the connection to the proxy.
 */
class OutgoingMsgConnection extends Thread{
  Socket client;

  /**
   * Initialize the connection and set thread priority.
   */
  OutgoingMsgConnection(Socket remoteclient)
  throws SocketException{
    client = remoteclient;
    // Run slightly below normal priority.
    setPriority(NORM_PRIORITY-1);
  }

  /**
   * Receives and transmits the message.
   */
  public void run(){
    try{
      // Collect streams.
      ObjectInputStream clientReader = new ObjectInputStream(client.getInputStream());
      ObjectOutputStream clientWriter = new ObjectOutputStream(client.getOutputStream());
      Object input = clientReader.readObject();
      // Convert to SIPMessage
      if(input instanceof JMessage){
	JMessage msg = (JMessage)input;
	JephyrSIPTransform converter = new JephyrSIPTransform(msg);
	SIPMessage sendMsg = converter.JephyrToSIP(SNClient.useipaddr ? SNClient.localhostaddr : SNClient.localhostname, SNClient.localport, SNClient.servername, SNClient.serverport);
	// Open connection to server
	SIPMessage sendResponse = new SIPMessage();

	try(Socket serverConnect = new Socket(SNClient.servername, SNClient.serverport)){
	  // Send message and wait for reply.
	  sendMsg.writeMessage(serverConnect.getOutputStream());
	  sendResponse.readMessage(serverConnect.getInputStream());
	}
	catch(UnknownHostException e){e.printStackTrace(System.err);}
	catch(IOException e){e.printStackTrace(System.err);}
	catch(MalformedMessageException e){e.printStackTrace(System.err);}
	// Handle errors and return user list if necessary.
	if(sendResponse.getMessageType()!=SIPMessage.RESPONSE)
	  System.err.println("Failed to receive response message.");
	if(sendResponse.getStatusCode()!=200){
	  System.err.println("Error Sending Message to Server: "+sendResponse.getStatusCode());
	  System.err.println("Response: "+sendResponse.getReasonPhrase());
	}
	if(sendMsg.getMethod()==SIPMessage.LOCATE){
	  try{
	    SIPurl[] userList = sendResponse.getLocation();
	    String[] userListS = new String[userList.length];
	    for(int i = 0; i < userList.length; i++){
	      try{userListS[i]=userList[i].toURLString();}
	      catch(MalformedSIPurlException e){}
	    }
	    clientWriter.writeObject(new JMessage(userListS,"OK"));
	  }
	  // Error: Malformed user list, just print an error message.
	  catch(MalformedMessageException e){System.err.println(e);}
	}
      }
    }
    // The peer closed without a message: nothing to report.
    catch(EOFException e){}
    // Other Exceptions
    catch(IOException e){e.printStackTrace(System.err);}
    catch(ClassNotFoundException e){e.printStackTrace(System.err);}
    finally{try{client.close();}catch(IOException err){}}
  }
}
