/*
 * Writes trace lines to a timestamped text file on external storage from its own background
 * thread. Callers hand lines to write(), which queues them and wakes the worker; run() opens the
 * file once, then drains the queue line by line until stop() clears the running flag. Queue and
 * flag are shared across threads through this object's monitor, so start() must be called before
 * lines are written to disk, and stop() ends the thread, which then flushes and closes the file.
 */
package solredor.MobileVoip.logging;

import GarleLin.CLock;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

class FileTraceObserver implements TraceObserver, Runnable {
    private final String traceDir;
    private final ArrayList<String> pending;
    private Thread worker;
    private boolean running = false;
    /**
     * Builds traceDir plus year-month-day_hour-minute-second.txt. Calendar.MONTH is zero-based,
     * hence the +1, so month index 0 is written as 01.
     */
    private String buildFileName() {
        GregorianCalendar now = new GregorianCalendar();
        return String.format("%s%04d-%02d-%02d_%02d-%02d-%02d.txt", 
                traceDir,
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }
    
    /**
     * CR LF is written after every line, so each line ends in a Windows-style line break.
     */
    private static final byte[] NEWLINE_BYTES = {
        0x0D, 0x0A
    };

    /**
     * The directory is the external storage root followed by VoipClientApi/Trace/, with a trailing
     * separator that buildFileName relies on. The queue starts with room for 1000 lines.
     */
    public FileTraceObserver() {
        traceDir = Environment.getExternalStorageDirectory() + File.separator
        + "VoipClientApi" + File.separator
        + "Trace" + File.separator;
        pending = new ArrayList<String>(1000);
    }

    /**
     * running is set before the thread starts, so run() sees true and opens the file.
     */
    public void start() {
        worker = new Thread(this);
        worker.setName("FileTrace");
        running = true;
        worker.start();
    }

    /**
     * Clearing the flag and notifying under the monitor wakes a worker that is waiting on an empty
     * queue, so it can leave its loop.
     */
    public synchronized void stop() {
        running = false;
        notify();
    }

    /**
     * Queues the line and wakes the worker; the line reaches the file only once the worker takes
     * it.
     */
    @Override
    public synchronized void write(String msg) {
        pending.add(msg);
        notify();
    }
    
    @Override
    public void flush() {
    }

    @Override
    public void run() {
        int count = 0;
        FileOutputStream traceStream = null;
        
        // The file is opened only while running; if opening fails, the stream stays null and the
        // worker goes to the else branch without writing.
        if (running) {
            try {
                String fileName = buildFileName();
                CLock.getInstance().myLock();
    			Trace.enter();
    			try {
    				Trace.log("Creating directories for file: %s", fileName);
    			} finally {
    				Trace.exit();
    				CLock.getInstance().myUnlock();
    			}
    			
    			File logDirPath = new File(traceDir);
    			// The directories must exist before FileOutputStream is created, or opening the
    			// file fails with FileNotFoundException.
    			logDirPath.mkdirs();
                traceStream = new FileOutputStream(fileName);
            } catch (FileNotFoundException e) {
                CLock.getInstance().myLock();
    			Trace.enter();
    			try {
    				Trace.log("Could not create directories: %s", e.getMessage());
    			} finally {
    				Trace.exit();
    				CLock.getInstance().myUnlock();
    			}
            }
        }
        if (traceStream != null) {
            // Each pass drains the queue until it is empty. An exception from a write or from wait
            // is printed, and the loop starts a new pass while running is still set.
            while (running) {
                try {
                    while (true) {
                        // Waits when the queue is empty, under the monitor that write() and stop()
                        // notify; the break then returns to the outer loop, which checks running
                        // again.
                        String line;
                        synchronized (this) {
                            if (pending.size() <= 0) {
                                if (running) {
                                    this.wait();
                                }
                                break;
                            }

                            line = pending.remove(0);
                        }
                        // Lines taken after stopping, or null lines, are skipped
                        if (!running || line == null) {
                            this.toString();
                            continue;
                        }
                        traceStream.write(line.getBytes("UTF-8"));
                        traceStream.write(NEWLINE_BYTES);

                        if (count++ % 100 == 0) {
                            traceStream.flush();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached after stop(); lines still queued at that point are not written.
            try {
                traceStream.flush();
                traceStream.close();
            }catch (IOException e) {
            	Trace.log("[FileTraceObserver] Error occured when calling functions traceStream.flush or traceStream.close");
            	Trace.log("[FileTraceObserver] " + e.toString());
            }
        } else {
        	Trace.log("[FileTraceObserver] Could not start stream");
        }
        
        
    }

}
