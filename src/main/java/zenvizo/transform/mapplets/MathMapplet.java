package zenvizo.transform.mapplets;

import java.util.ArrayList;

/**
 * Math mapplets.
 *
 * Provide basic arithmetic operations.
 *
 */
public class MathMapplet
{

    /** Increment and return a counter. */
    public static String inc_Param1 = "value";
    /**
     * Per-instance state: the count only grows across calls on the same object and the argument is
     * ignored, so the first call returns 1.
     */
    public int __inc__ = 0;

    public Integer inc(Object a)
    {
        __inc__++;
        return __inc__;
    }

    /** Calculate and return the sum. */
    public static String sum_Param1 = "value";
    /**
     * Running total kept on the instance; a null argument throws on unboxing.
     */
    public double __sum__ = 0;

    public Double sum(Double a)
    {
        __sum__ += a;
        return __sum__;
    }

    /** Calculate and return the maximum. */
    public static String max_Param1 = "value";
    /**
     * Starts at negative infinity, so the first value always replaces it; inputs -5 then -2 return -2.
     */
    public double __max__ = Double.NEGATIVE_INFINITY;

    public Double max(Double a)
    {
        if (a > __max__) __max__ = a;
        return __max__;
    }

    /** Calculate and return the minimum. */
    public static String min_Param1 = "value";
    /**
     * Starts at positive infinity, so the first value always replaces it; 3 then 7 return 3.
     */
    public double __min__ = Double.POSITIVE_INFINITY;

    public Double min(Double a)
    {
        if (a < __min__) __min__ = a;
        return __min__;
    }

    /** Calculate and return the average. */
    public static String average_Param1 = "value";
    public ArrayList __average__ = null;

    public Double average(Double a)
    {
        // Every value is kept and the whole list summed again on each call; inputs 2 then 4 return
        // 3.0.
        if (__average__ == null) __average__ = new ArrayList();
        __average__.add(a);

        double sum = 0;
        for (int i = 0; i < __average__.size(); i++)sum += (Double) __average__.get(i);
        return sum / __average__.size();
    }

    /** Element of an array at an index. */
    public static String index_Param1 = "array";
    public static String index_Param2 = "index";
    public static Object index(Object a, Integer b)
    {
        try
        {
            if (a == null) return null;
            // Only Object[] arrays are indexed; a primitive array such as int[] fails the cast,
            // and an out-of-range or null index also ends in the catch, returning null.
            if (a.getClass().isArray()) return ((Object[]) a)[b];
            // A non-array acts as a one-element array: index 0 returns it, any other index gives
            // null.
            if (b != 0) return null;
            return a;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Mulitply two values. */
    public static String mul_Param1 = "value";
    public static String mul_Param2 = "multiplier";

    public static Double mul(Double a, Double b)
    {
        return a * b;
    }

    /** Mulitply two values as integers. */
    public static String mulInt_Param1 = "value";
    public static String mulInt_Param2 = "multiplier";

    public static Integer mulInt(Integer a, Integer b)
    {
        // int overflow wraps silently, as in addInt and subInt: 2147483647 + 1 gives -2147483648.
        return a * b;
    }

    /** Divide two values. */
    public static String div_Param1 = "divided";
    public static String div_Param2 = "divider";

    public static Double div(Double a, Double b)
    {
        // A zero divider gives Infinity or NaN, not an exception.
        return a / b;
    }

    /** Divide two values as integers. */
    public static String divInt_Param1 = "divided";
    public static String divInt_Param2 = "divider";

    public static Integer divInt(Integer a, Integer b)
    {
        // Truncates toward zero, so -7 / 2 is -3; a zero divider throws ArithmeticException.
        return a / b;
    }

    /** Modulo of two values as integers. */
    public static String modulo_Param1 = "value";
    public static String modulo_Param2 = "divider";
    public static Integer modulo(Integer a, Integer b)
    {
        // The sign follows the dividend: -7 % 3 is -1.
        return a % b;
    }

    /** Addition two values. */
    public static String add_Param1 = "value1";
    public static String add_Param2 = "value2";

    public static Double add(Double a, Double b)
    {
        return a + b;
    }

    /** Addition two values as integers. */
    public static String addInt_Param1 = "value1";
    public static String addInt_Param2 = "value2";

    public static Integer addInt(Integer a, Integer b)
    {
        return a + b;
    }

    /** Format integer with format as integers. */
    public static String format_Param1 = "format";
    public static String format_Param2 = "intValue";

    public static String format(String format, Integer num)
    {
        try
        {
            // Null inputs give null; a format that fails, such as one needing two arguments, falls
            // back to the plain decimal number.
            if (num == null || format == null) return null;
            return String.format(format, num);
        }
        catch (Exception e)
        {
            return "" + num;
        }
    }

    /** Substraction two values. */
    public static String sub_Param1 = "value";
    public static String sub_Param2 = "substractor";

    public static Double sub(Double a, Double b)
    {
        return a - b;
    }

    /** Substraction two values as integers. */
    public static String subInt_Param1 = "value";
    public static String subInt_Param2 = "substractor";

    public static Integer subInt(Integer a, Integer b)
    {
        return a - b;
    }

    /** Max of two values as integers. */
    public static String maxInt_Param1 = "value1";
    public static String maxInt_Param2 = "value2";

    public static Integer maxInt(Integer a, Integer b)
    {
        return Math.max(a, b);
    }

    /** Min of two values as integers. */
    public static String minInt_Param1 = "value1";
    public static String minInt_Param2 = "value2";

    public static Integer minInt(Integer a, Integer b)
    {
        return Math.min(a, b);
    }

    /** Round a value. */
    public static String round_Param1 = "value";

    public static Long round(Double a)
    {
        // Halves round up: 2.5 gives 3, -2.5 gives -2.
        return Math.round(a);
    }

    public static String intval_Param1 = "value";

    public static Integer intval(Double a)
    {
        // Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; NaN gives 0 and out-of-range
        // values clamp to the int limits.
        return (int) a.doubleValue();
    }


    /** Remainder of a value. */
    public static Double remainder(Double a, Double b)
    {
        // The quotient is rounded to nearest, not truncated, so remainder(5, 3) is -1 rather than
        // 2.
        return Math.IEEEremainder(a, b);
    }

    /** Abs of a value. */
    public static Double abs(Double a)
    {
        return Math.abs(a);
    }

    /** Square root of a value. */
    public static Double sqrt(Double a)
    {
        return Math.sqrt(a);
    }

    /** log of a value. */
    public static Double log(Double a)
    {
        return Math.log(a);
    }

    /** 10 pow a value. */
    public static Double pow10(Double a)
    {
        return Math.pow(10, a);
    }

    /** a value pow b value. */
    public static Double pow(Double a, Double b)
    {
        return Math.pow(a, b);
    }

    /** random value. */
    public static Double random()
    {
        return Math.random();
    }

    /** i.random value. */
    public static Integer irandom(Integer max)
    {
        // The result lies in 0 to max - 1 for a positive max; max 0 always gives 0.
        return (int) (Math.random() * (double) max);
    }

//-----------------------------------------------------------------------------------------------------------------
// trigo
//-----------------------------------------------------------------------------------------------------------------

    /**
     * sinus value.
     */
    public static Double sin(Double a)
    {
        return Math.sin(a);
    }

    /**
     * cosinus value.
     */
    public static Double cos(Double a)
    {
        return Math.cos(a);
    }

    /**
     * tanus value.
     */
    public static Double tan(Double a)
    {
        return Math.tan(a);
    }

    /**
     * asinus value.
     */
    public static Double asin(Double a)
    {
        return Math.asin(a);
    }

    /**
     * acosinus value.
     */
    public static Double acos(Double a)
    {
        return Math.acos(a);
    }

    /**
     * atanus value.
     */
    public static Double atan(Double a)
    {
        return Math.atan(a);
    }

    /**
     * todegrees value.
     */
    public static Double toDegrees(Double a)
    {
        return Math.toDegrees(a);
    }

    /**
     * toradians value.
     */
    public static Double toRadians(Double a)
    {
        return Math.toRadians(a);
    }


    /**
     * set/unset a bit to a long integer.
      */
    public static String setBit_Param1 = "value";
    public static String setBit_Param2 = "bit";
    public static String setBit_Param3 = "bitValue";

    public static long setBit(long value,int bit,int bitValue)
    {
        // Java uses only the low six bits of a long shift count, so bit 64 acts like bit 0.
        // setBit(0, 3, 1) gives 8.
        if(bitValue == 0) value &= ~(1L << bit);
        else if(bitValue == 1) value |= (1L << bit);
        else throw new IllegalArgumentException(bitValue+": illegal bit value");
        return value;
    }


}
