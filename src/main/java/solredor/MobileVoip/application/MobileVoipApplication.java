/*
 * Works out which application type this build is from the app_name string resource and hands it,
 * with the main and splash activity classes and the app name and icon resources, to the base class
 * through configure. It also manages one bind to ActiveCallService. bindCallService starts the
 * bind. The connection callbacks record or clear the service and the bound flag, and tell
 * CallActivity's listener when the service connects. unbindCallService releases the bind whenever
 * one was requested. The binding paths run between CLock's myLock and myUnlock, but getCallService
 * and isServiceBound read the fields without that lock.
 */
package solredor.MobileVoip.application;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;
import solredor.VoipStunt.R;

import shared.MobileVoip.MobileApplication;

public class MobileVoipApplication extends MobileApplication
{
    /**
     * Stays null until onServiceConnected stores the instance, and becomes null again on
     * disconnect.
     */
    private ActiveCallService callService;
    /**
     * True only after the connection callback has run; it is reset by a disconnect or an unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection exists, so that
     * unbindCallService can release a bind that never connected.
     */
    private boolean bindRequested = false;

    public MobileVoipApplication() {
        Logger.info("MOBILEVOIPAPPLICATION", "[" + getClass().getName() + "] Constructing MobileVoipApplication");
    }

    @Override
    protected void initializeComponents()
    {
        IConfigurationStorage.ApplicationType appType = IConfigurationStorage.ApplicationType.MobileVoip;

        // The prefixes are compared in lower case and the first match wins. For example, "SipGo
        // Beta" becomes "sipgo beta" and selects SipGo. A name with none of the prefixes keeps
        // MobileVoip.
        String buildname = getResources().getString(R.string.app_name);
        if(buildname != null
           && buildname.toLowerCase().startsWith("sipgo")) {
            appType = IConfigurationStorage.ApplicationType.SipGo;
        }else if(buildname != null
           && buildname.toLowerCase().startsWith("yourdialer")) {
            appType = IConfigurationStorage.ApplicationType.YourDialer;
        }else if(buildname != null
           && buildname.toLowerCase().startsWith("softdialer"))
        {
            appType = IConfigurationStorage.ApplicationType.SoftDialer;
        } else if(buildname != null
                && buildname.toLowerCase().startsWith("mobicalls"))
        {
            appType = IConfigurationStorage.ApplicationType.MobiCalls;
        }

        Logger.info("MV_APPLICATION", "[" + getClass().getName() + "] init()");

        configure(-1,
                appType,
                IConfigurationStorage.Platform.platformAndroid,
                getResources().getString(R.string.app_name),
                buildname,
                MainActivity.class,
                -1,
                -1,
                -1,
                -1,
                -1,
                -1,
                -1,
                -1,
                R.string.app_name,
                R.drawable.icon,
                SplashScreenActivity.class
        );
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder binder)
    	{
        	// The lock is taken first and released last in the finally block, so a failing cast
        	// below still releases it.
        	CLock.getInstance().myLock();
    		Trace.enter();
    		
    		try
    		{
                // The binder must be ActiveCallService's LocalBinder; any other binder throws
                // ClassCastException here.
                ActiveCallService.LocalBinder mb = (ActiveCallService.LocalBinder) binder;
                MobileVoipApplication.this.callService = mb.getService();
                MobileVoipApplication.this.serviceBound = true;

                // The listener is static on CallActivity and may be null when no call screen has
                // registered one, so it is checked before use.
                if (CallActivity.callServiceListener != null)
                    CallActivity.callServiceListener.onCallServiceConnected();
    		}
    		finally
    		{
        		Trace.exit();
	        	CLock.getInstance().myUnlock();
    		}
    	}
    	
    	@Override
    	public void onServiceDisconnected(ComponentName name)
    	{
        	CLock.getInstance().myLock();
    		Trace.enter();
    		
    		try
    		{
	        	// Clearing the reference here means getCallService returns null, and
	        	// isServiceBound reports false, once the connection is lost.
	        	MobileVoipApplication.this.callService = null;

                MobileVoipApplication.this.serviceBound = false;
    		}
    		finally
        	{
        		Trace.exit();
	        	CLock.getInstance().myUnlock();
        	}
    	}
    };
    
    public void bindCallService()
    {
    	CLock.getInstance().myLock();
    	Trace.enter();
    	
    	try
    	{
    		// Only the connected state is checked, so a call made after a bind has succeeded just
    		// logs and returns.
    		if (!serviceBound)
    		{
    			Logger.warn("APPLICATION", "Bind service");
    			// BIND_AUTO_CREATE creates the service if it is not running. The connection
    			// arrives later through serviceConnection, so serviceBound is still false when
    			// this method returns.
    			bindService(new Intent(this, ActiveCallService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    			bindRequested = true;
    		}
    		else Logger.debug("APPLICATION", "Service already bound");
    	}
    	finally
    	{
    		Trace.exit();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void unbindCallService()
    {
    	CLock.getInstance().myLock();
		Trace.enter();
		
		try
		{
	    	Logger.warn("APPLICATION", "Unbind service");
	    	
	    	// A requested bind is unbound here even if it has not connected yet or the
	    	// service has disconnected since.
	    	if (bindRequested)
	    	{
	    		unbindService(serviceConnection);
	    		bindRequested = false;
	    		// Android does not call onServiceDisconnected after an explicit unbindService, so
	    		// the flag is cleared here directly.
	    		serviceBound = false;
	    	}
		}
		finally
    	{
    		Trace.exit();
	    	CLock.getInstance().myUnlock();
    	}
    }
    
    /**
     * This returns null until the connection callback has run, so callers must check the result.
     */
    public ActiveCallService getCallService()
    {
        return callService;
    }
    
    public boolean isServiceBound()
    {
        // A missing service forces the flag to false, so this method cannot report true while
        // callService is null.
        if (callService == null) serviceBound = false;
        
    	return serviceBound;
    }

}
