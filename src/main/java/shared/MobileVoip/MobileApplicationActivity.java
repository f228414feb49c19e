/*
 * Base activity for the app's screens. Each lifecycle callback writes a trace entry while holding
 * the CLock lock, which is released in a finally block even if tracing throws, and then calls the
 * superclass. Subclasses build their content in initContent, which onCreate calls after
 * super.onCreate with the shared ReceiverRegistry. The registry's receivers are registered in
 * onResume and unregistered in onPause, and onDestroy unregisters them again only if they are
 * still registered. Options-menu handling applies only while menuEnabled is true.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import solredor.MobileVoip.logging.Trace;

import java.util.HashMap;

public abstract class MobileApplicationActivity extends AppCompatActivity {

	/**
	 * Menu resource inflated by onCreateOptionsMenu; it is used only while menuEnabled is true.
	 */
	private int menuRes;
	private boolean menuEnabled;

	/**
	 * Registers its receivers on each resume and unregisters them on each pause, so they are
	 * active only while the activity is in the foreground.
	 */
	protected ReceiverRegistry receiverRegistry;

	private HashMap<String, Object> properties;
	private boolean resumed;

	public MobileApplicationActivity() {
		// Built in the constructor so the registry already exists when onCreate hands it to
		// initContent.
		receiverRegistry = new ReceiverRegistry(this);
		menuEnabled = false;
		menuRes     = 0;
		properties = new HashMap<String, Object>();

		resumed = false;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		if (menuEnabled) {
			getMenuInflater().inflate(menuRes, menu);
			return true;
		} else
			return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Short-circuit: onCustomOptionSelected is consulted only when the menu is enabled, and a
		// false result falls back to the superclass.
		if (menuEnabled && onCustomOptionSelected(item.getItemId()))
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * @param id The resource id of the selected option.
	 * @return true if the task has been handled. false to execute the default code.
	 */
	protected boolean onCustomOptionSelected(int id) {
		return false;
	}

	/**
	 * Called once per onCreate, after super.onCreate, with the receiver registry acting as the
	 * enrichment callback.
	 */
	protected abstract void initContent(EnrichmentCallback enricher);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The trace call is wrapped in lock/unlock so that tracing from different activities is
		// serialized.
		CLock.getInstance().myLock();
		try {
        	Trace.log(this, "onCreated - savedInstanceState=%s", savedInstanceState);
		} finally {
			CLock.getInstance().myUnlock();
		}

        super.onCreate(savedInstanceState);

    	initContent(receiverRegistry);
    }

    @Override
    protected void onStart() {
    	CLock.getInstance().myLock();
		try {
        	Trace.log(this, "onStart");
    	} finally {
        	CLock.getInstance().myUnlock();
		}
        super.onStart();
    }

    @Override
    protected void onRestart() {
    	CLock.getInstance().myLock();
    	try {
        	Trace.log(this, "onRestart");
    	} finally {
        	CLock.getInstance().myUnlock();
    	}
        super.onRestart();
    }

    @Override
    protected void onResume() {
    	CLock.getInstance().myLock();
    	try {
    		Trace.log(this, "[" + getClass().getName() + "] > onResume()");
    	} finally {
    		CLock.getInstance().myUnlock();
    	}
		super.onResume();

		// Registration follows super.onResume, so receivers become active only once the activity
		// is resumed.
		resumed = true;
		receiverRegistry.registerReceivers();
    }

    @Override
    protected void onPause() {
    	CLock.getInstance().myLock();
    	try {
        	Trace.log(this, "onPause");
    	} finally {
        	CLock.getInstance().myUnlock();
    	}
        super.onPause();

        // Mirrors onResume: receivers registered on resume are removed on the matching pause.
        resumed = false;
        receiverRegistry.unregisterReceivers();
    }

    @Override
    protected void onStop() {
    	CLock.getInstance().myLock();
    	try {
        	Trace.log(this, "onStop");
    	} finally {
        	CLock.getInstance().myUnlock();
    	}
        super.onStop();
    }

    @Override
    protected void onDestroy() {
    	CLock.getInstance().myLock();
    	try {
        	Trace.log(this, "onDestroy");
    	} finally {
    		CLock.getInstance().myUnlock();
    	}
        super.onDestroy();

        // The isRegistered check avoids unregistering twice when onPause has already removed the
        // receivers.
        if (receiverRegistry.isRegistered())
        	receiverRegistry.unregisterReceivers();
    }
}
