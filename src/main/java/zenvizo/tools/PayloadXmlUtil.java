/*
 * Returns an example XML instance text for a compiled schema type by handing the type to the
 * XMLBeans sample generator; nothing is kept between calls.
 */
package zenvizo.tools;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.xsd2inst.SampleXmlUtil;

import zenvizo.util.ClassVersion;

/**
 * Exemple XML d'un type de sch&#233;ma, par le g&#233;n&#233;rateur d'instances d'XMLBeans.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class PayloadXmlUtil {

	/** The options are those the caller compiled with; the sample is written by XMLBeans. */
	public static String createSampleForType(SchemaType type, XmlOptions options) {
		return SampleXmlUtil.createSampleForType(type);
	}
}
