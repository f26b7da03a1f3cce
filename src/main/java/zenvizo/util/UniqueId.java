/*
 * Builds byte identifiers from a shared counter, the current time and a host part, and decodes
 * them back. createId gives 18 bytes: a 2-byte counter, 8 bytes of time in milliseconds, then the
 * 8-byte commonId computed once at class load. createShortId gives only the first 10 of those.
 * Both store counter and time least significant byte first, and getIdTime and getIdCounter undo
 * this from the hex form that toHexString produces.
 */
package zenvizo.util;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.rmi.server.UID;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/** 
  *
  * 19/11/2013 : the first byte of the counter the mask was 0xF instead of 0xFF so the counter looped from 0 to 15
  *              so for fast cpu this resulted in duplicate uniqueIds
  * 27/05/2022 : the myCount, which is assigned in a synchronized block to be sure that its value is unique, was not used,
  *              instead count was used, which can be modified by another thread.
  */
@ClassVersion(
	date={"19/11/2013","27/05/2022"},
	reason={
		"the first byte of the counter the mask was 0xF instead of 0xFF so the counter looped from 0 to 15 so for fast cpu this resulted in duplicate uniqueIds",
		"the myCount, which is assigned in a synchronized block to be sure that its value is unique, was not used, instead count was used, which can be modified by another thread."
	}
)
public class UniqueId {

  // Shared by createId and createShortId and changed only under lock; it wraps to 0 on reaching
  // Short.MAX_VALUE, so issued counters run from 0 to 32766.
  static short count;
  static Object lock = new Object();
	static byte[] commonId = createCommonId();
	
  public static byte[] createId()
  {
    byte[] uid = new byte[18];
    short myCount = 0;
    synchronized(lock) {
        if (count == Short.MAX_VALUE) {
      	  count = 0;
        }
        myCount = count++;	
    }
    int offset = 0;
    // The counter's low byte comes first: 300 (0x012C) is stored as 0x2C, 0x01.
    uid[offset++] = (byte) (myCount & 0xff);
    uid[offset++] = (byte) (myCount >>> 8);
    long time = System.currentTimeMillis();
    for (int i=0; i < 8; i++) {
      // Time bytes also go least significant first, byte i holding bits 8i to 8i+7.
      uid[offset++] = (byte) (time >>> (i*8));
    }
    System.arraycopy(commonId, 0, uid, offset, commonId.length);
    return uid;
  }

  public static byte[] createShortId()
  {
    byte[] uid = new byte[10];
    short myCount = 0;
    synchronized(lock) {
        if (count == Short.MAX_VALUE) {
      	  count = 0;
        }
        myCount = count++;	
    }
    int offset = 0;
	uid[offset++] = (byte) (myCount & 0xff);
	uid[offset++] = (byte) (myCount >>> 8);
    long time = System.currentTimeMillis();
    for (int i=0; i < 8; i++) {
      uid[offset++] = (byte) (time >>> (i*8));
    }
	return uid; 
  }
  
  private static byte[] createCommonId()
  {
	byte [] uid=new byte [8];
	InetAddress addr = null;
	try {
	  addr = (InetAddress)AccessController.doPrivileged(
	    new PrivilegedExceptionAction() {
		  @Override
		  public Object run() throws Exception {return InetAddress.getLocalHost();}
		}
	  );
	} catch (Exception e) {}
	// If the local host cannot be resolved, the first four bytes stay zero; otherwise they are the
	// first four bytes of its address.
	if (addr != null) System.arraycopy(addr.getAddress(), 0, uid, 0, 4);
	
	int offset = 4;
    // The first colon-separated token of a new UID is read as a hexadecimal int and stored most
    // significant byte first in bytes 4 to 7.
    StringTokenizer st=new StringTokenizer(new UID().toString(),":");
	int unique = Integer.parseInt(st.nextToken(),16);
    uid[offset++] = (byte) (unique >>> 24);
    uid[offset++] = (byte) (unique >>> 16);
    uid[offset++] = (byte) (unique >>> 8);
    uid[offset++] = (byte) (unique & 0xff);
	return uid;
  }

  public static String toHexString(byte[] uid) {
    StringBuffer sb=new StringBuffer();
    for ( int i=0;i < uid.length;i++) {
      // Masking with 255 gives each byte two hex digits with no sign, e.g. byte -1 gives ff and
      // byte 5 gives 05.
      String hex=Integer.toHexString(uid[i] & 255);
      if (hex.length()==1)
        sb.append('0');
      sb.append(hex);
    }
    return sb.toString();
  }
  
  public static long getIdTime(String id) {
	
	//get byte array
	byte[] uid = HexaBytes.fromHexa(id);

    // the time is stored least significant byte first, after the two counter bytes
    byte[] time = new byte[8];
    // Bytes 2 to 9 are copied in reverse because ByteBuffer reads big-endian by default.
    int offset = 2;
    int i = 0;
    while (offset < 10) {
      time[7-i] = uid[offset++];
      i++;
    }
    ByteBuffer buf = ByteBuffer.wrap(time);
    return buf.getLong();
  }

  public static short getIdCounter(String id) {
	byte[] uid = HexaBytes.fromHexa(id);
	short count = 0;
	// Rebuilds the counter as uid[1]*256 + uid[0], so an id starting 2c01 gives 300; counters from
	// createId stay below 32767, so the result for them is not negative.
	count = (short) (uid[1] & 0xFF);
	count = (short) (count*256);
	count += (short) (uid[0] & 0xFF);
    return count;
  }
  
  public static void main(String[] args)
  {
    String uid = null;
    
    // With no argument a fresh long id is decoded, showing its own creation time and counter.
    if (args != null && args.length > 0) {
      uid = args[0];
    } else {
      uid = toHexString(createId());
    }
    long t = getIdTime(uid);
    short count = getIdCounter(uid);
    
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
    System.out.println("uid = " + uid + " - time = " + t
                       + " (" + sdf.format(new Date(t)) + ") counter " + count);
  }
}
