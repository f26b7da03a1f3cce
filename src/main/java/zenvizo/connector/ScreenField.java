/*
 * Message field description that adds an integer display type to MsgField; the type is appended to
 * the inherited text form, as type=0 for a new field.
 */
package zenvizo.connector;

import zenvizo.connector.cci.MsgField;
import zenvizo.util.ClassVersion;

/**
 * Un champ d'&#233;cran de terminal : un champ de message avec ses attributs d'affichage (type).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ScreenField extends MsgField {
	private static final long serialVersionUID = 1L;

	int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return super.toString() + " type=" + type;
	}
}
