/*
 * Starts and stops the engine singleton and tracks its lifecycle: Unstarted, Starting, Started,
 * Stopping, Stopped. Every transition goes through setState, which logs it and broadcasts the
 * state value. initialize does its work only when not started, and shutdown only when started, so
 * the two alternate.
 */
package solredor.MobileVoip.sms;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.Context;
import android.content.Intent;

import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.logging.Tracer;
import shared.MobileVoip.EventLog2;

public class VoipBaseManager implements LifecycleStates 
{
	private Context context;
	
	private boolean started = false;
	private State state = State.Unstarted;
	
	
	public VoipBaseManager(Context context)
	{
		this.context = context;
		
		// Fetching the singleton here creates the engine object before initialize runs.
		CGarleLin.getInstance();
	}
	
	public boolean initialize(ICallControl callControl, IConnections connections,
	        IUserAlert userAlert, IConfigurationStorage pStorage, IMedia pMedia,
	        IUserAccount pUserAccount, IP2P pP2P, IChat pChat, IStorage pStorageChat,
	        ICharge pICharge, IPhone2PhoneControl pPhone2PhoneControl, ISms sms,
	        ILocalAccess pLocalAccess, ITest pTest)
	{
		boolean bResult = false;
		// Calling again while started returns false and does not initialize a second time.
		if(!started)
		{
			Trace.enter();
			try
			{
				setState(State.Starting);
				
				// If Init throws, the state stays Starting, started stays false, and the exception
				// propagates after Trace.exit.
				CGarleLin.getInstance().Init(callControl, connections, userAlert, pStorage, pMedia, pUserAccount, pP2P, pChat, pStorageChat, pICharge, pPhone2PhoneControl, sms, pLocalAccess, pTest);
				
				
				Tracer.getInstance().enable();
				
				setState(State.Started);
				started = true;
				bResult = true;
			}
			finally
			{
				Trace.exit();
			}
		}
		return bResult;
	}
	
	public boolean shutdown()
	{
		boolean bResult = false;
		
		Trace.enter();
		try
		{
			if(!started)
			{
				// When not started, shutdown returns false and leaves the state unchanged.
				return bResult;
			}
			
			setState(State.Stopping);

			CGarleLin.getInstance().Exit();
			
			setState(State.Stopped);
			started = false;
			bResult = true;
		}
		finally
		{
			Trace.exit();
		}
		return bResult;
	}
	
	/**
	 * Synchronized together with setState, so readers see the latest transition.
	 */
	synchronized public State getState()
	{
		return this.state;
	}
	
	synchronized private void setState(State newState)
	{
		Trace.enter();
		try
		{
			EventLog2.INSTANCE.log(EventLog2.EventType.Application, "Voip base is " + newState.toString());
			this.state = newState;
			
			Intent i = new Intent("solredor.MobileVoip.Value.VCCB_STATE");
			i.putExtra("solredor.MobileVoip.Value.CURRENT_STATE", newState.getValue());
			
			// CLock is held only around the trace log line; the broadcast is sent after the lock
			// is released but still inside this object's monitor.
			CLock.getInstance().myLock();
			try
			{
				Trace.log(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", newState.toString());
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
			context.sendBroadcast(i);
		}
		finally
		{
			Trace.exit();
		}
	}
}
