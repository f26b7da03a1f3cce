package zenvizo.record;

import java.io.StringReader;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.transform.BaseTransformer;
import zenvizo.transform.PostProcessor;
import zenvizo.transform.Transformer;
import zenvizo.transform.TransformerDefinition;

import org.w3c.dom.Document;

/** 
  * An implementation of the Transformer based on Xslt style sheets.
  */

public class XsltTransformer implements Transformer
  {
  String stylesheet;
  TransformerDefinition definition;
  DataEngine dataEngine;

  /**
   * Not serialized; transform rebuilds it from the stylesheet string when it is null.
   */
  transient javax.xml.transform.Transformer transformer;

  /**
    * Configures this Transformer from its definition.
    * @param def the TransformerDefinition where this Transformer is registered.
    */
  @Override
  public void configure(TransformerDefinition def)
    {
    definition = def;
    Object conf = def.getConfiguration();
    // A String configuration is compiled at once, so a bad stylesheet fails configure. With
    // ConfigProperty[], errors are ignored and compilation waits for the first transform.
    if(conf instanceof String)
      {
      try
        {setStylesheet((String)conf);}
      catch(Exception x)
        {
        throw new IllegalArgumentException("Bad stylesheet!", x);
        }
      }
    else if(conf instanceof ConfigProperty[])
      {
      try
        {ConfigProperty.configure(this, (ConfigProperty[])conf, true);}
      catch(Exception e)
        {/*ignore!*/}
      }
    }

  void setStylesheet(String ss) throws TransformerConfigurationException
    {
    stylesheet = ss;
    StreamSource stylesource = new StreamSource(new StringReader(ss));
    // A new factory is obtained on each compilation, which happens only on configure or rebuild.
    TransformerFactory tFactory = TransformerFactory.newInstance();
    transformer = tFactory.newTransformer(stylesource);
    }

  /**
    * Set the DataEngine configured with the same container of this Transformer.
    * @param de The DataEngine
    */
  @Override
  public void setDataEngine(DataEngine de)
    {dataEngine = de;}
  /**
    * Get the DataEngine configured with the same container of this Transformer.
    * @return The DataEngine
    */
  public DataEngine getDataEngine()
    {return dataEngine;}

  /**
    * Execute the transformation defined by this Transformer.
    * If destination is not null, data transformed is merged into the
    * destination and returned, else a new record is created from the transformed data
    * and returned.
    *
    * @param src The record holding the data to transform.
    * @param dst The record which will hold the transformed data. It may be null.
    * @return The record holding the transformed data.
    */
  @Override
  public synchronized Object transform(Object src, Object dst)
    {
    // Synchronized because one compiled javax.xml.transform.Transformer is shared and must not be
    // used by concurrent threads.
    try
      {
      if(transformer == null)
        setStylesheet(stylesheet);
      }
    catch(Exception x)
      {
      IllegalArgumentException ilx = new IllegalArgumentException("Bad stylesheet!");
      ilx.initCause(x);
      throw ilx;
      }
    DomRecordImpl srci = (DomRecordImpl)src;
    DomRecordImpl dsti = (DomRecordImpl)dst;
    // src, and dst when given, must be DomRecordImpl.
    DOMSource domSrc = new DOMSource(srci.document);
    DOMResult domRes = new DOMResult();
    try
      {transformer.transform(domSrc, domRes);}
    catch(Exception x)
      {
      IllegalArgumentException ilx = new IllegalArgumentException("Transform error!");
      ilx.initCause(x);
      throw ilx;
      }
    // A DOMResult with no node makes the transformer create a new Document.
    Document resDoc = (Document)domRes.getNode();

    if(dst == null)
      {
      // The new record has the same kind as src and wraps the root of the result document.
      if(src instanceof DomIndexedRecordImpl)
        dsti = new DomIndexedRecordImpl(resDoc.getChildNodes().item(0));
      else
        dsti = new DomMappedRecordImpl(resDoc.getChildNodes().item(0));
      dsti.document = resDoc;
      dst = dsti;
      }
    else
      {
      // An existing destination gets the result merged according to its meta-data type rather than
      // replaced.
      DomRecordImpl.merge(dsti.document, dsti.document, resDoc, dsti.getMetaData().getType());
      }
    try
      {
      if(definition.getPostProcessor() != null && !"".equals(definition.getPostProcessor()))
        {
        // A post-processor instance is created per call and sees both the source and the
        // transformed destination. Validation runs after it.
        PostProcessor proc = (PostProcessor)Class.forName(definition.getPostProcessor()).getDeclaredConstructor().newInstance();
        proc.postProcess(srci, dst);
        }
      //validate, if validation is requested
      BaseTransformer._validate_(dst);
      return dst;
      }
    catch(IllegalArgumentException x)
      {throw x;}
    catch(Exception x)
      {
      IllegalArgumentException ilx = new IllegalArgumentException(x.toString());
      ilx.initCause(x);
      throw ilx;
      }
    }
  }
