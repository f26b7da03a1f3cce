/*
 * Encodes a bytes message body, a byte array or a string as Base64 text through Base64Coder and
 * keeps the result in one field, so assemble and toString return whatever the latest parse
 * produced. Debug tracing follows a configuration property that is read on every check.
 */
package zenvizo.record;

import zenvizo.jms.FSBytesMessage;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

@ClassVersion(date = "07/04/2023",
		reason = "new")
public class Base64
{
	/**
	 * Last encoded text; stays null until a parse with a supported input succeeds.
	 */
	String b64;
	
	public
	boolean
	isDebug()
	{
		if ("true".equals(DynamicConfigProperties.getProperty("record.base64.debug"))) return(true);
		return(false);
	}
	
	public
	Object
	parse(Object obj)
	{
		if (isDebug()) System.err.println("Base64.parse : obj is "+(obj==null ? "NULL" : obj.getClass().getName()));
		
		// A null input returns the previous result without clearing it; an input of any other
		// unsupported type also leaves it unchanged.
		if (obj == null)
		{
			return(b64);
		}
		
		if (obj instanceof FSBytesMessage)
		{
			try
			{
				FSBytesMessage msg = (FSBytesMessage)obj;
				
				long size=msg.getBodyLength();
				if (isDebug()) System.err.println("Base64.parse : size="+size);
				
				byte[] bytes = new byte[(int)size];
				msg.readBytes(bytes);
				if (isDebug()) System.err.println("Base64.parse : readBytes OK");
				
				b64=Base64Coder.encode(bytes,0,"");
				if (isDebug()) System.err.println("Base64.parse : encode OK");
			}
			catch(Exception e)
			{
				if (isDebug())
				{
					System.err.println("Base64.parse : ERROR");
					e.printStackTrace();
				}
				// Any failure while reading or encoding is rethrown unchecked, and b64 keeps its
				// earlier value because it is only assigned after encoding succeeds.
				throw new RuntimeException(e);
			}
		}
		else if (obj instanceof byte[])
		{
			b64=Base64Coder.encode((byte[])obj,0,"");
		}
		else if (obj instanceof String)
		{
			b64=Base64Coder.encode((String)obj);
		}
		return(b64);
	}
	
	
	public
	String
	assemble()
	{
		return(b64);
	}
	
	public
	String
	toString()
	{
		return(assemble());
	}
}
