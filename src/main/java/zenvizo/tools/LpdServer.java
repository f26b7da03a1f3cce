/*
 * Runs a minimal line-printer daemon that only takes in print jobs. run() opens the server socket
 * and loops on accept. Each client whose address passes acceptIpAddress gets its own LpdThread,
 * which reads one command and picks a handler by its first byte. Only the receive-job command does
 * real work: MyCommandReceiveJob sends an ACK, reads a control file and a data file, builds a
 * PrintJob and passes it to processJob, which either delegates to a configured LpdTask class or
 * writes the data to a temporary file. Port, bind address and the authorized list are read once
 * when run() starts, so set them before.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

import org.simoes.lpd.command.CommandHandler;
import org.simoes.lpd.command.CommandPrintJob;
import org.simoes.lpd.common.Constants;
import org.simoes.lpd.common.ControlFile;
import org.simoes.lpd.common.DataFile;
import org.simoes.lpd.common.PrintJob;
import org.simoes.lpd.exception.LPDException;
import org.simoes.lpd.util.NetUtil;
import org.simoes.util.StringUtil;

/**
 * Simple LPD server that only retrieves print jobs.
 * <p>
 * No security checking is done (user + password).
 */
@ClassVersion(date="04/03/2020",reason="new")
public class LpdServer extends Thread implements LpdTask {
    
    /**
     * Cleared by stopServer(). The accept loop checks it only after accept() returns or times out,
     * so with timeout 0 (no accept limit) the loop sees it only after the next connection.
     */
    boolean running;
    private ServerSocket serverSocket;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parts of ipAuthorized split on commas when run() starts; acceptIpAddress treats null as no
     * restriction.
     */
    String [] ipAuthTab;

    /**
     * Left at 0, ServerSocket binds to any free port the system picks.
     */
    int port;
    String bindAddress;
    /**
     * In seconds; multiplied by 1000 for both the accept wait and every client socket's read
     * timeout, where 0 means wait without limit.
     */
    int timeout;
    /**
     * Comma-separated client addresses. An entry may put * in place of a dot-separated part, as in
     * 192.168.1.*, which acceptIpAddress matches part by part.
     */
    String ipAuthorized;
    boolean debug;
    /**
     * Name of an LpdTask class; when set, processJob gives each job to a new instance of it
     * instead of saving the data to a temp file.
     */
    String processClass;
    
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public String getBindAddress() {
        return bindAddress;
    }
    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }
    public int getTimeout() {
        return timeout;
    }
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    public String getIpAuthorized() {
        return ipAuthorized;
    }
    public void setIpAuthorized(String ipAuthorized) {
        this.ipAuthorized = ipAuthorized;
    }
    public boolean isDebug() {
        return debug;
    }
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    public String getProcessClass() {
        return processClass;
    }
    public void setProcessClass(String processClass) {
        this.processClass = processClass;
    }
    
    /**
     * Called on the client's LpdThread once a receive-job command has finished, so several calls
     * may run at once. With a process class set, each job gets a new instance through
     * BeanProperties, and any failure, including a class that is not an LpdTask, is only logged.
     * Otherwise the data file bytes are written to a new temp file whose path is logged. job is
     * null when receivePrintJob did not get both files; that null is passed on to the task, or
     * makes the default branch throw and log.
     */
    public void processJob(PrintJob job, String ipaddr) {
        if (!StringUtility.isEmpty(getProcessClass())) {
            try {
                LpdTask task = (LpdTask) BeanProperties.GetInitializedObject(getProcessClass());
                task.processJob(job, ipaddr);
            } catch (Exception e) {
                printDebug("error in processClass '"+getProcessClass()+"'", e);
            }
            // Returning here keeps the temp-file save from running whenever a process class is
            // set, even after it failed.
            return;
        }
        try {
            // The message is built before printDebug looks at the debug flag, so a null job throws
            // here even with debug off.
            printDebug("Processing print-job '" + job.getName() + "' from " + ipaddr + " host=" + job.getControlFile().getControlFileCommands().getHost() + " userid=" + job.getControlFile().getControlFileCommands().getUserId());
            // The name gets the lpd_ prefix and .data suffix in the default temp directory;
            // nothing in this class deletes the file afterwards.
            File file = File.createTempFile("lpd_", ".data");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(job.getDataFile().getContents());
            fos.flush();
            fos.close();                
            printDebug("job file saved in " + file.getAbsolutePath());
        } catch (Exception e) {
            printDebug("error processJob", e);
        }
    }
    
    /**
     * Binds to all interfaces when bindAddress is empty, otherwise to that address only, then
     * accepts until running is cleared. Each allowed client runs on its own LpdThread, so a slow
     * client does not hold up the accept loop. A failure before the loop, such as a port already
     * in use, ends run() with a message that is printed even with debug off.
     */
    public void run() {
        System.err.println("==> Starting LPD server on port " + getPort());
        String bound = "";
        try {
            if (StringUtility.isEmpty(getBindAddress())) {
                serverSocket = new ServerSocket(getPort());
            } else {
                // An unbound socket comes first so bind() can target one address;
                // InetSocketAddress also accepts a host name and resolves it.
                serverSocket = new ServerSocket();
                InetSocketAddress bind = new InetSocketAddress(getBindAddress(), getPort());
                serverSocket.bind(bind);
                bound = " bound on "+getBindAddress();
            }
            // Makes accept() give up with SocketTimeoutException every timeout seconds so the loop
            // can look at running; e.g. timeout 30 gives 30000 ms.
            serverSocket.setSoTimeout(getTimeout() * 1000);
            ipAuthTab = StringUtility.toArray(getIpAuthorized(), ",");
            
            System.err.println("LPD server started on port "+getPort()+bound);
            // Set only after binding succeeds; a stopServer() call made before this line is
            // overwritten, so stop the server only after it has started.
            running = true;
            
            while (running) {
                try {
                    Socket socket = serverSocket.accept();
                    // Each client socket gets the same timeout, so a client that stays silent that
                    // long makes its reads fail and its thread close the connection.
                    socket.setSoTimeout(getTimeout() * 1000);
                    boolean accepted = acceptIpAddress(socket.getInetAddress().getHostAddress());
                    if (accepted) {
                        printDebug("accepted connection from " + socket.getInetAddress().getHostAddress());
                        LpdThread lpd = new LpdThread(socket);
                        lpd.start();
                    } else {
                        printDebug("connection refused from " + socket.getInetAddress().getHostAddress());
                        // A refused client gets no reply; its socket is just closed and close
                        // errors are ignored.
                        try {
                            socket.close();
                        } catch (Exception ex) {                            
                        }
                    }                    
                }
                catch (SocketTimeoutException ste) {
                    // continue to run
                } catch (Exception e) {
                    // Any other error from accept or from setting up one client is printed and the
                    // loop goes on, so one bad connection does not stop the server.
                    e.printStackTrace();
                }
            }
            try {
                // Reached only after stopServer(); closing frees the port.
                serverSocket.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            printDebug("can't start LPD server", e);                
        }
    }
    /**
     * Check if the ipaddr is acceptable
     */
    protected boolean acceptIpAddress(String ip) {
        // No list configured, so every client passes.
        if (ipAuthTab == null) {
            return true;
        }
        if (ip.startsWith("0:0:0:0:0:0:0:1") || "127.0.0.1".equals(ip)) {
            return true;
        }
        // Entries are tried in list order and the first match wins; an exact string match needs no
        // wildcard handling.
        for (int i = 0; i < ipAuthTab.length; i++) {
            if (ipAuthTab[i].equals(ip)) {
                return true;
            }
            // See if we have a wildcard in ipAuthTab[i]
            int wildcardIndex = ipAuthTab[i].indexOf("*");
            if (wildcardIndex != -1) {
                boolean isMatch = true;
                StringTokenizer clientIpTokenizer = new StringTokenizer(ip, ".");
                StringTokenizer approvedAddressTokenizer = new StringTokenizer(ipAuthTab[i], ".");
                while (clientIpTokenizer.hasMoreTokens())
                {
                    try {
                        String clientIpToken = clientIpTokenizer.nextToken().trim();
                        String approvedAddressToken = approvedAddressTokenizer.nextToken().trim();
                        if ( !clientIpToken.equals(approvedAddressToken) && !approvedAddressToken.equals("*") ) {
                            isMatch = false;
                            break;
                        }
                    } catch (NoSuchElementException nsee) {
                        printDebug("found invalid ipAuthorized : '"+ipAuthTab[i]+"' - skipped.");
                        isMatch = false;
                        break;
                    }
                }
                // isMatch stays true only if every client part was checked without a mismatch.
                if (isMatch) {
                    return true;
                }
            }
        }
        // No entry matched, so the caller closes the connection.
        return false;
    }

    /**
     * Only clears the flag; the accept loop ends after the current accept returns or times out,
     * and then closes the server socket. Client threads already running finish on their own.
     */
    public void stopServer() {
        running = false;
    }
    /**
     * Messages pass only when debug is set; the check happens after the caller has already built
     * the text.
     */
    public void printDebug(String msg) {
        if (!debug) return;
        printDebug(msg, null);
    }
    /**
     * Prints regardless of the debug flag, so errors passed here with a throwable always show up
     * with their stack trace.
     */
    public void printDebug(String msg, Throwable t) {
        System.err.println(msg);
        if (t != null) t.printStackTrace();
    }
    
    /**
     * Serves exactly one command per connection, then closes the socket and both streams.
     */
    class LpdThread extends Thread {
        Socket socket;
        LpdThread(Socket socket) {
            this.socket = socket;
        }
        @Override
        public void run() {
            InputStream is = null;
            OutputStream os = null;
            String rcvCmd = null;
            try {
                NetUtil netUtil = new NetUtil();
                is = socket.getInputStream();
                os = socket.getOutputStream();
                
                // Reads the client's opening command; its first byte selects the LPD operation.
                byte[] command = netUtil.readCommand(is);
                rcvCmd = StringUtility.humanReadable(new String(command)).trim();
                printDebug("Command=[" + StringUtility.humanReadable(new String(command)) + "]");

                // createCommandHandler throws for an empty or unknown command; the exception is
                // caught below and only logged, and the client gets no reply.
                CommandHandler ch = createCommandHandler(command, is, os);
                if (ch != null) {
                    ch.execute();
                }
            } catch (Exception e) {
                printDebug("ERROR LpdThread.run", e);
            } finally {
                // Closing the socket also closes its streams, so the later closes have nothing
                // left to do and any IOException from them is ignored.
                if (null != socket) {
                    try {
                        socket.close();
                    }
                    catch (IOException e) {}
                }
                if (null != is) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {}
                }
                if (null != os) {
                    try {
                        os.close();
                    }
                    catch (IOException e) {}
                }
            }
        }
        // Creates a client implementation given the command byte[].
        // Also sets the streams.
        private CommandHandler createCommandHandler(byte[] command, InputStream is, OutputStream os) throws LPDException {
            CommandHandler result = null;

            // Command  =  PRINT  /  RCV-JOB  /  RPT-SHORT  /  RPT-LONG  /  RM-JOB
            //PRINT  =  %01 Printer "LF"
            //RCV-JOB  =  %02 Printer "LF"
            //RPT-SHORT  =  %03 Printer "LF"
            //RPT-LONG  =  %04 Printer "LF"
            //RM-JOB  =  %05 Printer SP Agent "LF"

            // First, turn the command into a list of Strings which is extracted from the
            // command string.
            Vector info = StringUtil.parseCommand(command);

            // parseCommand turns the raw command into a list of byte[] parts; a null or empty list
            // is rejected with an LPDException.
            if (null != info && info.size() > 0) {
                // We only care about the command [0]. Since
                // the commands are assigned as bytes, we will
                // grab the first byte.
                byte[] cmd = (byte[]) info.get(0);

                // First byte values follow the list above: 1 print, 2 receive job, 3 short report,
                // 4 long report, 5 remove. E.g. a command starting with byte 2 is handled by
                // MyCommandReceiveJob.
                if (cmd[0] == 1) {
                    printDebug("Print Job Command");
                    result = new CommandPrintJob(command, is, os);
                }
                else if (cmd[0] == 2) {
                    printDebug("Receive Job Command");
                    // The client address goes along so processJob can tell where the job came
                    // from.
                    result = new MyCommandReceiveJob(command, is, os, socket.getInetAddress().getHostAddress());
                }
                else if (cmd[0] == 3) {
                    printDebug("Report Queue State Short Command");
                    // Reports and remove share MyCommand; the label string is what tells them
                    // apart in execute.
                    result = new MyCommand(command, is, os, "short report", socket.getInetAddress().getHostAddress());                        
                }
                else if (cmd[0] == 4) {
                    printDebug("Report Queue State Long Command");
                    result = new MyCommand(command, is, os, "long report", socket.getInetAddress().getHostAddress());
                }
                else if (cmd[0] == 5) {
                    printDebug("Remove Print Job Command");
                    result = new MyCommand(command, is, os, "remove", socket.getInetAddress().getHostAddress());
                }
                else {
                    // Any other first byte ends the connection through the exception caught in
                    // run().
                    throw new LPDException("command not supported : [" + StringUtility.humanReadable(new String(cmd)) + "]");
                }
            }
            else {
                throw new LPDException("command passed in was bad : [" + StringUtility.humanReadable(new String(command)) + "]");
            }
            
            return result;
        }
    }
    
    /**
     * Handles one receive-job command: sends an ACK, reads the two file subcommands that follow,
     * and passes the resulting PrintJob to the enclosing server's processJob.
     */
    class MyCommandReceiveJob extends CommandHandler {
        /**
         * Client address, used for processJob and for error messages.
         */
        String ipaddr;

        public MyCommandReceiveJob(byte[] command, InputStream is, OutputStream os, String ipaddr) {
            super(command, is, os);
            this.ipaddr = ipaddr;
        }

        /**
         * Needs at least the command byte and a queue name; the queue name is only logged, so
         * every queue is treated the same.
         */
        public void execute() throws LPDException {
            Vector info = StringUtil.parseCommand(command);

            if (null != info && info.size() > 1) {
                // We only care about the command [0]. Since
                // the commands are assigned as bytes, we will
                // grab the first byte.
                byte[] cmd = (byte[]) info.get(0);

                // The queue name is obtained from [1].
                byte[] queue = (byte[]) info.get(1);

                String queueName = new String(queue).trim();

                // execute parses the raw command again, so the byte is checked here too.
                if (cmd[0] != 2) {
                    throw new LPDException("command passed in was bad, cmd[0]=" + new String(cmd));
                }
                
                // The ACK must go out before any reading, since the client waits for it before
                // sending its first file subcommand.
                try {
                    // This means we are going to start
                    // the receive job chain. First we
                    // write out an ACK, which tells the 
                    // host that we are ready to receive
                    // the control and data file.
                    os.write(Constants.ACK);
                    
                    printDebug("Receive Job Command for queue '" + queueName + "'");
                    // Let's pass the InputStream and
                    // the OutputStream to a local method
                    // that will be used to receive the
                    // PrintJob object.
                    PrintJob job = receivePrintJob(is, os);

                    // Hand the PrintJob over for processing.
                    processJob(job, ipaddr);
                }
                catch (IOException ie) {
                    // Only an IOException from writing the ACK is wrapped here; receivePrintJob
                    // handles its own read errors by logging them.
                    throw new LPDException("error executing print job from "+ipaddr, ie);
                }
            }
            else {
                throw new LPDException("rcv-job execute : command not understood : [" + StringUtility.humanReadable(new String(command)) + "]");
            }
        }

        // This method will process subsequent commands from
        // the host. The host should send a control file first
        // followed by the data file. This is very distinctive
        // of the LPR/LPD protocols. Note: Here is where we get
        // the control and data files from the host.
        private PrintJob receivePrintJob(InputStream is, OutputStream os) throws LPDException {
            // Stays null unless both files arrive, so processJob may receive null.
            PrintJob printJob = null;
            ControlFile controlFile = null;
            DataFile dataFile = null;

            try {
                NetUtil netUtil = new NetUtil();

                // These byte[] variable will hold
                // the (only) 2 commands that we
                // will get. They are covered below.
                byte[] receiveInput = null;
                // Exactly two subcommands are read, in either order; a repeated file type or any
                // other first byte still uses up a turn and leaves one file missing.
                Vector cmd = null;

                // Since we know that we should get just
                // two commands, lets have a loop to
                // handle them...
                for (int i = 1; i <= 2; i++) {
                    // Waits until the next command is received.
                    receiveInput = netUtil.readNextInput(is, os);

                    // Let's turn this byte[] into a Vector of
                    // Strings using the parseCommand method.
                    cmd = StringUtil.parseCommand(receiveInput);

                    /* RECEIVE-CONTROL-FILE  =  %02 Count SP Name "LF"
                     * DATA-FILE  =  %03 Count SP Name "LF"
                     *
                     * NOTE: A Name field is defined as:
                     * Name  =  CFname / DFname
                     * CFname  =  "cf" Job-num Host
                     * DFname  =  "df" Job-num Host (local print job)
                     * DFname  =  ("cf" / "df") Job-num Host (remote print job)
                     * Job-num  =  3digit Written in decimal
                     * Host  =  *HOSTCHAR ; Character set of local host
                     *
                     * *** Control File and Data File Command Vector Description
                     * The Vector contains three byte[] elements.
                     * [0]  - this is the control file or data file command
                     * [1]  - this is the file size
                     * [2]  - this is the file name
                     */
                    if (receiveInput[0] == 2) {
                        controlFile = setControlFile(is, os, cmd);
                    }
                    else if (receiveInput[0] == 3) {
                        dataFile = setDataFile(is, os, cmd);
                    }
                }
            }
            catch (Exception ex)  {
                // Errors in either file, including a bad file name, are logged and swallowed, so
                // execute still goes on to processJob.
                printDebug("problems reading Input", ex);
            }
            finally {
                // Runs after an error too; the job is built only when both files were read.
                if (null != controlFile && null != dataFile) {
                    // we got both control and data files, so create
                    // the PrintJob object.
                    printJob = new PrintJob(controlFile, dataFile);
                }
            }
            
            // Return the PrintJob object.
            return printJob;
        }
        
        /**
         * Reads one control file announced by a subcommand: cmd[1] is the byte count as text and
         * cmd[2] the file name, whose parsed parts give the job number and host. The count is
         * stored as given, and the read itself is done without it.
         */
        private ControlFile setControlFile(InputStream is, OutputStream os, Vector cmd) throws LPDException {
            ControlFile controlFile = null;
            
            try {
                NetUtil netUtil = new NetUtil();
                
                String controlFileSize = new String((byte[]) cmd.get(1));
                String controlFileHeader = new String((byte[]) cmd.get(2));

                Vector headerVector = StringUtil.parsePrintFileName(controlFileHeader);
                
                // A name that does not split into three parts is rejected before any file bytes
                // are read.
                if (null != headerVector && headerVector.size() == 3) {
                    // We got our three elements, which are:
                    // [0] c
                    // [1] job number
                    // [2] host

                    controlFile = new ControlFile();

                    // Since we got here, we have all 
                    // elements necesary to make up a ControlFile
                    // object. We will read the control file
                    // InputStream from the host and construct
                    // a byte[] from its data.
                    
                    byte[] cFile = netUtil.readControlFile(is, os);

                    // At this point, were are ready and able to assign 
                    // the (remaining) information to the ControlFile 
                    // object.
                    controlFile.setCount(controlFileSize);

                    // Set the job number.
                    controlFile.setJobNumber((String) headerVector.get(1));

                    // Set the hostname.
                    controlFile.setHostName((String) headerVector.get(2));

                    // Set the contents remember we have a byte[]
                    controlFile.setContents(cFile);

                    // Parse the control file commands.
                    controlFile.setControlFileCommands(cFile);

                    printDebug("Control File Commands= [" + controlFile.getControlFileCommands().toString() + "]");
                    printDebug("Control File host name=" + controlFile.getHostName());
                    printDebug("Control File job number=" + controlFile.getJobNumber());
                    printDebug("Control File count=" + controlFile.getCount());
                }
                else {
                    throw new LPDException("controlFileHeader did not parse properly, controlFileHeader=" + controlFileHeader);
                }
            }
            catch (IOException ie) {
                throw new LPDException("error while receiving the control file", ie);
            }
            return controlFile;
        }
        
        /**
         * Reads one data file announced by a subcommand, with the same name handling as
         * setControlFile, but here the announced count decides how many bytes are read.
         */
        private DataFile setDataFile(InputStream is, OutputStream os, Vector cmd) throws LPDException {
            DataFile dataFile = null;

            try {
                NetUtil netUtil = new NetUtil();
                
                String dataFileSize = new String((byte[]) cmd.get(1));
                printDebug("DataFile size=" + dataFileSize);

                String dataFileHeader = new String((byte[]) cmd.get(2));

                Vector headerVector = StringUtil.parsePrintFileName(dataFileHeader);
                
                if (null != headerVector && headerVector.size() == 3) {
                    // We've got the three elements we need, which 
                    // will be:
                    // [0] d
                    // [1] job number
                    // [2] host

                    // Let's read in the Data file.
                    byte[] dFile = null;

                    // Use the Count value sent with the data file
                    // command when it is a valid number and read only
                    // that amount of data; otherwise read the data
                    // file without a size.
                    int dfSize = 0;
                    
                    // A count that is not a plain integer falls back to 0. E.g. "1024" reads
                    // exactly 1024 bytes, while " 1024" or "abc" fail to parse and lead to the
                    // read without a size.
                    try {
                        dfSize = Integer.parseInt(dataFileSize);
                    } catch (NumberFormatException e) {
                        printDebug("error computing data file size : "+e.getMessage());
                    }
                    
                    // 0 covers both an unparsable count and an announced count of 0.
                    if (dfSize == 0) {
                        dFile = netUtil.readPrintFile(is,os);
                    }
                    else {
                        dFile = netUtil.readPrintFile(is, os, dfSize);
                    }

                    // -1 in the log means the read returned no array.
                    printDebug("real DataFile size=" + (dFile == null ? -1 : dFile.length));

                    // The count text is stored as received, not the parsed dfSize.
                    dataFile = new DataFile();

                    // Set the count or size.
                    dataFile.setCount(dataFileSize);

                    // Set the host name.
                    dataFile.setHostName((String) headerVector.get(2));

                    // Set the job number.
                    dataFile.setJobNumber((String) headerVector.get(1));

                    // Set the contents remember we have a byte[]
                    dataFile.setContents(dFile);

                    printDebug("Data File host name=" + dataFile.getHostName());
                    printDebug("Data File job number=" + dataFile.getJobNumber());
                }
                else {
                    throw new LPDException("dataFileHeader did not parse properly, dataFileHeader=" + dataFileHeader);
                }
            }
            catch (IOException ie) {
                throw new LPDException("error while receiving the data file", ie);
            }
            return dataFile;
        }
    } // END MyCommandReceiveJob

    /**
     * Answers report and remove commands without keeping any queue: remove is only logged and
     * sends nothing back, and reports reply with a fixed text.
     */
    class MyCommand extends CommandHandler {
        String ipaddr;
        /**
         * Label set by createCommandHandler; only "remove" is matched, and every other value takes
         * the report branch.
         */
        String what;

        public MyCommand(byte[] command, InputStream is, OutputStream os, String what, String ipaddr) {
            super(command, is, os);
            this.ipaddr = ipaddr;
            this.what = what;
        }

        /**
         * Reads the queue name from part 1, and for remove the user from part 2. A command with
         * fewer parts throws from Vector.get, which LpdThread catches and logs.
         */
        public void execute() throws LPDException {
            Vector info = StringUtil.parseCommand(command);

            if (null != info && info.size() > 0) {
                if ("remove".equals(what)) {
                    byte[] cmd = (byte[]) info.get(0);

                    byte[] queue = (byte[]) info.get(1);
                    byte[] user = (byte[]) info.get(2);

                    String queueName = new String(queue).trim();
                    String userName = new String(user).trim();
                    printDebug("Receive remove Command for queue '" + queueName + "' with user name '"+userName+"'");
                }
                else {
                    byte[] cmd = (byte[]) info.get(0);
                    byte[] queue = (byte[]) info.get(1);
                    String queueName = new String(queue).trim();
                    printDebug("Receive "+what+" Command for queue '" + queueName + "'");

                    try {
                        // For now we will just write
                        // something to the OutputStream.
                        os.write("no entries".getBytes());
                        
                        // Flush so the text reaches the client before LpdThread closes the socket.
                        os.flush();
                    }
                    catch (IOException ie) {
                        throw new LPDException("error executing report job from "+ipaddr, ie);
                    }
                    
                }
            }
            else {
                throw new LPDException("report-job execute : command not understood : [" + StringUtility.humanReadable(new String(command)) + "]");
            }
        }
    } // END MyCommand

    /**
     * Parses -p port, -t timeout in seconds, -a bind address, -ip authorized list, -pc process
     * class and -d for debug, e.g. -p 515 -t 30 -d. An option that needs a value is ignored when
     * it comes last, and unknown arguments are ignored. A non-numeric port or timeout throws out
     * of main.
     */
    public static void main(String [] args) throws Exception {
        LpdServer lpd = new LpdServer();
        for (int i = 0; i < args.length; i++) {
            if ("-p".equals(args[i]) && i < args.length - 1) {
                ++i;
                lpd.setPort(Integer.parseInt(args[i]));
            } else if ("-t".equals(args[i]) && i < args.length - 1) {
                ++i;
                lpd.setTimeout(Integer.parseInt(args[i]));
            } else if ("-a".equals(args[i]) && i < args.length - 1) {
                ++i;
                lpd.setBindAddress(args[i]);
            } else if ("-ip".equals(args[i]) && i < args.length - 1) {
                ++i;
                lpd.setIpAuthorized(args[i]);
            } else if ("-pc".equals(args[i]) && i < args.length - 1) {
                ++i;
                lpd.setProcessClass(args[i]);
            } else if ("-d".equals(args[i])) {
                lpd.setDebug(true);
            }
        }
        
        // run() is called directly rather than through start(), so the server loop runs on the
        // main thread and main returns only after it ends.
        lpd.run();
    }

}
