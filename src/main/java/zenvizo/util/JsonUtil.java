/*
 * Converts between JSON text and Java objects using Jackson and minimal-json. It checks that a
 * string is well-formed JSON, reads JSON into a new instance of a named class or into an existing
 * object, and writes objects as JSON with optional indentation and a mix-in. It also builds a
 * JsonObject from an object or from Properties. Each call creates its own ObjectMapper, so the
 * methods share no state. Except for parseStrictly, errors are swallowed and show up as null, an
 * unchanged target or an empty or partial string.
 */
package zenvizo.util;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@ClassVersion(date="20/05/2022",
        reason="Added parseStrictly() which may thow a parse exception. " +
                "In assemble(), if the Object is a Json String return it.")
public class JsonUtil {

    public static boolean isJsonContent(String content) {
        return isJsonContent(content, false);
    }

    /**
     * Both checks must pass: a regex that rejects text not opening with '{' or '[', then a full
     * Jackson tokenization that rejects malformed text.
     */
    public static boolean isJsonContent(String content, boolean debug) {
        if (StringUtility.isEmpty(content))
            return false;
        try {
            // Leading whitespace is allowed, so "  [1,2]" passes, but valid scalars such as "42"
            // or "\"abc\"" are rejected here.
            Pattern pattern = Pattern.compile("^\\s*[{\\[].*");
            Matcher matcher = pattern.matcher(content);
            final boolean b = matcher.find();
            if (!b) {
                if (debug) System.err.println("regex does not match -_-");
                return false;
            }
        } catch (Exception e) {
            if (debug) e.printStackTrace();
            return false;
        }
        try {
            // Reading every token finds syntax errors anywhere in the text: "{\"a\":" passes the
            // regex but throws at end of input, giving false.
            JsonParser parser = new ObjectMapper().getFactory().createParser(content);
            //noinspection StatementWithEmptyBody
            while(parser.nextToken() != null) {
                // No need to do anything here
            }
            return true;
        } catch(Exception e) {
            if (debug) e.printStackTrace();
            return false;
        }
    }

    public static Object parse(String content, String className) {
        return parse(content, className, false);
    }

    public static Object parse(String content, String className, boolean debug) {
        try {
            // An unknown class name, a type Jackson cannot build or bad JSON all land in the catch
            // and return null.
            Class clazz = Class.forName(className);

            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(content, clazz);
        } catch (Throwable t) {
            if (debug) t.printStackTrace();
            return null;
        }
    }

    /**
     * @param content The Object in Json format as a String
     * @param target The target instance where to write data
     * @param debug Show exception detail
     */
    public static void parse(String content, Object target, boolean debug) {
        try {
            ObjectMapper om = new ObjectMapper();
            // Only properties present in the JSON are written into target; the others keep their
            // values, and fields read before an error may already be set.
            om.readerForUpdating(target).readValue(content);
        } catch (Throwable t) {
            if (debug) t.printStackTrace();
        }
    }

    public static void parseStrictly(String content, Object target) throws IOException {
        ObjectMapper om = new ObjectMapper();
        om.readerForUpdating(target).readValue(content);
    }

    public static String assemble(Object object) {
        return assemble(object, false, false);
    }

    public static String assemble(Object object, boolean indent) {
        return assemble(object, indent, false);
    }

    public static String assemble(Object object, boolean indent, boolean debug) {
        return assemble(object, indent, debug, null, null);
    }

    public static String assemble(Object object, boolean indent, boolean debug, String className, String mixIn) {
        // Text that already passes isJsonContent is returned as is, so "{\"a\":1}" is not
        // re-serialized, while "abc" comes out as the JSON string "\"abc\"".
        if (object instanceof String && isJsonContent((String) object)) {
            return (String) object;
        }
        if (object==null) return "{\"argument\":null}";
        StringWriter sw = new StringWriter();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            if (indent) objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            // The mix-in is added only when both names are non-empty; if either class fails to
            // load, nothing is written and the result is an empty string.
            if (!StringUtility.isEmpty(className) && !StringUtility.isEmpty(mixIn)) {
                Class clazz = Class.forName(className);
                Class mixInClass = Class.forName(mixIn);
                objectMapper.addMixIn(clazz, mixInClass);
            }
            objectMapper.writeValue(sw, object);
        } catch (Throwable t) {
            if (debug) t.printStackTrace();
        }
        return sw.toString();
    }

    public static JsonObject toJsonObject(Object object) {
        // The cast needs a JSON object: null becomes {"argument":null}, but an object serialized
        // as an array or scalar, or an empty result, makes this line throw.
        return (JsonObject)Json.parse(assemble(object,false));
    }

    public static JsonObject toJsonObject(Properties p) {
        return toJsonObject(p, null);
    }

    public static JsonObject toJsonObject(Properties p, Map<String, String> exclude) {
        JsonObject json = new JsonObject();
        for (Enumeration en = p.propertyNames();en.hasMoreElements();) {
            String name = (String)en.nextElement();
            // A name is skipped only when the map holds a non-null value for it.
            if (exclude!=null && exclude.get(name)!=null) continue;
            json.add(name, p.getProperty(name));
        }
        return json;
    }

    // =========================== //
    // Main, for testing purposes  //
    // =========================== //

    public static void main(String[] args) throws Exception {
        String content=null;
        String className=null;
        String mixIn=null;
        Object object=null;
        boolean tojson = false;
        // An option that needs a value is ignored when it is the last argument, and -p only works
        // after -o or -ser has set object earlier in the list.
        for (int i=0; i<args.length; i++){
            if ("-f".equals(args[i]) && i < args.length - 1) {
                i++;
                content = FileContent.getContentAsString(args[i]);
            } else if ("-c".equals(args[i]) && i < args.length - 1) {
                i++;
                content=args[i];
            } else if ("-cl".equals(args[i]) && i < args.length - 1) {
                i++;
                className=args[i];
            } else if ("-mixIn".equals(args[i]) && i < args.length - 1) {
                i++;
                mixIn=args[i];
            } else if ("-ser".equals(args[i]) && i < args.length - 1) {
                i++;
                object= Serialization.readObject(args[i]);
            } else if ("-o".equals(args[i]) && i < args.length - 1) {
                i++;
                object= Class.forName(args[i]).getDeclaredConstructor().newInstance();
            } else if ("-p".equals(args[i]) && i < args.length - 1 && object!=null) {
                i++;
                BeanProperties.setProperties(args[i],object);
            } else if ("-2json".equals(args[i])) {
                tojson=true;
            }
        }
        // Content from -f or -c wins over an object; it is parsed into className only when it
        // passes the JSON check.
        if (content!=null) {
            boolean isjson = isJsonContent(content, true);
            System.out.println("isJsonContent returns "+isjson);
            if (isjson && className!=null) {
                Object obj = parse(content, className, true);
                System.out.println("Object is "+obj.getClass().getName()+" : \n"+obj);
                if (tojson) System.out.println(toJsonObject(obj).toString(WriterConfig.PRETTY_PRINT));
            }
        } else if (object!=null) {
            System.out.println(assemble(object, true, false, className, mixIn));
            if (tojson) System.out.println(toJsonObject(object).toString(WriterConfig.PRETTY_PRINT));
        }
    }
}
