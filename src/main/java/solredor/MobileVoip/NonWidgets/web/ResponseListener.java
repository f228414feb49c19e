package solredor.MobileVoip.NonWidgets.web;

/**
 * Told once per request started through WebRequestManager, unless the request was cancelled.
 * httpStatus is the HTTP status code, or WebRequestManager.TRANSPORT_ERROR when no HTTP answer
 * came; content may then be null. host is the host that answered (for a domain-fronted request,
 * the front that was used).
 */
public interface ResponseListener {
    void onResponse(int requestId, int httpStatus, byte[] content, int contentLength, String host);
}
