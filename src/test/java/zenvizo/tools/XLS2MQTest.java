/*
 * Builds a small Excel sheet with POI, runs XLS2MQ.main on it and opens the jar it writes. Each
 * .ser entry holds one Java-serialized object, read back with read. The first test checks a
 * fixed-length message definition by extracting and formatting a 14-character record with it. The
 * second checks a screen definition and the dataManager.properties file that lists it.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.connector.data.ScreenQualifier;
import zenvizo.convert.FixedLengthExtractor;
import zenvizo.convert.FixedLengthFormatter;

class XLS2MQTest {
	@TempDir
	Path tmp;

	/** A sheet CLIENT: a header row, then one field a row (name in column 0, length in column 4). */
	File book() throws Exception {
		// Row 0 is a header without a length cell. Lengths are stored as doubles because POI
		// numeric cells hold doubles.
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet("CLIENT");
		Object[][] rows = { { "Champ", "Longueur" }, { "Num\u00e9ro client", 6.0 }, { "Ville (nom)", 8.0 } };
		for (int r = 0; r < rows.length; r++) {
			HSSFRow row = s.createRow(r);
			row.createCell(0).setCellValue((String) rows[r][0]);
			if (r > 0)
				row.createCell(4).setCellValue((Double) rows[r][1]);
		}
		File f = tmp.resolve("book.xls").toFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			wb.write(out);
		}
		return f;
	}

	/**
	 * The entry is looked up by its full path in the jar and must hold exactly one serialized
	 * object.
	 */
	static Object read(ZipFile z, String entry) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(z.getInputStream(z.getEntry(entry)))) {
			return in.readObject();
		}
	}

	@Test
	void writesAFixedLengthDefinitionTheExtractorsRead() throws Exception {
		File jar = tmp.resolve("out.jar").toFile();
		// -g names the group, which becomes the folder of the entries and the KEY_GRP.ser name; -t
		// picks the fixed-length type and -a the output jar.
		XLS2MQ.main(new String[] { "-f", book().getPath(), "-g", "GRP", "-t", "fixedlength", "-a", jar.getPath() });
		try (ZipFile z = new ZipFile(jar)) {
			assertNotNull(read(z, "GRP/KEY_GRP.ser"));
			MsgIndexedRecord rec = ((MessageQualifier) read(z, "GRP/CLIENT.ser")).getRecord();
			// The expected names show the conversion: "Numéro client" gives Numero_client and
			// "Ville (nom)" gives Ville__nom, with the space and "(" each becoming "_" and ")"
			// dropped.
			assertEquals("Numero_client", ((MsgField) rec.getMetaData().get(0)).getName());
			assertEquals("Ville__nom", ((MsgField) rec.getMetaData().get(1)).getName());
			// The field lengths add up, 6 + 8 = 14.
			assertEquals(14, rec.getMetaData().getLength());
			// The first 6 characters give "000042" and the next 8, "Lyon    ", come back trimmed
			// as "Lyon". Formatting pads Lyon back to 8 characters, giving the same 14-character
			// string.
			assertTrue(new FixedLengthExtractor().extract("000042Lyon    ", rec, null));
			assertEquals("000042", rec.get(0));
			assertEquals("Lyon", rec.get(1));
			assertEquals("000042Lyon    ", new FixedLengthFormatter().format(rec, null, null));
		}
	}

	@Test
	void writesAScreenDefinitionWithW() throws Exception {
		File jar = tmp.resolve("scr.jar").toFile();
		// Without -g the screen definition is expected under the folder "execute".
		XLS2MQ.main(new String[] { "-f", book().getPath(), "-w", "screen", "-a", jar.getPath() });
		try (ZipFile z = new ZipFile(jar)) {
			ScreenQualifier sq = (ScreenQualifier) read(z, "execute/CLIENT.ser");
			// The two sheet rows give two grid fields, and the snapshot is 80 columns wide.
			assertEquals(2, sq.getGridRecord().getMetaData().size());
			assertEquals(80, sq.getSnapShot().getMetaData().getColumns());
			assertEquals("execute.1=CLIENT.ser", new String(z.getInputStream(z.getEntry("dataManager.properties")).readAllBytes()).trim());
		}
	}
}
