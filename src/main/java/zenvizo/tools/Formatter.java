/*
 * Pads numbers and strings in a printf-like way. printf parses a spec such as "%-8.3x" into width,
 * precision, alignment, fill and radix. It then hands them to the matching format method, which
 * builds the result by concatenation.
 */
package zenvizo.tools;

public class Formatter {

  private Formatter() {
  }

  /**
   * Returns a formatted String.
   */
  public static String format(long l, int width, int precision, boolean alignLeft,
      boolean usePlus, char pad, int radix) {
    // Digits come from the absolute value, so zero-filling to precision happens before the sign.
    // Example: -42 at precision 4 gives "0042", then "-0042".
    String s = Long.toString(Math.abs(l), radix);

    // Adjust the precision
    if (precision > s.length()) {
      int padLength = precision - s.length();
      String zeroes = "";
      for (int i = 0; i < padLength; i++)
        zeroes = zeroes + '0';
      s = zeroes + s;
    }

    // Add a sign +/-
    if (usePlus && l > 0) {
      s = '+' + s;
    } else if (l < 0) {
      s = '-' + s;
    }

    // Add space or 0 on left side if required
    if (s.length() < width) {
      int padLength = width - s.length();
      String padding = "";
      for (int i = 0; i < padLength; i++)
        padding = padding + pad;
      // Left alignment works only with a space fill. With a '0' fill after a sign, the zeros go
      // between the sign and the digits, so -42 at width 6 gives "-00042". A width of -1 adds
      // nothing.
      if (alignLeft && pad == ' ')
        s = s + padding;
      else if (pad == '0' && (l < 0 || (usePlus && l > 0)))
        s = s.charAt(0) + padding + s.substring(1);
      else
        s = padding + s;
    }
    return s;
  }

  /**
   * Returns a formatted String.
   */
  public static String format(String str, int width, boolean alignLeft, char pad) {
    String s = str;

    // Add space or 0 on left side if required
    if (s.length() < width) {
      int padLength = width - s.length();
      String padding = "";
      for (int i = 0; i < padLength; i++)
        padding = padding + pad;
      if (alignLeft && pad == ' ')
        s = s + padding;
      else
        s = padding + s;
    }
    return s;
  }

  public static String printf(long l, String s) {
    int width = -1;
    int precision = 0;
    int radix = 10;
    boolean alignLeft = false;
    boolean usePlus = false;
    char pad = ' ';
    if (s.charAt(0) == '%')
      s = s.substring(1);
    if (s.charAt(0) == '-') {
      alignLeft = true;
      s = s.substring(1);
    }

    // The radix comes from the last character: X or O in either case, otherwise base 10.
    if (s.toUpperCase().endsWith("X"))
      radix = 16;
    else if (s.toUpperCase().endsWith("O"))
      radix = 8;

    // Example: "%08x" arrives as "08x", giving width 8, zero fill and radix 16, so 255 becomes
    // "000000ff". The spec "5.3d" gives precision 3 and width 5, so 7 becomes "  007". Any part
    // that fails to parse keeps its default.
    int period = s.indexOf(".");
    if (period != -1) {
      try {
        String prec = s.substring(period + 1, s.length() - 1);
        precision = Integer.parseInt(prec);
      } catch (Exception ex) {
      }
      try {
        String w = s.substring(0, period);
        width = Integer.parseInt(w);
      } catch (Exception ex) {
      }
    } else {
      try {
        String w = s.substring(0, s.length() - 1);
        if (w.startsWith("0"))
          pad = '0';
        width = Integer.parseInt(w);
      } catch (Exception ex) {
      }
    }
    return format(l, width, precision, alignLeft, usePlus, pad, radix);
  }

  public static String printf(String str, String s) {
    int width = -1;
    boolean alignLeft = false;
    char pad = ' ';
    if (s.charAt(0) == '%')
      s = s.substring(1);
    if (s.charAt(0) == '-') {
      alignLeft = true;
      s = s.substring(1);
    }

    int period = s.indexOf(".");
    if (period != -1) {
      try {
        s.substring(period + 1, s.length() - 1);
      } catch (Exception ex) {
      }
      try {
        String w = s.substring(0, period);
        width = Integer.parseInt(w);
      } catch (Exception ex) {
      }
    } else {
      try {
        String w = s.substring(0, s.length() - 1);
        width = Integer.parseInt(w);
      } catch (Exception ex) {
      }
    }
    return format(str, width, alignLeft, pad);
  }

  public static void main(String args[]) {
    try {
      // A first argument that is not a long throws, and the catch then formats it as a string.
      long l = Long.valueOf(args[0]);
      System.out.println("<" + printf(l, args[1]) + ">");
    } catch (Exception err) {
      System.out.println(err.getMessage());
      System.out.println("<" + printf(args[0], args[1]) + ">");
    }
  }
}
