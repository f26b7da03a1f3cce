/*
 * Turns a string into a value of one of ten java.lang types, picked by a class name that is either
 * given directly or taken from a method's first parameter type. A static map built from the name
 * list serves only as a membership set. Names outside it, including primitive names such as int,
 * get the string back unchanged.
 */
package zenvizo.convert;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * All <b>java.lang.</b> classes required for JavaBean encoding
 * (but only those classes which corresponds to any value keeping
 * class and are considered as Final in Java Object Model).
 */
public class JavaLang {

        /** java.lang. final List
        */
        final static String[] finalValueClassNames = {
                "java.lang.String",
                "java.lang.Double",
                "java.lang.Float",
                "java.lang.Integer",
                "java.lang.Long",
                "java.lang.Boolean",
                "java.lang.Byte",
                "java.lang.Character",
                "java.lang.Short",
                "java.lang.Class"
        };
        /**
         * The values are placeholders; only the presence of a key is tested.
         */
        static HashMap finalVals = new HashMap();

        static {
                for(int i=0; i<JavaLang.finalValueClassNames.length; i++){
                        finalVals.put(JavaLang.finalValueClassNames[i],"");
                }
        }

        /**
         * Uses the first parameter type, so a setter taking Integer converts to Integer. A method
         * with no parameters fails here with an ArrayIndexOutOfBoundsException, outside the try
         * below.
         */
        public static Object javaLangVal(String val, Method m) {
                Class[] ct = m.getParameterTypes();
                return javaLangVal(val, ct[0].getName());
        }

        /**
         * When true, every string-to-value call traces its arguments to standard error.
         */
        public static boolean _debug_ = false;
        public static Object javaLangVal(String val, String className) {
                if(_debug_)System.err.println("javaLangVal("+val+","+className+")");
                // A null input returns null for every class name.
                if(val==null)
                    return val;
                if(finalVals.get(className) != null) {
                        // Any failure inside the try returns null, such as "abc" for
                        // java.lang.Integer or an empty string for Character. By contrast, "42"
                        // for Integer returns 42. Boolean yields false for anything other than
                        // true in any case.
                        try {
                                if(className.equals("java.lang.String"))
                                {return(val);}
                                else if(className.equals("java.lang.Double"))
                                {return( Double.valueOf(val) );}
                                else if(className.equals("java.lang.Float"))
                                {return( Float.valueOf(val) );}
                                else if(className.equals("java.lang.Integer"))
                                {return( Integer.valueOf(val) );}
                                else if(className.equals("java.lang.Long"))
                                {return( Long.valueOf(val) );}
                                else if(className.equals("java.lang.Boolean"))
                                {return( Boolean.valueOf(val) );}
                                else if(className.equals("java.lang.Byte"))
                                {return( Byte.valueOf(val) );}
                                else if(className.equals("java.lang.Character"))
                                {return( Character.valueOf(val.charAt(0)) );}
                                else if(className.equals("java.lang.Short"))
                                {return( Short.valueOf(val) );}
                                else if(className.equals("java.lang.Class"))
                                {/* Strip the "class " prefix added by Class.toString() */
                                    // Accepts Class.toString() output, so "interface
                                    // java.util.List" loads java.util.List.
                                    if( val.startsWith("class ") )
                                        val = val.substring("class ".length());
                                    else if( val.startsWith("interface ") )
                                        val = val.substring("interface ".length());

                                    return( Class.forName(val) );
                                }
                                else
                                { return(val); } // CAN NOT DEAL
                        } catch (Throwable t) {
                                return( null );
                        }

                } else return( val );
        }
}
