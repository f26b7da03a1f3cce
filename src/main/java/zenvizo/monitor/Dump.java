/*
 * Runs a daemon thread that waits for dump requests and, for each one, appends a CPU report to
 * monitor-dump.log. A request carries a percentage threshold. dump takes per-thread CPU deltas
 * from Recorder, finds the deployed processes under the apps directory, credits matching threads'
 * CPU time to each process's ProcessCpu, then takes a snapshot of all processes from Recorder,
 * which also resets their counters. writeDump formats a process table, a thread table, thread
 * counts, monitor deadlocks, load average and memory use. Recorder keeps the earlier readings, so
 * the figures are deltas since earlier calls rather than lifetime totals.
 */
package zenvizo.monitor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

@ClassVersion(date = {"17/03/2022", "25/05/2022"}, reason = {"First version", "Catch NullPointerException on getThreadId() for the eventuality that the thread finished and also check the cpu is not negative. Applied cpu threshold on processes also."})
public class Dump extends Thread
{
    // Config key for the size in bytes beyond which the log is rotated; if it is missing or not a
    // number, no rotation happens.
    final static String MAX_LENGTH_KEY = "monitor.dump.max-length";
    // When this key holds "true", dump writes progress lines to standard error.
    final static String TRACE_KEY = "monitor.dump.trace";
    final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd:HH:mm:ss.SSS");

    boolean running;
    HashMap<Long, Long> lastCpuByThread;
    long lastTotalCpu;

    // Unbounded queue of requests, each a one-item array holding the Float threshold, so offer
    // never blocks the caller.
    LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
    static long lastDump;

    public Dump()
    {
        setName("MonitorDumpThread");
        // Daemon, so a waiting dump thread does not keep the JVM alive.
        setDaemon(true);
    }

    // Queues a request for run to handle. The threshold is a percentage: 5.0 hides processes and
    // threads under 5% of the measured CPU.
    public void triggerDump(float threshold)
    {
        Object[] pars = new Object[1];
        pars[0] = threshold;
        queue.offer(pars);
    }

    public void run()
    {
        running = true;
        Object[] gotit = null;
        try
        {
            while(running)
            {
                // The poll timeout makes the loop recheck running at least every 9 seconds when no
                // request arrives.
                int sampleTime = 9000;
                try
                { gotit = queue.poll(sampleTime, TimeUnit.MILLISECONDS); }
                catch(InterruptedException x) {}

                // Catches an interrupt from close that arrives outside poll. An interrupt during
                // poll clears the flag, and the loop then ends because running is false.
                if(isInterrupted())
                    break;

                if(gotit != null)
                {
                    // Unboxes the Float stored by triggerDump.
                    float threshold = (float)gotit[0];
                    dump(threshold);
                }

            }
        }
        catch(Exception x)
        {
            x.printStackTrace();
        }
    }

    // Static, so it can run on any thread; any Throwable is printed and swallowed, so a failed
    // sample does not reach the caller.
    public static void dump(float threshold)
    {
        boolean trace = "true".equals(DynamicConfigProperties.getProperty(TRACE_KEY));

        if(trace) System.err.println("MonitorDump start");

        try
        {
            ThreadMXBean mxbean = ManagementFactory.getThreadMXBean();
            ThreadsCpu thcpu = Recorder.getAllThreadsCpu(mxbean);
            // The thread percentages in writeDump divide by this total, so with no CPU used since
            // the last reading nothing is written.
            if(thcpu.getTotalCpu() == 0)
            {
                System.err.println("MonitorDump total threads cpu is 0, skipping dump");
                return;
            }
            ArrayList<Map.Entry<ThreadInfo, Long>> threadCpuList = thcpu.getThreadsCpuList();

            long totalProcCpu = 0;
            String[] processes = getProcesses(trace);
            // Drops ProcessCpu entries for processes no longer deployed before any CPU is
            // credited.
            Recorder.clean(processes);

            // collect process cpu and its threads

            for(String p : processes)
            {

                ProcessCpu pc = Recorder.getProcessCpu(p);
                // Execution CPU gathered through Recorder is stored under the process's own name.
                // ProcessCpu.getTotal skips that key because execCpu already counts it, while
                // getResourcesCpu still lists it as a row.
                long cpu = pc.getExecCpu();
                if(cpu != 0)
                    pc.addResourceCpu(p, cpu);

                // Three name patterns tie a thread to process p. For p = orders they match
                // orders_worker, pool-orders_1 and cxf@x/orders.
                String threadPrefix = p+'_';
                String dashedThreadPrefix = '-'+threadPrefix;
                String cxfSuffix = '/' + p;
                String procPrefix = "PROC-";

                if(trace) System.err.println("MonitorDump add resources for "+p);

                // Every thread is tested against every process, so a name that matches several
                // processes is credited to each of them.
                for(int i=threadCpuList.size()-1; i>=0; i--)
                {
                    ThreadInfo ti;
                    String name;

                    Map.Entry<ThreadInfo, Long> ent = threadCpuList.get(i);
                    ti = ent.getKey();
                    name = ti.getThreadName();

                    // Threads with these prefixes are never credited to a process.
                    if(name.startsWith(procPrefix) || name.startsWith("work-process"))
                    {
                        if(trace)System.err.println("\tMonitorDump skip thread "+name);
                        continue;
                    }

                    long thisCpu = 0;

                    if(name.startsWith(threadPrefix))
                    {
                        try
                        {
                            // Stores the thread's cumulative CPU time, not the delta from thcpu;
                            // ProcessCpu subtracts the value it kept at its last reset.
                            // getThreadCpuTime returns -1 when the thread is no longer alive or
                            // CPU timing is off, hence the skip.
                            thisCpu = mxbean.getThreadCpuTime(ti.getThreadId());
                            if(thisCpu < 0)
                                continue;

                            pc.addResourceCpu(name, thisCpu);
                            if(trace) System.err.println("\tMonitorDump add thread "+name);
                        }
                        catch(NullPointerException x) {}
                    }
                    else if (name.contains(dashedThreadPrefix))
                    {
                        try
                        {
                            thisCpu = mxbean.getThreadCpuTime(ti.getThreadId());
                            if(thisCpu < 0)
                                continue;

                            pc.addResourceCpu(name, thisCpu);
                            if(trace) System.err.println("\tMonitorDump add thread "+name);
                        }
                        catch(NullPointerException x) {}
                    }
                    else if (name.startsWith("cxf@") && name.endsWith(cxfSuffix))
                    {
                        try
                        {
                            thisCpu = mxbean.getThreadCpuTime(ti.getThreadId());
                            if(thisCpu < 0)
                                continue;

                            pc.addResourceCpu(name, thisCpu);
                            if(trace) System.err.println("\tMonitorDump add thread "+name);
                        }
                        catch(NullPointerException x) {}
                    }
                }

                // getTotal caches the sum here, so the snapshot taken next carries the same totals
                // that make up this percentage base.
                totalProcCpu += pc.getTotal();
            }


            // Returns a copy sorted by total, ascending, and resets the live counters, so the next
            // dump measures from this point.
            ArrayList<Map.Entry<String, ProcessCpu>> procCpuList = Recorder.getAllProcessCpu();
            if(trace) System.err.println("MonitorDump processes cpu "+procCpuList);
            writeDump(procCpuList, totalProcCpu, threadCpuList, thcpu.getTotalCpu(), threshold);
        }
        catch(Throwable x)
        {
            x.printStackTrace();
        }
    }

    // Appends one report. Both tables walk their lists from the end and stop at the first entry
    // under threshold; for processes they also stop at the first total that is not positive.
    private static void writeDump(ArrayList<Map.Entry<String, ProcessCpu>> procCpuList, long totalProcCpu,
        ArrayList<Map.Entry<ThreadInfo, Long>> threadCpuList, long totalCpu, float threshold) throws IOException
    {
        long maxLength = 0;
        try
        { maxLength = Long.parseLong(DynamicConfigProperties.getProperty(MAX_LENGTH_KEY)); }
        catch(Exception x) {}

        String base = System.getProperty("zenvizo.base");

        StringBuilder sb = new StringBuilder();
        // Without zenvizo.base the directory string stays empty.
        if(base != null)
        {
            sb = new StringBuilder(base);
            sb.append(File.separatorChar).append("logs");
            sb.append(File.separatorChar);
        }
        String dir = sb.toString();

        File log = new File(dir, "monitor-dump.log");
        // Keeps one backup: any existing monitor-dump.back is replaced by the oversized log, and
        // writing restarts in a new file. With max-length 1048576, a 1.2 MB log triggers the swap.
        if(maxLength > 0 && log.exists() && log.length() > maxLength)
        {
            File back = new File(dir, "monitor-dump.back");
            back.delete();
            log.renameTo(back);
            log = new File(dir, "monitor-dump.log");
        }

        // Opened in append mode, so successive dumps accumulate in one file.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(log, true)));

        int max = threadCpuList.size();

        out.printf("%-57.57s%s%n", "MONITOR DUMP", sdf.format(new Date()));

        out.printf("%-49.48s%-15s%-4s%4s%8s%n", "PROCESSES", "AVG EXEC TIME", "CPU", "(%)", "EXECS");

        for(int i=procCpuList.size()-1; i>=0; i--)
        {
            Map.Entry<String, ProcessCpu> ent = procCpuList.get(i);
            ProcessCpu pc = ent.getValue();
            long cpu = pc.getTotal();
            if(cpu <= 0)
            {
                if(cpu < 0)
                    System.err.println("WARNING monitor dump negative CPU "+pc);
                break;
            }

            // Share of the summed process totals: 250 out of 1000 gives 25.00.
            double percent = (cpu*100.0)/totalProcCpu;

            if(percent < threshold)
                break;

            // AVG EXEC TIME is in milliseconds, from ProcessCpu.getExecAverageTime.
            out.printf("%-52.52s%7d%3s%7.2f%2s%9d%n", ent.getKey(), pc.getExecAverageTime(), "ms", percent, "%", pc.getExecutions());

            ArrayList<Map.Entry<String, Long>> resCpu = pc.getResourcesCpu();
            // Resources print largest first, with no threshold, each as a share of the same summed
            // process total.
            for(int j=resCpu.size()-1; j>=0; j--)
            {
                Map.Entry<String, Long> cent = resCpu.get(j);
                percent = (cent.getValue()*100.0)/totalProcCpu;
                out.printf("*   %-59.59s%6.2f%2s%n", cent.getKey(), percent, "%");
            }
        }

        out.println();

        // The ID column is as wide as the longest hex thread id across all threads, so the IDs
        // stay aligned.
        int tidSize = 0;
        for(int i = max-1; i >= 0; i--)
        {
            Map.Entry<ThreadInfo, Long> ent = threadCpuList.get(i);
            ThreadInfo ti = ent.getKey();
            String hextid = Long.toHexString(ti.getThreadId());
            if(hextid.length() > tidSize)
                tidSize = hextid.length();
        }

        // Builds both row formats around tidSize so each line spans 80 columns. For tidSize 2 they
        // are "%-3.2s%-69.68s%4s%4s%n" and "%2.2s %-69.69s%6.2f%2s%n".
        sb = new StringBuilder("%");
        sb.append('-').append(tidSize+1).append('.').append(tidSize).append('s');
        sb.append('%').append('-').append(71-tidSize).append('.').append(70-tidSize).append('s');
        sb.append("%4s%4s%n");
        String headForm = sb.toString();

        sb = new StringBuilder("%");
        sb.append(tidSize).append('.').append(tidSize).append("s ");
        sb.append('%').append('-').append(71-tidSize).append('.').append(71-tidSize).append('s');
        sb.append("%6.2f%2s%n");
        String valForm = sb.toString();

        out.printf(headForm, "ID", "THREADS", "CPU", "(%)");

        for(int i = max-1; i >= 0; i--)
        {
            Map.Entry<ThreadInfo, Long> ent = threadCpuList.get(i);
            ThreadInfo ti = ent.getKey();
            double cpu = ent.getValue();
            // Thread shares use the all-thread total from getAllThreadsCpu, not the process total
            // used above.
            double percent = (cpu*100.0)/totalCpu;

            if(percent < threshold)
                break;

            String hextid = Long.toHexString(ti.getThreadId());
            out.printf(valForm, hextid, ti.getThreadName(), percent, "%");
        }

        ThreadMXBean thmx = ManagementFactory.getThreadMXBean();
        out.println();
        out.printf("Thread count :%5s all,%5s daemon,%5s peak%n", thmx.getThreadCount(), thmx.getDaemonThreadCount(), thmx.getPeakThreadCount());

        // Returns null when no thread is deadlocked on a monitor, and the section is then left
        // out.
        long [] dl = thmx.findMonitorDeadlockedThreads();
        if(dl != null)
        {
            out.println("Deadlocked Threads Waiting for Monitor :");
            for(int i=0; i<dl.length; i++)
            {
                // Integer.MAX_VALUE requests the full stack of each deadlocked thread.
                ThreadInfo ti = thmx.getThreadInfo(dl[i], Integer.MAX_VALUE);
                out.println("\t"+ti.getThreadName()+", BLOCKED by : "+ti.getLockOwnerName()+" at:");
                StackTraceElement[] ste = ti.getStackTrace();
                for(StackTraceElement one : ste)
                    out.println("\t\t"+one);
            }
        }

        OperatingSystemMXBean osmx = ManagementFactory.getOperatingSystemMXBean();
        double load = osmx.getSystemLoadAverage();
        // A negative value means the platform gives no load average, so the line is skipped.
        if(load > 0)
            out.printf("System Load Average %6.2f%n", load);

        MemoryMXBean memmx = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memmx.getHeapMemoryUsage();
        MemoryUsage nonHeap = memmx.getNonHeapMemoryUsage();
        out.println();
        // Values are rounded kilobytes; a max of -1, which is reported when it is undefined,
        // prints as 0.
        out.printf("Memory Heap    (KB) %7d init, %7d used, %8d commited, %8d max%n",
            Math.round(heap.getInit()/1024.0),
            Math.round(heap.getUsed()/1024.0),
            Math.round(heap.getCommitted()/1024.0),
            Math.round(heap.getMax()/1024.0));
        out.printf("Memory NonHeap (KB) %7d init, %7d used, %8d commited, %8d max%n",
            Math.round(nonHeap.getInit()/1024.0),
            Math.round(nonHeap.getUsed()/1024.0),
            Math.round(nonHeap.getCommitted()/1024.0),
            Math.round(nonHeap.getMax()/1024.0));

        out.println();
        out.close();
    }

    // A process is a directory under <zenvizo.base>/apps that holds META-INF/process.xml, and its
    // name is the directory name. If zenvizo.base or the apps directory is missing this throws, and
    // dump ends in its catch.
    private static String[] getProcesses(boolean trace)
    {
        ArrayList<String> list = new ArrayList<>();

        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("apps");
        File dir = new File(sb.toString());
        for(File proc : dir.listFiles())
        {
            sb = new StringBuilder(proc.getAbsolutePath());
            sb.append(File.separatorChar).append("META-INF");
            sb.append(File.separatorChar).append("process.xml");
            if(new File(sb.toString()).exists())
                list.add(proc.getName());
        }

        if(trace) System.err.println("MonitorDump deployed processes "+list);

        return list.toArray(new String[list.size()]);
    }

    // Ends the loop in run; the interrupt cuts short a pending poll instead of waiting up to 9
    // seconds.
    public void close()
    {
        running = false;
        interrupt();
    }
}
