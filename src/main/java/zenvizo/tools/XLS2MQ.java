/*
 * Turns an .xls workbook into a jar of serialized record definitions, one definition per sheet. In
 * "mq" mode a sheet becomes a MessageQualifier that wraps a MessageIndexedRecord. In any other
 * mode it becomes a ScreenQualifier with a blank 80x25 snapshot and a grid TerminalIndexedRecord.
 * Every row from firstRow on adds one field whose name comes from nameCol after cleanup, with
 * optional length, position and value columns. process writes each definition into a temporary
 * directory, adds a key file (mq) or dataManager.properties (screen), builds archiveName from
 * those files and deletes the directory; main first maps command-line flags onto the fields.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import zenvizo.adt.mq.adapter.ZenvizoMessageKey;
import zenvizo.connector.DelegateCon;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.ScreenField;
import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.connector.data.ScreenQualifier;
import zenvizo.transform.mapplets.ConvertMapplet;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.Serialization;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XLS2MQ {
    /**
     * "mq" selects message definitions; any other value selects screen definitions and makes
     * process replace groupName with "execute".
     */
    String what = "mq";

    boolean debug;
    boolean verbose;

    String filename;
    String groupName = "GRP";
    String archiveName;

    /**
     * Cell column indices are zero-based; posCol and valueCol at -1 mean the column is absent, so
     * positions come from the running length and values are empty.
     */
    int nameCol = 0;
    int lengthCol = 4;
    int posCol = -1;
    int valueCol = -1;
    /**
     * Row 0 is skipped by default, so a header row is not read as a field.
     */
    int firstRow = 1;

    /**
     * "fixedlength" gives a fixed-length message layout, and any other value gives a ';'-separated
     * one; it is used only in mq mode.
     */
    String type = "separator";

    private static void syntax() {
        System.err.println("usage : -f xls_fileName [-g groupName]" + "[-fr firstRowNum]" + "[-nc labelColNum]"
                + "[-lc lengthColNum]" + "[-pc posColNum]" + "[-vc valueColNum]" + "[-a archiveName]"
                + "[-d(ebug)][-v(erbose)]");
    }

    public static void main(String args[]) throws Exception {
        if (args.length == 0) {
            syntax();
            return;
        }
        XLS2MQ main = new XLS2MQ();
        // analyse args
        for (int i = 0; i < args.length; i++) {
            // An option that takes a value is matched only when an argument follows it, and ++i
            // consumes that value; a trailing "-f" with nothing after it is ignored, leaving
            // filename unset.
            if ("-f".equals(args[i]) && i < (args.length - 1)) {
                main.filename = args[++i];
            } else if ("-g".equals(args[i]) && i < (args.length - 1)) {
                main.groupName = args[++i];
            } else if ("-t".equals(args[i]) && i < (args.length - 1)) {
                main.type = args[++i];
            } else if ("-w".equals(args[i]) && i < (args.length - 1)) {
                main.what = args[++i];
            } else if ("-a".equals(args[i]) && i < (args.length - 1)) {
                main.archiveName = args[++i];
            } else if ("-nc".equals(args[i]) && i < (args.length - 1)) {
                // A non-numeric column or row argument makes Integer.parseInt throw, which ends
                // main before process runs.
                main.nameCol = Integer.parseInt(args[++i]);
            } else if ("-lc".equals(args[i]) && i < (args.length - 1)) {
                main.lengthCol = Integer.parseInt(args[++i]);
            } else if ("-pc".equals(args[i]) && i < (args.length - 1)) {
                main.posCol = Integer.parseInt(args[++i]);
            } else if ("-vc".equals(args[i]) && i < (args.length - 1)) {
                main.valueCol = Integer.parseInt(args[++i]);
            } else if ("-fr".equals(args[i]) && i < (args.length - 1)) {
                main.firstRow = Integer.parseInt(args[++i]);
            } else if ("-d".equals(args[i])) {
                main.debug = true;
            } else if ("-v".equals(args[i])) {
                main.verbose = true;
            } else if ("-?".equals(args[i])) {
                // Prints the usage text but does not stop, so the file is still processed.
                XLS2MQ.syntax();
            }
        }
        // process file
        main.process();
    }

    public void process() throws Exception {
        // filename must have been set, through -f or setFilename, before process is called.
        File file = new File(this.filename);
        if (!file.exists()) {
            System.err.println("excel file " + file.getAbsolutePath() + " not found");
            return;
        }
        // With the default group and no -a the jar is GRP.jar; "-a out" gives out.jar, and
        // "out.jar" is kept as given.
        if (archiveName == null) {
            archiveName = groupName + ".jar";
        } else if (!archiveName.endsWith(".jar")) {
            archiveName += ".jar";
        }
        // Done after the archive name is derived, so screen mode without -a still yields GRP.jar
        // while its entries go under execute.
        if (!"mq".equals(what)) {
            groupName = "execute";
        }
        // One qualifier per sheet, in sheet order; in screen mode index i becomes key
        // execute.(i+1) in the properties file.
        ArrayList list = new ArrayList();

        System.err.println("Reading file " + file.getName());
        HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(file));
        int k = 0;
        int r = 0;
        for (k = 0; k < wb.getNumberOfSheets(); k++) {
            HSSFSheet sheet = wb.getSheetAt(k);
            if (this.debug) {
                System.err.println("Reading sheet \"" + wb.getSheetName(k) + "\" (" + k + ")");
            }
            MessageIndexedRecord mir = null;
            TerminalIndexedRecord tir = null;
            Object message = null;
            if ("mq".equals(what)) {
                mir = DelegateCon.createMessageIndexedRecord();
                mir.setRecordName(wb.getSheetName(k));
                mir.getMetaData().setRecordKey(groupName);
                // Type 1 is fixed length and type 2 is separated by ';'; later steps test this
                // number, not the type string.
                if ("fixedlength".equals(type)) {
                    mir.getMetaData().setType(1);
                    mir.getMetaData().setExtractor("zenvizo.convert.FixedLengthExtractor");
                    mir.getMetaData().setFormatter("zenvizo.convert.FixedLengthFormatter");
                } else {
                    mir.getMetaData().setType(2);
                    mir.getMetaData().setExtractor("zenvizo.convert.SeparatorExtractor");
                    mir.getMetaData().setFormatter("zenvizo.convert.SeparatorFormatter");
                    mir.getMetaData().setSeparator(";");
                }
                message = new MessageQualifier();
                ((MessageQualifier) message).setRecord(mir);
                ((MessageQualifier) message).setEnable(true);
            } else {
                message = new ScreenQualifier();
                ((ScreenQualifier) message).setName(wb.getSheetName(k));
                ((ScreenQualifier) message).setFormula("*");
                // The snapshot is 80 columns by 25 lines, 2000 characters filled with spaces and
                // covered by a single field P1 at position 0 that spans the whole screen.
                TerminalIndexedRecord snap = new TerminalIndexedRecord();
                snap.getMetaData().setColumns(80);
                snap.getMetaData().setLines(25);
                char c[] = new char[2000];
                Arrays.fill(c, ' ');
                snap.add(new String(c));
                ScreenField fld = (ScreenField) (Object) snap.getMetaData().addField();
                fld.setName("P1");
                fld.setLength(2000);
                fld.setPosition(0);
                fld.setType(41024);
                ((ScreenQualifier) message).setSnapShot(snap);

                // Collects one field and one value per row; it is attached to the qualifier as its
                // grid record after the row loop.
                tir = new TerminalIndexedRecord();
                tir.setRecordName(wb.getSheetName(k));
                tir.getMetaData().setColumns(80);
                tir.getMetaData().setLines(25);
            }
            list.add(message);
            // Running sum of field lengths, used as the position of the next field when posCol is
            // -1 and, for fixed-length messages, as the total record length. Example: lengths 5
            // and 3 give positions 0 and 5 and a total of 8.
            int length = 0;
            for (r = firstRow; r <= sheet.getLastRowNum(); r++) {
                if (this.debug) {
                    System.err.println("  Reading row " + r);
                }
                // Every row from firstRow to the last row must exist and hold a text cell in
                // nameCol, because the row and its name cell are used without checks.
                HSSFRow row = sheet.getRow(r);
                // Punctuation becomes '_', '°' first becomes '.' and then '_', and leading and
                // trailing '_' are stripped. If toAscii leaves "Code (client) :" unchanged, it
                // turns into "Code__client___" and then "Code__client".
                String name = ConvertMapplet.toAscii(row.getCell((short) nameCol).getStringCellValue()).trim();
                name = name.replace(' ', '_');
                name = name.replace('\'', '_');
                name = name.replace('(', '_');
                name = name.replace(')', '_');
                name = name.replace(':', '_');
                name = name.replace(',', '_');
                name = name.replace('!', '_');
                name = name.replace('?', '_');
                name = name.replace('°', '.');
                name = name.replace('.', '_');
                name = name.replace('/', '_');
                while (name.startsWith("_")) {
                    name = name.substring(1);
                }
                while (name.endsWith("_")) {
                    name = name.substring(0, name.length() - 1);
                }
                while (name.endsWith(".")) {
                    name = name.substring(0, name.length() - 1);
                }

                // Keeps only printable ASCII, codes 32 to 126, so any other character left after
                // the replacements is dropped.
                StringBuilder sb = new StringBuilder();
                for (int ii = 0; ii < name.length(); ii++) {
                    if (name.charAt(ii) >= 32 && name.charAt(ii) < 127) {
                        sb.append(name.charAt(ii));
                    }
                }
                name = sb.toString();
                if ("mq".equals(what)) {
                    MsgField fld = mir.getMetaData().addField();
                    // The value is read as a text cell when valueCol is set and is otherwise
                    // empty; the record receives one value per field, in field order.
                    String value = "";
                    if (valueCol != -1) {
                        value = row.getCell((short) valueCol).getStringCellValue();
                    }
                    mir.add(value);

                    fld.setName(name);
                    fld.setJavaType("String");
                    // Only fixed-length fields get a length and position; the numeric cells are
                    // cast to int, so 4.9 becomes 4. Separator fields carry just a name and the
                    // String type.
                    if (mir.getMetaData().getType() == 1) {
                        fld.setLength((int) row.getCell((short) lengthCol).getNumericCellValue());
                        if (posCol != -1) {
                            fld.setPosition((int) row.getCell((short) posCol).getNumericCellValue());
                        } else {
                            fld.setPosition(length);
                        }
                        length += fld.getLength();
                        fld.setPadding(' ');
                        fld.setJustify(0);
                    }
                    if (this.debug) {
                        System.err.println("add MsgField " + fld.toString());
                    }
                } else {
                    String value = "";
                    if (valueCol != -1) {
                        value = row.getCell((short) valueCol).getStringCellValue();
                    }
                    tir.add(value);
                    // Screen fields always take their length from lengthCol and their position
                    // from posCol or the running length, whatever the type setting.
                    ScreenField fld = (ScreenField) (Object) tir.getMetaData().addField();

                    fld.setName(name);
                    fld.setLength((int) row.getCell((short) lengthCol).getNumericCellValue());
                    if (posCol != -1) {
                        fld.setPosition((int) row.getCell((short) posCol).getNumericCellValue());
                    } else {
                        fld.setPosition(length);
                    }
                    length += fld.getLength();
                    fld.setType(40960);
                    if (this.debug) {
                        System.err.println("add ScreenField " + tir.getMetaData().size() + " : " + fld.toString());
                    }
                }
            }

            // A fixed-length message gets its total length here, while a screen definition gets
            // its completed grid record.
            if ("mq".equals(what) && mir.getMetaData().getType() == 1) {
                mir.getMetaData().setLength(length);
            } else if (!"mq".equals(what)) {
                ((ScreenQualifier) message).setGridRecord(tir);
            }
            if (this.verbose) {
                if ("mq".equals(what)) {
                    System.out.println(((MessageQualifier) message).display());
                } else {
                    System.out.println(((ScreenQualifier) message).getGridRecord().toString());
                }
                System.out.println();
            }
        }

        // The working directory is named from the current time in milliseconds and created under
        // the current directory; definitions go to tmpdir/groupName/<name>.ser.
        File tmpdir = new File("tmp_" + System.currentTimeMillis());
        tmpdir.mkdirs();
        File grp = new File(tmpdir, groupName);
        grp.mkdirs();
        ArrayList<String> fileList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String fn = null;
            File output;
            if ("mq".equals(what)) {
                fn = ((MessageQualifier) list.get(i)).getRecord().getRecordName();
            } else {
                fn = ((ScreenQualifier) list.get(i)).getName();
            }
            output = new File(grp, fn + ".ser");
            // Marked for deletion at JVM exit as well as removed with the whole directory after
            // the jar is built.
            output.deleteOnExit();
            Serialization.writeObject(list.get(i), output);
            fileList.add(output.getAbsolutePath());
        }
        // Mq mode adds KEY_<group>.ser holding an enabled ZenvizoMessageKey. Screen mode writes
        // dataManager.properties at the directory root, e.g. sheets Login and Menu give
        // execute.1=Login.ser and execute.2=Menu.ser.
        if ("mq".equals(what)) {
            ZenvizoMessageKey jmk = new ZenvizoMessageKey(groupName);
            jmk.setEnable(true);
            File keyFile = new File(grp, "KEY_" + groupName + ".ser");
            keyFile.deleteOnExit();
            Serialization.writeObject(jmk, keyFile);
            fileList.add(keyFile.getAbsolutePath());
        } else {
            File dmFile = new File(tmpdir, "dataManager.properties");
            PrintWriter pw = new PrintWriter(new FileOutputStream(dmFile));
            for (int i = 0; i < list.size(); i++) {
                pw.println("execute." + (i + 1) + "=" + ((ScreenQualifier) list.get(i)).getName() + ".ser");
            }
            pw.close();
            fileList.add(dmFile.getAbsolutePath());
        }
        // The jar gets every collected absolute path, with the temporary directory passed as the
        // third argument; that directory and its contents are then removed.
        JarUtility.CreateJar(archiveName, fileList, tmpdir.getAbsolutePath());
        FileUtility.RemoveDirectory(tmpdir, false, true);
        System.err.println(what.toUpperCase() + " jar " + archiveName + " created");
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public void setArchiveName(String archiveName) {
        this.archiveName = archiveName;
    }

    public int getNameCol() {
        return nameCol;
    }

    public void setNameCol(int nameCol) {
        this.nameCol = nameCol;
    }

    public int getLengthCol() {
        return lengthCol;
    }

    public void setLengthCol(int lengthCol) {
        this.lengthCol = lengthCol;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public void setFirstRow(int firstRow) {
        this.firstRow = firstRow;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
