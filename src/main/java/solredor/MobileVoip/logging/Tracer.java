/*
 * Central trace dispatcher, created once when the class loads, that fans each formatted line out
 * to a list of TraceObserver sinks. log prefixes every line with a timestamp, the calling thread
 * id and the current indent before passing it to each observer in turn. reloadSettings reads the
 * configuration store and swaps logcat, network and file observers in and out. indent and unindent
 * adjust the shared indent, which is tracked for one owning thread at a time.
 */
package solredor.MobileVoip.logging;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Scanner;
import java.util.Vector;

import shared.MobileVoip.MobileApplication;

public final class Tracer {
    private static final Tracer instance = new Tracer();
    /**
     * Starts with one logcat observer; the configure methods add and remove observers by type.
     * Vector is a synchronized list.
     */
    private final Vector<TraceObserver> observers;
    private int indentLevel = 0;
    private String indentString = "";
    private boolean enabled = false;
    /**
     * Id of the thread that owns the current indent, or -1 when the indent has returned to zero.
     */
    private long indentThreadId = -1;
    
    public final static Tracer getInstance() {
        return instance;
    }

    private Tracer() {
        observers = new Vector<TraceObserver>();
        observers.add(new LogcatTraceObserver());
    }
    
    boolean isEnabled() {
    	return enabled;
    }
    
    /**
     * Besides setting the flag, every observer is flushed; for a SocketTraceObserver this opens
     * its connection.
     */
    public final void enable() {
        enabled = true;
        
        for (int i=0; i<observers.size(); i++) {
        	observers.elementAt(i).flush();
        }
    }
    
    /**
     * The first caller becomes the owner. Another thread still changes the indent, but a warning
     * banner is logged first. Example: indent(2) from level 0 makes indentString two spaces.
     */
    public final void indent(int howMuch) {
    	Thread thread = Thread.currentThread();
    	
    	if (indentThreadId == -1 || indentThreadId == thread.getId()) {
    		indentThreadId = thread.getId();
    	} else {
    		log("=================================");
    		log("==PUSH INDENT FROM WRONG THREAD==");
    		log("=================================");
    	}
    	
    	indentLevel += howMuch;
    	char s[] = new char[indentLevel];
    	for(int i=0; i<s.length; ++i) {
    		s[i] = ' ';
    	}
    	indentString = new String(s);
    	
    	System.gc();
    }
    
    /**
     * The level is clamped at 0. Reaching 0 logs an empty message, which comes out as a bare
     * prefix, and releases ownership so any thread can indent next.
     */
    public final void unindent(int howMuch) {
    	indentLevel -= howMuch;
    	if (indentLevel < 0) {
    		indentLevel = 0;
    	}
    	char s[] = new char[indentLevel];
    	for(int i=0; i<s.length; ++i) {
    		s[i] = ' ';
    	}
    	indentString = new String(s);
    	
    	if (indentLevel == 0) {
    		log("");
    		indentThreadId = -1;
    	} else if ((indentLevel + howMuch >= 0) && indentLevel < 0) {
    		log("======================");
    		log("==NEGATIVE INDENTING==");
    		log("======================");
    	}
    	
    	System.gc();
    }

    /**
     * Applies String.format to the text before logging; the format call is skipped when there are
     * no observers.
     */
    public final void log(String text, Object ... params) {
        if (observers.size() > 0) {
        	log(String.format(text, params));
        }
    }
    
    /**
     * The prefix is formatted as year-month-day hour:minute:second.millis, the thread id padded to
     * five digits (42 becomes 00042), then the indent.
     */
    public final void log(String text) {
        if (observers.size() > 0) {
            GregorianCalendar now = new GregorianCalendar();
            
            // YYYY-MM-DD HH:mm:ss.SSS
            String prefix = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d [%05d] %s",
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), now.get(Calendar.MILLISECOND),
                Thread.currentThread().getId(),
                indentString);
            
            // An empty text still produces one line: the bare prefix.
            if (text.length() == 0) {
                for (int i=0; i<observers.size(); i++) {
                    observers.elementAt(i).write(prefix);
                }
            } else {
                // Multi-line text is split so that each line gets its own prefix; "a\nb" reaches
                // each observer as two writes.
                Scanner sc = new Scanner(text);
                String line;
                
                while (sc.hasNextLine()) {
                    line = String.format("%s%s", prefix, sc.nextLine());
                    for (int i=0; i<observers.size(); i++) {
                        observers.elementAt(i).write(line);
                    }
                }
                
                if (sc != null) {
                    sc.close();
                }
            }
        }
    }
    
    /**
     * Applies logcat, network and file settings in that order.
     */
    public void reloadSettings() {
    	Trace.enter();
		try {
			configureLogcat();
	        configureNetwork();
	        configureFile();
		} finally {
            Trace.exit();
        }
    }
    
    /**
     * Logcat tracing defaults to on. Stopping before starting removes the first existing logcat
     * observer, so a reload replaces it rather than adding a second.
     */
    public void configureLogcat() {
    	Trace.enter();
		try {
			if (MobileApplication.instance.configurationStore.getBoolean("LogCatTraces_enabled", true)) {
	    		stopLogcatObserver();
	    		startLogcatObserver();
	    	} else {
	    		stopLogcatObserver();
	    	}
		} finally {
            Trace.exit();
        }
    }
    
    public void configureNetwork() {
    	Trace.enter();
		try {
	    	// Network tracing defaults to off, with no default IP and port 7600.
	    	if (MobileApplication.instance.configurationStore.getBoolean("NetworkTraces_enabled", false)) {
	    		String ip = MobileApplication.instance.configurationStore.getString("NetworkTraces_IP", null);
	    		int port = MobileApplication.instance.configurationStore.getInt("NetworkTraces_port", 7600);
	
	    		// The observer is replaced only when an IP is set and the port is between 1 and
	    		// 65535. Otherwise any running network observer is left as it is.
	    		if (ip != null && port > 0 && port <= 65535)
	    		{
	    			stopNetworkObserver();
	        		startNetworkObserver(ip, port);
	    		}
	    	} else {
	    		stopNetworkObserver();
	    	}
		} finally {
            Trace.exit();
        }
    }
    
    public void configureFile() {
    	Trace.enter();
		try {
			// File tracing defaults to off; a new FileTraceObserver opens a new timestamped file
			// each time it starts.
			if (MobileApplication.instance.configurationStore.getBoolean("FileTraces_enabled", false)) {
	    		stopFileObserver();
	    		startFileObserver();
	    	} else {
	    		stopFileObserver();
	    	}
		} finally {
            Trace.exit();
        }
    }
    
    private final void startNetworkObserver(String ip, int port) {
    	Trace.enter();
		try {
	    	// The observer is added before it starts, so it receives lines from the first write
	    	// onward and buffers them until it connects.
	    	final SocketTraceObserver observer = new SocketTraceObserver(ip, port);
	    	this.observers.add(observer);
	    	observer.start();
		} finally {
            Trace.exit();
        }
    }
    
    /**
     * Removes only the first SocketTraceObserver found, stopping it before removal.
     */
    private final void stopNetworkObserver() {
    	Trace.enter();
		try {
			SocketTraceObserver observer = null;
	    	for (int i=0; i<this.observers.size(); i++) {
	    		if (this.observers.elementAt(i) instanceof SocketTraceObserver) {
	    			observer = (SocketTraceObserver)this.observers.elementAt(i);
	    			break;
	    		}
	    	}
	    	if (observer != null) {
	    		observer.stop();
	    		this.observers.remove(observer);
	    	}
		} finally {
            Trace.exit();
        }
    }
    
    private final void startLogcatObserver() {
    	Trace.enter();
		try {
			LogcatTraceObserver observer = new LogcatTraceObserver();
	        this.observers.add(observer);
		} finally {
            Trace.exit();
        }
    }
    
    private final void stopLogcatObserver() {
    	Trace.enter();
		try {
			LogcatTraceObserver observer = null;
			for (int i=0; i<this.observers.size(); i++) {
				if (this.observers.elementAt(i) instanceof LogcatTraceObserver) {
					observer = (LogcatTraceObserver)this.observers.elementAt(i);
					break;
				}
			}
			if (observer != null) {
				observer.stop();
				this.observers.remove(observer);
			}
		} finally {
            Trace.exit();
        }
    }
    
    private final void startFileObserver() {
    	Trace.enter();
		try {
			FileTraceObserver observer = new FileTraceObserver();
	    	this.observers.add(observer);
	    	observer.start();
		} finally {
            Trace.exit();
        }
    }
    
    /**
     * Stopping the file observer makes its worker thread flush and close the file.
     */
    private final void stopFileObserver() {
    	Trace.enter();
		try {
			FileTraceObserver observer = null;
	    	for (int i=0; i<this.observers.size(); i++) {
	    		if (this.observers.elementAt(i) instanceof FileTraceObserver) {
	    			observer = (FileTraceObserver)this.observers.elementAt(i);
	    			break;
	    		}
	    	}
	    	if (observer != null) {
	    		observer.stop();
	    		this.observers.remove(observer);
	    	}
		} finally {
            Trace.exit();
        }
    }
}
