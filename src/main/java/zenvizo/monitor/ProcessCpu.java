/*
 * Holds CPU accounting for one process between resets. Execution CPU builds up in execCpu through
 * Recorder, while Dump stores cumulative per-thread CPU times in instantResources. getTotal turns
 * those times into deltas against atDumpResources, the copy taken at the last reset, and adds any
 * gateway-send CPU. The start/end method pairs time a span on the calling thread, keyed by its
 * thread id. The class is Serializable so Recorder can deep-copy it, and instances are ordered by
 * getTotal.
 */
package zenvizo.monitor;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zenvizo.util.ClassVersion;

@ClassVersion(date = "17/03/2022", reason = "First version")
public class ProcessCpu implements Comparable, Serializable
{
    String name;
    long total;
    long executions;
    long execCpu;
    long execTime;

    HashMap<String, Long> instantResources = new HashMap<>();
    /**
     * Baseline of instantResources from the last reset; it is null until the first reset, so until
     * then every resource counts from zero.
     */
    HashMap<String, Long> atDumpResources;
    HashMap<String, Long> gatewaySend = new HashMap<>();

    /**
     * Start readings keyed by thread id, so spans on different threads can overlap.
     */
    HashMap<Long, Long> execTimeStart = new HashMap<>();
    HashMap<Long, Long> execCpuStart = new HashMap<>();
    HashMap<Long, Long> extraCpuStart = new HashMap<>();

    public ProcessCpu(String n)
    {
        name = n;
    }

    public String getName()
    { return name; }

    void startExecCpuCount()
    {
        Thread mine = Thread.currentThread();

        ThreadMXBean thread = ManagementFactory.getThreadMXBean();

        long tid = mine.getId();
        long cpu = thread.getThreadCpuTime(tid);

        execCpuStart.put(tid, cpu);
        execTimeStart.put(tid, System.currentTimeMillis());
    }

    /**
     * Returns 0 when this thread has no start reading, as when reset cleared it mid-span.
     * Otherwise the elapsed wall time is added to execTime and the CPU delta is returned.
     */
    long endExecCpuCount()
    {
        Thread mine = Thread.currentThread();
        long tid = mine.getId();

        Long start = execCpuStart.remove(tid);
        if(start == null)
            return 0;

        Long startTime = execTimeStart.remove(tid);
        if(startTime != null)
            execTime += System.currentTimeMillis() - startTime;

        ThreadMXBean thread = ManagementFactory.getThreadMXBean();

        long cpu = thread.getThreadCpuTime(tid);

        return cpu - start;
    }

    void startExtraCpuCount()
    {
        Thread mine = Thread.currentThread();

        ThreadMXBean thread = ManagementFactory.getThreadMXBean();

        long tid = mine.getId();
        long cpu = thread.getThreadCpuTime(tid);

        extraCpuStart.put(tid, cpu);
    }

    long endExtraCpuCount()
    {
        Thread mine = Thread.currentThread();
        long tid = mine.getId();

        Long start = extraCpuStart.remove(tid);
        if(start == null)
            return 0;

        ThreadMXBean thread = ManagementFactory.getThreadMXBean();

        long cpu = thread.getThreadCpuTime(tid);

        return cpu - start;
    }

    public void setExecCpu(long val)
    { execCpu = val; }

    public long getExecCpu()
    { return execCpu; }

    /**
     * Rounded mean wall time per execution in ms: 1000 ms over 3 executions gives 333.
     */
    public long getExecAverageTime()
    {
        if(executions == 0 || execTime == 0)
            return 0;

        return Math.round(execTime/(double)executions);
    }

    /**
     * A positive total is cached until reset, so later resource changes are not seen. With execCpu
     * 100, a resource at 500 with baseline 300 and gateway 20, the total is 320.
     */
    public long getTotal()
    {
        if(total > 0)
            return total;

        total = execCpu;
        for(Map.Entry<String, Long> ent : instantResources.entrySet())
        {
            // The entry under the process's own name holds execCpu, which is already counted
            // above.
            if(ent.getKey().equals(name))
                continue;

            long lastCpu = 0;
            if(atDumpResources != null && atDumpResources.get(ent.getKey()) != null)
                lastCpu = atDumpResources.get(ent.getKey());

            // Gateway CPU is added only for names that also have a resource entry.
            Long extra = gatewaySend.get(ent.getKey());
            if(extra == null)
                extra = (long)0;

            total += ent.getValue() - lastCpu + extra;
        }
        return total;
    }

    public void setExecutions(long val)
    { executions = val; }

    public long getExecutions()
    { return executions; }

    public void addResourceCpu(String name, long val)
    {
        instantResources.put(name, val);
    }

    public void addGatewaySendCpu(String name, long val)
    {
        Long current = gatewaySend.get(name);
        if(current == null)
            current = (long)0;

        gatewaySend.put(name, val + current);
    }

    /**
     * Rewrites each resource value in place to its delta from the baseline, so a second call
     * before reset would subtract the baseline again. Gateway sums then replace any entry of the
     * same name, and the list is sorted ascending.
     */
    public ArrayList<Map.Entry<String, Long>> getResourcesCpu()
    {
        for(Map.Entry<String, Long> ent : instantResources.entrySet())
        {
            if(ent.getKey().equals(name))
                continue;

            long lastCpu = 0;
            if(atDumpResources != null && atDumpResources.get(ent.getKey()) != null)
                lastCpu = atDumpResources.get(ent.getKey());

            long delta = ent.getValue() - lastCpu;
            ent.setValue(delta);
        }

        for(Map.Entry<String, Long> ent : gatewaySend.entrySet())
            instantResources.put(ent.getKey(), ent.getValue());

        ArrayList<Map.Entry<String, Long>> procCpu = new ArrayList<>(instantResources.entrySet());

        procCpu.sort(Map.Entry.comparingByValue());

        return procCpu;
    }

    public void reset()
    {
        total = 0;
        executions = 0;
        execCpu = 0;
        execTime = 0;

        // The current cumulative readings become the baseline for later deltas. A shallow clone is
        // enough because the values are immutable Longs.
        atDumpResources = (HashMap)instantResources.clone();

        instantResources.clear();
        gatewaySend.clear();

        // Clearing the start readings makes a span still open at reset count as 0 when it ends.
        execCpuStart.clear();
        extraCpuStart.clear();
        execTimeStart.clear();
    }

    /**
     * Orders by getTotal, which may compute and cache the total.
     */
    @Override
    public int compareTo(Object o)
    {
        ProcessCpu his = (ProcessCpu)o;

        if(getTotal() > his.getTotal())
            return 1;

        if(getTotal() < his.getTotal())
            return -1;

        return 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append("name:").append(name).append(",");
        sb.append("total:").append(getTotal()).append(",");
        sb.append("execs:").append(executions).append(",");
        sb.append("execCpu:").append(execCpu).append(",");
        sb.append("}");
        return sb.toString();
    }
}
