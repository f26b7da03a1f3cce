/*
 * Copies values between java.util.Properties and a bean's JavaBeans properties through
 * Introspector. load finds each property name among the bean's descriptors, converts the string to
 * the setter's parameter type and calls the setter, stopping at the first failure. save reads
 * every property with a getter and stores the non-null values as strings.
 */
package zenvizo.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

public class Propertization
{
   /**
    * Each property name must match a writable bean property; otherwise NoSuchMethodException ends
    * the load, with earlier properties already set. Conversion uses the wrapper valueOf methods,
    * so a bad number throws NumberFormatException out of load before the setter is tried.
    */
   public static void load(Object obj, Properties p) throws Exception
   {
      Class objClass = obj.getClass();
      BeanInfo bi = Introspector.getBeanInfo(objClass);
      PropertyDescriptor[] pd = bi.getPropertyDescriptors();

      Enumeration en = p.propertyNames();
      while( en.hasMoreElements() )
      {
         String pname  = (String) en.nextElement();
         String pvalue = p.getProperty(pname);

         Method wr=null;
         for( int j=0; j<pd.length; j++ )
         {
            if( pd[j].getName().equals(pname) )
            {
               wr = pd[j].getWriteMethod();
               break;
            }
         }
         if( wr == null )
            throw new NoSuchMethodException(objClass.getName()+" write "+pname);

         Object []pa = new Object[1];
         Class[] param = wr.getParameterTypes();
         // Only primitive parameter types and String are converted; for any other type pa[0] stays
         // null and the setter receives null. Boolean.valueOf gives true only for "true" in any
         // case. A char takes the first character, so an empty value throws.
         if( param[0].getName().equals("boolean") )
         {
            Boolean b = Boolean.valueOf(pvalue);
            pa[0] = b;
         }
         else if( param[0].getName().equals("byte") )
         {
            Byte b = Byte.valueOf(pvalue);
            pa[0] = b;
         }
         else if( param[0].getName().equals("char") )
         {
            Character c = pvalue.charAt(0);
            pa[0] = c;
         }
         else if( param[0].getName().equals("int") )
         {
            Integer i = Integer.valueOf(pvalue);
            pa[0] = i;
         }
         else if( param[0].getName().equals("long") )
         {
            Long l = Long.valueOf(pvalue);
            pa[0] = l;
         }
         else if( param[0].getName().equals("short") )
         {
            Short s = Short.valueOf(pvalue);
            pa[0] = s;
         }
         else if( param[0].getName().equals("double") )
         {
            Double d = Double.valueOf(pvalue);
            pa[0] = d;
         }
         else if( param[0].getName().equals("float") )
         {
            Float f = Float.valueOf(pvalue);
            pa[0] = f;
         }
         else if( param[0].getName().equals("java.lang.String") )
         {
            pa[0] = pvalue;
         }

         try
         {
            // A setter failure is logged with the property name and value, then rethrown.
            wr.invoke( obj, pa );
         }
         catch( Exception e )
         {
            System.err.println("Error in Propertization.load("+obj.getClass().getName()+ " ("+pname+"=["+pvalue+"])");
            throw e;
         }
      }
   }


    /**
     * Keys are getter method names such as getName, not property names. The class property is
     * included under getClass with its String.valueOf text. Descriptors whose getter is missing or
     * throws are skipped without notice.
     */
    public static Properties save(Object obj) throws Exception
    {
        Properties p = new Properties();

        Class objClass = obj.getClass();
        BeanInfo bi = Introspector.getBeanInfo(objClass);
        PropertyDescriptor[] pd = bi.getPropertyDescriptors();

        for( int i=0; i<pd.length; i++ )
        {
           Method wr = pd[i].getReadMethod();

           try
           {
              Object o = wr.invoke( obj, (Object[]) null );
              if( o != null ) p.setProperty( wr.getName(), String.valueOf(o) );
           }
           catch( Exception e )
           {
           }
        }

        return p;
    }

}
