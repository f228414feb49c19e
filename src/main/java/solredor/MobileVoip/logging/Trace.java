/*
 * Static tracing entry points; every body is empty except print, which forwards its text and
 * parameters to log with a null first argument.
 */
package solredor.MobileVoip.logging;

public class Trace {
    public final static void log(Object who, String text, Object ... params) {
    	
    }
    
    public final static void log(String text) {
    	
    }
    
    public final static void print(String text, Object ... params) {
    	log(null, text, params);
    }
    
    public final static void enter() {
    	
    }
    
    public final static void exit() {
    	
    }
    
    public final static void reset() {
    	
    }
}
