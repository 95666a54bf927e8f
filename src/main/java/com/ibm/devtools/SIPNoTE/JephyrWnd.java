package com.ibm.devtools.SIPNoTE;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import java.awt.BorderLayout;
import java.awt.Dimension;

/**
 * The JephyrWnd class provides a window showing the contents of a Jephyr
 * message.
 */
public class JephyrWnd {
  public static void main(String[] args){
    JMessage test = new JMessage(new String[] {"This is a","test."},"TestSender", new String[] {"Recipient1", "Recipient2"});
    new JephyrWnd(test);
    try{while(true){Thread.sleep(10000);}}
    catch(InterruptedException e){return;}
  }

  JFrame myFrame = new JFrame("Jephyr");
  JTextArea messagearea = new JTextArea();
  JephyrWndKeyListener windowklistener;
  JephyrWndMouseListener windowmlistener;

  /**
   * Creates a JephyrWnd instance from a JMessage.
   */
  public JephyrWnd(JMessage msg){
    // Set up main window.
    messagearea.setEditable(false);
    myFrame.getContentPane().add(messagearea,BorderLayout.CENTER);
    windowklistener = new JephyrWndKeyListener(msg, this);
    windowmlistener = new JephyrWndMouseListener(msg, this);

    // Iterate over the JMessage and put it in the window.
    String output = new String("To:");
    for(int i = 0; i < msg.getRecipientList().length; i++){
      if(i==0) output+=(" "+msg.getRecipientList()[i]);
      else output+=(", "+msg.getRecipientList()[i]);
    }
    output+=("\nFrom: "+msg.getSender()+"\n\n");
    for(int i = 0; i < msg.getMessage().length; i++)
      output+=(msg.getMessage()[i]+"\n");
    messagearea.setText(output);

    // Show and pretty-size the window
    myFrame.pack();
    Dimension screenSize = myFrame.getSize();
    if(screenSize.height<100) screenSize.height = 100;
    if(screenSize.width<400) screenSize.width = 400;
    myFrame.setSize(screenSize);
    myFrame.show();
    myFrame.toFront();
  }
}
