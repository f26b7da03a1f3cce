/*
 * Builds MappletDefinition descriptions of mapplet methods by reflection, drawing on two sources:
 * system classes named zenvizo.transform.mapplets.<key>Mapplet for each entry of keys, and classes
 * in package shared.mapplets, reached through keys that start with sharedKey. getMapplet finds a
 * method by name and fills the definition from its signature and from optional fields on the
 * class: <method>_ParamN for input names, <method>_metaParamN for meta data and __<method>__ as an
 * iterative marker. listMappletKeys, listMapplets and countMapplets enumerate the same sources,
 * filtering methods through methodIsValid. A main method runs system mapplets from the command
 * line after getOpts has parsed its options into static fields.
 */
package zenvizo.transform.mapplets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.resource.ResourceException;

import zenvizo.transform.MappletDefinition;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.PackageContent;
import zenvizo.util.StringUtility;
import zenvizo.util.Utility;

@ClassVersion(date={"04/11/2016","04/11/2016","04/01/2018"},
              reason={"New Mapplet : FileMap", 
                      "exclude private methods, invisible methods and main methods from count mapplets and list mapplets",
                      "shared mapplets"})
public class SystemMappletManager 
{
// Each key resolves to the class zenvizo.transform.mapplets.<key>Mapplet, and matching is exact and
// case-sensitive.
static String[] keys = {"Convert","Logical","Map","Math","FileMap","String","Date","Unit","Hpnet", "Validator"};

// Prefix that routes a key to the shared.mapplets package; the rest of the key is the simple class
// name, so SharedFoo names shared.mapplets.Foo.
static String sharedKey = "Shared";

// Holds descriptions looked up as <key>.<name>; only system mapplets read it, so shared mapplets
// get no description.
ResourceBundle rsc;

 public SystemMappletManager()
 {
  // Construction fails with MissingResourceException if the SystemMapplets bundle cannot be found.
  rsc = ResourceBundle.getBundle( "zenvizo.transform.mapplets.SystemMapplets", Locale.getDefault());
 }
 
 // Returns a definition for the first declared method whose name equals name, so with overloads
 // the pick depends on the unspecified order of getDeclaredMethods. Throws ResourceException when
 // the key is unknown, the class cannot be loaded or instantiated, or no method matches.
 public MappletDefinition getMapplet(String key, String name) throws ResourceException
 {
  if (key.startsWith(sharedKey))
  {
   try
   {
    // For key SharedFoo this strips the six-character prefix and loads shared.mapplets.Foo.
    Class cl = Class.forName("shared.mapplets." + key.substring(sharedKey.length()));
    for (int j=0; j<cl.getDeclaredMethods().length; j++)
    {
     if (cl.getDeclaredMethods()[j].getName().equals(name) )
     {
      // The instance is passed to fld.get below; creating it needs a no-argument constructor, and
      // failing that lands in the Throwable handler.
      Object obj = cl.getDeclaredConstructor().newInstance();
      Method method = cl.getDeclaredMethods()[j];
      MappletDefinition md = new MappletDefinition();
      md.setCategory(1);
      md.setKey(key);
      md.setName(name);
      md.setPackageName("shared.mapplets");
      md.setClassName(key.substring(sharedKey.length()));
      String[] t = new String[method.getParameterTypes().length];
      StringBuffer sb = new StringBuffer( "public static ");
      String s = method.getReturnType().getName();
      // Strips the ten characters of java.lang. so a return type java.lang.Double reads as Double;
      // other packages stay fully qualified.
      if (s.startsWith("java.lang.")) s = s.substring(10);
      sb.append(s);
      sb.append(" ").append(method.getName()).append("(");
      for (int ii=0; ii<t.length; ii++)
      {
       if (ii>0) sb.append(", ");
       s = StringUtility.ClassToString(method.getParameterTypes()[ii]);
       sb.append(s);
       try 
       { 
        // An optional String field such as add_Param1 names parameter 1; if it is absent, not a
        // String or not readable, the name falls back to p1.
        Field fld = cl.getDeclaredField(cl.getDeclaredMethods()[j].getName() + "_Param" +(ii+1));
        t[ii] = (String)fld.get(obj);
       }
       catch(Exception ee)
       {
        t[ii] = "p" + (ii+1);
       }
       sb.append(" ").append(t[ii]);
      }
      sb.append(")");
      md.setInputNames(t);
      md.setSignature(sb.toString());
      t = new String[method.getParameterTypes().length];
      for (int ii=0; ii<t.length; ii++)
      {
       try 
       { 
        // Same lookup with _metaParamN; a missing field leaves null in that slot, so the array
        // still has one entry per parameter.
        Field fld = cl.getDeclaredField(cl.getDeclaredMethods()[j].getName() + "_metaParam" +(ii+1));
        t[ii] = (String)fld.get(obj);
       }
       catch(Exception ee)
       {
        t[ii] = null;
       }
      }
      md.setMetaParam(t);
      try 
      { 
       // getDeclaredField throws when no field __<name>__ exists, so reaching the next line means
       // the marker is present and the definition is flagged iterative.
       Field fld = cl.getDeclaredField("__" + cl.getDeclaredMethods()[j].getName() + "__");
       if(fld != null) md.setIterative(true);
      }
      catch(Exception e) {}
      t = new String[method.getParameterTypes().length];
      // Input and output classes keep full names such as java.lang.Double, unlike the trimmed
      // signature.
      for (int ii=0; ii<t.length; ii++) t[ii] = method.getParameterTypes()[ii].getName();
      md.setInputClasses(t);
      t = new String[1];
      t[0] = method.getReturnType().getName();
      md.setOutputClasses(t);
      return md;
     }
    }
   }
   catch(ClassNotFoundException e)
   {
    throw new ResourceException(key + "/" + name + ": shared Mapplet does not exists");
   }
   catch(Throwable t)
   {
    // Any other failure, including Errors such as a missing constructor or a failing static
    // initializer, is reported as not instantiable.
    throw new ResourceException(key + "/" + name + ": shared Mapplet can't be instanciated");
   }
   // Reached when the class loaded but declares no method with that name.
   throw new ResourceException(key + ": shared Mapplet key does not exists");
  }
  else
  {
   for (int i=0; i<keys.length; i++)
   {
    // Exact, case-sensitive match; a matching key ends the search by returning or throwing.
    if (keys[i].equals(key))
    {
     try
     {
      Class cl =  Class.forName("zenvizo.transform.mapplets." + keys[i] + "Mapplet");
      for (int j=0; j<cl.getDeclaredMethods().length; j++)
      {
       if (cl.getDeclaredMethods()[j].getName().equals(name) )
       {
        Object obj = cl.getDeclaredConstructor().newInstance();
        Method method = cl.getDeclaredMethods()[j];
        MappletDefinition md = new MappletDefinition();
        try
        {
         // A missing bundle entry is ignored and the definition keeps no description.
         md.setDescription(rsc.getString(keys[i] +"." + name));
        }
        catch(Exception e) {}
        md.setCategory(1);
        md.setKey(key);
        md.setName(name);
        md.setPackageName("zenvizo.transform.mapplets");
        // key equals keys[i] here because of the equals check above.
        md.setClassName(key + "Mapplet");
        String[] t = new String[method.getParameterTypes().length];
        StringBuffer sb = new StringBuffer( "public static ");
        String s = method.getReturnType().getName();
        if (s.startsWith("java.lang.")) s = s.substring(10);
        sb.append(s);
        sb.append(" ").append(method.getName()).append("(");
        for (int ii=0; ii<t.length; ii++)
        {
         if (ii>0) sb.append(", ");
         s = StringUtility.ClassToString(method.getParameterTypes()[ii]);
         sb.append(s);
         try 
         { 
          Field fld = cl.getDeclaredField(cl.getDeclaredMethods()[j].getName() + "_Param" +(ii+1));
          t[ii] = (String)fld.get(obj);
         }
         catch(Exception ee)
         {
          t[ii] = "p" + (ii+1);
         }
         sb.append(" ").append(t[ii]);
        }
        sb.append(")");
        md.setInputNames(t);
        md.setSignature(sb.toString());
        t = new String[method.getParameterTypes().length];
        for (int ii=0; ii<t.length; ii++)
        {
         try 
         { 
          Field fld = cl.getDeclaredField(cl.getDeclaredMethods()[j].getName() + "_metaParam" +(ii+1));
          t[ii] = (String)fld.get(obj);
         }
         catch(Exception ee)
         {
          t[ii] = null;
         }
        }
        md.setMetaParam(t);
        try 
        { 
         Field fld = cl.getDeclaredField("__" + cl.getDeclaredMethods()[j].getName() + "__");
         if(fld != null) md.setIterative(true);
        }
        catch(Exception e) {}
        t = new String[method.getParameterTypes().length];
        for (int ii=0; ii<t.length; ii++) t[ii] = method.getParameterTypes()[ii].getName();
        md.setInputClasses(t);
        t = new String[1];
        t[0] = method.getReturnType().getName();
        md.setOutputClasses(t);
        return md;
       }
      }
     }
     catch(ClassNotFoundException e)
     {
      throw new ResourceException(key + "/" + name + ": system Mapplet does not exists");
     }
     catch(Exception e)
     {
      throw new ResourceException(key + "/" + name + ": system Mapplet can't be instanciated");
     }
     throw new ResourceException(key + "/" + name + ": system Mapplet does not exists");
    }
   }
   // Reached when key matches no entry in keys.
   throw new ResourceException(key + ": system Mapplet key does not exists");
  }
 }
 
 // Sums valid methods across system classes only; shared classes are not counted, and a class that
 // fails to load adds zero instead of failing.
 public int countMapplets()
 {
  int x =0;
  for (int i=0; i<keys.length; i++)
  {
   try
   {
    Class c =  Class.forName("zenvizo.transform.mapplets." + keys[i] + "Mapplet");
    int k =0;
    for (int j=0; j<c.getDeclaredMethods().length; j++) if(methodIsValid(c.getDeclaredMethods()[j])) k++;
    x+=k;
   }
   catch(Exception e) {} 
  }
  return x;
 }
 
 // Returns a sorted TreeMap whose keys are the system keys plus sharedKey joined to each simple
 // class name in shared.mapplets, every value being Boolean.TRUE. If scanning the package fails,
 // the stack trace is printed and only the system keys are returned.
 public Map listMappletKeys()
 {
  TreeMap map = new TreeMap();
  for (int i=0; i<keys.length; i++) map.put(keys[i], Boolean.TRUE); 
  try
  {
   Class[] tab = PackageContent.getClasses("shared.mapplets");
   for (int i=0; i<tab.length; i++) 
   {
    String name = tab[i].getName();
    int dot = name.lastIndexOf('.');
    // Turns shared.mapplets.Foo into Foo before prefixing, giving SharedFoo, which getMapplet and
    // listMapplets map back to the same class.
    if (dot > 0) name = name.substring(dot + 1);
    map.put(sharedKey + name, Boolean.TRUE); 
   }
  }
  catch(Throwable t)
  {
  t.printStackTrace();
  }
  return map;
 }
 
 // Returns the sorted names of valid methods for one key, with values Boolean.TRUE; overloads
 // collapse into one entry. An unknown key or a class that fails to load gives an empty map rather
 // than an exception.
 public Map listMapplets(String key) throws ResourceException
 {
  TreeMap map = new TreeMap();
  if (key.startsWith(sharedKey)) 
  {
   try
   {
    Class c =  Class.forName("shared.mapplets." + key.substring(sharedKey.length()));
    for (int j=0; j<c.getDeclaredMethods().length; j++)
    {
     Method method = c.getDeclaredMethods()[j];     	
     if (methodIsValid(method))
     {
      map.put(method.getName(), Boolean.TRUE);
     }
    }
   }
   catch(Exception e) {} 
  } 
  // A shared key equals none of keys, so for shared keys this loop adds nothing.
  for (int i=0; i<keys.length; i++)
  {
   if (keys[i].equals(key))
   {
    try
    {
     Class c =  Class.forName("zenvizo.transform.mapplets." + keys[i] + "Mapplet");
     for (int j=0; j<c.getDeclaredMethods().length; j++)
     {
      Method method = c.getDeclaredMethods()[j];     	
      if (methodIsValid(method))
      {
       map.put(method.getName(), Boolean.TRUE);
      }
     }
    }
    catch(Exception e) {} 
    break;
   }
  }
  return map;
 }

 // A method counts only if it is public, lacks the MethodInvisible annotation and is not a main
 // method as judged by Utility.isMainMethod.
 private boolean methodIsValid(Method method)
 {
 return Modifier.isPublic(method.getModifiers()) && method.getAnnotation(MethodInvisible.class) == null && !Utility.isMainMethod(method);
 }
 
 // Set by getOpts; null means no filter, so every key or every method name is printed.
 static String testKey;
 static String testName;
 // Holds arguments by position; getOpts fills only slots 0 to 2, the rest stay null.
 static Object[] parameter = new Object[5];
 
 // Lists system keys and method names, invoking a method only when both -key and -name are given;
 // for example -key Unit -name tempC2F -d1 100 calls tempC2F with 100.0 and prints RES=212.0. An
 // exception is printed for that method and the listing continues.
 public static void main(String[] args) throws Exception
 {
  getOpts(args);
  for (int i=0; i<keys.length; i++)
  {
   if (testKey == null || testKey.equals(keys[i]) )
   {
    System.out.println("KEY=" + keys[i]);
    Class cl = Class.forName("zenvizo.transform.mapplets." + keys[i] + "Mapplet");
    for (int j=0; j<cl.getDeclaredMethods().length; j++)
    {
     if (testName == null || testName.equals(cl.getDeclaredMethods()[j].getName()))
     {
      System.out.println("\tNAME=" + cl.getDeclaredMethods()[j].getName());
      try
      {
       Method method = cl.getDeclaredMethods()[j];
       Object[] param = new Object[method.getParameterTypes().length];
       if (testKey != null && testName != null )
       {
        Object mapplet = cl.getDeclaredConstructor().newInstance();
        // Copies as many positional values as the method has parameters; unset positions pass
        // null.
        for (int k=0; k<method.getParameterTypes().length; k++) param[k] = parameter[k];
        Object ret =  method.invoke(mapplet, param);
        System.out.println("\t\tRES=" + ret);
       }
      }
      catch(Exception e)
      {
       System.out.println("\t\t" + e.toString());
      }
     }
    }
   }
  }
 }

 // Each option consumes the next argument, and an option with no following argument is ignored.
 // Later options overwrite earlier ones in the same slot, so -d1 2 -i1 3 leaves Integer 3 in slot
 // 0; a bad number throws NumberFormatException.
 static void getOpts(String[] args)
 {
  for (int i=0; i<args.length; i++)
  {
   if  ("-key".equals(args[i]) && i<args.length-1)
   {
    testKey = args[++i];
   }
   else if  ("-name".equals(args[i]) && i<args.length-1)
   {
    testName = args[++i];
   }
   else if  ("-d1".equals(args[i]) && i<args.length-1)
   {
    parameter[0] = Double.valueOf(args[++i]);
   }
   else if  ("-d2".equals(args[i]) && i<args.length-1)
   {
    parameter[1] = Double.valueOf(args[++i]);
   }
   else if  ("-d3".equals(args[i]) && i<args.length-1)
   {
    parameter[2] = Double.valueOf(args[++i]);
   }
   else if  ("-l1".equals(args[i]) && i<args.length-1)
   {
    parameter[0] = Long.valueOf(args[++i]);
   }
   else if  ("-l2".equals(args[i]) && i<args.length-1)
   {
    parameter[1] = Long.valueOf(args[++i]);
   }
   else if  ("-l3".equals(args[i]) && i<args.length-1)
   {
    parameter[2] = Long.valueOf(args[++i]);
   }
   else if  ("-i1".equals(args[i]) && i<args.length-1)
   {
    parameter[0] = Integer.valueOf(args[++i]);
   }
   else if  ("-i2".equals(args[i]) && i<args.length-1)
   {
    parameter[1] = Integer.valueOf(args[++i]);
   }
   else if  ("-i3".equals(args[i]) && i<args.length-1)
   {
    parameter[2] = Integer.valueOf(args[++i]);
   }
   else if  ("-s1".equals(args[i]) && i<args.length-1)
   {
    parameter[0] = new String(args[++i]);
   }
   else if  ("-s2".equals(args[i]) && i<args.length-1)
   {
    parameter[1] = new String(args[++i]);
   }
   else if  ("-s3".equals(args[i]) && i<args.length-1)
   {
    parameter[2] = new String(args[++i]);
   }
  }
 }
 

}
