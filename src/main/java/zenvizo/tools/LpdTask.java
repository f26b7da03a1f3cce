/*
 * Receives each complete print job from LpdServer along with the client's address.
 */
package zenvizo.tools;

import org.simoes.lpd.common.PrintJob;

/**
 * Interface used by LpdServer to process a Print job
 */
public interface LpdTask {
 
    void processJob(PrintJob job, String ipaddr);
}
