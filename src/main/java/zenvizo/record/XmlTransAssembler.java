/*
 * Writes the record through an identity Transformer into a string, with a UTF-8 declaration and
 * two-space indentation. Any failure is wrapped in IllegalArgumentException with the original
 * exception kept as its cause.
 */
package zenvizo.record;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.util.ClassVersion;

/**
 * &#201;crit un enregistrement DOM en XML indent&#233; par un Transformer JAXP (d&#233;claration XML en
 * UTF-8, espaces de noms conserv&#233;s).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class XmlTransAssembler implements RecordAssembler {

	@Override
	public Object assemble(DomRecord record, Properties props, Object container) throws IllegalArgumentException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter out = new StringWriter();
			// DelegateRec.getRaw supplies the node to serialize, and the StringWriter collects the
			// whole output in memory.
			t.transform(new DOMSource(DelegateRec.getRaw(record)), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException(e.toString(), e);
		}
	}
}
