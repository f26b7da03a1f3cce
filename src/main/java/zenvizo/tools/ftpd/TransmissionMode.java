/*
 * A registry of FTP transmission modes, keyed by their one-character code. Each instance adds
 * itself to a shared table when it is constructed, and get looks one up, returning null for an
 * unknown code. Subclasses implement sending and receiving a file over a data socket.
 */
package zenvizo.tools.ftpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

public abstract class TransmissionMode
{
  /**
   * This table is declared before STREAM so it already exists when STREAM's constructor registers
   * into it.
   */
  private static Hashtable transmissionModes = new Hashtable();
  
  public static final TransmissionMode STREAM    = new StreamTransmissionMode();
  
  public static TransmissionMode get(char code)
  {
    return (TransmissionMode) transmissionModes.get(code);
  }
  
  private char code;
  
  protected TransmissionMode(char code)
  {
    this.code = code;
    // A later mode with the same code replaces the earlier entry.
    transmissionModes.put(code, this);
  }
  
  public final char getCode() { return code; }

  public abstract void sendFile(InputStream is, Socket data, Representation rep)
    throws IOException;

  public abstract void receiveFile(Socket data, OutputStream out, Representation rep)
    throws IOException;
}
