/*
 * Static MD5 shortcuts that pass the algorithm name MD5 to the matching DigestSum helpers. They
 * give text or Base64 results for strings, byte arrays, files and streams, and main adds a small
 * command-line entry.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import zenvizo.util.ClassVersion;

/**
 * Uses the {@link java.security.MessageDigest} algorithm MD5 (128-bit hash).
 */
@ClassVersion(date={"02/11/2015", "27/08/2018", "21/08/2019"}, reason={"new alg to prevent OutOfMemory", "AsBase64", "extends DigestSum"})
public class MD5Sum extends DigestSum {

    // Passes UTF-8 as the charset, so the result does not depend on the platform's default
    // charset.
    public static String md5Sum(String str) {
        return sum(str, "UTF-8", "MD5");
    }

    // An unknown charset name becomes an unchecked IllegalStateException carrying only the
    // message.
    public static String md5Sum(String str, String charset) {
        try {
            return sum(str.getBytes(charset),"MD5");
        }
        catch (UnsupportedEncodingException uee) {
            throw new IllegalStateException(uee.getMessage());
        }
    }

    public static String md5SumAsBase64(String str) {
        return sumAsBase64(str, "UTF-8", "MD5");
    }

    public static String md5SumAsBase64(String str, String charset) {
        return sumAsBase64(str, charset, "MD5");
    }

    public static String md5Sum(byte[] input) {
        return sum(input, "MD5");
    }

    public static String md5SumAsBase64(byte[] input) {
        return sumAsBase64(input, "MD5");
    }

    public static String getFileMD5Sum(File f) throws IOException {
        return getFileSum(f, "MD5");
    }

    public static String getFileMD5SumAsBase64(File f) throws IOException {
        return getFileSumAsBase64(f, "MD5");
    }

    public static String getFileMD5Sum(InputStream is) throws IOException {
        return getFileSum(is, "MD5");
    }

    // Gives the raw digest bytes rather than text.
    public static byte [] getMD5Sum(InputStream is) throws IOException {
        return getSum(is, "MD5");
    }

    // Modes: text or base64 with a string, fb64 with a file for its Base64 sum, or a lone file
    // name for its plain sum. File sums print the sum, two spaces and the name. With no arguments,
    // args[0] throws.
    public static void main(String [] args) throws Exception {
        if (args.length > 1 && "text".equals(args[0])) {
            System.out.println(md5Sum(args[1]));
        } else if (args.length > 1 && "base64".equals(args[0])) {
            System.out.println(md5SumAsBase64(args[1]));
        } else if (args.length > 1 && "fb64".equals(args[0])) {
            File file = new File(args[1]);
            System.out.println(getFileMD5SumAsBase64(file) + "  " + file.getName());
        } else {
            File file = new File(args[0]);
            System.out.println(getFileMD5Sum(file) + "  " + file.getName());
        }
    }
}
