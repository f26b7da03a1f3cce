/*
 * Message record for a terminal screen, built on a ScreenMetaData. Its meta data therefore also
 * carries the column and line counts, and addField creates ScreenField entries.
 */
package zenvizo.connector;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.util.ClassVersion;

/**
 * Un &#233;cran de terminal en liste de valeurs : ses champs sont des {@link ScreenField}, ses
 * m&#233;ta-donn&#233;es donnent la taille de l'&#233;cran (colonnes, lignes).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class TerminalIndexedRecord extends MessageIndexedRecord {
	private static final long serialVersionUID = 1L;

	/** Les m&#233;ta-donn&#233;es d'un &#233;cran. */
	public static class ScreenMetaData extends MsgMetaData {
		private static final long serialVersionUID = 1L;

		/**
		 * Copied by MsgMetaData.clone through Object.clone, so a cloned screen keeps its size.
		 */
		int columns;
		int lines;

		public int getColumns() {
			return columns;
		}

		public void setColumns(int columns) {
			this.columns = columns;
		}

		public int getLines() {
			return lines;
		}

		public void setLines(int lines) {
			this.lines = lines;
		}

		@Override
		protected MsgField newField() {
			return new ScreenField();
		}
	}

	public TerminalIndexedRecord() {
		super(new ScreenMetaData());
	}

	@Override
	public ScreenMetaData getMetaData() {
		return (ScreenMetaData) metaData;
	}
}
