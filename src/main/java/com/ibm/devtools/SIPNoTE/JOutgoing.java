/*
 * Runs the outgoing box. It listens on the port named by the SNClient.jport property (default
 * 5062) and starts one OutgoingMsgConnection thread for each accepted socket. An I/O error,
 * including a failed bind, ends the loop and the thread.
 */
package com.ibm.devtools.SIPNoTE;

import java.io.IOException;
import java.net.ServerSocket;

class JOutgoing extends Thread {

  public void run() {

    int lport;
    try {
      lport = new Integer(SNClient.props.getProperty("SNClient.jport", "5062"))
          .intValue();
      ServerSocket server = new ServerSocket(lport);
      System.out.println("Outgoing box started on port " + lport + ".");
      while (true) {
        OutgoingMsgConnection outgoingMsg = new OutgoingMsgConnection(server
            .accept());
        outgoingMsg.start();
      }
    } catch (IOException e) {
      e.printStackTrace(System.err);
    }

    return;
  }
}
