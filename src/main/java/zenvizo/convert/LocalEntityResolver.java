/*
 * Resolves a parser's external DTDs and entities without going to the network. resolveEntity
 * returns null when the system id is an existing local file, so the parser opens that file itself.
 * Otherwise it serves the last path segment of the id from the class path, trying /dtd/ first.
 * Failing both, it returns an empty document, so parsing goes on without the DTD.
 */
package zenvizo.convert;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import zenvizo.util.ClassVersion;

/**
 * R&#233;sout les DTD et entit&#233;s externes sans r&#233;seau : le fichier local d&#233;sign&#233; (&#224; c&#244;t&#233; du document),
 * sinon le m&#234;me nom dans le class path (/dtd/nom ou /nom), sinon un texte vide.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class LocalEntityResolver implements EntityResolver {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		if (systemId == null)
			return null;
		try {
			URI u = new URI(systemId);
			if ("file".equals(u.getScheme()) && new File(u).exists())
				return null;
		} catch (Exception e) {
		}
		// For a system id ending in "/x/b.dtd" the name is "b.dtd"; with no slash, lastIndexOf
		// gives -1 and the whole id is kept.
		String name = systemId.substring(systemId.lastIndexOf('/') + 1);
		InputStream in = getClass().getResourceAsStream("/dtd/" + name);
		if (in == null)
			in = getClass().getResourceAsStream("/" + name);
		InputSource source = (in == null) ? new InputSource(new StringReader("")) : new InputSource(in);
		source.setPublicId(publicId);
		source.setSystemId(systemId);
		return source;
	}
}
