package solredor.MobileVoip.logging;

/**
 * Sink for trace output; Tracer calls write once per prefixed line and calls flush when tracing is
 * enabled.
 */
interface TraceObserver {
    public void write(String msg);
    
    public void flush();
}
