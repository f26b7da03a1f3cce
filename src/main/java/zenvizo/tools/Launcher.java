/*
 * Shows a tiny undecorated window and a progress bar while a server process starts in the
 * background, then reports success or failure in a message box. The constructor parses the
 * options, builds the command array, and creates the frame, the ServerLauncher and a progress bar
 * driven by a 50 ms Timer through a ProgressContext. runJob starts the launcher and polls it for
 * completion; finalizeJob shows a message chosen by hasSucceeded and exits when doExit is set.
 * Resource strings have %s replaced by the product name, which -P can change.
 */
package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

import zenvizo.ui.BackgroundImagePanel;
import zenvizo.ui.ProgressContext;
import zenvizo.ui.ProgressThread;
import zenvizo.ui.util.IconResourceLoader;
import zenvizo.ui.util.ResourceLoader;
import zenvizo.ui.util.UIFactory;

public class Launcher extends ProgressThread
{
  private static ResourceBundle rsc=
    ResourceBundle.getBundle("zenvizo.tools.resources.Resources",
      Locale.getDefault());

  // outils pour les ressources et les icones
  public static ResourceLoader resLoader=new ResourceLoader(rsc,false);
  public static IconResourceLoader iconLoader=new IconResourceLoader(rsc);
  static
  {
    iconLoader.setImagePath("zenvizo/tools/resources/");
  }

  zenvizo.install.ServerLauncher serverLauncher;
  JFrame frame;

  /**
   * Static, so a -P value given to one Launcher changes the product name substituted by every
   * later getResourceString call.
   */
  static String product="Zenvizo";
  Timer timer;
  /**
   * title and operation are resource keys rather than display text: title heads the window and
   * message box, and operation names the success message.
   */
  String title="starting";
  String operation="started";
  boolean doExit;

  public static void main(String[] args)
  {
    try
    {
      // A failure to set the look and feel is ignored and the default one stays in use.
      UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
    }
    catch(Exception ee)
    {
    }
    Launcher launcher=new Launcher(args);
    launcher.start();
  }

  public Launcher(String[] args)
  {
    this(args,true);
  }

  /**
   * Options are -c command, -p one extra argument (repeatable, order kept), -P product name, -t
   * title key, -o success message key and -d debug; an option that needs a value is ignored when
   * it is the last argument.
   */
  public Launcher(String[] args,boolean doExit)
  {
    String command=null;
    boolean debug=false;
    this.doExit=doExit;
    ArrayList<String> params=new ArrayList<String>();
    for(int i=0;i<args.length;i++)
    {
      if("-c".equals(args[i]) && i<args.length-1)
      {
        command=args[++i];
      }
      else if("-p".equals(args[i]) && i<args.length-1)
      {
        params.add(args[++i]);
      }
      else if("-P".equals(args[i]) && i<args.length-1)
      {
        product=args[++i];
      }
      else if("-t".equals(args[i]) && i<args.length-1)
      {
        title=args[++i];
      }
      else if("-o".equals(args[i]) && i<args.length-1)
      {
        operation=args[++i];
      }
      else if("-d".equals(args[i]))
      {
        debug=true;
      }
    }
    if(command!=null)
    {
      File cmd=new File(command);
      // A relative command is resolved against ${zenvizo.home}/bin when that property is set.
      // Without -c, the first element of cmd is null.
      if(!cmd.isAbsolute() && System.getProperty("zenvizo.home")!=null)
      {
        StringBuffer sb=new StringBuffer(System.getProperty("zenvizo.home"));
        sb.append(File.separatorChar).append("bin");
        sb.append(File.separatorChar).append(command);
        command=sb.toString();
      }
    }
    // Example: -c start.sh -p a -p b with zenvizo.home set to /opt/z gives the array
    // /opt/z/bin/start.sh, a, b on a system using / as separator.
    params.add(0,command);
    String[] cmd=params
        .toArray(new String[params.size()]);
    frame=new JFrame();
    frame.setTitle(" "+getResourceString(title)+" ");
    Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
    // The frame is 1 by 1 pixel and centred, so it serves as the owner of the progress bar and
    // message box rather than as visible content.
    frame.setSize(1,1);
    Dimension frameSize=frame.getSize();
    frame.setLocation(screenSize.width/2-frameSize.width/2,
      screenSize.height/2-frameSize.height/2);
    frame.setUndecorated(true);
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.setVisible(true);
    serverLauncher=new zenvizo.install.ServerLauncher(cmd);
    serverLauncher.setDaemon(true);
    serverLauncher.setDebug(debug);

    LaunchServerProgressBarFrame pb=
      new LaunchServerProgressBarFrame(frame,title);
    timer=new Timer(50,null);
    ProgressContext pc=new ProgressContext(this,pb,timer,true);
    timer.addActionListener(pc);
    pb.setVisible(true);
    timer.start();
  }

  public boolean runJob()
  {
    serverLauncher.start();
    // Polls once per second for up to 120 checks, so a launcher that has not finished after about
    // two minutes makes the job return false; an exception in one check is printed and still
    // counts as a check.
    for(int i=0;i<120;i++)
    {
      try
      {
        if(serverLauncher.hasFinished())
        {
          return true;
        }
        Thread.sleep(1000);
      }
      catch(Exception ee)
      {
        ee.printStackTrace();
      }
    }
    return false;
  }

  public void finalizeJob()
  {
    String[] mess=null;
    int type;
    if(hasSucceeded())
    {
      mess=new String[1];
      mess[0]=getResourceString(operation);
      type=JOptionPane.INFORMATION_MESSAGE;
    }
    else
    {
      mess=new String[3];
      mess[0]=getResourceString("failed");
      mess[1]=getResourceString("error1");
      mess[2]=getResourceString("error2");
      type=JOptionPane.ERROR_MESSAGE;
    }
    UIFactory.MessageBox(frame,getResourceString(title),mess,type);
    if(doExit)
    {
      System.exit(0);
    }
  }

  /**
   * Falls back to the key itself when the lookup returns null or throws, then replaces every %s
   * with the product name, so "%s started" becomes "X started" for product X.
   */
  public static String getResourceString(String nm)
  {
    String ret=nm;
    try
    {
      ret=resLoader.getResourceString(nm);
      if(ret==null)
      {
        System.err.println("[ "+nm+" ] = not found");
        ret=nm;
      }
    }
    catch(Exception e)
    {
      System.err.println("[ "+nm+" ] = not found");
    }
    if(ret!=null && ret.indexOf("%s")!=-1)
    {
      ret=ret.replaceAll("%s",product);
    }
    return ret;
  }

  public static ImageIcon getImageIcon(String nm)
  {
    return iconLoader.getImageIcon(nm);
  }

  /**
   * A failed icon lookup is printed and leaves the image null, and that null image is still passed
   * to the panel.
   */
  public static BackgroundImagePanel CreateBackgroundImagePanel(String nm)
  {
    Image image=null;
    try
    {
      image=getImageIcon(nm).getImage();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    BackgroundImagePanel bgp=new BackgroundImagePanel(image);
    bgp.setAnchor(SwingConstants.EAST);
    bgp.setTransparency(0.8f);
    bgp.setLayout(new BorderLayout());
    return bgp;
  }
}
