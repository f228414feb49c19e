/*
 * Marker interface adding nothing to IWakeUp, only the SessionState name.
 */
package solredor.MobileVoip.sms;

import GarleLin.WakeUp.IWakeUp;

public interface SessionState extends IWakeUp{

}
