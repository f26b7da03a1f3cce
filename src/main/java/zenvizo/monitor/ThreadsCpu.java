/*
 * Holds per-thread CPU figures for one period together with their total; the constructor copies
 * the map's entries into a list sorted by CPU in ascending order, so the heaviest threads come
 * last.
 */
package zenvizo.monitor;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zenvizo.util.ClassVersion;

/**
 * CPU des threads sur une p&#233;riode : CPU de chaque thread et total.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ThreadsCpu
{
    ArrayList<Map.Entry<ThreadInfo, Long>> threadsCpuList;
    long totalCpu;

    public ThreadsCpu(HashMap<ThreadInfo, Long> cpuByThread, long totalCpu)
    {
        this.totalCpu = totalCpu;
        threadsCpuList = new ArrayList<>(cpuByThread.entrySet());
        // List.sort is stable, so threads with equal CPU keep the map's iteration order; for
        // example, values 5, 1, 3 end up as 1, 3, 5.
        threadsCpuList.sort(Map.Entry.comparingByValue());
    }

    public long getTotalCpu()
    {
        return totalCpu;
    }

    /** Tri&#233;e par CPU croissant : Dump la lit depuis la fin. */
    public ArrayList<Map.Entry<ThreadInfo, Long>> getThreadsCpuList()
    {
        return threadsCpuList;
    }
}
