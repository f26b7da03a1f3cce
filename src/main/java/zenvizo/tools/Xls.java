/*
 * Prints every sheet, row and cell of a legacy Excel (.xls) workbook to standard output using
 * Apache POI's HSSF classes. The path is the first command-line argument; with no argument the
 * program fails with an array index exception. Each cell's value is printed according to its cell
 * type.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class Xls {
	 public static void main(String[] args) throws Exception {
	
		 File file = new File(args[0]);
		 System.out.println("Reading file " + file.getName());
		 HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(file));
		 int k = 0;
		 int r = 0;
		 short cellNum = 0;
		 for(k = 0; k < wb.getNumberOfSheets(); k++) { 
			 HSSFSheet sheet = wb.getSheetAt(k);
			 System.out.println("Reading sheet \"" + wb.getSheetName(k) + "\" (" + k + ")");
			 // getLastRowNum is the index of the last row, hence the inclusive bound.
			 for (r = 0; r <= sheet.getLastRowNum(); r++) {
				 System.out.println( "  Reading row " + r);
				 HSSFRow row = sheet.getRow(r);
				 // undefined rows are returned as null
				 if (row == null) {
					 continue;
				 }
				 // getLastCellNum is one past the last cell index, hence the exclusive bound.
				 for (short c = row.getFirstCellNum(); c < row.getLastCellNum(); c++) { 
					 System.out.println("    Reading cell " + c);
					 HSSFCell cell = row.getCell(c);
					 // undefined cells are returned as null
					 if (cell == null) {
						 continue;
					 }
					 switch (cell.getCellType()) {
					 		    case HSSFCell.CELL_TYPE_NUMERIC:
					 		        	System.out.println("\t" + cell.getNumericCellValue());
					 		        break;
					 		    case HSSFCell.CELL_TYPE_STRING:
					 		    	System.out.println("\t" + cell.getStringCellValue());
					 		        break;
					 		    case HSSFCell.CELL_TYPE_FORMULA:
					 		    	System.out.print("\t"+cell.getCellFormula()+"=");
					 		    	// For a formula cell, the formula is printed first, then its
					 		    	// cached result read with the getter that matches the result
					 		    	// type; the string value is used for any other type.
					 		    	int t = cell.getCachedFormulaResultType();
					 		    	System.out.println(t == HSSFCell.CELL_TYPE_NUMERIC ? String.valueOf(cell.getNumericCellValue())
					 		    			: t == HSSFCell.CELL_TYPE_BOOLEAN ? String.valueOf(cell.getBooleanCellValue())
					 		    			: t == HSSFCell.CELL_TYPE_ERROR ? String.valueOf(cell.getErrorCellValue()) : cell.getStringCellValue());
					 		        break;
					 		    case HSSFCell.CELL_TYPE_BOOLEAN:
					 		    	System.out.println("\t" + cell.getBooleanCellValue());
					 		        break;
					 		    case HSSFCell.CELL_TYPE_ERROR:
					 		    	System.out.println("\t" + cell.getErrorCellValue());
					 		        break;
					 		    // Blank cells and unlisted types print nothing beyond the "Reading
					 		    // cell" line.
					 		    default:
					 		}
				 }
			 }
		 }
	 }
}
