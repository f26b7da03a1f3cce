/*
 * Describes a message as an ordered list of MsgField entries, where entry i describes value i of a
 * MsgIndexedRecord, plus the settings used to read and write it. Fields are appended through
 * addField, which calls the overridable newField so that a subclass chooses the field class. clone
 * duplicates the field list, so a copied record can change its fields without touching the source.
 */
package zenvizo.connector.cci;

import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.util.ClassVersion;

/**
 * Les m&#233;ta-donn&#233;es d'un message : ses champs ({@link MsgField}, dans l'ordre des valeurs), sa cl&#233;
 * (groupe), son type (1 : longueur fixe, 2 : s&#233;parateurs), les classes Extractor et Formatter qui le
 * lisent et l'&#233;crivent, ses s&#233;parateurs (un par niveau, ${nl} : fin de ligne), r&#233;p&#233;titeur,
 * &#233;chappement, guillemet, position, longueur et remplissage, et la classe Validator.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class MsgMetaData implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	ArrayList<MsgField> fields = new ArrayList<MsgField>();
	String recordKey;
	/**
	 * The default 0 matches neither documented type, so toString then omits position and length.
	 */
	int type;
	String extractor;
	String formatter;
	String[] separator;
	String repetitor;
	String escape;
	String quote;
	String validator;
	int position = -1;
	int length;
	char padding = ' ';
	boolean recognizeFields;

	/** @return le champ index */
	public Object get(int index) {
		// Throws IndexOutOfBoundsException outside 0 to size() - 1. The result is a MsgField,
		// which callers such as MessageMappedRecord cast.
		return fields.get(index);
	}

	public int size() {
		return fields.size();
	}

	/** Ajoute en fin un champ neuf et le rend. */
	public MsgField addField() {
		MsgField f = newField();
		fields.add(f);
		return f;
	}

	/**
	 * Subclasses such as ScreenMetaData override this to return their own field class; addField is
	 * its caller.
	 */
	protected MsgField newField() {
		return new MsgField();
	}

	public String getRecordKey() {
		return recordKey;
	}

	public void setRecordKey(String recordKey) {
		this.recordKey = recordKey;
	}

	/** @return la cl&#233; du message : sa recordKey */
	public String getKey() {
		return recordKey;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getExtractor() {
		return extractor;
	}

	public void setExtractor(String extractor) {
		this.extractor = extractor;
	}

	public String getFormatter() {
		return formatter;
	}

	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	public String[] getSeparator() {
		return separator;
	}

	public void setSeparator(String[] separator) {
		this.separator = separator;
	}

	/** Un seul niveau de s&#233;parateur. */
	public void setSeparator(String separator) {
		// Stores the single separator as level 0 of a one-element array.
		this.separator = new String[] { separator };
	}

	public String getRepetitor() {
		return repetitor;
	}

	public void setRepetitor(String repetitor) {
		this.repetitor = repetitor;
	}

	public String getEscape() {
		return escape;
	}

	public void setEscape(String escape) {
		this.escape = escape;
	}

	public String getQuote() {
		return quote;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public String getValidator() {
		return validator;
	}

	public void setValidator(String validator) {
		this.validator = validator;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public char getPadding() {
		return padding;
	}

	public void setPadding(char padding) {
		this.padding = padding;
	}

	public boolean isRecognizeFields() {
		return recognizeFields;
	}

	public void setRecognizeFields(boolean recognizeFields) {
		this.recognizeFields = recognizeFields;
	}

	/** @return une copie, avec ses propres champs */
	@Override
	public Object clone() {
		try {
			// Object.clone copies every scalar and reference, including the separator array, which
			// both copies then share. Only the field list is replaced, by a new list of cloned
			// fields.
			MsgMetaData md = (MsgMetaData) super.clone();
			md.fields = new ArrayList<MsgField>();
			for (MsgField f : fields)
				md.fields.add((MsgField) f.clone());
			return md;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("key=" + recordKey + " type=" + type + " extractor=" + extractor
				+ " formatter=" + formatter);
		if (separator != null)
			sb.append(" separator=").append(String.join(" ", separator));
		// Position and length appear only for type 1. With type 2 and separators ; and , the text
		// reads key=K type=2 extractor=E formatter=F separator=; ,
		if (type == 1)
			sb.append(" position=").append(position).append(" length=").append(length);
		return sb.toString();
	}
}
