/*
 * Keeps a static map from process name to ProcessCpu that application code feeds through the
 * start/end and add methods, and that Dump reads. Dump calls getAllThreadsCpu for per-thread
 * deltas, clean to drop undeployed processes, and getProcessCpu to credit thread CPU. It then
 * calls getAllProcessCpu to take a sorted copy and reset all counters. The methods marked
 * synchronized lock on the class. The feeding methods do nothing unless the ZenvizoMonitor
 * external system was started.
 */
package zenvizo.monitor;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zenvizo.server.Manager;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

import org.apache.commons.lang.SerializationUtils;

@ClassVersion(date = {"17/03/2022", "25/05/2022"}, reason = {"First version", "Catch NullPointerException on getThreadId() for the eventuality that the thread finished and also check the cpu is not negative."})
public class Recorder
{
    static long resetTime = System.currentTimeMillis();
    static HashMap<String, ProcessCpu> cpuByProcess = new HashMap<>();
    // Cumulative CPU per thread id from the previous getAllThreadsCpu call, which serves as the
    // base for its deltas.
    static HashMap<Long, Long> lastCpuByThread = new HashMap<>();
    // Null until first checked, then holds the cached answer.
    static Boolean monitorStarted;

    public static synchronized void startExecCpuCount(String proc)
    {
        if(!isMonitorStarted())
            return;

        ProcessCpu pc = getProcessCpu(proc);
        pc.startExecCpuCount();
    }

    public static synchronized void endExecCpuCount(String proc)
    {
        if(!isMonitorStarted())
            return;

        ProcessCpu pc = getProcessCpu(proc);
        long cpu = pc.endExecCpuCount();
        addExecCpu(proc, cpu);
    }

    // Each call counts one execution, unlike addExtraCpu, which adds CPU without raising the
    // count.
    public static synchronized void addExecCpu(String proc, long val)
    {
        if(!isMonitorStarted())
            return;

        ProcessCpu pc = getProcessCpu(proc);
        pc.setExecCpu(pc.getExecCpu() + val);
        pc.setExecutions(pc.getExecutions() + 1);
    }

    public static synchronized void startExtraCpuCount(String proc)
    {
        if(!isMonitorStarted())
            return;

        ProcessCpu pc = getProcessCpu(proc);
        pc.startExtraCpuCount();
    }

    public static synchronized void endExtraCpuCount(String proc)
    {
        if(!isMonitorStarted())
            return;

        ProcessCpu pc = getProcessCpu(proc);
        long cpu = pc.endExtraCpuCount();
        addExtraCpu(proc, cpu);
    }

    public static synchronized void addExtraCpu(String proc, long val)
    {
        if(!isMonitorStarted())
            return;

        ProcessCpu pc = getProcessCpu(proc);
        pc.setExecCpu(pc.getExecCpu() + val);
    }

    // Adds up under name; the sum shows in the process total and in the resource list.
    public static synchronized void addGatewaySendCpu(String proc, String name, long val)
    {
        if(!isMonitorStarted())
            return;

        ProcessCpu pc = getProcessCpu(proc);
        pc.addGatewaySendCpu(name, val);
    }

    // Creates the entry on first use, so any name passed in keeps an entry until clean removes it.
    public static synchronized ProcessCpu getProcessCpu(String proc)
    {
        ProcessCpu pc = cpuByProcess.get(proc);
        if(pc == null)
        {
            pc = new ProcessCpu(proc);
            cpuByProcess.put(proc, pc);
        }
        return pc;
    }

    public static synchronized ArrayList<Map.Entry<String, ProcessCpu>> getAllProcessCpu()
    {
        // Serialization makes a deep copy, so the reset below leaves the returned entries
        // unchanged.
        HashMap<String, ProcessCpu> cloned = (HashMap)SerializationUtils.clone(cpuByProcess);

        ArrayList<Map.Entry<String, ProcessCpu>> procCpu = new ArrayList<>(cloned.entrySet());

        procCpu.sort(Map.Entry.comparingByValue());

        Recorder.reset();
        return procCpu;
    }

    // Unlike the other methods this one is not synchronized; it replaces lastCpuByThread on each
    // call.
    public static ThreadsCpu getAllThreadsCpu(ThreadMXBean mxbean)
    {
        // Depth 0 skips stack traces. An entry is null for a thread that ended after
        // getAllThreadIds, and the NullPointerException catch skips it.
        ThreadInfo[] info = mxbean.getThreadInfo(mxbean.getAllThreadIds(), 0);
        HashMap<ThreadInfo, Long> deltaCpu = new HashMap<>();

        HashMap<Long, Long> lastCpu = new HashMap<>();

        long totalCpu = 0;

        long tid = 0;
        long cpu = 0;

        for(ThreadInfo ti : info)
        {
            try
            {
                tid = ti.getThreadId();
                cpu = mxbean.getThreadCpuTime(tid);
                if(cpu < 0)
                    continue;
            }
            catch(NullPointerException x) { continue; }

            lastCpu.put(tid, cpu);
            long last = 0;

            if(lastCpuByThread != null && lastCpuByThread.get(tid) != null)
                last = lastCpuByThread.get(tid);

            // A thread seen for the first time counts its whole CPU time. Otherwise 55 ms now
            // after 40 ms last time gives 15.
            long delta = (cpu - last);
            totalCpu += delta;

            deltaCpu.put(ti, delta);
        }

        ThreadsCpu thCpu = new ThreadsCpu(deltaCpu, totalCpu);

        // Keeping only the threads seen this time drops ended threads from the base.
        lastCpuByThread.clear();
        lastCpuByThread.putAll(lastCpu);

        return thCpu;
    }

    public static synchronized void reset()
    {
        resetTime = System.currentTimeMillis();

        for(ProcessCpu pc : cpuByProcess.values())
            pc.reset();
    }

    // monitor.reset-timeout is in milliseconds, so 60000 resets once more than a minute has
    // passed. If the value is missing or not a number, the exception is swallowed and no reset
    // happens.
    public static synchronized void checkReset()
    {
        String rt = DynamicConfigProperties.getProperty("monitor.reset-timeout");
        try
        {
            long timeout = Long.parseLong(rt);
            if(System.currentTimeMillis() - resetTime > timeout)
                reset();
        }
        catch(Exception x)
        {}
    }

    // Removes every entry whose name is not in procs.
    public static synchronized void clean(String[] procs)
    {
        Iterator<ProcessCpu> it = cpuByProcess.values().iterator();
        while(it.hasNext())
        {
            ProcessCpu pc = it.next();
            boolean ok = false;
            for(String pn : procs)
            {
                if(pn.equals(pc.getName()))
                {
                    ok = true;
                    break;
                }
            }
            if(!ok)
                it.remove();
        }
    }

    // The first answer is cached, so a later start or stop of the monitor goes unseen.
    private synchronized static boolean isMonitorStarted()
    {
        if(monitorStarted == null)
            monitorStarted = Manager.getInstance().isExternalSystemStarted("ZenvizoMonitor");
        return monitorStarted;
    }
}
