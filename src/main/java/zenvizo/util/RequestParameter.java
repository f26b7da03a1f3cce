/*
 * Holds one indexed parameter: the name of the setter to call, its position, its value and an SQL
 * type code, with package-private accessors. toString builds a JSON-like text such as
 * {"set":"setInt", "idx":1, "type":4, "val":"7"} on its first call and caches it, so later changes
 * to the fields do not show.
 */
package zenvizo.util;

class RequestParameter
{
   int index;
   String setMethod;
   Object value;
   int sqlType=-1;
   String toString;

   RequestParameter( String set, int idx, Object val, int type )
   {
      setMethod = set;
      index = idx;
      value = val;
      sqlType = type;
   }

   String getSetMethod()          { return setMethod; };
   int    getIndex()              { return index;     };
   Object getValue()              { return value;     };
   int    getSqlType()            { return sqlType;   };
   public String toString()
   {
      if( toString == null )
      {
         StringBuilder sb = new StringBuilder("{");
         sb.append( "\"set\":" ).append( "\"" ).append(setMethod).append( "\", ");
         sb.append( "\"idx\":" ).append( index ).append( ", ");
         sb.append( "\"type\":" ).append( sqlType ).append( ", ");
         sb.append( "\"val\":" ).append( "\"" ).append(value).append( "\"}");
         toString = sb.toString();
      }
      return toString;
   }
};
