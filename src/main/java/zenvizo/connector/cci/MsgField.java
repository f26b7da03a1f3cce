/*
 * Serializable, cloneable description of one message field, used as the element type of
 * MsgMetaData's field list. The defaults describe a String field with no fixed position or length,
 * padded with spaces and justified left.
 */
package zenvizo.connector.cci;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * La description d'un champ de message : nom, type Java, position et longueur (-1 : non fix&#233;es),
 * caract&#232;re de remplissage et cadrage (0 : &#224; gauche, sinon &#224; droite).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class MsgField implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	String name;
	String javaType = "java.lang.String";
	int position = -1;
	int length = -1;
	char padding = ' ';
	int justify;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJavaType() {
		return javaType;
	}

	/** Un nom simple de classe de java.lang (String, Integer...) est compl&#233;t&#233; : java.lang.String. */
	public void setJavaType(String javaType) {
		// Only a bare capitalized word gets the prefix: Integer becomes java.lang.Integer, while
		// java.math.BigDecimal, int and null are stored unchanged.
		this.javaType = (javaType != null && javaType.matches("[A-Z][A-Za-z]*")) ? "java.lang." + javaType : javaType;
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

	public int getJustify() {
		return justify;
	}

	public void setJustify(int justify) {
		this.justify = justify;
	}

	@Override
	public Object clone() {
		try {
			// Every field is a primitive or a String, so the shallow copy made by Object.clone is
			// independent of its source. The exception cannot arise because the class implements
			// Cloneable.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return name + " " + javaType + " pos=" + position + " len=" + length + " pad='" + padding + "' justify="
				+ justify;
	}
}
