/*
 * Restores an HSQL database from a SQL script. main checks -f and -d, then moves the database's
 * current files from ${zenvizo.base}/db/hsql into a timestamped BACKUP directory under
 * ${zenvizo.home}. It then connects through SqlLess, and restoreFromBackup replays the script
 * before main commits and closes. The move comes before connecting, so the script runs against a
 * database without those old files.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.util.ClassVersion;
import zenvizo.util.ZipUtility;

@ClassVersion(
    date= { 
        "16/12/2010", }, 
    reason= { 
        "creation",
    })
public class HsqlRestore {

  public static void main(String[] args) throws Exception {
    String database = null;
    String backupFile = null;

    for (int i = 0; i < args.length; i++) {
      if ("-f".equals(args[i]) && i < args.length - 1) {
        backupFile = args[++i];
      } else if ("-d".equals(args[i]) && i < args.length - 1) {
        database = args[++i];
      }
    }

    if (database == null || backupFile == null) {
      System.err.println("usage : HsqlRestore <-f backup_file><-d database>");
      return;
    }

    File backup = new File(backupFile);
    if (!backup.exists()) {
      System.err.println("backup file " + backupFile + " not found - exiting");
      return;
    }

    if (!backup.isFile()) {
      System.err.println(backupFile + " is not a file - exiting");
      return;
    }
    
    // "repository", in any case, is an alias for the fixed database name.
    if ("repository".equalsIgnoreCase(database))
      database="ZenvizoRepository";

    // moves old database files
    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
    sb.append(File.separatorChar).append("BACKUP-");
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
    sb.append(sdf.format(new Date()));
    // The name carries the minute of the run, so two restores in the same minute share one
    // directory.
    File backupdir = new File(sb.toString());
    backupdir.mkdirs();
    
    System.out.println("Moving old database files in " + backupdir.getAbsolutePath());
    
    // database files are in ${zenvizo.base}/db/hsql and start with the database name
    sb = new StringBuilder(System.getProperty("zenvizo.base"));
    sb.append(File.separatorChar).append("db");
    sb.append(File.separatorChar).append("hsql");
    File root = new File(sb.toString());
    File[] files = root.listFiles();
    if (files == null)
      files = new File[0];
    for (int i = 0; i < files.length; i++) {
      // Matching is by name prefix, so every file starting with the database name moves. A failed
      // rename stops the run, with earlier files already moved and nothing restored.
      if (files[i].getName().startsWith(database)) {
        File nf = new File(backupdir, files[i].getName());
        if (!files[i].renameTo(nf)) {
          System.err.println("cannot move " + files[i].getAbsolutePath() + " - exiting");
          return;
        }
        System.out.println("\t" + files[i].getName() + " moved...");
      }
    }

    HsqlRestore restore = new HsqlRestore();
    SqlLess util = new SqlLess();
    util.setDriver("hsqlnosrv");
    util.setDataBase(database);
    util.connect();
    Connection conn = util.getConnection();
    restore.restoreFromBackup(conn, backup);
    conn.commit();
    conn.close();
  }

  // Each line of the script runs as one statement, so no statement may span lines. A .gz script is
  // first unpacked into a temporary file, which is deleted afterwards.
  private void restoreFromBackup(Connection conn, File file) throws Exception {
    Class.forName("org.hsqldb.jdbcDriver").getDeclaredConstructor().newInstance();
    Statement stmt = conn.createStatement();

    boolean gzippedFile = false;
    if (file.getName().endsWith(".gz")) {
      gzippedFile = true;
      File out=File.createTempFile("backup", "sql");
      out.deleteOnExit();
      ZipUtility.Gunzip(file, out);
      file=out;
    }

    BufferedReader reader = new BufferedReader(new FileReader(file));
    String line;
    int nbline = 0;
    while ((line = reader.readLine()) != null) {
      nbline++;
      try {
        stmt.execute(line);
      } catch (SQLException e) {
        if (line.startsWith("CREATE SCHEMA") || line.startsWith("CREATE USER")
            || line.startsWith("GRANT DBA")) {
          // errors on these statements are ignored
        } else {
          System.out.println("SQL error in [" + line + "] : " + e.getMessage());
        }
      }
    }

    stmt.close();

    if (gzippedFile) {
      file.delete();
    }

    System.out.println("restore completed : " + nbline + " lines processed");
  }
}
