/*
 * Passes back a request's result along with the request object, in one of four shapes.
 */
package shared.MobileVoip;

import solredor.MobileVoip.sms.SmsStorage;

import java.util.ArrayList;

public interface ResultCallback
{
	public void onIntResult(Object request, int result);
	public void onBoolResult(Object request, boolean result);
	public void onBoolLongResult(Object request, boolean result, long value);
	public void onListResult(Object request, ArrayList<SmsStorage.SmsMessage2> result);
}
