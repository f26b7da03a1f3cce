/*
 * Renders a PDF into one raster image file. transform loads the document from a BlobContainer,
 * byte array, File, path String or AttachmentBean (an object array input is reduced to its first
 * element), opens an output stream on a target of one of the same kinds except byte array, renders
 * pages at 300 DPI in RGB and writes the result through ImageIOUtil in the configured format. A
 * document with more than one page has its pages stacked vertically by append: all of them, or
 * those chosen by the pages string. format, pages and debug come from the setters, from configure
 * or from main's command line, and must be set before transform runs.
 */
package zenvizo.transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import zenvizo.jms.AttachmentBean;
import zenvizo.process.BlobContainer;
import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

/**
 * PDF -> Image (jpg, tif, gif, png) transformer
 */
      
@ClassVersion(date="30/03/2023", reason="new")
public class Pdf2ImageTransformer implements Transformer
{
    /**
     * Format name handed to ImageIOUtil.writeImage; main also uses it as the extension of the
     * default output file name.
     */
    String format="jpg";
	/**
	 * One-based page selection such as "5,6,7-9,12", read only when the document has more than one
	 * page; null or empty selects every page.
	 */
	String pages;
	boolean debug;
	
	public Object transform(Object input, Object output)
	{
		if (input==null)
		{
			if (debug)
			{
				System.err.println("Pdf2ImageTransformer : input object is null - nothing to do ;-)");
			}
			return null;
		}
		
		if (input.getClass().isArray())
		{
			Object[] values=(Object[])input;
			input=values[0];
		}
		
		if (debug)
		{
			System.err.println("Pdf2ImageTransformer : input object is "+input.getClass().getName()+" - output object is "+(output==null?"null":output.getClass().getName()));
		}
		
		PDDocument document=null;
		try
		{
			// construction du document pdf
			// on doit gerer : BlobContainer interne (depots ged), String et File, byte[] et AttachmentBean (stream)
			
			if(input instanceof BlobContainer)
			{
				((BlobContainer)input).fromStorage();
				if (debug)
				{
					System.err.println("Pdf2TxtTransformer : pdf read from file '"+((BlobContainer)input).getAbsoluteFile()+"' (BlobContainer)");
				}
				try
				{
					document=PDDocument.load(new File(((BlobContainer)input).getAbsoluteFile()));
				}catch(IOException e){throw new RuntimeException("can't read file "+((BlobContainer)input).getAbsoluteFile(), e);}
			}
			else if (input instanceof byte[])
			{
				document=PDDocument.load(new ByteArrayInputStream((byte[])input));
			}
			else if(input instanceof File)
			{
				if (debug)
				{
					System.err.println("Pdf2ImageTransformer : pdf read from file '"+((File)input).getAbsolutePath()+"' (File)");
				}
				try
				{
					document=PDDocument.load((File)input);
				}catch(IOException e){throw new RuntimeException(e);}
			}
			else if(input instanceof String)
			{
				if (debug)
				{
					System.err.println("Pdf2ImageTransformer : pdf read from file '"+input+"' (String)");
				}
				document=PDDocument.load(new File((String)input));
			}
			else if(input instanceof AttachmentBean)
			{
				if (debug)
				{
					System.err.println("Pdf2ImageTransformer : pdf read from file '"+((AttachmentBean)input).getFile().getAbsolutePath()+"' (AttachmentBean)");
				}
				document=PDDocument.load(((AttachmentBean)input).getFile());
			}
			else
			{
				throw new IllegalArgumentException("Pdf2ImageTransformer : '"+input.getClass().getName()+"' input message not supported");
			}
			
			// sortie de l'image :  on doit gerer : BlobContainer interne (depots ged), String et File, AttachmentBean
			FileOutputStream fos=null;
			// The output stream is opened before any page is rendered, so the target file is
			// created or truncated even if rendering later fails.
			if(output instanceof BlobContainer)
			{
				((BlobContainer)output).fromStorage();
				if (debug)
				{
					System.err.println("Pdf2ImageTransformer : jpg will be written into file '"+((BlobContainer)output).getAbsoluteFile()+"' (BlobContainer)");
				}
				fos=new FileOutputStream(new File(((BlobContainer)output).getAbsoluteFile()));
			}
			else if(output instanceof File)
			{
				if (debug)
				{
					System.err.println("Pdf2ImageTransformer : jpg will be written into file '"+((File)output).getAbsolutePath()+"' (File)");
				}
				fos=new FileOutputStream((File)output);
			}
			else if(output instanceof String)
			{
				if (debug)
				{
					System.err.println("Pdf2ImageTransformer : jpg will be written into file '"+output+"' (String)");
				}
				fos=new FileOutputStream(new File((String)output));
			}
			else if(output instanceof AttachmentBean)
			{
				if (debug)
				{
					System.err.println("Pdf2ImageTransformer : jpg will be written into file '"+((AttachmentBean)output).getFile().getAbsolutePath()+"' (AttachmentBean)");
				}
				fos=new FileOutputStream(((AttachmentBean)output).getFile());
			}
			else
			{
				throw new IllegalArgumentException("Pdf2ImageTransformer : '"+output.getClass().getName()+"' output message not supported");
			}
			
			if (debug)
			{
				System.err.println("Pdf2ImageTransformer : pdf contains "+document.getNumberOfPages()+" pages");
			}
			PDFRenderer pdfRenderer = new PDFRenderer(document);
			// A single-page document ignores the pages setting and always renders page index 0.
			if (document.getNumberOfPages() == 1)
			{
				BufferedImage bim = pdfRenderer.renderImageWithDPI(0, 300, ImageType.RGB);
				ImageIOUtil.writeImage(bim, getFormat(), fos);
				document.close();
			}
			else
			{
				BufferedImage bim = null;
				// Trace for pages "2,4-5" on a 6-page document: "2" gives index 1, then "4-5"
				// gives indices 3 and 4, stacked in that order. Entries repeat pages if listed
				// twice, numbers below 1 clamp to the first page, and indices past the last page
				// are skipped.
				if (!StringUtility.isEmpty(pages))
				{
					// syntaxe : 5,6,7-9,12
					String[] tab=StringUtility.toArray(pages, ",", true);
					for (int i=0; i<tab.length; i++)
					{
						if (tab[i].indexOf('-')==-1)
						{
							int x=Integer.parseInt(tab[i])-1;
							if (x<0)
							{
								x=0;
							}
							if (x<document.getNumberOfPages())
							{
								if (bim==null)
								{
									bim=pdfRenderer.renderImageWithDPI(x, 300, ImageType.RGB);
								}
								else
								{
									BufferedImage bimp=pdfRenderer.renderImageWithDPI(x, 300, ImageType.RGB);
									bim=append(bim, bimp);
								}
							}
						}
						else
						{
							int sep=tab[i].indexOf('-');
							int from=Integer.parseInt(tab[i].substring(0, sep))-1;
							if (from<0)
							{
								from=0;
							}
							int to=Integer.parseInt(tab[i].substring(sep + 1))-1;
							if (to<0)
							{
								to=0;
							}
							// The loop stops at whichever comes first, the end of the document or
							// the upper bound, so "4-99" on a 6-page document renders indices 3 to
							// 5.
							for (int j=from; j<document.getNumberOfPages()&&j<=to; j++)
							{
								if (bim==null)
								{
									bim=pdfRenderer.renderImageWithDPI(j, 300, ImageType.RGB);
								}
								else
								{
									BufferedImage bimp=pdfRenderer.renderImageWithDPI(j, 300, ImageType.RGB);
									bim=append(bim, bimp);
								}
							}
						}
					}
					ImageIOUtil.writeImage(bim, getFormat(), fos);
					document.close();
				}
				else
				{
					// Without a selection every page is appended in document order, starting from
					// index 0.
					bim = pdfRenderer.renderImageWithDPI(0, 300, ImageType.RGB);
					for (int i = 1; i < document.getNumberOfPages(); i++)
					{
						BufferedImage bimp = pdfRenderer.renderImageWithDPI(i, 300, ImageType.RGB);
						bim = append(bim, bimp);
					}
					ImageIOUtil.writeImage(bim, getFormat(), fos);
					document.close();
				}
			}
			// Errors while flushing or closing are ignored so that a written image is still
			// reported as success.
			try
			{
				fos.flush();
				fos.close();
			}catch(Exception e){}
			return output;
		}
		catch (IllegalArgumentException e)
		{
			// IllegalArgumentException passes through unwrapped, which includes the
			// NumberFormatException from a malformed pages entry; every other failure is wrapped
			// in a RuntimeException below.
			throw e;
		}
		catch(Exception e)
		{
			throw new RuntimeException("Error in Pdf2ImageTransformer", e);
		}
	}
	
	/**
	 * Builds a new image each call, so the accumulated image is copied once per appended page.
	 * Width is the wider image plus 2 and height is both heights plus 2; the black fill shows as a
	 * 2-pixel band between pages and pads the narrower one. Example: 2550x3300 then 2480x3508
	 * gives 2552x6810, with the second image drawn at y=3302.
	 */
	private BufferedImage append(BufferedImage img1, BufferedImage img2)
	{
		int offset=2;
		int width=Math.max(img1.getWidth(), img2.getWidth())+offset;
		int height=img1.getHeight()+img2.getHeight()+offset;
		BufferedImage newImage=new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2=newImage.createGraphics();
		Color oldColor=g2.getColor();
		g2.setPaint(Color.BLACK);
		g2.fillRect(0, 0, width, height);
		g2.setColor(oldColor);
		g2.drawImage(img1, null, 0, 0);
		g2.drawImage(img2, null, 0, img1.getHeight()+offset);
		g2.dispose();
		return newImage;
	}
	
	
	
	
	/**
	 * Only a ConfigProperty array configuration is applied, through ConfigProperty.configure on
	 * this instance; a failure is printed and leaves the current field values in place.
	 */
	public void configure(TransformerDefinition def)
	{
		Object conf=def.getConfiguration();
		if (conf instanceof ConfigProperty[])
		{
			try
			{
				ConfigProperty.configure(this, (ConfigProperty[])conf, true);
			}catch(Exception x){x.printStackTrace();}
		}
	}

	
	/**
	 * Rendering reads and writes files and streams only, so no data engine is kept.
	 */
	public void setDataEngine(DataEngine dataEngine)
	{
	}
	
	
	public String getFormat()
	{
		return format;
	}

	
	public void setFormat(String format)
	{
		this.format = format;
	}

	
	public boolean isDebug()
	{
		return debug;
	}

	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	

	public String getPages()
	{
		return pages;
	}

	
	public void setPages(String pages)
	{
		this.pages = pages;
	}

	
	/**
	 * Command line: -pdf input, -img output, -p page selection, -f format, -d debug. A flag that
	 * needs a value is ignored when it is the last argument, and the method returns silently
	 * without -pdf.
	 */
	public static void main(String[] args) throws Exception
	{
		File pdf=null;
		File img=null;
		Pdf2ImageTransformer trans=new Pdf2ImageTransformer();
		for (int i=0; i<args.length; i++)
		{
			if ("-pdf".equals(args[i]) && i<args.length-1)
			{
				pdf=new File(args[++i]);
			}
			else if ("-img".equals(args[i]) && i<args.length-1)
			{
				img=new File(args[++i]);
			}
			else if ("-p".equals(args[i]) && i<args.length-1)
			{
				trans.setPages(args[++i]);
			}
			else if ("-f".equals(args[i]) && i<args.length-1)
			{
				trans.setFormat(args[++i]);
			}
			else if ("-d".equals(args[i]))
			{
				trans.setDebug(true);
			}

		}
		if (pdf==null)
		{
			return;
		}
		// The default output name replaces everything after the last dot with the format, in the
		// PDF's directory: "report.pdf" with format "png" gives "report.png", and "notes" gives
		// "notes.png". Requiring dot>0 keeps a leading dot, so ".scan" becomes ".scan.png".
		if (img==null)
		{
			String n=pdf.getName();
			int dot=n.lastIndexOf('.');
			if (dot>0)
			{
				n=n.substring(0, dot+1);
			}
			else
			{
				n+=".";
			}
			n+=trans.getFormat();
			if (pdf.getParentFile()!=null)
			{
				img=new File(pdf.getParentFile(), n);
			}
			else
			{
				img=new File(n);
			}
		}
		trans.transform(pdf, img);
		System.out.println("pdf file "+pdf.getAbsolutePath()+" converted into "+trans.getFormat()+" format in file "+img.getAbsolutePath());
	}
}
