/*
 * Builds an A4 PDF with iText from settings held in its fields, set either from code or through
 * main's command line. main turns the -o, -mini, -t, -p and -image options into setter calls, then
 * generate writes to the output file. generate picks one of three layouts. mini prints a fixed
 * greeting only, and a non-empty text prints that text only. Otherwise it prints a centred French
 * title, a line with the current time and the host's IP address, a numbered list of the params,
 * and the image if set.
 */
package zenvizo.util;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PDFGenerator {
   Image image;
   boolean mini;
   String text;
   ArrayList<String> params = new ArrayList<String>();
   public static void main(String []args) throws Exception 
   {
      // Output defaults to DOC_generated.pdf in the working directory. An option that needs a
      // value is ignored when it is the last argument, unknown arguments are skipped, and -p may
      // repeat to add several params.
      String outFile = "DOC_generated.pdf";
      PDFGenerator gen = new PDFGenerator();
      for( int i=0; i<args.length; i++ )
      {
         if( "-o".equals(args[i]) && i<args.length-1 )
         {
            outFile = args[++i];
         }
         else if( "-mini".equals(args[i]) )
         {
            gen.setMini(true);
         }
         else if( "-t".equals(args[i]) && i<args.length-1 )
         {
            gen.setText(args[++i]);
         }
         else if( "-p".equals(args[i]) && i<args.length-1 )
         {
            gen.addParam(args[++i]);
         }
         else if( "-image".equals(args[i]) && i<args.length-1 )
         {
            gen.setImage(args[++i]);
         }
      }
      gen.generate( new FileOutputStream(outFile) );
   }

   public Image getImage() {
      return image;
   }

   public void setImage(Image image) {
      this.image = image;
   }

   /**
    * The path goes through StringUtility.parseSystemProperty before iText loads the image, so
    * loading errors surface here rather than in generate.
    */
   public void setImage(String path) throws Exception {
      image = Image.getInstance(StringUtility.parseSystemProperty(path));
   }

   public boolean isMini() {
      return mini;
   }

   public void setMini(boolean mini) {
      this.mini = mini;
   }


   public String getText() {
      return text;
   }

   public void setText(String text) {
      this.text = text;
   }

   public ArrayList<String> getParams() {
      return params;
   }

   /**
    * Stores the given list itself, so later changes made through either reference are seen by
    * generate.
    */
   public void setParams(ArrayList<String> params) {
      this.params = params;
   }
   
   public void addParam(String param) {
      params.add(param);
   }


   public void generate(OutputStream out) throws Exception
   {
      // PdfWriter.getInstance ties the document to out and must run before open. close finishes
      // the PDF, so an exception thrown before it leaves the output incomplete.
      Document document = new Document(PageSize.A4);
      PdfWriter.getInstance(document, out);
      document.open();
      Font font = FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL);
      // mini takes precedence over text, params and image, which are then ignored.
      if( mini )
      {
         document.add(new Chunk("Bonjour"));
      }
      else
      {
         if( !StringUtility.isEmpty(text) )
         {
            document.add(new Chunk(text));
         }
         else
         {
            Font bigBold = FontFactory.getFont(FontFactory.HELVETICA, 16, Font.BOLD);
            Paragraph p = new Paragraph("Generation de PDF de test", bigBold);
            p.setAlignment (Paragraph.ALIGN_CENTER);
            p.setSpacingAfter(20);
            document.add(p);
      
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      
            p = new Paragraph("", font);
            p.add( new Chunk("Ceci est un document de test g\u00e9n\u00e9r\u00e9 automatiquement") );
            p.add( new Chunk("le "+sdf.format(new Date())) );
            // getLocalHost may throw UnknownHostException, which propagates out of generate.
            p.add( new Chunk(" sur la machine "+InetAddress.getLocalHost().getHostAddress()) );
            if( params.size()>0 )
            {
               p.add( new Chunk(" avec les param\u00e8tres :\n\n") );
               // A numbered list with a 20-point indent for the numbers; each param becomes one
               // item in the 12-point Helvetica font.
               List list = new List(true, 20);
               for( int i=0; i<params.size(); i++ )
               {
                  ListItem listItem = new ListItem();
                  Phrase ph = new Phrase("", font);
                  ph.add( new Chunk(params.get(i)) );
                  listItem.add(ph);
                  list.add(listItem);
               }
               p.add(list);
            }
            p.setSpacingAfter(10);
            document.add(p);
            // The image is added only in the default layout, after the paragraph.
            if( image != null ) document.add( image );
         }         
      }
      document.close();
   }
}
