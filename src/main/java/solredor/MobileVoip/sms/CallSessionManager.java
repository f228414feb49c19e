/*
 * Routes a dial request by call-type string to the system emergency dialer, a VoIP call, a
 * callback, local access, a message screen or a top-up screen, and logs an analytics event for
 * each non-emergency type. It also keeps an active call count that is broadcast on every change.
 * endAllCalls tears down the call service and call screen under the CLock lock and then lowers
 * that count. setProximityLock holds one shared proximity wake lock. All of this state is static,
 * so it is shared no matter which instance is used.
 */
package solredor.MobileVoip.sms;

import GarleLin.CLock;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;

import solredor.MobileVoip.NonWidgets.DialMonitor;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.types.ChannelType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.VoipStunt.R;

import java.lang.reflect.Field;

public class CallSessionManager 
{
	/**
	 * Shared by every caller; decrementActiveCalls keeps it from going below zero.
	 */
	private static int 		activeCallCount = 0;

	private static PowerManager powerManager = null;
	private static PowerManager.WakeLock proximityWakeLock = null;
	
	
	protected CallSessionManager()
	{
		
	}
	
	private static CallSessionManager instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static CallSessionManager getInstance()
	{
		if(instance==null)
		{
			instance = new CallSessionManager();
		}
		return instance;
	}

	public void dialNumber(String categoryId, String calltype, final String number, String name, BaseActivity parent)
	{
		MobileVoipApplication mvc = (MobileVoipApplication) parent.getApplication(); 
		
		Intent intent = null;
		
		// Emergency numbers are checked before the length test and go straight to the system call
		// intent, so DialMonitor and analytics are skipped for them.
		if(PhoneNumberUtils.isEmergencyNumber(number))
		{
			intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + number));
			parent.startActivity(intent);
		}
		else if(number.length()> 0 )
		{
			// Reached only for a non-empty, non-emergency number. A call type matching none of the
			// five strings is counted here but otherwise ignored.
			DialMonitor.getInstance().onDial();

			if(calltype.equalsIgnoreCase("VOIP Call"))
			{
				boolean callerIdRequested = mvc.callEventHandler.requestCallerIdForCall(calltype, number, name);
				// Unless the caller-ID request took over the call, the activity starts it.
				if(!callerIdRequested)
				{
					parent.startCall(calltype, number, name);
				}
				parent.getServices().trackEvent(categoryId, parent.getResources().getString(R.string.AnalyticsEventAction_CallTypeVoip),
						 parent.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			}
			else if (calltype.equalsIgnoreCase("Call Back"))
			{
				mvc.callEventHandler.handleCallBack(parent, name, number);
				parent.getServices().trackEvent(categoryId, parent.getResources().getString(R.string.AnalyticsEventAction_CallTypeCallBack),
						 parent.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			}
			else if (calltype.equalsIgnoreCase("Local Access"))
			{
				mvc.callEventHandler.handleLocalAccess(parent, number, name);
				parent.getServices().trackEvent(categoryId, parent.getResources().getString(R.string.AnalyticsEventAction_CallTypeLocalAccess),
						 parent.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			}

			else if (calltype.equalsIgnoreCase("Message"))
			{
				Bundle args = new Bundle();
	    		args.putBoolean("new", true);
        		args.putString("number", number);		//$NON-NLS-1$
        		// Defaulting to an empty string keeps the message screen from receiving a null
        		// name.
        		if(name==null)
        		{
        			name = "";
        		}
        		args.putString("name", name); 
        		
        		parent.routeEvent(ChannelType.Message, args);
        		parent.getServices().trackEvent(categoryId, parent.getResources().getString(R.string.AnalyticsEventAction_CallTypeMessage), parent.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			}
			else if (calltype.equalsIgnoreCase("Top Up"))
			{				
				Bundle arguments = new Bundle();
        		// The top-up screen reads the number under "phonenumber", not "number" as the
        		// message screen does.
        		arguments.putString("phonenumber", number);
        		parent.routeEvent(ChannelType.MobileTopUp, arguments);
        		parent.getServices().trackEvent(categoryId, parent.getResources().getString(R.string.AnalyticsEventAction_CallTypeTopUp), parent.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			}
		}
	}
	

	public boolean tryVoipCall(String number, String name, BaseActivity parent)
	{
		boolean dialed = false;
		
		MobileVoipApplication mvc = (MobileVoipApplication) parent.getApplication();
		dialed = mvc.callEventHandler.startVoipCall(number, name, parent);
		
		return dialed;
	}

	public boolean tryCallBack(String szName, String number, String secondaryNumber, BaseActivity parent)
	{
		boolean bResult = false;
		
		MobileVoipApplication mvc = (MobileVoipApplication) parent.getApplication();
		// The callback goes to secondaryNumber; the number argument is not used.
		bResult = mvc.callEventHandler.handleCallBack(parent, szName, secondaryNumber);
		
		return bResult;
	}
	
	public void incrementActiveCalls(BaseActivity baseActivity)
	{
		// The new count is sent through the activity that was passed in, while
		// decrementActiveCalls has to find an activity for itself.
		activeCallCount++;
		Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
		intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
		Logger.info("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}"); 
		baseActivity.sendBroadcast(intent);
	}
	
	public void decrementActiveCalls()
	{
		// At zero the count stays at zero, but the broadcast is still sent with 0.
		if(activeCallCount>0)
			activeCallCount--;

		Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
		intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
		Logger.info("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(activeCallCount) + "}"); 
		
		// Falls back to the last activity when none is current; with neither, no broadcast is sent.
		if(BaseActivity.instance != null)
			BaseActivity.instance.sendBroadcast(intent);
		else if(BaseActivity.lastInstance != null)
			BaseActivity.lastInstance.sendBroadcast(intent);
	}
	
	public int getActiveCallCount()
	{
		return activeCallCount;
	}
	
	public void endAllCalls()
	{
		// The lock is taken before the try so the finally block releases only a lock that is
		// actually held.
		CLock.getInstance().myLock();
		Trace.enter();
		try
		{
			BaseActivity parentActivity = null;
			if(BaseActivity.instance != null)
				parentActivity = BaseActivity.instance;
			else
				parentActivity = BaseActivity.lastInstance;
					
			// stopForeground(true) is called only while the service is bound, and it also removes
			// the service's notification.
			if(parentActivity != null)
				if(parentActivity.getMobileVoipApplication().isServiceBound())
				{
					parentActivity.getMobileVoipApplication().getCallService().stopForeground(true);
			
				}
			// Unbinding runs whenever an activity exists, whether or not the service was bound.
			if(parentActivity != null)
				parentActivity.getMobileVoipApplication().unbindCallService();
			
			//Stop UI
			if(CallActivity.activeInstance != null)
			{
				CallActivity.activeInstance.close();
			}
			
			//decrement active calls
			decrementActiveCalls();
		}
		finally
		{
			Trace.exit();
			CLock.getInstance().myUnlock();
		}
	}

	public void setProximityLock(BaseActivity mainActivity, Boolean Lock)
	{  		
		
		try {
			// The wake-lock level is read by reflection. If the constant is missing, the exception
			// reaches the catch below and no lock is created.
			Field field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK"); //$NON-NLS-1$
			int  fieldValue = field.getInt(null);

			if(powerManager == null)
			{
				powerManager = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
			}

			// The wake lock is created once and then reused by every later call.
			if((proximityWakeLock == null) && (powerManager != null))
			{
				// The tag comes from a string resource, and the class name is used when that
				// resource is empty.
				String sz = mainActivity.getResources().getString(R.string.hello);
				if((sz == null) || (sz.isEmpty()))
				{
						sz = ((Object)this).getClass().getName();
				}
				
				(proximityWakeLock) = powerManager.newWakeLock(fieldValue, sz);
			}

			if(((proximityWakeLock)!=null) && (powerManager!=null))
			{					
				// Lock is unboxed, so passing null throws, and the catch below swallows that.
				if(Lock)
				{
					// The isHeld checks keep acquire and release paired, so repeated calls with
					// the same flag do nothing.
					if(!((proximityWakeLock).isHeld()))
					{
						(proximityWakeLock).acquire();
					}
				}
				else
				{
					if((proximityWakeLock).isHeld())
					{
						(proximityWakeLock).release();
					}
				}
			}
		}
		catch (Throwable ignore)
		{
			Logger.verbose("MobileVoip","", ignore);
		}
	}
}
