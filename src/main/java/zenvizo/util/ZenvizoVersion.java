/*
 * Reports version data. GetJarVersion reads key/value pairs from a jar's manifest into Properties,
 * joining and decoding the Build-Comment value. GetClassVersion formats a class's version and its
 * latest date from ClassVersionBean.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.Properties;

@ClassVersion(date="18/10/2022",
        reason="new")
public class ZenvizoVersion {
    public ZenvizoVersion() {
    }

    /**
     * Reads the manifest of a jar under ${zenvizo.home}/lib. A missing jar gives empty properties,
     * and any error gives whatever was read so far.
     */
    public static Properties GetJarVersion(String jarFile) {
        Properties p = new Properties();
        try {
            // The path comes from the ${zenvizo.home} and ${/} placeholders expanded by
            // parseSystemProperty, with jarFile taken relative to the lib folder.
            File jar = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}lib${/}"+jarFile));
            if (!jar.exists()) return p;
            // The manifest bytes become a String using the platform default charset.
            BufferedReader br = new BufferedReader(new StringReader(new String(JarUtility.getContent(jar,"META-INF/MANIFEST.MF"))));
            for (String l =br.readLine();l!=null;l = br.readLine()) {
                l=l.trim();
                // Each line splits at its first colon, so "Build-Date: 12:30" gives key Build-Date
                // and value "12:30"; a line with no colon, or one starting with it, has sep <= 0.
                int sep=l.indexOf(':');
                if (sep>0) {
                    String key = l.substring(0, sep).trim();
                    String val = l.substring(sep+1).trim();
                    p.put(key, val);
                } else {
                    // Such lines are continuations: after trimming they are appended with no
                    // separator, and only to Build-Comment; for other headers they are dropped.
                    if (p.getProperty("Build-Comment")!=null) {
                        p.put("Build-Comment",p.getProperty("Build-Comment")+l);
                    }
                }
            }
            try {
                if (p.getProperty("Build-Comment")!=null) {
                    // If decoding throws, the joined raw value stays in place.
                    p.put("Build-Comment",Base64Coder.decode(p.getProperty("Build-Comment")).trim());
                }
            } catch (Exception ee) {
                // ignore
            }
        } catch (Exception e) {
            // ignore
        }
        return p;
    }

    public static String GetClassVersion(String className) {
        try {
            ClassVersionBean cvb = ClassVersionBean.createClassVersionBean(className, false);
            StringBuilder sb = new StringBuilder();
            // The result is "v", the version, then " - " and the last entry of the date array when
            // dates exist, or "?" on any failure.
            sb.append("v").append(cvb.getVersion());
            if (cvb.getDate() != null) {
                sb.append(" - ").append(cvb.getDate()[cvb.getDate().length - 1]);
            }
            return sb.toString();
        } catch (Throwable t) {
            return "?";
        }
    }

    public static void main(String[] args) throws Exception{
        Properties p = GetJarVersion("boot.jar");
        System.out.println("Product-Name: "+p.getProperty("Product-Name"));
        System.out.println("Product-Version: "+p.getProperty("Product-Version"));
        System.out.println("Build-Date: "+p.getProperty("Build-Date"));
        System.out.println("Build: "+p.getProperty("Build"));
        System.out.println("Build-Comment: "+p.getProperty("Build-Comment"));
        System.out.println();
        p = GetJarVersion("msspro-mssante.jar");
        // The second jar is printed only when found, since a missing jar yields empty properties.
        if (!p.isEmpty()) {
            System.out.println("Product-Name: " + p.getProperty("Product-Name"));
            System.out.println("Product-Version: " + p.getProperty("Product-Version"));
            System.out.println("Build-Date: " + p.getProperty("Build-Date"));
            System.out.println("Build: " + p.getProperty("Build"));
            System.out.println("Build-Comment: " + p.getProperty("Build-Comment"));
            System.out.println();
        }

    }

}
