/*
 * Handles one accepted socket on its own thread, running slightly below normal priority. run gets
 * the socket's streams and parses one SIPMessage from the input. A MESSAGE request is answered at
 * once with a 200 response and then turned into a JMessage by JephyrSIPTransform, which is shown
 * in a JephyrWnd when the transform succeeds. Any other method is logged and gets no answer. The
 * socket is closed after handling, and also when parsing throws MalformedMessageException.
 */
package com.ibm.devtools.SIPNoTE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Handles one accepted socket. It reads a single message, answers and shows only a MESSAGE, and
 * then closes the socket.
 */
class ClientConnection extends Thread {

  Socket client;

  ClientConnection(Socket insock) throws SocketException {
    client = insock;
    setPriority(NORM_PRIORITY - 1);
  }

  public void run() {

    try {
      SIPMessage incomingMsg = new SIPMessage();
      InputStream input;
      OutputStream output;

      try {
        input = client.getInputStream();
        output = client.getOutputStream();
      } catch (IOException e) {
        e.printStackTrace(System.err);
        return;
      }

      // Parsing blocks on the stream; a MalformedMessageException skips to the outer catch, which
      // closes the socket.
      incomingMsg.readMessage(input);

      switch (incomingMsg.getMethod()) {
      case SIPMessage.MESSAGE:
        // The 200 goes out before the body is examined, so the sender is acknowledged even when
        // SIPToJephyr later rejects the body.
        SendResponseMsg(output, SIPMessage.MESSAGE, 200, "Message Received");
        JephyrSIPTransform transform = new JephyrSIPTransform(incomingMsg);
        JMessage jmsg = transform.SIPToJephyr();
        if (jmsg != null)
          new JephyrWnd(jmsg);
        break;
      // Methods other than MESSAGE get no response at all.
      default:
        System.err.println("Unsupported message type, ignoring.");
      }
      try {
        client.close();
      } catch (IOException e) {
        e.printStackTrace(System.err);
      }
    }

    catch (MalformedMessageException e) {
      e.printStackTrace(System.err);
      try {
        client.close();
      } catch (IOException ex) {
        ex.printStackTrace(System.err);
      }
    }
    return;
  }

  /**
   * The response reuses the request's method code and carries one Via naming this client by
   * address or by name, as SNClient.useipaddr selects, plus SNClient.localport. If adding the Via
   * or writing fails, the error is printed and nothing more is sent.
   */
  private void SendResponseMsg(OutputStream output, int reqMethod,
      int statuscode, String reasonphrase) {

    SIPMessage respMsg = new SIPMessage();
    ViaEntity outgoingVia = new ViaEntity();
    respMsg.setMessageType(SIPMessage.RESPONSE);
    respMsg.setMethod(reqMethod);
    respMsg.setStatusCode(statuscode);
    respMsg.setReasonPhrase(reasonphrase);
    if (SNClient.useipaddr == true)
      outgoingVia.setHost(SNClient.localhostaddr);
    else
      outgoingVia.setHost(SNClient.localhostname);
    outgoingVia.setPort(SNClient.localport);
    try {
      respMsg.addVia(outgoingVia);
    } catch (MalformedMessageException e) {
      System.err.println(e);
      return;
    }

    try {
      respMsg.writeMessage(output);
    } catch (MalformedMessageException e) {
      System.err.println(e);
      return;
    }
  }

}
