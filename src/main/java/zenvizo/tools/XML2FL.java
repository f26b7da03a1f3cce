package zenvizo.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import zenvizo.adt.mq.adapter.ZenvizoMessageKey;
import zenvizo.connector.DelegateCon;
import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.convert.AsciiIso88591;
import zenvizo.connector.data.MessageQualifier;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.Updater;
import zenvizo.record.XmlAssembler;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

/**
 * Generator of Fixed Length record from xml content
 * <table summary="">
 * <tr><th>option</th><th>description</th><th>default</th></tr>
 * <tr><td>-c</td><td> the command line command view, rec, xml, create</td></tr>
 * <tr><td>-f</td><td> the input file  </td></tr>
 * <tr><td>-n</td><td> the record name  </td></tr>
 * <tr><td>-g</td><td> the messageGroupName [recordkey]  </td></tr>
 * <tr><td>-length</td><td>attribute to identify the length  </td><td>length</td></tr>
 * <tr><td>-type</td><td>attribute to identify the type  </td><td>type</td></tr>
 * <tr><td>-padding</td><td>attribute to identify the padding  </td><td>padding</td></tr>
 * <tr><td>-align</td><td>attribute to identify the align </td><td>align</td></tr>
 * <tr><td>-d</td><td> the debug mode  </td><td>off</td></tr>
 * <tr><td>-extractor</td><td> the name of the extractor class </td><td>"zenvizo.convert.FixedLengthExtractor"</td></tr>
 * <tr><td>-formatter</td><td> the name of the formater class </td><td>"zenvizo.convert.FixedLengthFormatter"</td></tr>
 * <tr><td>-xpath</td><td> the xpath to the element to create format </td><td>none</td></tr>
 * </table>
 *
 */
public class XML2FL {

	/**
	 * Fields hold the command-line settings; type stays 1 because no option changes it, and
	 * create() copies it into the record metadata.
	 */
	boolean debug;
	int type = 1;
	String extractor = "zenvizo.convert.FixedLengthExtractor";
	String formatter = "zenvizo.convert.FixedLengthFormatter";
	String lengthAttr = "length";
	String typeAttr = "type";
	String paddingAttr = "padding";
	String alignAttr = "align";
	String xpath = null;

	/**
	 * main sample
	 * @param args a string array
	 * @throws Exception if error occured
	 */
	public static void main(String args[]) throws Exception {
		String cmd = null;
		String file = null;
		String params = null;
		String groupName = null;
		XML2FL gen = new XML2FL();
		for (int i = 0; i < args.length; i++) {
			// Each valued option is taken only when another argument follows it, so a trailing
			// "-n" is silently dropped; unknown arguments are ignored.
			if ("-c".equals(args[i]) && i < args.length - 1) {
				cmd = args[++i];
			} else if ("-f".equals(args[i]) && i < args.length - 1) {
				file = args[++i];
			} else if ("-n".equals(args[i]) && i < args.length - 1) {
				params = args[++i];
			} else if ("-g".equals(args[i]) && i < args.length - 1) {
				groupName = args[++i];
			} else if ("-length".equals(args[i]) && i < args.length - 1) {
				gen.lengthAttr = args[++i];
			} else if ("-type".equals(args[i]) && i < args.length - 1) {
				gen.typeAttr = args[++i];
			} else if ("-padding".equals(args[i]) && i < args.length - 1) {
				gen.paddingAttr = args[++i];
			} else if ("-align".equals(args[i]) && i < args.length - 1) {
				gen.alignAttr = args[++i];
			} else if ("-xpath".equals(args[i]) && i < args.length - 1) {
				gen.xpath = args[++i];
				// The value "-" clears the xpath, so create() uses the whole document instead of a
				// sub-element.
				if ("-".equals(gen.xpath)) {
					gen.xpath = null;
				}
			} else if ("-d".equals(args[i])) {
				gen.debug = true;
			} else if ("-extractor".equals(args[i]) && i < args.length - 1) {
				gen.extractor = args[++i];
			} else if ("-formatter".equals(args[i]) && i < args.length - 1) {
				gen.formatter = args[++i];
			}
		}
		// A missing or unknown -c does nothing; every command needs -f, since new File(null)
		// throws NullPointerException.
		if ("view".equals(cmd)) {
			/* here file is the serialized instance of MessageQualifier */
			gen.view(new File(file));
		} else if ("rec".equals(cmd)) {
			gen.viewRecord(new File(file), groupName);
		} else if ("create".equals(cmd)) {
			gen.create(params, groupName, new File(file));
		} else if ("xml".equals(cmd)) {
			gen.xml(new File(file));
		}
	}

	/**
     * Create a jar from the xml description
     * groupName.jar
     *     groupName/recordname.ser : object the instance of MessageQualifier
	 *     groupName/KEY_groupName.ser : object the instance of ZenvizoMessageKey
	 * @param recordName a string
	 * @param groupName a string
	 * @param file a file
	 * @throws Exception if error occured
	 */
	public void create(String recordName, String groupName, File file) throws Exception {
		DomMappedRecordImpl record = (DomMappedRecordImpl) DelegateRec.createMappedRecord();
		new XmlParser().parse(FileContent.getContent(file), record, new Properties());
		DomIndexedRecord xml = record.getIndexedRecord();
		if (xpath != null && xpath.length() > 0) {
			// Only the first match of the xpath is used; an empty match array fails at de[0].
			DomElement[] de = (DomElement[]) record.get(xpath);
			xml = ((DomMappedRecordImpl) de[0]).getIndexedRecord();
		}
		MessageIndexedRecord mir = DelegateCon.createMessageIndexedRecord();
		mir.setRecordName(recordName);
		mir.getMetaData().setRecordKey(groupName);
		mir.getMetaData().setType(type);
		mir.getMetaData().setExtractor(extractor);
		mir.getMetaData().setFormatter(formatter);
		mir.getMetaData().setPadding(' ');
		mir.getMetaData().setPosition(0);
		MessageQualifier mq = new MessageQualifier();
		mq.setRecord(mir);
		mq.setEnable(true);
		ArrayList<MessageQualifier> list = new ArrayList<MessageQualifier>();
		list.add(mq);
		// Fields are laid out in the order of the child elements, so reordering the XML changes
		// every field position.
		populate(mir, xml, list);

		ZenvizoMessageKey jmk = new ZenvizoMessageKey(groupName);
		jmk.setEnable(true);
		// The timestamped directory keeps concurrent runs from sharing files; its path is handed
		// to the jar step as the base directory.
		File tmpdir = new File("tmp_" + System.currentTimeMillis());
		tmpdir.mkdirs();
		File grp = new File(tmpdir, groupName);
		grp.mkdirs();
		ArrayList<String> fileList = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			File output = new File(grp,  list.get(i).getRecord().getRecordName() + ".ser");
			// deleteOnExit still removes the written files if an exception skips the directory
			// removal below.
			output.deleteOnExit();
			Serialization.writeObject(list.get(i), output);
			fileList.add(output.getAbsolutePath());
		}
		// Records and the key share one folder, so a record named KEY_<group> or two records with
		// the same name overwrite each other.
		File keyFile = new File(grp, "KEY_" + groupName + ".ser");
		keyFile.deleteOnExit();
		Serialization.writeObject(jmk, keyFile);
		fileList.add(keyFile.getAbsolutePath());
		JarUtility.CreateJar(groupName + ".jar", fileList, tmpdir.getAbsolutePath());
		FileUtility.RemoveDirectory(tmpdir, false, true);
		if (debug) {
			System.out.println(mq.display());
		}
	}

    /**
	 * @param mir the message indexed record
	 * @param xml  the dom indexed record
	 * @param list a MessageQualifier arraylist
	 * @throws Exception if error occured
	 */
	private void populate(MessageIndexedRecord mir, DomIndexedRecord xml, ArrayList<MessageQualifier> list)
	throws Exception {
		AsciiIso88591 ascii = new AsciiIso88591();
		int offset = 0;
		int j = 1;
		for (int i = 0; i < xml.size(); i++) {
			DomElement de = (DomElement) xml.get(i);
			String name = de.getElementName();
			MsgField fld = mir.getMetaData().addField();
			// One null value per field keeps the record's value count in step with its metadata
			// fields.
			mir.add(null);
			String type = de.getAttribute(typeAttr);
			String padding = de.getAttribute(paddingAttr);
			fld.setJustify("right".equalsIgnoreCase(de.getAttribute(alignAttr)) ? 1 : 0);
			fld.setJavaType(StringUtility.isEmpty(type) ? "String" : type);
			fld.setPadding(StringUtility.isEmpty(padding) ? ' ' : padding.charAt(0));
			fld.setName(name);
			{
				// Position is the sum of the earlier lengths: lengths 3, 5 and 2 give positions 0,
				// 3 and 8 and a record length of 10.
				fld.setPosition(offset);
			}

			String length = de.getAttribute(lengthAttr);
			// Every child needs the length attribute (renamed with -length); a missing or
			// non-numeric value throws here, before any file is written.
			int len = Integer.parseInt(length);
			fld.setLength(len);
			offset += len;
		}
		mir.getMetaData().setLength(offset);
	}

    /**
     * view the serialized file
     * @param file the file
     * @throws Exception if error occured
     */
    public void view(File file) throws Exception{
        MessageQualifier mq = (MessageQualifier)Serialization.readObject(file);
        System.out.println(mq.display());
    }

    /**
     * view the serialized file
     * @param file the file
     * @param groupName the groupname
     * @throws Exception if a read error occurs
     */
    public void viewRecord(File file,String groupName) throws Exception{
        MessageQualifier mq = (MessageQualifier)Serialization.readObject(file);
        // The record is updated against the group name before printing, so the output shows its
        // class after the update.
        mq = Updater.update(mq, groupName);
        System.out.println(mq.getRecord().getClass().getName());
        System.out.println(mq.getRecord());
    }

	/**
     * view the xml file as a dom record
	 * @param file the file name
	 * @throws Exception if a read error occur
	 */
	public void xml(File file) throws Exception {
		XmlParser parser = new XmlParser();
		DomIndexedRecord xml =
			DelegateRec.createIndexedRecord();
		Properties p = new Properties();
		parser.parse(FileContent.getContent(file),xml,p);
		viewXml(xml);
	  }

	/**
	 * @param xml an indexed records
	 */
	private void viewXml(DomIndexedRecord xml) {
		// Fresh metadata is set so the assembler indents with a tab of 2, whatever metadata the
		// parser left.
		xml.setMetaData(new DomMetaDataImpl());
		xml.getMetaData().putProperty("indent","true");
		xml.getMetaData().putProperty("tab","2");
		XmlAssembler ass = new XmlAssembler();
		String xmlStr = (String)ass.assemble(xml,null,null);
		System.out.println(xmlStr);
	  }

}
