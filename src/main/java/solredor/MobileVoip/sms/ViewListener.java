// The listener type of CallController's viewListener field, which nothing calls.
package solredor.MobileVoip.sms;

public interface ViewListener
{
}
