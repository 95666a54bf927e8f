package com.ibm.devtools.SIPNoTE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 *  Listens to the multicast.
 */
class SIPMCastIn extends Thread{
  /**
   * Initializes SNWatch and starts listening to the multicast.
   */
  public void run(){
    MulticastSocket msock = null;
    try{
      // Initialize SNWatch
      SNWatch watch = new SNWatch();
      // Poll once before listening.
      watch.poll();
      InetAddress group = InetAddress.getByName(SNClient.props.getProperty("SNClient.maddr","228.4.9.12"));
      int port = new Integer(SNClient.props.getProperty("SNClient.mport","5063")).intValue();
      msock = new MulticastSocket(port);
      msock.joinGroup(group);
      // Initialization Done, Now Start Listening.
      while(true){
	byte[] buf = new byte[4000];
	DatagramPacket datap = new DatagramPacket(buf,buf.length);
	msock.receive(datap);
	InputStream datain = new ByteArrayInputStream(datap.getData(),0,datap.getLength());
	// Parse datastream
	try{
	  SIPMessage message = new SIPMessage();
	  message.readMessage(datain);
	  switch(message.getMethod()){
	    // Notify
	  case SIPMessage.MESSAGE:
	    // Write out message
	    JephyrSIPTransform transform = new JephyrSIPTransform(message);
	    JMessage msg = transform.SIPToJephyr();
	    if(msg == null) break;
	    String[] users = msg.getMessage();
	    // Check for "logged onto"
	    if(users[0].indexOf("logged onto")!=-1)
	      watch.addAlias(users[0].substring(0,users[0].indexOf(" ")));
	    // Check for "logged out of"
	    if(users[0].indexOf("logged out of")!=-1)
	      watch.removeAlias(users[0].substring(0,users[0].indexOf(" ")));
	    break;
	  default:
	    System.err.println("Unsupported message type, ignoring.");
	  }
	  try{datain.close();}catch(IOException e){e.printStackTrace(System.err);}
	}
	catch(MalformedMessageException e){
	  e.printStackTrace(System.err);
	  try{datain.close();}catch(IOException e2){e2.printStackTrace(System.err);}
	}
      }
    }
    catch(IOException e){e.printStackTrace(System.err);}
    catch(Exception e){e.printStackTrace(System.err);}
    // Closing the socket also leaves the group.
    finally{if(msock!=null)msock.close();}
  }
}
