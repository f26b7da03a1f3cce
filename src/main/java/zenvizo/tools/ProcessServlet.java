/*
 * Takes a POSTed payload and hands it to a separate process, either as a file dropped into an
 * input directory or as a JMS message, then optionally waits for a matching response file and
 * streams that back. init reads the directories, name patterns, queue and timing settings once.
 * setDynamicConfig refreshes onAck and debug from DynamicConfigProperties at the start of each
 * request and each error reply. execute runs the request in this order: authenticate, spool the
 * body to a temp file, offer it to the processed hook, name the input file, deliver it, poll for
 * the output file, and apply the onAck action. Subclasses hook in through processed,
 * computeInputFileName and processResponseFile.
 */
package zenvizo.tools;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import zenvizo.jms.Delegate;
import zenvizo.jms.gw.AbstractServlet;
import zenvizo.util.AuthenticationServlet;
import zenvizo.util.Base64Coder;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

import org.apache.log4j.MDC;

@ClassVersion(date={"26/04/2022", "30/05/2022"},
              reason={"jmsQueue", "controlFile"})
public class ProcessServlet extends AbstractServlet
{
    // Bean name handed to BeanProperties and cast to SshAuthentication; it is tried only after
    // checkAuthorized has refused the request.
    protected String altAuth;
    protected String inputDir;
    protected String inputName;
    // Extension for an empty marker file created next to the input file in file mode; it may be
    // given with or without a leading dot.
    protected String controlFile;
    // When false, the request is answered at once with responseContent and no output file is
    // awaited.
    protected boolean waitResponse = true;
    protected String outputDir;
    protected String outputName;
    // Number of one-second polls for the output file, so roughly the maximum wait in seconds.
    protected int timeout = 30;
    protected String responseContentType;
    // Fixed body written, using the platform default charset, when waitResponse is false; an empty
    // value gives an empty 200 reply.
    protected String responseContent;
    // Init-parameter value of onAck, used whenever the dynamic property
    // tools.process-servlet.on-ack is empty.
    protected String defaultOnAck;
    // Effective acknowledgement action for the response file, recomputed by setDynamicConfig:
    // "delete", "move <dir>", "gzmove <dir>" or "zip <pattern>".
    protected String onAck;
    private String jmsQueue;
    // Selects the JMS body type by case-insensitive name; empty means TextMessage.
    private String messageType;
    // Charset for decoding the body into a TextMessage; empty uses the platform default.
    private String charset;
    // Port placed in the local RMI URL used to reach the queue factory.
    private int rmiPort = 1099;
    
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        altAuth = config.getInitParameter("altAuth");
        inputDir = config.getInitParameter("inputDir");
        inputName = config.getInitParameter("inputName");
        controlFile = config.getInitParameter("controlFile");
        outputDir = config.getInitParameter("outputDir");
        outputName = config.getInitParameter("outputName");
        // A missing or non-numeric timeout makes parseInt throw, and the default of 30 stays in
        // place.
        try
        {
            timeout = Integer.parseInt(config.getInitParameter("timeout"));
        }
        catch (Exception ex) {}
        // Only a non-empty value overrides the default true; Boolean.parseBoolean turns anything
        // other than "true" (any case) into false.
        try
        {
            if (!StringUtility.isEmpty(config.getInitParameter("waitResponse")))
                waitResponse = Boolean.parseBoolean(config.getInitParameter("waitResponse"));
        }
        catch (Exception ex) {}
        responseContentType = config.getInitParameter("responseContentType");
        responseContent = config.getInitParameter("responseContent");
        defaultOnAck = config.getInitParameter("onAck");
        jmsQueue = config.getInitParameter("jmsQueue");
        messageType = config.getInitParameter("messageType");
        charset = config.getInitParameter("charset");
        // As with timeout, a bad or absent rmiPort keeps 1099.
        try
        {
            rmiPort = Integer.parseInt(config.getInitParameter("rmiPort"));
        }
        catch (Exception ex) {}
    }

    // Called per request so that edits to the dynamic properties take effect without
    // reinitialising the servlet.
    protected void setDynamicConfig() 
    {
        // A non-empty dynamic on-ack wins; otherwise the init value is restored, so clearing the
        // property reverts to the configured behaviour.
        if (!StringUtility.isEmpty(DynamicConfigProperties.getProperty("tools.process-servlet.on-ack")))
            onAck = DynamicConfigProperties.getProperty("tools.process-servlet.on-ack");
        else
            onAck = defaultOnAck;
        // Debug is changed only when the property exists, so an absent property leaves the
        // inherited debug setting untouched.
        if (DynamicConfigProperties.getProperty("tools.process-servlet.debug")!=null)
            debug = "true".equals(DynamicConfigProperties.getProperty("tools.process-servlet.debug"));
    }
    
    // GET and every other method except POST are answered with 405 through sendError; only doPost
    // reaches execute.
    public void doGet(HttpServletRequest request, 
                      HttpServletResponse response) throws IOException, ServletException
    {
        sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method GET Not Supported");
    }
	
    public void doPut(HttpServletRequest request, 
                      HttpServletResponse response) throws IOException, ServletException
    {
        sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method PUT Not Supported");
    }
    
    public void doDelete(HttpServletRequest request, 
                         HttpServletResponse response) throws IOException, ServletException
    {
        sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method DELETE Not Supported");
    }
    
    public void doHead(HttpServletRequest request, 
                       HttpServletResponse response) throws IOException, ServletException
    {
        sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method HEAD Not Supported");
    }
    
    public void doOptions(HttpServletRequest request,
                          HttpServletResponse response) throws IOException, ServletException
    {
        sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method OPTIONS Not Supported");
    }
    
    public void doTrace(HttpServletRequest request,
                        HttpServletResponse response) throws IOException, ServletException
    {
        sendError(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, servletName + " : Method TRACE Not Supported");
    }

    // Answers true for every request, regardless of its content.
    protected boolean allowsClientDebug(HttpServletRequest request)
    {
        return true;
    }

    public void doPost(HttpServletRequest request, 
                       HttpServletResponse response) throws IOException, ServletException
    { 
        // Request, response and method are stored in the inherited fields before execute runs, so
        // inherited helpers can read them.
        this.request = request;
        this.response = response;
        this.requestMethod = "post";

        if (debug) 
            System.err.println("doPost " + servletName);
        // A null JsonObject is passed; execute never reads its req parameter.
        execute(request, response, null);
    }

    // Runs the whole exchange. Any exception after setDynamicConfig is turned by the final catch
    // into a JSON 500 reply, so callers only see exceptions thrown while writing that reply.
    private void execute(HttpServletRequest request, 
                         HttpServletResponse response,
                         JsonObject req) throws IOException, ServletException
    {
        setDynamicConfig();
        try
        {
            // With log4j active, the Basic user name and the client IP are put into the MDC so
            // that log lines of this thread carry them.
            if (log4j != null)
            {
                String auth = request.getHeader("authorization");
                if (!StringUtility.isEmpty(auth) && auth.startsWith("Basic "))
                {
                    try
                    {
                        // The six characters of "Basic " are skipped before decoding; decoding or
                        // format errors are ignored, so logging never blocks the request.
                        auth = Base64Coder.decode(auth.substring(6));
                        int sep = auth.indexOf(':');
                        // sep > 0 requires a non-empty user name before the colon; for "alice:pw"
                        // the MDC gets "alice".
                        if (sep > 0)
                            MDC.put("userName", auth.substring(0, sep));
                    }
                    catch (Exception ex) {} // ignore
                }
                MDC.put("remoteIp", request.getRemoteAddr());
            }
            String username = request.getRemoteUser();
            String ipaddr = request.getRemoteAddr();
            HttpSession session = request.getSession(false);
            // Failed standard authorization leads to one of three outcomes: a JSON 401 when no
            // header was sent, an altAuth attempt when altAuth is set, or a direct refusal.
            if (!checkAuthorized(request, session, response))
            {
                String authorization = getHeader(request, "authorization");
                // With no credentials at all and dontSend403OnAuthError set, the reply is HTTP 200
                // with Code 401 in the JSON body.
                if (StringUtility.isEmpty(authorization) && dontSend403OnAuthError)
                {
                    responseError(response, HttpServletResponse.SC_OK, HttpServletResponse.SC_UNAUTHORIZED, "FAILED", "Authentication missing");
                    return;
                }
                if (!StringUtility.isEmpty(altAuth))
                {
                    try
                    {
                        String password = null;
                        // Without Basic credentials the user name stays request.getRemoteUser()
                        // and the password stays null, and both go to the authenticator as they
                        // are.
                        if (authorization != null && authorization.startsWith("Basic "))
                        {
                            String s = Base64Coder.decode(authorization.substring(6));
                            int sep = s.indexOf(':');
                            if (sep > 0)
                            {
                                username = s.substring(0, sep);
                                password = s.substring(sep + 1);
                            }
                        }
                        if (debug)
                            System.err.println("==> Servlet " + servletName + " trying auth from " + altAuth + " using username=" + username +
                                               " password=" + StringUtility.hidePassword(password) +
                                               " ipaddr=" + ipaddr);

                        // The bean is looked up on every failed request; a lookup, cast or
                        // authenticate failure lands in the catch below and is handled like a
                        // refusal.
                        SshAuthentication sshAuthentication = (SshAuthentication)BeanProperties.GetInitializedObject(altAuth);
                        boolean b = sshAuthentication.authenticate(username, password, ipaddr);
                        if (debug)
                            System.err.println("==> Servlet " + servletName + " altAuth returns " + b);
                        // On true, control falls through to payload handling as if checkAuthorized
                        // had succeeded.
                        if (!b)
                        {
                            if (debug)
                                System.err.println("==> Servlet " + servletName + " not authorized");
                            if (dontSend403OnAuthError)
                            {
                                // The header must equal "application/json" exactly;
                                // "application/json; charset=utf-8" gets the sendError form of the
                                // 403.
                                if (!"application/json".equals(request.getHeader("content-type")))
                                     sendError(response, HttpServletResponse.SC_FORBIDDEN, servletName + " : Forbidden");
                                else responseError(response, HttpServletResponse.SC_OK, HttpServletResponse.SC_FORBIDDEN, "FAILED", "Forbidden");
                            }
                            return;
                        }
                    }
                    catch (Exception ex)
                    {
                        if (debug)
                        {
                            System.err.println("==> Servlet " + servletName + " not authorized");
                            ex.printStackTrace();
                        }
                        if (dontSend403OnAuthError)
                        {
                            if (!"application/json".equals(request.getHeader("content-type")))
                                 sendError(response, HttpServletResponse.SC_FORBIDDEN, servletName + " : Forbidden");
                            else responseError(response, HttpServletResponse.SC_OK, HttpServletResponse.SC_FORBIDDEN, "FAILED", "Forbidden");
                        }
                        return;
                    }
                }
                else
                {
                    if (debug)
                        System.err.println("==> Servlet " + servletName + " not authorized");
                    if (dontSend403OnAuthError)
                    {
                        if (!"application/json".equals(request.getHeader("content-type")))
                             sendError(response, HttpServletResponse.SC_FORBIDDEN, servletName + " : Forbidden");
                        else responseError(response, HttpServletResponse.SC_OK, HttpServletResponse.SC_FORBIDDEN, "FAILED", "Forbidden");
                    }
                    return;
                }
            }
            
            // The content type is set early so that it also applies to the streamed output file
            // and the fixed responseContent.
            if (!StringUtility.isEmpty(responseContentType))
                response.setContentType(responseContentType);

            // The body is always spooled to a temp file first, so hooks and both delivery modes
            // read a complete, re-readable copy.
            File tmp = File.createTempFile("http_", ".data");
            FileOutputStream fos = new FileOutputStream(tmp);
            byte[] buf = new byte[4096];
            int l;
            // Reading stops at the first read returning 0 or -1, so an empty body gives a 0-byte
            // temp file.
            while ((l = request.getInputStream().read(buf)) > 0)
                fos.write(buf, 0, l);
            fos.flush();
            fos.close();
            if (debug)
                System.err.println("==> Servlet " + servletName + ": payload saved in file " + tmp + " (" + tmp.length() + " bytes)");

            // A subclass returning true has already written the response; nothing further,
            // including temp-file cleanup, runs here.
            if (processed(tmp, response))
                return;
            
            // inputDir goes through parseSystemProperty before use, and the directory is created
            // if absent, even in JMS mode, where it is used only for naming.
            File dir = new File(StringUtility.parseSystemProperty(inputDir));
            if (!dir.exists())
                dir.mkdirs();

            // The default hook returns null, so the name comes from the X-Zenvizo-FileName header,
            // then inputName, then a generated input_*.data file.
            File infile = computeInputFileName(tmp, dir, inputName);
            if (infile == null)
            {
                String header = request.getHeader("X-Zenvizo-FileName");
                if (!StringUtility.isEmpty(header))
                {
                    // A '*' after the first character splits a temp-file pattern: "in_*.xml"
                    // becomes createTempFile("in_", ".xml", dir), which creates a unique empty
                    // file. A prefix shorter than three characters makes createTempFile throw,
                    // giving a 500.
                    int star = header.indexOf('*');
                    // With no star, or a star in first position, the header is treated as a plain
                    // name and must resolve inside dir.
                    if (star > 0)
                        infile = File.createTempFile(header.substring(0, star), header.substring(star+1), dir);
                    else
                        infile = resolveInDirectory(dir, header);
                }
                else if (!StringUtility.isEmpty(inputName))
                {
                    // inputName uses the same '*' convention; without a star it names a fixed file
                    // in dir, which successive requests share.
                    int star = inputName.indexOf('*');
                    if (star > 0)
                        infile = File.createTempFile(inputName.substring(0, star), inputName.substring(star+1), dir);
                    else
                        infile = new File(dir, inputName);
                }
                else
                    infile = File.createTempFile("input_", ".data", dir);
            }

            // Setting tools.process-servlet.disable-jms to "true" forces file mode even when
            // jmsQueue is configured.
            String queueName = jmsQueue;
            if ("true".equals(DynamicConfigProperties.getProperty("tools.process-servlet.disable-jms")))
                queueName = null;

            if (!StringUtility.isEmpty(queueName))
            {
                String url = "rmi://localhost:" + rmiPort + "/jeefs/";
                QueueConnectionFactory fac = Delegate.createFSQueueConnectionFactory(url + "FSQueueSession");
                QueueConnection connection = fac.createQueueConnection();
                try
                {
                // Non-transacted session with client acknowledgement; the connection is closed in
                // the finally block whether or not the send succeeds.
                QueueSession session1 = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
                Queue queue = session1.createQueue(jmsQueue);
                QueueSender sender = session1.createSender(queue);
                Message message = null;
                // l2 counts payload bytes for the debug log only; it stays 0 for ObjectMessage.
                int l2 = 0;
                byte[] bb = new byte[4096];
                InputStream iis = new FileInputStream(tmp);
                // TextMessage buffers the whole body in memory because setText needs a single
                // String.
                if (StringUtility.isEmpty(messageType) || "TextMessage".equalsIgnoreCase(messageType))
                {
                    message = session1.createTextMessage();
                    // Set your text message content
                    // read contents
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((l = iis.read(bb, 0, 4096)) > 0)
                    {
                        l2 += l;
                        baos.write(bb, 0, l);
                    }
                    String content;
                    if (!StringUtility.isEmpty(charset))
                        content = new String(baos.toByteArray(), charset);
                    else
                        content = new String(baos.toByteArray());
                    // set contents
                    ((TextMessage)message).setText(content);
                }
                else if ("BytesMessage".equalsIgnoreCase(messageType))
                {
                    // Bytes are copied in 4096-byte chunks; an empty payload gets a zero-length
                    // write.
                    message = session1.createBytesMessage();
                    // Set your bytes message content
                    // read contents
                    while ((l = iis.read(bb, 0, 4096)) > 0)
                    {
                        l2 += l;
                        ((BytesMessage)message).writeBytes(bb, 0, l);
                    }
                    if (l2 == 0)
                        ((BytesMessage)message).writeBytes(bb, 0, 0);
                }
                else if ("StreamMessage".equalsIgnoreCase(messageType))
                {
                    message = session1.createStreamMessage();
                    // Set your stream message content
                    // read contents
                    while ((l = iis.read(bb, 0, 4096)) > 0)
                    {
                        l2 += l;
                        ((StreamMessage)message).writeBytes(bb, 0, l);
                    }
                    if (l2 == 0)
                        ((StreamMessage)message).writeBytes(bb, 0, 0);
                }
                else if ("ObjectMessage".equalsIgnoreCase(messageType))
                {
                    // The temp file must hold a Java-serialized object; a filter rejection or
                    // malformed stream throws and ends in a 500 reply.
                    message = session1.createObjectMessage();
                    // Set your object message content
                    ObjectInputStream in = new ObjectInputStream(iis);
                    // the body comes from the client: only classes of the JDK's java.base are read
                    in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.base/*;!*"));
                    Object obj = in.readObject();
                    ((ObjectMessage)message).setObject((Serializable)obj);
                    in.close();
                }
                iis.close();
                // The consumer receives the chosen input file name as the FileName property; in
                // JMS mode the payload itself travels only in the message.
                message.setStringProperty("FileName", infile.getName());
                sender.send(message);
                if (debug)
                    System.err.println("==> Servlet " + servletName + ": content (" + l2 + " bytes) sent to '" + jmsQueue+ 
                                       "' queue with FileName '" + infile.getName() + "' - waitResponse=" + waitResponse);
                }
                finally
                {
                    // Closing the connection also releases the session and sender created from it.
                    connection.close();
                }
            }
            else
            {
                // In file mode the payload is copied to infile; a null return is only reported as
                // "KO" in the debug log and does not stop the request.
                File ret = FileUtility.CopyFile(tmp, infile, true);
                if (!StringUtility.isEmpty(controlFile))
                {
                    // The control name replaces the last extension: infile "order.xml" with
                    // controlFile "ok" or ".ok" gives "order.ok".
                    String ctrl = infile.getName();
                    // dot > 0 keeps names such as ".data" whole, so ".data" with "ok" gives
                    // ".data.ok".
                    int dot = ctrl.lastIndexOf('.');
                    if (dot > 0)
                        ctrl = ctrl.substring(0, dot);
                    if (controlFile.startsWith("."))
                        ctrl = ctrl + controlFile;
                    else
                        ctrl = ctrl + "." + controlFile;
                    // The marker is created after the copy, so a watcher that waits for it finds
                    // the input file already complete.
                    File c = new File(infile.getParentFile(), ctrl);
                    // createNewFile returns false when the marker already exists, which is
                    // reported only in the debug log.
                    boolean b = c.createNewFile();
                    if (debug)
                        System.err.println("==> Servlet " + servletName + ": ctrl file " + c + " " + (b?"created":"can't be created"));
                }
                if (debug)
                    System.err.println("==> Servlet " + servletName + ": temp file copied in " + infile + " (" + (ret!=null?"OK":"KO") + ") - waitResponse=" + waitResponse);
            }
            // The temp copy is kept only when tools.process-servlet.keep-file is "true".
            if (!"true".equals(DynamicConfigProperties.getProperty("tools.process-servlet.keep-file")))
                tmp.delete();

            if (waitResponse)
            {
                // The output directory is resolved and created on every waiting request, just as
                // the input directory is.
                dir = new File(StringUtility.parseSystemProperty(outputDir));
                if (!dir.exists())
                    dir.mkdirs();

                File outfile;
                // outputName is a template: %f is the full input name, %n the name before the last
                // dot and %e the extension. For "order.xml" and "%n.out" the result is
                // "order.out".
                if (!StringUtility.isEmpty(outputName))
                {
                    String fn = outputName;
                    fn = fn.replace("%f", infile.getName());
                    // %n and %e are replaced only when the name has a dot past its first
                    // character; otherwise they stay as literal text in the name.
                    if (infile.getName().lastIndexOf('.') > 0)
                    {
                        int dot = infile.getName().lastIndexOf('.');
                        String n = infile.getName().substring(0, dot);
                        String e = infile.getName().substring(dot + 1);
                        fn = fn.replace("%n", n);
                        fn = fn.replace("%e", e);
                    }
                    // With no outputName, the output file is expected under the same name as the
                    // input file.
                    outfile = new File(dir, fn);
                }
                else
                    outfile = new File(dir, infile.getName());

                if (debug)
                    System.err.println("==> Servlet " + servletName + ": waiting " + timeout + " seconds for file " + outfile);
                // t0 is used only to report elapsed time in the debug messages.
                long t0 = System.currentTimeMillis();
                // The file is checked before each sleep, so it is found at the latest about one
                // second after it appears; timeout 0 means a single check with no wait.
                for (int i=0; i<timeout && !outfile.exists(); i++)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception ex) { ex.printStackTrace(); }
                }
                // The file's presence is the only readiness signal, so a producer must create it
                // complete, for example by rename, or a partial file may be streamed.
                if (outfile.exists())
                {
                    response.setStatus(HttpServletResponse.SC_OK);
                    // Subclasses may rewrite or inspect the output file here, before it is
                    // streamed; the default does nothing.
                    processResponseFile(outfile);
                    if (debug)
                        System.err.println("==> Servlet " + servletName + ": response file " + outfile + " processed in " + (System.currentTimeMillis() - t0) + " ms");
                    // The body is copied with the same 4096-byte buffer used for the upload.
                    FileInputStream fis = new FileInputStream(outfile);
                    while ((l = fis.read(buf)) > 0)
                        response.getOutputStream().write(buf, 0, l);
                    fis.close();

                    // Every onAck action runs after the body has been written, so its failures are
                    // only logged and never change the reply.
                    try
                    {
                        if (!StringUtility.isEmpty(onAck))
                        {
                            // An unrecognised onAck value leaves the output file where it is.
                            if ("delete".equalsIgnoreCase(onAck))
                            {
                                boolean b = outfile.delete();
                                if (debug)
                                    System.err.println("==> Servlet " + servletName + ": response file " + outfile + " deleted : " + b);
                            }
                            else if (onAck.startsWith("move "))
                            {
                                // "move <dir>" copies the file into dir, which is created if
                                // missing, and then deletes the original; the five characters of
                                // "move " are skipped.
                                dir = new File(StringUtility.parseSystemProperty(onAck.substring(5)));
                                if (!dir.exists())
                                    dir.mkdirs();
                                File f = FileUtility.CopyFile(outfile, dir);
                                outfile.delete();
                                if (debug)
                                    System.err.println("==> Servlet " + servletName + ": response file " + outfile.getName() + " moved in  " + f);
                            }
                            else if (onAck.startsWith("gzmove "))
                            {
                                // "gzmove <dir>" writes <name>.gz into dir and deletes the
                                // original.
                                dir = new File(StringUtility.parseSystemProperty(onAck.substring(7)));
                                if (!dir.exists())
                                    dir.mkdirs();
                                // For "result.xml" the archive is "result.xml.gz" in the target
                                // directory.
                                File f = new File(dir, outfile.getName() + ".gz");
                                ZipUtility.Gzip(outfile, f);
                                outfile.delete();
                                if (debug)
                                    System.err.println("==> Servlet " + servletName + ": response file " + outfile.getName() + " gzipped-moved in  " + f);
                            }
                            else if (onAck.startsWith("zip "))
                            {
                                // "zip <pattern>" adds the output file to the archive named by the
                                // pattern and leaves the file itself in place.
                                String filename = outfile.getName();
                                String extension = "";
                                // The extension is split at the last dot; with no dot, %n is the
                                // whole name and %e is empty.
                                int dot = filename.lastIndexOf('.');
                                if (dot != -1)
                                    filename = filename.substring(0, dot);
                                if (dot != -1)
                                    extension = outfile.getName().substring(dot + 1);
                                String zip = onAck.substring(4);
                                int pos;
                                // Each loop replaces every occurrence; %f is substituted first
                                // with the full name.
                                while ((pos = zip.indexOf("%f")) != -1)
                                    zip = zip.substring(0, pos) + outfile.getName() + zip.substring(pos + 2);
                                while ((pos = zip.indexOf("%n")) != -1)
                                    zip = zip.substring(0, pos) + filename + zip.substring(pos + 2);
                                while ((pos = zip.indexOf("%e")) != -1)
                                    zip = zip.substring(0, pos) + extension + zip.substring(pos + 2);
                                // %d[fmt] becomes the current date formatted with
                                // SimpleDateFormat: "/arch/%d[yyyyMM]/%n.zip" gives a folder per
                                // month. A missing ']' stops the substitution and leaves the text
                                // as written.
                                while ((pos = zip.indexOf("%d[")) != -1)
                                {
                                    int pos2 = zip.indexOf("]", pos);
                                    // The break leaves any remaining "%d[" in the name; an invalid
                                    // format makes SimpleDateFormat throw, which the catch below
                                    // absorbs.
                                    if (pos2 == -1)
                                        break;
                                    String df = zip.substring(pos + 3, pos2);
                                    SimpleDateFormat sdf = new SimpleDateFormat(df);
                                    String date = sdf.format(new Date());
                                    zip = zip.substring(0, pos) + date + zip.substring(pos2 + 1);
                                }
                                // The finished pattern also passes through parseSystemProperty,
                                // and missing parent folders are created before the archive is
                                // opened.
                                File zf = new File(StringUtility.parseSystemProperty(zip));
                                if (zf.getParentFile() != null && !zf.getParentFile().exists())
                                    zf.getParentFile().mkdirs();
                                ZipUtility.AddToZip(outfile, outfile.getName(), zf, false);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // onAck errors are visible only with debug enabled.
                        if (debug)
                        {
                            System.err.println("==> Servlet " + servletName + ": error onAck '" + onAck + "' :");
                            ex.printStackTrace();
                        }
                    }
                }
                else
                {
                    // A missing output file after all polls gives HTTP 404 with Code 404 and
                    // message "timeout".
                    if (debug)
                        System.err.println("==> Servlet " + servletName + ": response file " + outfile + " not found in " + (System.currentTimeMillis() - t0) + " ms");
                    // The input file or queue message has already been delivered, so the producer
                    // may still create the output file later.
                    responseError(response, HttpServletResponse.SC_NOT_FOUND, HttpServletResponse.SC_NOT_FOUND, "FAILED", "timeout");
                }
            }
            else
            {
                // Without waiting, success means only that the payload was delivered.
                response.setStatus(HttpServletResponse.SC_OK);
                if (!StringUtility.isEmpty(responseContent))
                    response.getOutputStream().write(responseContent.getBytes());
            }
        }
        catch (Exception ex)
        {
            if (debug)
            {
                System.err.println("==> Servlet " + servletName + ": ERROR");
                ex.printStackTrace();
            }
            // Package prefixes are trimmed from the message: "java.io.IOException: Invalid file
            // name: x" becomes "IOException: Invalid file name: x".
            String msg = StringUtility.toAscii(ex.toString());
            // Only java.lang. and java.io. prefixes are removed; other exception names keep their
            // full package.
            if (msg.startsWith("java.lang."))
                msg = msg.substring(10);
            else if (msg.startsWith("java.io."))
                msg = msg.substring(8);
            // A bare RuntimeException is reduced to its text: "java.lang.RuntimeException: boom"
            // ends as "boom".
            if (msg.startsWith("RuntimeException: "))
                msg = msg.substring(18);
            
            // Both the HTTP status and the JSON Code are 500 for every exception reaching this
            // catch.
            responseError(response, 
                          HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                          HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                          "FAILED", 
                          msg);
        }
    }

    // Hook called with the spooled payload; the default returns false, so normal delivery always
    // happens.
    protected boolean processed(File data, HttpServletResponse response) throws IOException
    {
        return false;
    }

    // Both paths are made canonical, which resolves ".." and symbolic links, and the result must
    // lie under dir. For "../etc/x" the check fails and an IOException gives a 500 reply.
    private static File resolveInDirectory(File dir, String name) throws IOException
    {
        File base = dir.getCanonicalFile();
        File f = new File(base, name).getCanonicalFile();
        // The trailing separator stops a sibling such as "/data/in2" from matching the base
        // "/data/in".
        String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        // A name that resolves to dir itself also fails, because its path lacks the trailing
        // separator.
        if (!f.getPath().startsWith(prefix))
            throw new IOException("Invalid file name: " + name);
        return f;
    }

    // Returning null lets execute fall back to header, inputName or generated naming; a non-null
    // file is used as given.
    protected File computeInputFileName(File data, File dir, String inputName) throws IOException
    {
        return null;
    }

    // Empty by default; called after the output file is found and before it is streamed.
    protected void processResponseFile(File outfile) throws IOException
    {        
    }

    // Writes {"Message":...,"Status":...,"Code":...}; httpCode is the HTTP status and code the
    // value in the body, so they may differ, as with 200 and 401.
    protected void responseError(HttpServletResponse response, int httpCode, int code, String status, String message)
        throws IOException
    {
        // Refreshes the dynamic settings because this is also reachable from subclasses, outside
        // execute.
        setDynamicConfig();
        
        // The writer is taken before the status is set; a response already committed through
        // getOutputStream would make getWriter throw.
        PrintWriter out = response.getWriter();
        response.setStatus(httpCode);
        if (!StringUtility.isEmpty(responseContentType))
            response.setContentType(responseContentType);
        // Minimal formatting keeps the reply on a single JSON line.
        JsonObject json = new JsonObject();
        json.add("Message", message);
        json.add("Status", status);
        json.add("Code", code);
        out.println(json.toString(WriterConfig.MINIMAL));
        out.flush();
    }

    // Name lookup for the OAuth authorizer case when the inherited auth flag is false; every other
    // case defers to the parent.
    protected String getUsername(HttpServletRequest request)
    {
        // The authorizer class name must match exactly for this branch to run.
        if (!auth && "zenvizo.util.OAuthServletAuthorizer".equals(getAuthClass()))
        {
            String authorization = request.getHeader("authorization");
            // The seven characters of "Bearer " are skipped and the token is exchanged through
            // AuthenticationServlet for a "user:password" string.
            if (authorization != null && authorization.startsWith("Bearer "))
            {
                String bearer = authorization.substring(7);
                AuthenticationServlet as = new AuthenticationServlet();
                String up = as.getAuth(bearer);
                // The user name is the text before the first colon; a null lookup falls through to
                // the parent.
                if (up != null)
                    return up.substring(0, up.indexOf(':'));
            }
            else if (authorization != null && authorization.startsWith("Basic "))
            {
                // Basic credentials are decoded directly, and a user name is returned only when it
                // is non-empty.
                String s = Base64Coder.decode(authorization.substring(6));
                int sep = s.indexOf(':');
                if (sep > 0)
                    return s.substring(0, sep);
            }
        }

        // Reached when neither header form produced a name or when the OAuth branch does not
        // apply.
        return super.getUsername(request);
    }

}
