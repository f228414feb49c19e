/*
 * Routes Android broadcast intents to handlers chosen by action string, using one shared
 * BroadcastReceiver. Handlers are added with register; registerReceivers then registers the
 * receiver with the Context once for each stored action. Incoming intents go from onReceive into
 * dispatch, which looks up the handler for the intent's action. mRegistered blocks double
 * registration and double unregistration, and dispatch drops intents while it is false. Only the
 * logging calls run under CLock.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;

import java.util.HashMap;

public class ReceiverRegistry implements EnrichmentCallback
{
	private BroadcastReceiver	receiver
		= new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				CLock.getInstance().myLock();
				try
				{
					Trace.log(this,
							"onReceive - context=%s, intent=%s, mContext=%s", context, intent, mContext);
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}

				// Dispatch runs outside the lock, and any Throwable a handler throws is logged at
				// verbose level, so it never propagates out of onReceive.
				try
				{
					dispatch(intent);
				}
				catch (Throwable e)
				{
					Logger.verbose("MobileVoip", "", e);
				}
			}														
		};

	private Context							mContext;
	private HashMap<String, IntentHandler>	mHandlers		= new HashMap<String, IntentHandler>();
	/**
	 * True only between a successful registerReceivers and the next unregisterReceivers.
	 */
	private boolean							mRegistered		= false;

	public ReceiverRegistry(Context context)
	{
		mContext = context;
	}
	
	public void registerReceivers()
	{
		if (mRegistered)
		{
			CLock.getInstance().myLock(); try {
				Trace.log(this, "registerReceivers - ############ ALREADY REGISTERED ############# mContext=%s", mContext);
			} finally { CLock.getInstance().myUnlock(); }
			return;
		}

		// Only actions present at this moment get a filter. A handler registered later can be
		// reached by dispatch, but its action is not delivered until the receivers are
		// unregistered and registered again.
		for (String registerIntent : mHandlers.keySet())
		{	
			CLock.getInstance().myLock(); try
			{
				Trace.log(this, "registerReceivers - register mReceiver=%s for '%s', mContext=%s", receiver, registerIntent, mContext);
			} finally { CLock.getInstance().myUnlock(); }
			
			IntentFilter filter = new IntentFilter(registerIntent);
			mContext.registerReceiver(receiver, filter);
		}

		mRegistered = true;
	}

	public void unregisterReceivers()
	{
		if (!mRegistered)
		{
			CLock.getInstance().myLock(); try
			{
				Trace.log(this, "unregisterReceivers - ############ ALREADY UNREGISTERED #############  (mContext=%s)", mContext);
			} finally { CLock.getInstance().myUnlock(); }
			return;
		}

		if (receiver == null)
		{
			mRegistered = false;
			return;
		}
		
		// This loop only logs. The actual removal is the single call below.
		for (String unregisterIntent : mHandlers.keySet())
		{
			CLock.getInstance().myLock(); try {
				Trace.log(this, "unregisterReceivers - unregister mReceiver=%s for '%s' (mContext=%s)", receiver, unregisterIntent, mContext);
			} finally { CLock.getInstance().myUnlock(); }
		}
		
		// One unregisterReceiver call removes the receiver for all of its filters. It is skipped
		// when there are no actions, because in that case registerReceiver was never called.
		if (mHandlers.size() > 0)
		{
			CLock.getInstance().myLock(); try {
				Trace.log(this, "unregisterReceivers - mReceiver=%s (mContext=%s)", receiver, mContext);
			} finally { CLock.getInstance().myUnlock(); }
			mContext.unregisterReceiver(receiver);
		}
		
		mRegistered = false;
	}												
	
	private void dispatch (Intent intent)
	{
		if (!mRegistered || receiver == null || mHandlers.size() == 0)
		{
			CLock.getInstance().myLock(); try {
				Trace.log(this, "onIntentReceived - ############ NOT REGISTERED while receiving intent=%s ############# (mContext=%s)", intent, mContext);
			} finally { CLock.getInstance().myUnlock(); }
			return;
		}
		
		// Handlers are matched only by action, so an intent whose action has no handler falls
		// through to the log below.
		IntentHandler handler = mHandlers.get(intent.getAction ());
		if (handler != null)
		{
			handler.onIntent(intent);
			return;
		}

		CLock.getInstance().myLock(); try {
			Trace.log(this, "onIntentReceived - No receiver found for intent=%s", intent);
		} finally { CLock.getInstance().myUnlock(); }
		return;
	}
	
	@Override
	public void register(String action, IntentHandler handler)
	{
		// A second register call for the same action replaces the earlier handler.
		mHandlers.put(action, handler);
	}

	public boolean isRegistered()
	{
		return mRegistered;
	}

	public interface IntentHandler
	{
		public void onIntent(Intent intent);
	}
}
