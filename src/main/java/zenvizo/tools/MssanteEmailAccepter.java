/*
 * Checks SMTP recipient addresses against a whitelist of domains loaded from an XML file.
 * acceptRcpt loads the list on first use through initialize, which downloads the file with
 * updateListBlanche if it is missing. The domains are kept in a static map that all instances
 * share. When the file is more than a day old, acceptRcpt downloads it again and rebuilds the map.
 * The type field decides whether the whitelist, a fixed set of domain suffixes, or either one
 * accepts an address.
 */
package zenvizo.tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

@ClassVersion(date="17/12/2021", reason="new")
public class MssanteEmailAccepter implements EmailAccepter
{
	private String path = "${zenvizo.base}${/}conf${/}listeblanchemssante.xml";
	private String url = "https://espacedeconfiance.mssante.fr/listeblanchemssante.xml";
	private String type = "mssante";
	/**
	 * Static state shared by every instance: once any instance has loaded the list, the others
	 * skip loading it.
	 */
	private static boolean initialized;
	private static long lastModifiedListeBlanche;
	private static final long ONE_DAY = 1000*60*60*24;
	/**
	 * A complete new map is built and swapped in by reference, so readers never see a half-filled
	 * one.
	 */
	private static volatile Map<String, String> map = new HashMap<>();
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S");

	/**
	 * Errors are printed and leave initialized false, so the next acceptRcpt call tries to load
	 * again.
	 */
	public void initialize()
	{
		if (initialized) return;
		try
		{
			File file = new File(StringUtility.parseSystemProperty(getPath()));
			if (!file.exists())
			{
				System.err.println("MssanteEmailAccepter.initialize: file not found "+file+" : update");
				// Passing false stops updateListBlanche from calling initialize again, which would
				// otherwise recurse.
				updateListBlanche(false);
			}
			file = new File(StringUtility.parseSystemProperty(getPath()));
			if (!file.exists()) return;
			if (lastModifiedListeBlanche == 0) lastModifiedListeBlanche = file.lastModified();
			DomMappedRecord record = DelegateRec.createMappedRecord();
			XmlParser parser = new XmlParser();
			parser.parse(FileContent.getContentAsString(file, "utf-8"), record, new Properties());
			record.setMetaData(new DomMetaDataImpl());
			record.getMetaData().putProperty("indent", "true");
			record.getMetaData().putProperty("tab", "2");

			// Each Domaine element's trimmed Nom becomes both the key and the value, so a repeated
			// name collapses to one entry.
			DomElement[] domains = (DomElement[]) record.get("ListeDomaines/Domaine");
			final Map<String, String> newMap = new HashMap<>();
			DomMappedRecord domain;
			String nom;
			for (int i=0; i<domains.length; i++)
			{
				domain = (DomMappedRecord) domains[i];
				nom = trim((String) domain.getFirstValue("Nom"));
				newMap.put(nom, nom);
			}
			map = newMap;
			initialized=true;
			System.err.println("/!\\ liste blanche MSSANTE loaded ("+domains.length+" domains read) /!\\");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Line feeds become spaces, while carriage returns and non-breaking spaces are removed.
	 */
	private String trim(String s)
	{
		if (s == null) return null;
		s = s.trim();
		s = StringUtility.replace(s, "\n", " ");
		s = StringUtility.replace(s, "\r", "");
		s = StringUtility.replace(s, "\u00a0", "");
		return s;
	}

	/**
	 * The download goes to a temporary file that is copied over the configured path and always
	 * deleted afterwards; with init true the map is then reloaded from the new copy.
	 */
	private void updateListBlanche(final boolean init)
	{
		File tmp=null;
		try
		{
			System.err.println("/!\\ starting downloading liste blanche =========================");
			final long t0 = System.currentTimeMillis();
			final Http http = new Http();
			File trust = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates${/}igc-sante-truststore.jks"));
			// A truststore under the base directory is used to check the server certificate when
			// present; otherwise certificate errors are ignored.
			if (trust.exists())
			{
				http.setTruststore("${zenvizo.base}${/}certificates${/}igc-sante-truststore.jks");
				http.setTrustpass("secret");
				http.setIgnoreBadCertificate(false);
			}
			else http.setIgnoreBadCertificate(true);
			http.setQuiet(true);
			http.setConfirm(false);
			http.setUrl(getUrl());
			tmp = File.createTempFile("listeblanchemssante_", ".xml");
			http.setOutputFile(tmp.getAbsolutePath());
			http.get();

			System.err.println("/!\\ liste-blanche downloaded in "+(System.currentTimeMillis()-t0)+" ms /!\\");
			File lb = new File(StringUtility.parseSystemProperty(getPath()));
			FileUtility.CopyFile(tmp, lb);
			// Refreshing this timestamp keeps acceptRcpt from downloading again for another day.
			lastModifiedListeBlanche = lb.lastModified();
			System.err.println("/!\\ liste-blanche copied in "+lb);

			if (init)
			{
				initialized = false;
				initialize();
			}
		}
		catch (Exception e)
		{
			System.err.println("updateListBlanche error");
			e.printStackTrace();
		}
		finally
		{
			if (tmp != null) tmp.delete();
		}
	}

	public String getPath(){return this.path;}
	public void setPath(final String str){this.path=str;}
	public String getUrl(){return this.url;}
	public void setUrl(final String str){this.url=str;}
	public String getType(){return this.type;}
	public void setType(final String str){this.type=str;}

	@Override
	public int acceptRcpt(final String email)
	{
		if (!initialized) initialize();
		if (StringUtility.isEmpty(email)) return SmtpConnection.ADDR_DONO;
		final int at = email.indexOf('@');
		// An "@" at position 0 or no "@" at all gives ADDR_DONO, the same result as an empty
		// address.
		if (at <= 0) return SmtpConnection.ADDR_DONO;
		final String domain = email.substring(at+1).toLowerCase().trim();
		if ("apicrypt".equals(type))
		{
			if (isApicryptDomain(domain)) return SmtpConnection.ADDR_ACCEPTED;
			else return SmtpConnection.ADDR_NO_APICRYPT_REFUSED;
		}
		final long now = System.currentTimeMillis();
		// A file last modified 25 hours ago satisfies now > lastModified + 86,400,000 ms, so the
		// list is downloaded and reloaded before the lookup.
		if (lastModifiedListeBlanche == 0 || now > (lastModifiedListeBlanche+ONE_DAY))
		{
			System.err.println("updateListBlanche because lastModifiedListeBlanche"
				+"="+sdf.format(new Date(lastModifiedListeBlanche)));
			updateListBlanche(true);
		}
		final String x = map.get(domain);
		if (x == null)
		{
			// With type "both", a domain missing from the whitelist is still accepted if it
			// matches one of the fixed suffixes.
			if ("both".equals(type) && isApicryptDomain(domain))
			return SmtpConnection.ADDR_ACCEPTED;
			else return SmtpConnection.ADDR_NO_MSS_REFUSED;
		}
		return SmtpConnection.ADDR_ACCEPTED;
	}

	private boolean isApicryptDomain(final String domain)
	{
		try
		{
			// These two domains are checked before the suffix rules because they would otherwise
			// match the apicrypt.org rule.
			if (domain.contains("interop-mssante.apicrypt.org")
			|| domain.contains("mssante.apicrypt.org")) return false;
			if (isInDomain(domain, "apicrypt.fr")
			|| isInDomain(domain, "apicrypt.org")
			|| isInDomain(domain, "intermedic.org")) return true;
			else return false;
		}
		catch (Exception e) {return false;}
	}

	/**
	 * Matches the base itself or any subdomain: "mail.apicrypt.org" matches "apicrypt.org", while
	 * "xapicrypt.org" does not.
	 */
	private static boolean isInDomain(final String domain, final String base)
	{
		return domain.equals(base) || domain.endsWith("."+base);
	}

	/**
	 * Expects the address as the first argument and prints the numeric code returned by
	 * acceptRcpt.
	 */
	public static void main(final String[] args) throws Exception
	{
		final MssanteEmailAccepter test = new MssanteEmailAccepter();
		final String email = args[0];
		System.out.println("email="+email+" : "+test.acceptRcpt(email));
	}
}
