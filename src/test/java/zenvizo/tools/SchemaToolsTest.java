/*
 * Runs three file tools over inputs written to a temp folder. The XSD validator is checked with
 * the order schema from Schema2XmlTest, and the Schematron validator with check.xsl, through both
 * main and the bean setters. The spreadsheet dumper is checked on a workbook built with POI.
 * Output that goes only to System.out is captured by swapping the stream and restoring it in
 * finally.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XSDValidator, SchematronValidator and Xls. */
class SchemaToolsTest {
	@TempDir
	Path tmp;

	@Test
	void xsdValidatorAcceptsAGoodFileAndListsTheErrorsOfABadOne() throws Exception {
		String xsd = Schema2XmlTest.schema("order.xsd").getAbsolutePath();
		Path good = tmp.resolve("good.xml"), bad = tmp.resolve("bad.xml");
		Files.writeString(good, "<order xmlns='urn:po' status='open'><id>1</id><customer><name>n</name><email>e</email>"
				+ "</customer><line><product>p</product><qty>1</qty><price>2.5</price></line></order>");
		// The bad file breaks the schema on its first line; the status value lost must show up in
		// the reported error together with its line.
		Files.writeString(bad, "<order xmlns='urn:po' status='lost'><id>x</id></order>");
		XSDValidator v = new XSDValidator();
		assertTrue(v.validateXMLSchema(xsd, good.toString()));
		// A valid file returns true, while an invalid one throws IllegalArgumentException instead
		// of returning false.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> v.validateXMLSchema(xsd, bad.toString()));
		assertTrue(e.getMessage().contains("lost") && e.getMessage().contains("line: 1"), e.getMessage());
		// a later failure of another kind does not report the previous run's errors
		e = assertThrows(IllegalArgumentException.class, () -> v.validateXMLSchema(xsd, tmp.resolve("none.xml").toString()));
		assertFalse(e.getMessage().contains("lost"), e.getMessage());
	}

	@Test
	void schematronValidatorCountsTheFailedAsserts() throws Exception {
		Path src = tmp.resolve("data.xml"), report = tmp.resolve("report.xml");
		// Three line elements, two of which are expected to fail the assert in check.xsl.
		Files.writeString(src, "<order><line><qty>2</qty></line><line><qty>0</qty></line><line><qty>-1</qty></line></order>");
		SchematronValidator.main(new String[] { src.toString(), Schema2XmlTest.schema("check.xsl").getPath(), report.toString() });
		// split gives one more part than there are occurrences, hence the minus one.
		assertEquals(2, Files.readString(report).split("failed-assert test").length - 1);
		// The same check through the bean: the setters name the input and the stylesheet, and
		// doTransform collects the failures instead of writing a report file.
		SchematronValidator sv = new SchematronValidator();
		sv.setSourceFileName(src.toString());
		sv.setStyleFileName(Schema2XmlTest.schema("check.xsl").getPath());
		sv.doTransform();
		assertEquals(2, sv.getErrorsCount());
		// Each error text names the path of the node it refers to.
		assertTrue(sv.getErrors()[0].contains("line[1]"));
	}

	@Test
	void xlsDumpsNumericTextAndFormulaCells() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("s");
		HSSFRow row = sheet.createRow(0);
		row.createCell(0).setCellValue(2.5);
		row.createCell(1).setCellValue("text");
		row.createCell(2).setCellFormula("A1*2");
		row.createCell(3).setCellFormula("A1>5");
		row.createCell(4).setCellValue("last");
		// Evaluates the formulas before saving, so their cached results are stored in the file and
		// can be printed after the formula text.
		wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
		Path xls = tmp.resolve("b.xls");
		try (FileOutputStream out = new FileOutputStream(xls.toFile())) {
			wb.write(out);
		}
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Xls.main(new String[] { xls.toString() });
		} finally {
			System.setOut(old);
		}
		String dump = out.toString();
		// Formula cells print as formula=cached value: A1*2 with A1 = 2.5 gives 5.0, and A1>5
		// gives false.
		assertTrue(dump.contains("\t2.5") && dump.contains("\ttext") && dump.contains("\tA1*2=5.0")
				&& dump.contains("\tA1>5=false") && dump.contains("\tlast"), dump);
	}
}
