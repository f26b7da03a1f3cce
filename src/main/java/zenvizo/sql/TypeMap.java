/*
 * Translates between JDBC type codes and Java class names in both directions. A static initializer
 * builds every lookup map from parallel arrays, so each pair of arrays must keep the same order
 * and length. getJavaType tries the generic code table first, then applies Microsoft overrides for
 * date and time names, and only if the code is unknown falls back to a per-vendor table keyed by
 * type name. getJavaClassName then narrows the result: BigDecimal becomes an integer or floating
 * type by precision and scale, and timestamp or date classes collapse to java.util.Date.
 * getSqlType runs the reverse lookup and defaults to Types.OTHER.
 */
package zenvizo.sql;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import zenvizo.util.ClassVersion;

//-------------------------------------------------------------------------//
@ClassVersion(date   = {"18/03/2015",
                            "09/04/2015",
                            "27/04/2017",
                            "24/05/2017"},
                 reason = {"Oracle for a java type BigDecimal and undefined scale (-127), "
                          +          "consiedered as an integer and not float",
                           "added NVARCHAR and LONGNVARCHAR in types array",
                           "added NCHAR in types array",
                           "Added some more jdbc type and "
                          +           "for Microsoft time and date the java.sql.Time and java.sql.Date classes are used."})
public class TypeMap {
  //---------------------------------------------------------------------//
  static HashMap maps;
  // Names that getJavaClassName returns unchanged; each key maps to itself, so only presence
  // matters.
  static HashMap okClasses;
  // Vendor name to a map of vendor type name to Java class name; getJavaType looks vendors up here
  // by exact string, so the key must equal the vendor text passed in.
  static HashMap specific;
  // Java class name to JDBC code, built from java2sql and typesFromJava; when a name repeats, the
  // later put wins, so String ends on Types.CHAR, BigDecimal on DECIMAL, Short on TINYINT and
  // byte[] on VARBINARY.
  static HashMap java2sqlMap;
  
  // Paired by index with java; both hold 25 entries. A shorter java array would throw
  // ArrayIndexOutOfBoundsException during class initialization.
  static final int[] types=new int[]{
      Types.CHAR
    , Types.VARCHAR
    , Types.LONGVARCHAR
    , Types.NUMERIC
    , Types.DECIMAL
    , Types.BIT
    , Types.TINYINT
    , Types.SMALLINT
    , Types.INTEGER
    , Types.BIGINT
    , Types.REAL
    , Types.FLOAT
    , Types.DOUBLE
    , Types.BINARY
    , Types.VARBINARY
    , Types.LONGVARBINARY
    , Types.DATE
    , Types.TIME
    , Types.TIMESTAMP
    , Types.BLOB
    , Types.CLOB
    , Types.BOOLEAN
    , Types.NVARCHAR
    , Types.LONGNVARCHAR
    , Types.NCHAR
    };
  
  // Broad Java name for each entry of types; BigDecimal and java.util.Date entries are refined
  // later by getJavaClassName.
  public final static String[] java=new String[]{
      "java.lang.String"
    , "java.lang.String"
    , "java.lang.String"
    , "java.math.BigDecimal"
    , "java.math.BigDecimal"
    , "java.lang.Boolean"
    , "java.lang.Byte"
    , "java.lang.Short"
    , "java.lang.Integer"
    , "java.lang.Long"
    , "java.lang.Float"
    , "java.lang.Double"
    , "java.lang.Double"
    , "byte[]"
    , "byte[]"
    , "byte[]"
    , "java.util.Date"
    , "java.util.Date"
    , "java.util.Date"
    , "byte[]"
    , "java.lang.String"
    , "java.lang.Boolean"
    , "java.lang.String"
    , "java.lang.String"
    , "java.lang.String"
    };

  // Paired by index with typesFromJava (19 entries each) to build the reverse map.
  public final static String[] java2sql=new String[]{
        "java.lang.String"
      , "java.math.BigDecimal"
      , "java.lang.Boolean"
      , "java.lang.Byte"
      , "java.lang.Short"
      , "java.lang.Integer"
      , "java.lang.Long"
      , "java.lang.Float"
      , "java.lang.Double"
      , "byte[]"
      , "java.util.Date"
      , "java.sql.Timestamp"
      , "java.sql.Time"
      , "java.lang.String"
      , "java.math.BigDecimal"
      , "java.lang.String"
      , "java.math.BigDecimal"
      , "java.lang.Short"
      , "byte[]"
      };
  
  static final int[] typesFromJava= {
      Types.VARCHAR
    , Types.NUMERIC
    , Types.BIT
    , Types.TINYINT
    , Types.SMALLINT
    , Types.INTEGER
    , Types.BIGINT
    , Types.FLOAT
    , Types.DOUBLE
    , Types.BINARY
    , Types.DATE
    , Types.TIMESTAMP
    , Types.TIME
    , Types.NVARCHAR
    , Types.REAL
    , Types.CHAR
    , Types.DECIMAL
    , Types.TINYINT
    , Types.VARBINARY
    };
  
  //---------------------------------------------------------------------//
  // Specific to Oracle
  static final String []oracle=new String[]{
      "CLOB"
    , "PL/SQL BOOLEAN"
    , "OBJECT"       
    , "BINARY_INTEGER"
    , "BLOB"         
    , "TIMESTAMP"  
    , "TIMESTAMP WITH TIME ZONE"  
    , "TIME"  
    , "TIME WITH TIME ZONE"  
    , "INTERVAL YEAR TO MONTH"  
    , "INTERVAL DAY TO SECOND"  
    , "FLOAT"  
    };
  
  // Paired by index with oracle; the Oracle type name is the lookup key.
  static final String []oracleJava=new String[]{
        "java.lang.String"    // "CLOB"         
      , "java.lang.Boolean"   // "PL/SQL BOOLEAN"
      , "java.lang.Object"    // "OBJECT"
      , "java.lang.Integer"   // "BINARY_INTEGER"
      , "byte[]"              // "BLOB"
      , "java.util.Date"      // "TIMESTAMP"
      , "java.util.Date"      // "TIMESTAMP WITH TIME ZONE"
      , "java.util.Date"      // "TIME"
      , "java.util.Date"      // "TIME WITH TIME ZONE"
      , "java.lang.Integer"   // "INTERVAL YEAR TO MONTH"
      , "java.lang.Long"      // "INTERVAL DAY TO SECOND"
      , "java.lang.Double"    // "FLOAT"
      };
  
  //---------------------------------------------------------------------//
  // Specific to Microsoft SQL Server
  static final String []microsoft=new String[]{
      "datetime"  
    , "datetime2"  
    , "image"  
    , "money"  
    , "ntext"  
    , "smalldatetime"  
    , "smallmoney"  
    , "text"  
    , "timestamp"  
    , "udt"  
    , "uniqueidentifier"  
    , "xml"
    };

  // Paired by index with microsoft; java.sql.Timestamp is not in ok, so getJavaClassName turns
  // these into java.util.Date.
  static final String []microsoftJava=new String[]{
      "java.sql.Timestamp"      // datetime  
    , "java.sql.Timestamp"      // datetime2  
    , "byte[]"                  // image  
    , "java.math.BigDecimal"    // money
    , "java.lang.String"        // ntext
    , "java.sql.Timestamp"      // smalldatetime
    , "java.math.BigDecimal"    // smallmoney
    , "java.lang.String"        // text
    , "byte[]"                  // timestamp
    , "byte[]"                  // udt
    , "java.lang.String"        // uniqueidentifier
    , "java.lang.String"        // xml
      };

  //---------------------------------------------------------------------//
  // Allows a static check
  static final String []ok=new String[]{
      "java.lang.Byte"
    , "java.lang.Character"
    , "java.lang.Short"
    , "java.lang.Integer"
    , "java.lang.Long"
    , "java.lang.Float"
    , "java.lang.Double"
    , "java.lang.String"
    , "java.lang.Boolean"
    , "byte[]"
    , "java.sql.Time"
    };

  //---------------------------------------------------------------------//
  static{
    maps=new HashMap();
    // The int code is boxed to Integer; getJavaType boxes its argument the same way, so keys match
    // by value.
    for(int i=0; i<types.length; i++)maps.put(types[i],java[i]);
    
    okClasses=new HashMap();
    for(int i=0; i<ok.length; i++)okClasses.put(ok[i],ok[i]);
    
    // Specific
    specific=new HashMap();
    HashMap spec;
    spec=new HashMap();
    specific.put("Oracle",spec);
    // Oracle names are matched case-sensitively, in upper case.
    for(int i=0; i<oracle.length; i++)spec.put(oracle[i],oracleJava[i]);
    spec=new HashMap();
    specific.put("Microsoft SQL Server",spec);
    // Microsoft names are stored in lower case and matched exactly.
    for(int i=0; i<microsoft.length; i++)spec.put(microsoft[i],microsoftJava[i]);
    
    // Back mapping
    java2sqlMap=new HashMap();
    // Keys may repeat; see java2sqlMap for which code each repeated name keeps.
    for(int i=0; i<java2sql.length; i++)java2sqlMap.put(java2sql[i],typesFromJava[i]);
  }

  //---------------------------------------------------------------------//
      public static String getJavaType(String vendor, 
                                   int sqlType,
                                   String tname,
                                   int prec,
                                   int scale){
    // The generic table is consulted first, so a vendor table is reached only for codes absent
    // from types.
    String jt=(String)maps.get(sqlType);
    // Any vendor starting with "Microsoft" qualifies. After getJavaClassName, "time" stays
    // java.sql.Time because it is in ok, while "date" becomes java.util.Date.
    if(jt!=null && vendor.startsWith("Microsoft")){
      if("time".equals(tname))jt="java.sql.Time";
      if("date".equals(tname))jt="java.sql.Date";
    }
    
    if(jt==null){
      // Unlike the prefix test above, this needs the exact vendor key; an unknown vendor leaves jt
      // null.
      Map spec=(Map)specific.get(vendor);
      if(spec!=null)jt=(String)spec.get(tname);
    }
    
    // A null jt passes through getJavaClassName and comes back null, so an unmapped type yields
    // null.
    return getJavaClassName(jt,prec,scale);
  }  

  //---------------------------------------------------------------------//
      public static String getJavaClassName(String className,
                                        int prec, 
                                        int scale){
    // Accepted names, including java.sql.Time, skip every conversion below.
    if(isClassOk(className))return className;
    if("java.math.BigDecimal".equals(className)){
      // Scale 0, or -127 for an undefined scale, means whole numbers: prec 0 gives Long, 4 gives
      // Short, 9 gives Integer, 10 gives Long.
      if(scale==0||scale==-127){    
        // BigDecimals with scale=0 or undefined scale (-127)
        if(prec <=0)className="java.lang.Long";  
        else if(prec<5 )className="java.lang.Short";
        else if(prec<10)className="java.lang.Integer";
        else            className="java.lang.Long";
      }else{
        // With a fractional scale, prec 10 gives Float and prec 11 gives Double.
        if(prec<11)className="java.lang.Float";
        else       className="java.lang.Double"; 
      }
      
    }else if("java.sql.Timestamp".equals(className)||
             "java.sql.Time"     .equals(className)||
             "java.sql.Date"     .equals(className)){
      
      // Timestamp and java.sql.Date end as java.util.Date.
      className="java.util.Date";
    }else if("[B".equals(className)){
      // "[B" and "[C" are the names Class.getName returns for byte and char arrays, so results of
      // getName are normalized here.
      className="byte[]";
    }else if("[C".equals(className)){
      className="char[]";
    }
    // Any other name, including null, is returned unchanged.
    return className;
  }

  //---------------------------------------------------------------------//
      public static int getSqlType(String jt){
    // Needs an exact key; for example "java.lang.Character" is absent and yields Types.OTHER,
    // while "java.util.Date" gives Types.DATE.
    Integer sqlt=(Integer) TypeMap.java2sqlMap.get(jt);
    if(sqlt!=null)return sqlt;
    return Types.OTHER;
  }
  
  //---------------------------------------------------------------------//
  static boolean isClassOk(String name){
    // A null name finds no entry and gives false.
    return okClasses.get(name)!=null;  
  }  
}
