/*
 * Sends a multi-line text message to one or more user ids through a service listening on the local
 * machine. It takes the port from an optional .sipnote properties file, reads lines from standard
 * input until a lone ".", then wraps the lines, the local user name and the recipients in a
 * JMessage. That object is serialized over a loopback socket.
 */
package com.ibm.devtools.SIPNoTE;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Properties;

public class 
   jwrite 
{
   /**
    * Loaded once from .sipnote in the working directory; only SNClient.jport is read, defaulting
    * to 5062.
    */
   static Properties 
      props = new Properties();

   public static void 
      main(String[] argv) 
   {
      try
      {
         FileInputStream
            fis;
         fis = new FileInputStream(".sipnote");
         props.load(fis);
         fis.close();
      }
      catch ( FileNotFoundException fnfe )
      {
         // No config file: properties stay empty and defaults apply
      }
      catch ( IOException ioe )
      {
         System.err.println("I/O Error loading .sipnote file --> "+ioe);
         return;
      }
      
      // A non-numeric value ends the program with an uncaught NumberFormatException.
      int 
         jport = new Integer(props.getProperty("SNClient.jport", "5062")).intValue();

      if ( argv.length < 1 )
      {
         System.out.println("Usage: jwrite <userid[s]>");
         return;
      }
      System.out.println("Enter your message followed by a '.' on a line by itself.");
      
      // Starts with 20 slots and grows by 20 whenever full, so storing the 20th line makes it 40.
      String
         msg[] = new String[20];
      int 
         l = 0;
      BufferedReader
         in = new BufferedReader(new InputStreamReader(System.in));
      do
      {
         try
         {
            msg[l] = in.readLine();
         }
         catch ( IOException ioe )
         {
            System.err.println("I/O Error --> "+ioe);
            return;
         }
         // End of input before the closing "." discards everything typed and sends nothing.
         if ( msg[l] == null )
         {
            System.err.println("Error reading input");
            return;
         }
         if ( msg[l].equals(".") )
            break;
         // Each line keeps its newline, since JephyrToSIP writes the lines back to back.
         msg[l] += "\n";
         l++;
         if ( l == msg.length )
         {
            String
               tmp[] = new String[msg.length+20];
            System.arraycopy(msg,0,tmp,0,msg.length);
            msg = tmp;
         }
      }
      while ( true );
      // Trims to exactly l lines; a "." on the first line gives an empty array, which is still
      // sent.
      String
         tmp[] = new String[l];
      System.arraycopy(msg,0,tmp,0,l);
      msg = tmp;
      
      JMessage
         jm = new JMessage(msg, System.getProperty("user.name"), argv);
         
      // The socket is closed when this block ends, whether the send succeeds or throws.
      try ( Socket
               s = new Socket("127.0.0.1",jport) )
      {
         ObjectOutputStream
            oos;
         ObjectInputStream
            ois;
            
         oos = new ObjectOutputStream(s.getOutputStream());
         ois = new ObjectInputStream(s.getInputStream());
         oos.writeObject(jm);
         oos.flush();
      }
      catch ( IOException ioe )
      {
         System.err.println("I/O Error --> "+ioe);
      }
   }
}
