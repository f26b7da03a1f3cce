/*
 * Serializable bean for one screen of a data set, holding its name, a formula string and two
 * TerminalIndexedRecord slots: a snapshot and a grid record. Nothing here links the records to the
 * formula. Every property is a plain get and set, and each starts null.
 */
package zenvizo.connector.data;

import java.io.Serializable;

import zenvizo.connector.TerminalIndexedRecord;
import zenvizo.util.ClassVersion;

/**
 * La d&#233;finition d'un &#233;cran d'un jeu de donn&#233;es : son nom et sa formule.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ScreenQualifier implements Serializable {
	private static final long serialVersionUID = 1L;

	String name;
	String formula;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	TerminalIndexedRecord snapShot;
	TerminalIndexedRecord gridRecord;

	public TerminalIndexedRecord getSnapShot() {
		return snapShot;
	}

	public void setSnapShot(TerminalIndexedRecord snapShot) {
		this.snapShot = snapShot;
	}

	public TerminalIndexedRecord getGridRecord() {
		return gridRecord;
	}

	public void setGridRecord(TerminalIndexedRecord gridRecord) {
		this.gridRecord = gridRecord;
	}
}
