/*
 * Lists files under a directory tree that changed after a cut-off time, and can also copy them
 * into a zip archive. main parses options and works out the cut-off in milliseconds. getFile then
 * walks the tree into a list, filtering by suffix and by excluded directory names through
 * foundExclude. Each newer file is printed as a slash-separated path relative to the scanned
 * directory's parent and, with -z, written as a zip entry.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Find {

  public static void main(String args[]) throws Exception {

    String dirName = ".";
    int day = 0;
    int hour = 0;
    int min = 0;

    String zipFileName = null;
    String suffix = null;
    String exclude = null;

    boolean verbose = false;

    byte[] buffer = new byte[4096];
    File zipFile = null;
    ZipOutputStream zip = null;
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss-dd/MM/yyyy");

    //-----------------------------------------------------------------------------------
    // Read arguments on the command line
    //-----------------------------------------------------------------------------------
    String baseName = null;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(System.currentTimeMillis());

    // An option that takes a value is honoured only when a value follows it, and unknown arguments
    // are ignored.
    for (int i = 0; i < args.length; i++) {
      if ("-d".equals(args[i]) && i < args.length - 1) {
        dirName = args[++i];
      } else if ("-t".equals(args[i]) && i < args.length - 1) {
        day = Integer.parseInt(args[++i]) - 1; // -1 so that one day means since midnight today
        if (day < 0)
          day = 0;
      } else if ("-m".equals(args[i]) && i < args.length - 1) {
        min = Integer.parseInt(args[++i]);
      } else if ("-h".equals(args[i]) && i < args.length - 1) {
        hour = Integer.parseInt(args[++i]);
      } else if ("-z".equals(args[i]) && i < args.length - 1) {
        zipFileName = args[++i];
        if (!zipFileName.endsWith(".zip"))
          zipFileName += ".zip";
      } else if ("-s".equals(args[i]) && i < args.length - 1) {
        suffix = args[++i];
      } else if ("-e".equals(args[i]) && i < args.length - 1) {
        exclude = args[++i];
      } else if ("-v".equals(args[i])) {
        verbose = true;
      } else if ("-?".equals(args[i])) {
        syntax();
        return;
      }
    }

    //-----------------------------------------------------------------------------------
    // Compute start date
    //-----------------------------------------------------------------------------------
    if (min == 0 && hour == 0) {
      // The clock is truncated to midnight only when neither -h nor -m is given, so -h and -m
      // count back from the current time.
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
    }
    long time = cal.getTimeInMillis();
    // Only one offset applies: days win over hours, and hours over minutes. Example: -t 3 gives
    // day 2, so the cut-off is midnight today minus 48 hours. With -t 2 -h 5 there is no
    // truncation, and the cut-off is now minus 24 hours.
    if (day != 0) {
      time -= day * 1000L * 3600 * 24;
    } else if (hour != 0) {
      time -= hour * 1000L * 3600;
    } else if (min != 0) {
      time -= min * 1000L * 60;
    }

    //-----------------------------------------------------------------------------------
    // Get the list of files
    //-----------------------------------------------------------------------------------
    ArrayList list = new ArrayList();
    File dir = new File(dirName);
    // baseName is the parent of the scanned directory, so printed names start with that
    // directory's own name. Example: -d src run from /work gives baseName /work, and
    // /work/src/a/B.java prints as src/a/B.java.
    if (dir.isAbsolute()) {
      baseName = dir.getParentFile().getAbsolutePath();
    } else {
      File tmp = new File(System.getProperty("user.dir") + File.separator + dirName);
      baseName = tmp.getParentFile().getAbsolutePath();
    }
    getFile(dir, list, suffix, exclude);

    if (verbose) {
      System.out.println("Directory " + baseName);
      System.out.println("Fichiers plus recent que " + new java.util.Date(time));
    }

    //-----------------------------------------------------------------------------------
    // Create zip archive if required
    //-----------------------------------------------------------------------------------
    if (zipFileName != null) {
      zipFile = new File(zipFileName);
      zip = new ZipOutputStream(new FileOutputStream(zipFile));
    }

    //-----------------------------------------------------------------------------------
    // List files
    //-----------------------------------------------------------------------------------
    for (int i = 0; i < list.size(); i++) {
      File file = (File) list.get(i);
      // Strictly newer: a file modified exactly at the cut-off is left out.
      if (file.lastModified() > time) {
        String fileName = file.getAbsolutePath();
        if (fileName.startsWith(baseName))
          fileName = fileName.substring(baseName.length());
        // The separator is normalised to '/' so the same name serves for display and as the zip
        // entry name.
        fileName = fileName.replace(File.separatorChar, '/');
        if (fileName.startsWith("/"))
          fileName = fileName.substring(1);

        if (verbose) {
          System.out.println(sdf.format(new java.util.Date(file.lastModified())) + "  " + fileName);
        } else {
          System.out.println(fileName);
        }

        // The archive itself is skipped when it lies inside the scanned tree, because it is being
        // written during the listing.
        if (zipFile != null && !file.getAbsolutePath().equals(zipFile.getAbsolutePath())) {
          FileInputStream fis = new FileInputStream(file);
          ZipEntry entry = new ZipEntry(fileName);
          entry.setTime(file.lastModified());
          zip.putNextEntry(entry);

          int bytesRead;
          while ((bytesRead = fis.read(buffer)) != -1) {
            zip.write(buffer, 0, bytesRead);
          }
          fis.close();
          zip.closeEntry();
        }
      }
    }

    if (zipFile != null) {
      // Closing finishes the archive, and the message goes to stderr so stdout holds only file
      // names.
      zip.close();
      System.err.println(zipFile.getAbsolutePath() + " archive created");
    }
  }

  /**
   * Names starting with a dot are skipped for both files and directories. The suffix filter
   * applies only to files, and exclude applies only to directory names at any depth. A missing
   * directory, or a null from listFiles, adds nothing.
   */
  private static void getFile(File dir, ArrayList lst, String suffix, String exclude) {
    File files[];

    if (dir == null || !dir.exists() || !dir.isDirectory())
      return;

    files = dir.listFiles();
    if (files == null)
      return;
    for (int i = 0; i < files.length; i++) {
      if (files[i].getName().startsWith("."))
        continue;

      if (files[i].isDirectory()) {
        if (foundExclude(files[i].getName(), exclude))
          continue;
        getFile(files[i], lst, suffix, exclude);
      } else if (files[i].isFile()) {
        if (suffix == null || files[i].getName().endsWith(suffix))
          lst.add(files[i]);
      }
    }
  }

  /**
   * Matches name exactly and case-sensitively against a comma-separated list, and a null list
   * excludes nothing. Example: "target,bin" excludes bin but not bin2.
   */
  private static boolean foundExclude(String name, String exclude) {
    if (exclude == null)
      return false;
    StringTokenizer st = new StringTokenizer(exclude, ",");
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      if (s.equals(name))
        return true;
    }
    return false;
  }

  private static void syntax() {
    System.err.println("usage: Find [-d dir][-t day][-h hour][-m min][-z zip][-s suffix][-e exclude_dir[,exclude_dir]][-v]");
  }
}
