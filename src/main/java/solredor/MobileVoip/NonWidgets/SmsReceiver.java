package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.telephony.SmsMessage;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.sms.SmsStorage;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.PhoneNumber;

public class SmsReceiver extends BroadcastReceiver 
{
	private Timer timer = null;
	private TimerTask task = null;

	final Handler handler = new Handler();
	 
	public SmsReceiver() 
	{
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Logger.info("SMSRECEIVER", "["+getClass().getName()+"] New SMS Message RECEIVED!!! ");
		
		// Prepare the message processing
		// NOTE: The processing will be scheduled for 500ms in the future
		scheduleProcessing(context, intent, 500);
	}
	
	
    /**
     * Helper method to schedule the processing of the received SMS Message(s) by the SmsReceiver class
     * 
     * @param context
     * @param intent
     * @param timerDuration
     */
    public void scheduleProcessing(final Context context, final Intent intent, int timerDuration)
    {
		// A new Timer is made on every call and is never cancelled, so each received SMS leaves a
		// timer thread behind.
		timer = new Timer();
		
		// Creation of the TimerTask and Schedule
		createTimerTask(context, intent);
		timer.schedule(task, timerDuration);
    }
    
    /**
     * Method to create the TimerTask that hands the message processing
     * over to the SmsReceiver's handler
     * 
     */
    public void createTimerTask(final Context context, final Intent intent)
	{
        task = new TimerTask()
        {
        	public void run() 
        	{
        		// Process Message Receiving
        		handler.post(new Runnable()
        		{
        			public void run()
        			{
        				processMessages(context, intent);
        			}
        		});
        	}
        };
	}

    /**
     * Method to help process the received SMS Message(s) & to save this data on VTP and the UI
     * 
     * @param context
     * @param intent
     */
    protected void processMessages(Context context, Intent intent)
    {
		Logger.info("RECEIVER", "[" + getClass().getName() + "] messageReceived() update after 0.5 seconds");

		MobileVoipApplication application = null;
		try
		{
			application = (MobileVoipApplication)context.getApplicationContext();
			SmsMessage smsMessage = null;

			// Get the Bundle 
			Bundle bundle = intent.getExtras();
			if (bundle == null)
				return;

			// Get the Array of SMS Messages
			Object[] pdus = (Object[]) bundle.get("pdus");

			// Create the HashMap for SMS Message(s)
			HashMap<String, SmsStorage.SmsMessage2> smsMessages = new HashMap<String, SmsStorage.SmsMessage2>();
			
			// For every received SMS message
			final int pduCount = (pdus != null) ? pdus.length : 0;
			
			for (int pduIndex = 0; pduIndex < pduCount; pduIndex++) 
			{
				// Create a Message from PDU
				smsMessage = SmsMessage.createFromPdu((byte[]) pdus[pduIndex]);

				// Get the Message Entry
				SmsStorage.SmsMessage2 message = smsMessages.get(smsMessage.getOriginatingAddress());
				if (message == null) 
				{
					// Look up the id of this SMS in the inbox
					Cursor cursor = null;
			    	// Stays -1 when no inbox row matches or the query fails, and is then stored as
			    	// id -1.
			    	long smsInboxId = -1; 
			    	
			    	Uri inboxSmsMessages = Uri.parse("content://sms/inbox");
			    	// Values are escaped with sqlEscapeString because they go straight into the
			    	// selection string. The match uses only the first part's body.
			    	StringBuilder where = new StringBuilder( "address="+DatabaseUtils.sqlEscapeString(String.valueOf(smsMessage.getOriginatingAddress()))+" AND ");
					where.append("body="  + DatabaseUtils.sqlEscapeString(smsMessage.getMessageBody()));
					
					try 
					{
						ContentResolver cr = context.getContentResolver();
						cursor = cr.query(inboxSmsMessages, null, where.toString(), null, null);
						if (cursor != null && cursor.getCount() > 0) 
						{
							 cursor.moveToFirst();
							 smsInboxId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
						}
			        } 
					catch (Throwable e) 
					{
						// Lock it:
						CLock.getInstance().myLock();				
						try 
						{
							Trace.log(this, "%s", e);
						} 
						finally 
						{
							CLock.getInstance().myUnlock();
						}
						Logger.verbose("MobileVoip", "", e);

			        } 
					finally 
					{			         
						if (cursor != null) 
							cursor.close();
			        }

					// Create the SMS Message
					message = new SmsStorage.SmsMessage2((int) smsInboxId, new PhoneNumber(smsMessage.getOriginatingAddress()), new Date(), smsMessage.getMessageBody(), SmsStorage.SmsMessage2.SmsResult.receiveSuccess, SmsStorage.SmsMessage2.SmsDirection.incomming);
					
					// Add the SMS Message to the Collection
					smsMessages.put(smsMessage.getOriginatingAddress(), message);
				} 
				else 
				{
					// Append the Message to the existing Message
					message.body += smsMessage.getMessageBody();
				}
			}

			// Store & Process the SMS Message(s)
			for (SmsStorage.SmsMessage2 message : smsMessages.values()) 
			{
				// Each merged message is stored once and then its full body is handled, after all
				// PDUs are joined.
				application.contactsSync.insertSms(message);
				application.userAccountHandler.handleSmsBody(message.body);
			}
			
		} 
		catch (Throwable e) 
		{
			 // Error
			 Logger.verbose("mobilevoip", "SmsReceiver exception", e);
		}
    }
}
