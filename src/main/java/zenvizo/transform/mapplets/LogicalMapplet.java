/*
 * Static comparison and boolean mapplets. lower and greater accept only two values of the same
 * boxed numeric type. equal and different compare such pairs by primitive value and fall back to
 * equals for anything else. equalValue and differentValue first run that strict test and then try
 * converting each argument to the other's class through BaseTransformer._convertDefault_. and, or,
 * gate and gate2 treat a null Boolean as a missing input instead of unboxing it.
 */
package zenvizo.transform.mapplets;

import zenvizo.transform.BaseTransformer;
import zenvizo.util.ClassVersion;

/**
 * Logical mapplets.
 *
 * Provide basic comparison and/or compound logical operations.
 *
 */
@ClassVersion(date = { "12/04/2016","18/01/2017"},reason = {"Added mapplet gate2, correction : equal and different threw NPE when first parameter was null","added method 'and', 'or', 'equalValue', 'differentValue'"})
public class LogicalMapplet
{

    /** Lower mapplet method */
    public static Boolean lower(Object a, Object b)
    {
        // Both operands must share one boxed type: Integer 3 against Long 5 matches no branch and
        // reaches the throw. A null operand fails every instanceof test, so it throws too.
        if (a instanceof Integer && b instanceof Integer) return ((Integer) a) < ((Integer) b);
        if (a instanceof Byte && b instanceof Byte) return ((Byte) a) < ((Byte) b);
        if (a instanceof Short && b instanceof Short) return ((Short) a) < ((Short) b);
        if (a instanceof Long && b instanceof Long) return ((Long) a) < ((Long) b);
        if (a instanceof Float && b instanceof Float) return ((Float) a) < ((Float) b);
        if (a instanceof Double && b instanceof Double) return ((Double) a) < ((Double) b);
        throw new IllegalArgumentException(); // logical operation on unsupported types
    }

    /** Greater mapplet method */
    public static Boolean greater(Object a, Object b)
    {
        // Same type rules as lower; for two equal values both methods return false.
        if (a instanceof Integer && b instanceof Integer) return ((Integer) a) > ((Integer) b);
        if (a instanceof Byte && b instanceof Byte) return ((Byte) a) > ((Byte) b);
        if (a instanceof Short && b instanceof Short) return ((Short) a) > ((Short) b);
        if (a instanceof Long && b instanceof Long) return ((Long) a) > ((Long) b);
        if (a instanceof Float && b instanceof Float) return ((Float) a) > ((Float) b);
        if (a instanceof Double && b instanceof Double) return ((Double) a) > ((Double) b);
        throw new IllegalArgumentException(); // logical operation on unsupported types
    }

    /** Equal mapplet method */
    public static Boolean equalValue(Object a, Object b)
    {
        // Nulls are settled first, so the getClass calls below never run on null; two nulls count
        // as equal.
        if (a == null) return b == null;
        if (b == null) return false;
        // Conversion is only attempted when the strict comparison has already said the values
        // differ.
        if(equal(a,b))return true;
        try {
            // Any exception from either conversion or from equals is swallowed by the empty catch,
            // and the method then returns false.
            Object o = BaseTransformer._convertDefault_(a, b.getClass(),null);
            if (o.equals(b)) return true;
            // The reverse direction catches pairs that convert only one way.
            o = BaseTransformer._convertDefault_(b, a.getClass(),null);
            if (o.equals(a)) return true;
        }
        catch(Exception e){}
        return false;
    }

    /** Equal mapplet method */
    public static Boolean equal(Object a, Object b)
    {
        if (a == null) return b == null;
        if (b == null) return false;
        // Comparing primitive values avoids comparing boxed references, where two separately boxed
        // Integers of 1000 need not be the same object.
        if (a instanceof Integer && b instanceof Integer) return ((Integer) a).intValue() == ((Integer) b).intValue();
        if (a instanceof Byte && b instanceof Byte) return ((Byte) a).byteValue() == ((Byte) b).byteValue();
        if (a instanceof Short && b instanceof Short) return ((Short) a).shortValue() == ((Short) b).shortValue();
        if (a instanceof Long && b instanceof Long) return ((Long) a).longValue() == ((Long) b).longValue();
        // Primitive == means 0.0f equals -0.0f and NaN never equals itself, unlike Float.equals.
        if (a instanceof Float && b instanceof Float) return ((Float) a).floatValue() == ((Float) b).floatValue();
        if (a instanceof Double && b instanceof Double) return ((Double) a).doubleValue() == ((Double) b).doubleValue();
        // Mixed numeric types land here, so Integer 1 against Long 1 is false, because
        // Integer.equals only matches Integers.
        return a.equals(b);
    }

    /** Different mapplet method */
    public static Boolean differentValue(Object a, Object b)
    {
        // Same null rules as equal, inverted: null against null is not different.
        if (a == null) return b != null;
        if (b == null) return true;
        // Values that are already strictly equal are never different, so conversion is skipped.
        if(!different(a,b))return false;
        try {
            // False as soon as one conversion direction matches; true when neither matches or a
            // conversion throws.
            Object o = BaseTransformer._convertDefault_(a, b.getClass(),null);
            if (o.equals(b)) return false;
            o = BaseTransformer._convertDefault_(b, a.getClass(),null);
            if (o.equals(a)) return false;
        }
        catch(Exception e){}
        return true;
    }

    /** Different mapplet method */
    public static Boolean different(Object a, Object b)
    {
        if (a == null) return b != null;
        if (b == null) return true;
        if (a instanceof Integer && b instanceof Integer) return ((Integer) a).intValue() != ((Integer) b).intValue();
        if (a instanceof Byte && b instanceof Byte) return ((Byte) a).byteValue() != ((Byte) b).byteValue();
        if (a instanceof Short && b instanceof Short) return ((Short) a).shortValue() != ((Short) b).shortValue();
        if (a instanceof Long && b instanceof Long) return ((Long) a).longValue() != ((Long) b).longValue();
        if (a instanceof Float && b instanceof Float) return ((Float) a).floatValue() != ((Float) b).floatValue();
        if (a instanceof Double && b instanceof Double) return ((Double) a).doubleValue() != ((Double) b).doubleValue();
        // Mixed numeric types, such as Integer 1 against Long 1, count as different here.
        return !a.equals(b);
    }

    /** and mapplet method */
    public static String and_Param1 = "value1";
    public static String and_Param2 = "value2";
    public static Object and(Boolean a, Boolean b)
    {
        // A missing operand makes the result false, so null and true gives false.
        if(a==null || b==null) return Boolean.FALSE;
        return a && b;
    }

    /** or mapplet method */
    public static String or_Param1 = "value1";
    public static String or_Param2 = "value2";
    public static Object or(Boolean a, Boolean b)
    {
        // A null operand counts as false: null or true gives true, and null or null gives false.
        if(a==null) return (b!=null) && b;
        if(b==null) return (a!=null) && a;
        return a || b;
    }

    /** gate mapplet */
    public static String gate_Param1 = "value";
    public static String gate_Param2 = "flag";
    public static Object gate(Object a, Boolean flag)
    {
        // The value passes only when the flag is TRUE; a false or null flag both yield null.
        if(flag==null)return null;
        return flag ? a: null;
    }

    /** gate2 mapplet */
    public static String gate2_Param1 = "ifValue";
    public static String gate2_Param2 = "elseValue";
    public static String gate2_Param3 = "flag";
    public static Object gate2(Object ifValue, Object elseValue, Boolean flag)
    {
        // A null flag returns null, not elseValue, so a missing flag is not treated as false.
        if(flag==null)return null;
        return flag ? ifValue: elseValue;
    }
}
