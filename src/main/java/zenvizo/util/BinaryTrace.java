/*
 * Formats a slice of a byte array for trace output, either as a hex dump or as mostly readable
 * text, and returns it after a one-line header giving the buffer length, offset, length and mode.
 * The three-argument trace defaults to hex mode, and main traces the bytes of its first argument,
 * using its second argument to pick the mode. Both modes read buffer[offset] through
 * buffer[offset+length-1], so offset+length must not exceed buffer.length. The LIGHT_TRACES system
 * property is read on every call and shortens long results.
 */
package zenvizo.util;

/**
 * Trace utility. Hexa dump or text representation of a byte array.
 */
public class BinaryTrace
{
    /**
     * Line separator of the running platform, used both in the header and when wrapping lines.
     */
    private static String nl = System.getProperty("line.separator");

    public static void main(String[] args)
    {
        // getBytes uses the platform default charset, and Boolean.valueOf yields true only for
        // "true" in any case, so any other second argument selects text mode.
        byte[] buff = args[0].getBytes();
        boolean hexa = Boolean.valueOf(args[1]).booleanValue();
        System.out.println("INPUT : [" + trace(buff, 0, buff.length, hexa) + "]");
    }

    public static String trace(byte[] buffer, int offset, int length)
    {
        return trace(buffer, offset, length, true);
    }

    public static String trace(byte[] buffer, int offset, int length, boolean hexa)
    {
        // A trace of fewer than 15 bytes keeps the header on the same line as the caller's text,
        // while a longer one starts on a new line.
        String header = (length < 15 ? "" : nl) +
                "buffer.length=" + buffer.length + " offset=" + offset +
                " length=" + length + " hexa=" + hexa + nl;
        StringBuffer buf = new StringBuffer("");
        if (hexa)
        {
            int j = 0;
            for (int i = offset; i < offset + length; i++)
            {
                // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255 and
                // prints as FF rather than as a negative number.
                int x = buffer[i] & 0xFF;
                String s = Integer.toString(x, 16).
                        toUpperCase();
                if (s.length() == 1)
                {
                    s = "0" + s;
                }
                buf.append(" " + s + " ");
                // Every byte takes four characters (" 0A "), and j counts bytes here, so a line
                // break follows each group of 16 bytes.
                if (++j >= 16)
                {
                    j = 0;
                    buf.append(nl);
                }
            }
        } else
        {
            // wasHexa records that the last token was a 0xNN code, so the next token gets a
            // separating space; in this mode j counts output characters on the current line, not
            // bytes.
            boolean wasHexa = false;
            int j = 0;
            for (int i = offset; i < offset + length; i++)
            {
                int x = buffer[i] & 0xFF;
                // Byte 27, the ASCII escape, is shown as \E.
                if (x == 27)
                {
                    if (wasHexa)
                    {
                        buf.append(" ");
                        j++;
                    }
                    buf.append("\\E");
                    j += 2;
                    wasHexa = false;
                } else // Space
                if (x == 32)
                {
                    // A space that follows a hex code is written as 0x20, so it cannot be mistaken
                    // for the separator.
                    if (wasHexa)
                    {
                        buf.append(" 0x20");
                        j += 5;
                    } else
                    {
                        buf.append(" ");
                        j++;
                    }
                } else
                    // < or >
                    if (x == 60 || x == 62)
                    {
                        // The characters '<' and '>' are written as hex codes, like any
                        // non-printable byte; for input A<B the output is "A0x3C B", and the space
                        // before B comes from wasHexa.
                        if (wasHexa)
                        {
                            buf.append(" ");
                            j++;
                        }
                        String s = Integer.toString(x, 16).
                                toUpperCase();
                        if (s.length() == 1)
                        {
                            s = "0" + s;
                        }
                        buf.append("0x" + s);
                        j += 4;
                        wasHexa = true;
                    } else
                        if (x > 32 && x < 127)
                        {
                            // Bytes 33 to 126 are printable ASCII and are appended as characters.
                            if (wasHexa)
                            {
                                buf.append(" ");
                                j++;
                            }
                            buf.append((char) x);
                            j++;
                            wasHexa = false;
                        } else
                        {
                            // Every other byte, including control bytes and values from 127 up,
                            // becomes 0x followed by two upper-case hex digits, so 10 gives 0x0A.
                            if (wasHexa)
                            {
                                buf.append(" ");
                                j++;
                            }
                            String s = Integer.toString(x, 16).
                                    toUpperCase();
                            if (s.length() == 1)
                            {
                                s = "0" + s;
                            }
                            buf.append("0x" + s);
                            j += 4;
                            wasHexa = true;
                        }
                // Once a line reaches 75 or more characters it is wrapped, and wasHexa is cleared
                // because the start of a new line needs no separator.
                if (j >= 75)
                {
                    j = 0;
                    wasHexa = false;
                    buf.append(nl);
                }
            }
        }
        String msg = buf.toString();
        // With LIGHT_TRACES=true, a result longer than 200 characters is cut down to its first 30
        // characters, a marker and its tail. The count in the marker is the length of the
        // formatted text, and the header is always kept whole.
        if ("true".equals(System.getProperty("LIGHT_TRACES")))
        {
            try
            {
                if (msg.length() > 200)
                {
                    msg = msg.substring(0, 30) +
                            "(..." + msg.length() + " bytes...)" +
                            msg.substring(msg.length() - 30, msg.length() - 1);
                }
            } catch (Exception ignore)
            {

            }
        }
        return header + msg;
    }
}
