/*
 * Applies an XSLT stylesheet with Saxon to one source XML document, writes the result to a file,
 * and then counts the elements whose local name is failed-assert in that result. Callers set the
 * source and stylesheet names (and optionally an output name), call doTransform, and then call
 * getErrorsCount. getErrorsCount reads the file whose path doTransform left in outputFileName, so
 * it only works after doTransform has run. doTransform finds the stylesheet on disk or on the
 * classpath, compiles it, and passes it to processFile, which runs the transformer into a
 * serializer. Every failure in doTransform goes through quit, which throws a RuntimeException.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import zenvizo.record.XmlUtility;
import zenvizo.util.FileContent;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.TerminationException;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.trans.CommandLineOptions;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.LicenseException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SchematronValidator {

    /**
     * Created anew on each doTransform call; getConfiguration and newTransformer depend on it
     * having been set there.
     */
    protected Processor processor;
    protected XsltCompiler compiler;
    /**
     * Passed to CommandLineOptions.loadDocuments when the source document is loaded.
     */
    protected boolean useURLs = false;
    String sourceParserName = null;
    boolean schemaAware = false;


    String sourceFileName = null;
    String styleFileName = null;
    String outputFileName = null;
    /**
     * Both fields are cleared at the start of doTransform and filled only by getErrorsCount, so
     * they stay null until a count has been taken.
     */
    String report;
    String[] errors;
    /**
     * When true, getErrorsCount deletes the output file after reading it. A temporary report is
     * removed this way, while a file the caller named is kept.
     */
    boolean doDelete = true;

    public void setSourceFileName(String val) { sourceFileName = val;}
    public void setStyleFileName(String val) { styleFileName = val; }
    /**
     * Naming an output file turns off deletion, so the report stays on disk.
     */
    public void setOutputFileName(String val) { outputFileName = val; doDelete = false; }


    public String getReport() { return report; }
    public String[] getErrors() { return errors; }

/**
 * Main method: entry point when run from the command line
 * @param args list of command-line arguments.
 */

    public static void main(String[] args) throws Exception {

        SchematronValidator sv = new SchematronValidator();

        // Expects the source at args[0] and the stylesheet at args[1]; with fewer than two
        // arguments this throws ArrayIndexOutOfBoundsException.
        sv.setSourceFileName(args[0]);
        sv.setStyleFileName(args[1]);
        if(args.length > 2) {
            sv.setOutputFileName(args[2]);
        }
        sv.doTransform();
        // The returned count is dropped; the call prints the count and each failure to standard
        // error.
        sv.getErrorsCount();
    }

/**
 * Perform the transformation.
 *
 */

public void doTransform() {
    // Reset first, so results from an earlier run are not left behind if this one fails.
    report = null;
    errors = null;

    File outputFile = null;
    TraceListener traceListener = null;
    CommandLineOptions options = new CommandLineOptions();

    // Passing true asks Saxon for a licensed configuration; schema awareness for XSLT is switched
    // off just below.
    processor = new Processor(true);

    Configuration config = processor.getUnderlyingConfiguration();
    config.setVersionWarning(true);

    try {
        CompilerInfo defaultCompilerInfo = config.getDefaultXsltCompilerInfo();

        defaultCompilerInfo.setSchemaAware(false);
    } catch (Exception err) {
        err.printStackTrace();
        quit(err.getMessage(), 2);
    }
    config = processor.getUnderlyingConfiguration();

    try {

        compiler = processor.newXsltCompiler();
        Logger traceDestination = config.getLogger();
        List<Source> sources = new ArrayList<Source>();
        if (sourceFileName != null) {
            // If no source name was set, sources stays empty and processFile is later given a null
            // source.
            CommandLineOptions.loadDocuments(sourceFileName, useURLs, processor, false, sources);
        }

        if (outputFileName != null) {
            outputFile = new File(outputFileName);
            if (outputFile.isDirectory()) {
                quit("Output is a directory, but input is not", 2);
            }
        } else {
            // Builds the temporary report name from the source's base name up to its first dot.
            // For example, "orders.v2.xml" becomes "orders" and then the prefix "rep_orders". A
            // null sourceFileName makes this throw, and the generic catch below reports it.
            String sfn = new File(sourceFileName).getName();
            int dot = sfn.indexOf('.');
            if(dot != -1) {
                sfn = sfn.substring(0, dot);
            }
            String rfn = "rep_" + sfn;
            // The "rep_" prefix keeps the prefix at three characters or more, as createTempFile
            // requires. The absolute path goes into outputFileName so that getErrorsCount can read
            // the file.
            outputFile = File.createTempFile("rep_" + sfn, "xml");
            outputFileName = outputFile.getAbsolutePath();
        }

        // A stylesheet argument can expand to several names. Each one is resolved below, but only
        // the first resulting source is compiled.
        List<String> styleFileNames = CommandLineOptions.buildStylesheetFileList(config, styleFileName);

        List<Source> stylesheetSources = new ArrayList<Source>();
        XsltExecutable sheet = null;
        if (styleFileNames.size() == 0) {
            quit("No stylesheet file supplied", 2);
        }

        XMLReader styleParser = null;
        for(String sn : styleFileNames) {
            // Overwrites the field, so after the loop styleFileName holds the last name in the
            // list.
            styleFileName = sn;
            File sheetFile = new File(styleFileName);
            Source styleSource;

            // A name that is not an existing file is looked up as a classpath resource. Such a
            // stream source carries no system id, unlike the file case, which uses the file's URI.
            if (!sheetFile.exists()) {
                ClassLoader cl = this.getClass().getClassLoader();
                InputStream in = cl.getResourceAsStream(styleFileName);
                if (in == null) {
                    quit("URIResolver for stylesheet " + styleFileName + " can't be loaded from file or classPath", 2);
                }
                styleSource = new StreamSource(in);
            } else {
                styleSource = new StreamSource(sheetFile.toURI().toString());
            }
            if (styleSource == null) {
                quit("Stylesheet source " + sheetFile + " can't be created ", 2);
            }
            stylesheetSources.add(styleSource);
        }

        Source styleSource = stylesheetSources.get(0);

        sheet = compiler.compile(styleSource);

            // Only the first loaded document is transformed; with no documents, the transformer
            // gets a null source.
            Source source = (sources == null || sources.isEmpty() ? null : sources.get(0));
            processFile(source, sheet, outputFile, options, traceDestination);

    } catch (TerminationException err) {
        quit(err.getMessage(), 1);
    } catch (SaxonApiException err) {
        quit(err.getMessage(), 2);
    } catch (TransformerException err) {
        quit("Transformation failed: " + err.getMessage(), 2);
    } catch (javax.xml.transform.TransformerFactoryConfigurationError err) {
        quit("Transformation failed: " + err.getMessage(), 2);
    } catch (LicenseException err) {
        quit("Transformation failed: " +  err.getMessage(), 2);
    } catch (Exception err) {
        err.printStackTrace();
        quit("Fatal error during transformation: " + err.getClass().getName() + ": " + (err.getMessage() == null ? " (no message)" : err.getMessage()), 2);
    }
}

    protected Configuration getConfiguration() {
         return processor.getUnderlyingConfiguration();
    }

/**
 * Reports an error and aborts by throwing a RuntimeException.
 * @param message error message to be output
 * @param code error code (not used)
 */

    protected void quit(String message, int code) {
        // Prints the message, then always throws, so control never returns to the caller after
        // quit.
        System.err.println(message);

        throw new RuntimeException(message);
    }


    /**
     * Loads a fresh transformer from the compiled sheet, copies in any parameters held by options,
     * and sends trace-function output to the configuration's logger.
     */
    protected XsltTransformer newTransformer(XsltExecutable sheet, CommandLineOptions options, Logger traceDestination) throws SaxonApiException {
        final XsltTransformer transformer = sheet.load();

        options.setParams(processor, new CommandLineOptions.ParamSetter () {
            public void setParam(QName qName, XdmValue value) {
                transformer.setParameter(qName, value);
            }
        });

        transformer.setTraceFunctionDestination(traceDestination);
        return transformer;
    }

/**

 * @param source    The source whose system id is used
 * @return a string representing the file name without the path
 */

    private static String getLocalFileName(Source source) {
        try {
            // Strips the URI path up to its last '/'. For example, "file:/data/in/a.xml" gives
            // "/data/in/a.xml", then "data/in/a.xml", then "in/a.xml", and finally "a.xml". A
            // malformed system id becomes an IllegalArgumentException.
            String path = new URI(source.getSystemId()).getPath();
            while (true) {
                int sep = path.indexOf('/');
                if (sep < 0) {
                    return path;
                }
                path = path.substring(sep + 1);
            }
        } catch (URISyntaxException err) {
            throw new IllegalArgumentException(err.getMessage());
        }
    }

    private void processFile(Source source, XsltExecutable sheet, File outputFile, CommandLineOptions options, Logger traceDestination)
            throws SaxonApiException {

        XsltTransformer transformer = newTransformer(sheet, options, traceDestination);

        // With no output file the result goes to standard output; otherwise it is serialized to
        // the file, which getErrorsCount reads back later.
        Serializer serializer = (outputFile == null ? processor.newSerializer(System.out) : processor.newSerializer(outputFile));
        options.setSerializationParams(serializer);
        transformer.setDestination(serializer);
        transformer.setSource(source);
        transformer.transform();
    }

    // Counts the failed-assert elements of the report and keeps them in errors
    public int getErrorsCount() {

        int count = 0;
        String xml = null;
        try {
            // Reads the entire report as UTF-8 text; an I/O failure is rethrown as
            // IllegalArgumentException.
            xml = FileContent.getContentAsString(outputFileName, "UTF-8");
        } catch (IOException x) {
            throw new IllegalArgumentException(x.toString(), x);
        }
        Node node;
        try {
            SimpleXmlParser parser = new SimpleXmlParser();

            Document doc = parser.parse(xml);
            node = doc.getDocumentElement();

        } catch (SAXException x) {
            throw new IllegalArgumentException(x.toString(), x);
        }

        XPath xpath = XPathFactory.newInstance().newXPath();

        String xmlns = node.getNamespaceURI();
        // Matches on local-name() so failed-assert elements are found whatever namespace or prefix
        // the report uses.
        String path = "//*[local-name() = \"failed-assert\"]";

        if(xmlns != null && xmlns.length() > 0 && path.indexOf(":") == -1) {

            String s = node.getPrefix() == null? "j" : node.getPrefix();
        }
        try {
            Object ret = xpath.evaluate( path, node, XPathConstants.NODESET);
            // report is set only here, from the same text that was parsed.
            if(ret != null) {
                report = xml;
                NodeList nl = (NodeList) ret;
                count = nl.getLength();
                System.err.println("SchematronValidator.getErrorsCount(): count errors " + count);
                errors = new String[count];
                for(int i = 0; i < count; i++) {
                    // Each match is serialized back to an XML string with XmlUtility, so callers
                    // get the full failed-assert element text.
                    errors[i] = XmlUtility.toXml(nl.item(i));
                    System.err.println(errors[i]);
                }
            }
        } catch(XPathExpressionException x) {
            throw new IllegalArgumentException(x.toString(), x);
        }
        // Runs only after a successful parse and count; an exception above leaves the file in
        // place.
        if(doDelete) {
            (new File(outputFileName)).delete();
        }

        return count;
    }


}
