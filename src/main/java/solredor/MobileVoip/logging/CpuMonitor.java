/*
 * Collects CPU usage samples in a lazily created singleton and, when asked to stop, reports their
 * average. stopAndReport cancels the sampling timer, then publishes start time, stop time, sample
 * count and average to the StateRegister "CPU" group and writes the same figures to the Tracer.
 * The publishing runs under the shared CLock with Trace enter and exit, and the sample list is
 * cleared afterwards, so the next report starts from an empty list.
 */
package solredor.MobileVoip.logging;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

public final class CpuMonitor {
    
    /**
     * Usage percentages to be averaged at stop; stopAndReport empties this list once it has
     * reported.
     */
    private ArrayList<Float> samples = new ArrayList<Float>();
    private Timer timer = new Timer();
    private Date startTime = null;
    private Placeholder placeholder = null;
    
    private static CpuMonitor instance = null;

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public final static CpuMonitor getInstance() {
        if (instance == null) {
            instance = new CpuMonitor();
        }
        return instance;
    }
    
    private CpuMonitor() {
    }
    
    public final void setSampleInterval(int interval) {
        
    }
    
    /**
     * Cancelling the timer first ends further sampling, and a cancelled java.util.Timer accepts no
     * new tasks. Example: samples 10, 20 and 30 give a sum of 60 and an average of 20, logged as
     * {20.0%}. With no samples, only the timer is cancelled and nothing is published or logged.
     */
    public final void stopAndReport() {
        timer.cancel();
        
        if (samples.size() > 0) {
            float usageSum = 0;
            for (Float usage : samples) {
                usageSum += usage;
            }
            
            // The lock is taken before Trace.enter and released after Trace.exit in the finally
            // block, so a failing Set or log call still releases it.
            CLock.getInstance().myLock();
            Trace.enter();
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                
                StateRegister.instance.Set("CPU", "Start", sdf.format(startTime));
                // A fresh Date is taken here and again for the log line, so the two stop times can
                // differ slightly.
                StateRegister.instance.Set("CPU", "Stop", sdf.format(new Date()));
                StateRegister.instance.Set("CPU", "Values", samples.size());
                StateRegister.instance.Set("CPU", "Average", usageSum / samples.size());
                
                Tracer.getInstance().log("Stop CPUUsage monitoring: Average CPUUsage between %s and %s = {%.1f%%}", 
                        sdf.format(startTime), 
                        sdf.format(new Date()), 
                        usageSum / samples.size());

                samples.clear();
            } finally {
                Trace.exit();
                CLock.getInstance().myUnlock();
            }
        }
        
    }

    private class Placeholder {
    }
}
