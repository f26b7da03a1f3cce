/*
 * Reflection helpers built on JavaBeans introspection and method annotations, all static and
 * sharing no state. clone and cloneBean call each other to deep-copy arrays, collections,
 * Cloneable objects and beans, reading each property through its getter and writing the copy
 * through its setter. getPropertyDescriptors merges properties across super-interfaces and orders
 * them, using the signature helpers to build its map keys. The return-name and parameter-name
 * helpers turn the MethodParameterNames, MethodReturnName and JavaElementTypeMeta annotations into
 * text, which getPortDescription assembles for each public method. BeanInitializer, CheckSize and
 * TrimStrings rewrite String, wrapper and Date properties of a bean in place.
 */
package zenvizo.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import zenvizo.ui.util.UIFactory;

@ClassVersion(
         date   = { "01/07/2011", "26/08/2011", "22/08/2016" },
         reason = { "New static method : getPropertyDescriptors : fix the usual method getBeanInfo().getPropertyDescriptors which, when used with interfaces, fails to fetch the superinterface property descriptors",
                    "New static method BeanInitializer",
                    "getPortDescription"
                  }
)
public class ObjectUtil {
   // Returns a deep copy where it can and otherwise the argument itself; null gives null. The
   // branch is picked in this order: arrays, Collections, Cloneable objects, then any other object
   // through cloneBean. So a Cloneable ArrayList is copied element by element rather than through
   // its clone method.
   public static Object clone(Object o) {
      if ( o == null ) return null;
      Object cloned = o;
      // Objects whose class is in java.lang, such as String or Integer, are shared, not copied.
      // Array class names start with '[', so arrays always pass this test, even arrays of
      // java.lang types.
      if (!o.getClass().getName().startsWith("java.lang.")) {
         if (o.getClass().isArray()) {
            boolean primitive = o.getClass().getComponentType().isPrimitive();
            int sz = Array.getLength(o);
            Object co = Array.newInstance(o.getClass().getComponentType(), sz);
            if( primitive ) {
               // Primitive elements are values, so a flat copy is enough; object arrays get each
               // element cloned recursively instead.
               System.arraycopy( o, 0, co, 0, sz );
            } else {
               for (int i = 0; i < sz; i++) {
                  Array.set(co, i, clone(Array.get( o, i )));
               }
            }
            cloned = co;
         } else if (o instanceof Collection) {
            Collection co = null;
            try {
               // The copy comes from the runtime class's no-argument constructor, so a LinkedList
               // yields a LinkedList, and each element goes through clone.
               co = (Collection) o.getClass().getDeclaredConstructor().newInstance();
               Iterator it = ((Collection) o).iterator();
               while (it.hasNext()) {
                  co.add(clone(it.next()));
               }
            } catch (Exception x) {
               // If construction or any add fails, the original collection is returned and shared
               // with the caller, and any partial copy is dropped.
               co = (Collection) o;
            }
            cloned = co;
         } else if (Cloneable.class.isAssignableFrom(o.getClass())) {
            try {
               // getMethod finds only a public clone method. It is passed to a MethAccessible
               // action under AccessController.doPrivileged before being invoked. Any failure is
               // swallowed and leaves cloned as the original object.
               Method cm = o.getClass().getMethod("clone", (Class[]) null);
               AccessController.doPrivileged(new MethAccessible(cm));
               cloned = cm.invoke(o, (Object[]) null);
            } catch (Exception e) {
            }
         } else {
            cloned = cloneBean(o);
         }
      }
      return cloned;
   }

   // Creates an instance with the no-argument constructor, then sets a deep copy of the getter's
   // result for each property that has both a getter and a setter. The original object is returned
   // when no property was copied or when any step throws, so a half-filled copy is never handed
   // out.
   public static Object cloneBean(Object o) {
      if ( o == null ) return null;
      Object cloned = o;
      try {
         Object co = o.getClass().getDeclaredConstructor().newInstance();
         BeanInfo bi = Introspector.getBeanInfo(o.getClass());
         PropertyDescriptor[] pd = bi.getPropertyDescriptors();
         Object []args= new Object[1];
         boolean didit=false;
         for (int i=0; i<pd.length; i++) 
         {
            Method rmet = pd[i].getReadMethod();
            if( rmet != null )
            {
               Method wmet = pd[i].getWriteMethod();
               // Read-only properties, such as the class property that Introspector reports for
               // every bean, fail this check and are not copied.
               if( wmet != null )
               {
                  args[0] = clone(rmet.invoke(o,(Object []) null));
                  wmet.invoke(co,args);
                  didit = true;
               }
            }
         }
         if (didit) cloned = co;
      }
      catch (Exception e) {
      }
      return cloned;
   }

   // Collects descriptors of oClass and, recursively, of its super-interfaces into map. The key is
   // the setter's text "returnType name(params)" when there is a setter, and the getter's text
   // otherwise; a String property name is keyed "void setName(java.lang.String)". A failure on one
   // type prints its stack trace and also skips that type's super-interfaces, because the
   // recursion sits inside the try.
   private static void getPropertyDescriptors(Class oClass, HashMap<String,PropertyDescriptor> map) {
      if (oClass == null) return;
      try {
         PropertyDescriptor[] propDesc = Introspector.getBeanInfo(oClass, Introspector.USE_ALL_BEANINFO).getPropertyDescriptors();
         if (propDesc != null) {
            for (int j = 0; j < propDesc.length; j++) {
               // A descriptor with neither a plain getter nor a plain setter has no key to store
               // under, so it is skipped.
               if (propDesc[j].getWriteMethod() == null &&
                        propDesc[j].getReadMethod() == null) continue;
               String wsign, rsign;
               if (propDesc[j].getWriteMethod() != null) {
                  wsign = getMethodReturnType(propDesc[j].getWriteMethod()) + " " + getSignature(propDesc[j].getWriteMethod());
               }
               else {
                  wsign = null;
               }
               if (propDesc[j].getReadMethod() != null) {
                  rsign = getMethodReturnType(propDesc[j].getReadMethod()) + " " + getSignature(propDesc[j].getReadMethod());
               }
               else {
                  rsign = null;
               }
               // First one wins: a descriptor is added only if none of its keys is already
               // present. A type is scanned before its super-interfaces, so a redeclared property
               // keeps the sub-interface's descriptor.
               if ((wsign == null || map.get(wsign) == null) &&
                     (rsign == null || map.get(rsign) == null)) {
                  if (wsign != null) {
                     map.put(wsign, propDesc[j]);
                  }
                  else {
                     map.put(rsign, propDesc[j]);
                  }
               }
            }
         }
         // Recursion follows the interface hierarchy only; for a class argument it stops here.
         if (oClass.isInterface()) {
            Class [] superIntf = oClass.getInterfaces();
            for (int i = 0; i < superIntf.length; i++) {
               getPropertyDescriptors(superIntf[i], map);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Returns null for a null class, or for a class whose introspection fails or finds no
   // properties. An interface always yields an array, possibly empty, holding its descriptors
   // merged over the whole super-interface tree. Properties whose type is not primitive or from
   // the JDK come first, then the rest, each group in name order.
   public static PropertyDescriptor[] getPropertyDescriptors(Class oClass) {
      if (oClass == null) return null;
      HashMap<PropertyDescriptor,Boolean> map = null;
      if (!oClass.isInterface()) {
         try {
            PropertyDescriptor []desc = Introspector.getBeanInfo(oClass).getPropertyDescriptors();
            if (desc != null && desc.length != 0) {
               map = new HashMap<PropertyDescriptor,Boolean>();
               for (PropertyDescriptor pd: desc) {
                  map.put(pd, Boolean.TRUE);
               }
            }
         }
         catch (Exception e) {}
      }
      else {
         HashMap<String,PropertyDescriptor> pdMap = new HashMap<String,PropertyDescriptor>();
         getPropertyDescriptors(oClass, pdMap);
         map = new HashMap<PropertyDescriptor,Boolean>();
         Iterator iter = pdMap.values().iterator();
         while (iter.hasNext()) {
            map.put((PropertyDescriptor) iter.next(), Boolean.TRUE);
         }
      }
      if (map == null) return null;

      // Two sorted maps split the properties by isPrimitive, so application types come before
      // primitive and platform types in the result.
      TreeMap<String,PropertyDescriptor> tMap = new TreeMap<String,PropertyDescriptor>();
      TreeMap<String,PropertyDescriptor> tMapPrim = new TreeMap<String,PropertyDescriptor>();
      int idx = 0;
      for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
         PropertyDescriptor pd = (PropertyDescriptor) iter.next();
         if (isPrimitive(pd.getPropertyType())) {
            // The running index keeps keys unique when names repeat. A space sorts before letters,
            // so "id 3" precedes "idx 0" and names order as if compared alone. Among equal names
            // the order follows the HashMap's iteration and compares indexes as text, so "x 10"
            // precedes "x 2".
            tMapPrim.put(pd.getName() + " " + (idx), pd);
         }
         else {
            tMap.put(pd.getName() + " " + (idx), pd);
         }
         idx++;
      }
      
      PropertyDescriptor[] propDesc = new PropertyDescriptor[tMap.size() + tMapPrim.size()];
      int k = 0;
      for (Iterator iter = tMap.entrySet().iterator(); iter.hasNext();) {
         Map.Entry entry = (Map.Entry) iter.next();
         entry.getKey();
         PropertyDescriptor val = (PropertyDescriptor) entry.getValue();
         propDesc[k] = val;
         k++;
      }
      for (Iterator iter = tMapPrim.entrySet().iterator(); iter.hasNext();) {
         Map.Entry entry = (Map.Entry) iter.next();
         entry.getKey();
         PropertyDescriptor val = (PropertyDescriptor) entry.getValue();
         propDesc[k] = val;
         k++;
      }
      return propDesc;
   }

   // True for Java primitives, for classes under the package prefixes listed below, and for arrays
   // whose innermost component is either; null is false. For example String[][] is true, while an
   // array of an application class is false.
   private static boolean isPrimitive(Class cl)
   {
      if( cl == null ) return false;
      if( cl.isArray() ) return isPrimitive( cl.getComponentType() );
      String str = cl.getName();
      if (cl.isPrimitive() ||
          str.startsWith("java.") ||
          str.startsWith("javax.") ||
          str.startsWith("org.omg.") ||
          str.startsWith("org.ietf.jgss.") ||
          str.startsWith("org.w3c.") ||
          str.startsWith("org.xml.") ||
          str.startsWith("sun.")) {
         return true;
      }
      else {
         return false;
      }
   }

   // Yields the method name followed by its parameter list, e.g. "setName(java.lang.String)".
   public static String getSignature(Method method) {
      StringBuffer buff = new StringBuffer(method.getName());
      buff.append('(');
      buff.append(getParametersString(method));
      buff.append(')');
      return buff.toString();
   }

   // Joins parameter type names with commas and no spaces, peeling off array dimensions so an
   // int[][] parameter prints as "int[][]" instead of the JVM name "[[I". A method without
   // parameters gives an empty string.
   public static String getParametersString(Method method) {
      StringBuffer buff = new StringBuffer();
      Class[] mp = method.getParameterTypes();
      if (mp != null && mp.length > 0) {
         for (int i = 0; i < mp.length; i++) {
            if (i > 0) {
               buff.append(",");
            }
            Class par = mp[i];
            int j = 0;
            while (par.isArray()) {
               par = par.getComponentType();
               j++;
            }
            buff.append(par.getName());
            for (int k = 0; k < j; k++) {
               buff.append("[]");
            }
         }
      }
      return buff.toString();
   }

   // Uses the MethodParameterNames annotation when UIFactory.isEmptyString does not report its
   // value empty. Its tokens from UIFactory.tokenize are joined with commas and every "?" token is
   // dropped; otherwise the method falls back to the parameter type list.
   public static String getMethodParameterNames(Method method) {
      String paramDesc = null;
      MethodParameterNames mpn = method.getAnnotation(MethodParameterNames.class);
      if (mpn != null) paramDesc = mpn.value();
      if (UIFactory.isEmptyString(paramDesc)) return getParametersString(method);
      else {
         StringBuffer buff = new StringBuffer();
         String [] s = UIFactory.tokenize(paramDesc);
         for (int i = 0; i < s.length; i++) {
            if (!"?".equals(s[i])) {
               if (buff.length() > 0) {
                  buff.append(",");
               }
               buff.append(s[i]);
            }
         }
         return buff.toString();
      }
   }

   // Gives "void" for void methods, else the MethodReturnName value when it is non-empty.
   // Otherwise it gives the return type name with one array level shown as "[]", so byte[] becomes
   // "byte[]".
   public static String getMethodReturnName(Method method) {
      String returnType = method.getReturnType().getName();
      if ("void".equals(returnType)) return returnType;
      String returnName = null;
      MethodReturnName mrn = method.getAnnotation(MethodReturnName.class);
      if (mrn != null) returnName = mrn.value();
      if (UIFactory.isEmptyString(returnName)) {
         if (method.getReturnType().isArray()) {
            returnType = method.getReturnType().getComponentType().getName() + "[]";
         }
         return returnType;
      }
      return returnName;
   }

   // Unlike getMethodReturnName, the fallback keeps the JVM name for arrays, such as "[B" for
   // byte[]. A non-empty JavaElementTypeMeta value replaces the type name, and void always stays
   // "void".
   public static String getMethodReturnType(Method method) {
      String returnType = method.getReturnType().getName();
      if ("void".equals(returnType)) return returnType;
      String typeName = null;
      JavaElementTypeMeta jet = method.getAnnotation(JavaElementTypeMeta.class);
      if (jet != null) typeName = jet.value();
      if (UIFactory.isEmptyString(typeName)) return returnType;
      return typeName;
   }

   // Like getMethodParameterNames, but "?" tokens are kept so each name stays at its position.
   private static String getPositionalParameterNames(Method method) {
      MethodParameterNames mpn = method.getAnnotation(MethodParameterNames.class);
      // With no usable annotation the type list doubles as the name list, so getPortDescription
      // then prints each type followed by its own full name.
      if (mpn == null || UIFactory.isEmptyString(mpn.value())) return getParametersString(method);
      StringBuilder buff = new StringBuilder();
      String [] s = UIFactory.tokenize(mpn.value());
      for (int i = 0; i < s.length; i++) {
         if (i > 0) buff.append(",");
         buff.append(s[i]);
      }
      return buff.toString();
   }

   // True for a null method or for one carrying MethodInvisible; getPortDescription leaves such
   // methods out.
   public static boolean isMethodInvisible(Method method) {
      if (method == null) return true;
      return method.getAnnotation(MethodInvisible.class) != null;
   }

   // Same rule as isMethodInvisible, applied to the MethodInvisibleInUI annotation.
   public static boolean isMethodInvisibleInUI(Method method) {
      if (method == null) return true;
      return method.getAnnotation(MethodInvisibleInUI.class) != null;
   }

   // Fills unset properties that have both getter and setter. A null or empty String gets
   // strValue, a null Long, Integer or Short gets intValue narrowed to that type, and a null Date
   // gets dateValue parsed as yyyyMMdd. Properties of primitive type such as int never match these
   // checks and stay untouched, as do values already set. An error on one property is printed to
   // standard error and the loop goes on; an introspection failure, including a null bean, is
   // printed and ends the call.
   public static void BeanInitializer(Object bean, String strValue, int intValue, String dateValue)
   {
      try {
         BeanInfo bi = Introspector.getBeanInfo(bean.getClass());
         PropertyDescriptor[] pd = bi.getPropertyDescriptors();
         Object []args= new Object[1];
         for (int i=0; i<pd.length; i++) {
            try {
               Method rmet = pd[i].getReadMethod();
               if( rmet != null )
               {
                  Method wmet = pd[i].getWriteMethod();
                  if( wmet != null )
                  {
                     args[0] = rmet.invoke(bean,(Object []) null);
                     if( rmet.getReturnType() == String.class ) {
                        if( args[0] == null || ((String)args[0]).length()==0 ) {
                           args[0] = strValue;
                           wmet.invoke(bean,args);
                        }
                     }
                     else if( rmet.getReturnType() == java.lang.Long.class ) {
                        if( args[0] == null ) {
                           args[0] = (long) intValue;
                           wmet.invoke(bean,args);
                        }
                     }
                     else if( rmet.getReturnType() == java.lang.Integer.class ) {
                        if( args[0] == null ) {
                           args[0] = intValue;
                           wmet.invoke(bean,args);
                        }
                     }
                     else if( rmet.getReturnType() == java.lang.Short.class ) {
                        if( args[0] == null ) {
                           // The cast keeps the low 16 bits, so an intValue of 70000 is stored as
                           // 4464.
                           args[0] = (short) intValue;
                           wmet.invoke(bean,args);
                        }
                     }
                     else if( rmet.getReturnType() == java.util.Date.class ) {
                        if( args[0] == null ) {
                           // A new formatter is made for each property. An unparsable or null
                           // dateValue throws, and the per-property catch below reports it.
                           SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                           args[0] = sdf.parseObject(dateValue);
                           wmet.invoke(bean,args);
                        }
                     }
                  }
               }
            }
            catch ( Throwable t0 )
            {
               System.err.println("BeanInitializer: error while processing field '"+pd[i].getName()+"' : "+t0.toString());
            }
         }
      }
      catch( Throwable t )
      {
         t.printStackTrace();
      }
   }

   // Truncates String properties longer than the limit that descr stores under the property name,
   // e.g. "abcdefg" with limit 5 becomes "abcde". Properties without an entry, null values and
   // non-String types are left alone, and a null or empty map returns at once. Unlike
   // BeanInitializer, one catch surrounds the whole loop, so the first exception ends the pass and
   // the remaining properties are not checked.
   public static void CheckSize(Object bean, Map<String,Integer> descr)
   {
      if( descr == null || descr.size() == 0 ) return;
      try {
         BeanInfo bi = Introspector.getBeanInfo(bean.getClass());
         PropertyDescriptor[] pd = bi.getPropertyDescriptors();
         Object []args= new Object[1];
         for (int i=0; i<pd.length; i++) {
            Method rmet = pd[i].getReadMethod();
            if( rmet != null )
            {
               Method wmet = pd[i].getWriteMethod();
               if( wmet != null )
               {
                  args[0] = rmet.invoke(bean,(Object []) null);
                  if( rmet.getReturnType() == String.class ) {
                     if( args[0] != null ) {
                        Integer max = descr.get(pd[i].getName());
                        if( max != null ) {
                           if( ((String)args[0]).length() > max ) {
                              args[0] = ((String)args[0]).substring(0, max);
                              wmet.invoke(bean,args);
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      catch( Throwable t )
      {
         t.printStackTrace();
      }
   }

   // Trims both ends, the same as mode "both".
   public static void TrimStrings(Object bean)
   {
      TrimStrings(bean, null);
   }

   // Trims every non-null String property that has a getter and a setter, and writes it back even
   // when nothing changed. Mode "left" or "right", in any case, trims one side through
   // StringUtility. "both", null or empty use String.trim, which drops leading and trailing
   // characters up to U+0020.
   public static void TrimStrings(Object bean, String mode)
   {
      // The mode is checked before the try, so an unknown value throws IllegalArgumentException to
      // the caller and no property is touched; later failures are only printed.
      if( mode != null && mode.length() > 0 && !"right".equalsIgnoreCase(mode)&&
                                               !"left".equalsIgnoreCase(mode) &&
                                               !"both".equalsIgnoreCase(mode) ) {
         throw new IllegalArgumentException(mode+": unsupported mode");
      }
      try {
         BeanInfo bi = Introspector.getBeanInfo(bean.getClass());
         PropertyDescriptor[] pd = bi.getPropertyDescriptors();
         Object []args= new Object[1];
         for (int i=0; i<pd.length; i++) {
            Method rmet = pd[i].getReadMethod();
            if( rmet != null )
            {
               Method wmet = pd[i].getWriteMethod();
               if( wmet != null )
               {
                  args[0] = rmet.invoke(bean,(Object []) null);
                  if( rmet.getReturnType() == String.class ) {
                     if( args[0] != null ) {
                        if( "right".equalsIgnoreCase(mode) ) {
                           args[0] = StringUtility.trimRight((String)args[0]);
                        }
                        else if( "left".equalsIgnoreCase(mode) ) {
                           args[0] = StringUtility.trimLeft((String)args[0]);
                        }
                        else  {
                           args[0] = ((String)args[0]).trim();
                        }
                        wmet.invoke(bean,args);
                     }
                  }
               }
            }
         }
      }
      catch( Throwable t )
      {
         t.printStackTrace();
      }
   }

   // Maps each public, visible method declared by clazz itself (inherited ones are not listed) to
   // a line "returnType name(type name, ...)", sorted by method name in a TreeMap. With no
   // parameter-name annotation, void send(String, int) gives "void send(String java.lang.String,
   // int int)", because the type list stands in for the names.
   public static Map getPortDescription(Class clazz)
   {
      Method []met = clazz.getDeclaredMethods();
      TreeMap<String,String> tm = new TreeMap<String,String>();
      int j = 0;
      for (int i=0; i<met.length; i++)
      {
         if( Modifier.isPublic(met[i].getModifiers()) &&
             !ObjectUtil.isMethodInvisible(met[i]) )
         {
            // names must hold at least as many comma-separated tokens as there are parameters, or
            // t2.nextToken throws NoSuchElementException out of this method. A "?" token prints
            // the type alone.
            String names = getPositionalParameterNames(met[i]);
            String param = ObjectUtil.getParametersString(met[i]);
            StringBuilder sb = new StringBuilder();
            StringTokenizer t = new StringTokenizer(param,",");
            StringTokenizer t2 = new StringTokenizer(names,",");
            int sz = t.countTokens();
            for (int k=0; k<sz; k++)
            {
               if( k > 0 ) sb.append(", ");
               String type = t.nextToken();
               String name = t2.nextToken();
               // Only java.lang types lose their package here, which is 10 characters;
               // java.util.List stays qualified.
               if( type.startsWith("java.lang.") ) {
                  type = type.substring(10);
               }
               
               sb.append(type);
               if( !"?".equals(name) ) sb.append(" ").append(name);
            }
            String par = sb.toString();
            String rettype = ObjectUtil.getMethodReturnType(met[i]);
            // Both prefixes are 10 characters long, so one substring serves them, and
            // java.util.concurrent.Future comes out as "concurrent.Future". The java.io. prefix is
            // 8 characters.
            if( rettype.startsWith("java.lang.") || 
                rettype.startsWith("java.util.") )
            {
               rettype = rettype.substring(10);
            }
            else if( rettype.startsWith("java.io.") )
            {
               rettype = rettype.substring(8);
            }
            // Return types keep the JVM array names that getMethodReturnType gives, and only these
            // two are rewritten; int[] stays "[I".
            if( "[B".equals(rettype)) rettype = "byte[]";
            else if( "[Ljava.lang.String;".equals(rettype)) rettype = "String[]";
            // Overloads share the method name as key, so only the last one iterated remains, and
            // getDeclaredMethods returns methods in no set order.
            tm.put(met[i].getName(), 
                   rettype + " " +
                   met[i].getName() + "(" + par + ")");
         }
      }
      return tm;
   }
}
