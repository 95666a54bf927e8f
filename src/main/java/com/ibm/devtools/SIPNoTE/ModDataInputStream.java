package com.ibm.devtools.SIPNoTE;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataInputStream has a specific method for reading lines terminated with
 * '\r', '\r\n', or '\n', but not lines only terminated with '\n'.  Because
 * I don't really have a way to modify the base file for the JDK, I can't
 * really modify DataInputStream.  So, I end up rewriting part of it in my
 * own class.  Oh, well.
 */
public class ModDataInputStream extends DataInputStream{

  public ModDataInputStream(InputStream something) {
        super(something);
  }

  /**
   * Reads a line terminated with '\n' or by the end of the stream; the
   * terminating '\n' is not included in the resulting string.  Returns
   * null at end of stream when no byte was read.
   */
  public String readLinelf() throws IOException{
    int available = 256;
    int current=0;
    byte[] lineBuffer = new byte[available];
    int c;
    loop:    while (true) {
      switch (c = in.read()){
      case '\n':
      case -1:
	break loop;
      default:
	if (current == available) {
	  byte[] newLine = new byte[available + 128];
	  System.arraycopy(lineBuffer, 0, newLine, 0, current);
	  lineBuffer = newLine;
	  available += 128;
	}
	lineBuffer[current++] = (byte) c;
      }
    }
    if(c==-1 && current==0) return null;
    return new String(lineBuffer, 0, current);
  }
}
