/*
 * Defines the account-and-alert contract the SMS code relies on, adding to IUserAccount and
 * IUserAlert methods to show notifications and dialogs, check whether a user action can be
 * handled, and read user state, account info, caller ID and phone numbers. It also nests the small
 * types that pass through those calls: dialog contents with buttons, alert results and channels
 * with int codes, receive, creation, submission and billing states, and a sortable named entry.
 * Types nested in an interface are implicitly public and static, so callers reach them as
 * AccountActions.DialogContent and so on without any instance.
 */
package solredor.MobileVoip.sms;

import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.DialogInterface;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public interface AccountActions extends IUserAccount, IUserAlert {

	public static class AccountDetails
	{
		public String reason;
		public String suggestion;
		public String action;
		
		public AccountDetails()
		{
		}
		
		/**
		 * Parameters come in the order action, reason, suggestion, not in field order, so a caller
		 * passing them in field order would swap values; the no-argument constructor leaves all
		 * three null.
		 */
		public AccountDetails(String action, String reason, String suggestion)
		{
			this.reason = reason;
			this.suggestion = suggestion;
			this.action = action;
		}
	}

class DialogContent
{
	/**
	 * Pairs the shown text of a button with the Android click listener to run when it is pressed;
	 * showConfirmDialog takes one of these for each of its two buttons.
	 */
	public static class DialogButton
	{
		public String label;
		public DialogInterface.OnClickListener listener;
		public DialogButton(String label, DialogInterface.OnClickListener listener) {
			super();
			this.label = label;
			this.listener = listener;
		}

	}
	
	public String title;
	public String message;
	
	public DialogButton positiveButton;
	public DialogButton negativeButton;
	
	
	public DialogContent(String title, String message,
			DialogButton positiveButton, DialogButton negativeButton) {
		super();
		this.title = title;
		this.message = message;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
	}
}


interface ScreenInfo
{
	enum ScreenKind
	{
		LoginScreen,
		FullApp,
		NotifyingInFullApp
	}
	ScreenKind getScreen();
		
	String getTitle();
	String getMessage();
}



enum ReceiveState
{
Idle(0),
Receiving(1),
Received(2);

private final int value;

ReceiveState(int value)
{
	this.value = value;
}

public int getValue()
{
	return value;
}

/**
 * Reverses getValue for 0, 1 and 2; any other code, such as 3 or -1, throws
 * InvalidParameterException instead of falling back to Idle.
 */
public static ReceiveState fromValue(int aCode)
{
	ReceiveState newValue;
	  switch(aCode) {
	    case 0:  newValue = Idle;
	             break;
	    case 1: newValue = Receiving;
	             break;
	    case 2: newValue = Received;
	             break;
	    default: throw new InvalidParameterException();
	  }
	  return newValue;
}
}


/**
 * Carries codes 0 to 5 in declaration order, but unlike ReceiveState has no lookup from code back
 * to constant.
 */
enum CreationState
{
Idle(0),
Creating(1),
Asking_Validate_Code(2),
Wait_Request_New_Validate_Code_Result(3),
Validating(4),
Created(5);

private final int value;

CreationState(int value)
{
	this.value = value;
}

public int getValue()
{
	return value;
}
}


interface Submission
{
	enum SubmissionState
	{
		Idle,
		WaitResponse,
		Submitted,
		Error
	}
	
	boolean isStateHandled();
	void markStateHandled();
	SubmissionState getSubmissionState();
	void cancel();
}

public interface TextProvider
{
	String getText();
}



public interface ClientSource
{
	enum ClientKind
	{
		ThirdParty,
	WebClient,
	None
	}
}

public interface AlertContent
{
	
	enum AlertChannel
	{
	Unspecified(-1),
	Text(0),
	PhoneCall(1),
	Validate(2);
	
	private final int code;
	
	private AlertChannel (int code)
	{
		this.code = code;
	}
	
	public int getValue()
	{
		return code;
	}
	
	/**
	 * Unknown codes never throw here: anything other than 0, 1 or 2, including -1 itself, maps to
	 * Unspecified, so fromValue(7) and fromValue(-1) both give Unspecified.
	 */
	public static AlertChannel fromValue(int value)
	{
		AlertChannel result;
		
		switch(value){
		 	case 0:  result = AlertChannel.Text;
		            break;
		    case 1: result = AlertChannel.PhoneCall;
		            break;
		    case 2: result = AlertChannel.Validate;
		            break;
		    default: result = AlertChannel.Unspecified;
		}  
		
		return result;
	}
	}
	/**
	 * Codes fall into ranges: 0 to 3 general outcomes, 100 to 108 caller-ID checks, 1000 to 1004
	 * call outcomes with no constant for 1001, 10000 and 10001 SMS outcomes, and 100000
	 * validation.
	 */
	enum AlertResultCode
	{
			rcUnknown(0),

		            rcSuccess(1),

		            rcSystemError(2),

		            rcAlreadyVerified(3),
		// CallerId Related
		            rcAccountCliInBlockedPrefixes(100),

		            rcAccountCliInBnrFraudBlock(101),

		            rcAccountCliInBlockedPRSPrefixes(102),

		            rcAccountCliInvalidNumber(103),

		            rcAccountCliVelocityExceeded(104),

		            rcAccountUsernameVelocityExceeded(105),

		            rcAccountLockVelocityExceeded(106),

		            rcAccountFraudDetectionByHitList(107),

		rcAccountCliInGmsBlockedPrefixes(108),

		// NARRATOR
		            rcNarratorFailedToStartCall(1000),
		            
		            rcNarratorConnectedNoCodePlayed(1002),
		            
		            rcNarratorNoAnswer(1003),
		            
		            rcNarratorBusy(1004),

				// SMS
		            rcSmsNotMobileNumber(10000),
		            
		            rcSmsFailed(10001),

				// Validation 
		            rcValidateInvalidCode(100000)

				;
		private final int code;
		
		private AlertResultCode(int code)
		{
			this.code = code;
		}
		
		public int getValue()
		{
			return code;
		}
		
		/**
		 * Any code without a constant, for example 1001 or 5, returns null rather than rcUnknown,
		 * so callers must check for null before using the result.
		 */
		public static AlertResultCode fromCode(int aCode)
		{
			AlertResultCode result;
			  switch(aCode) {
			    case 0:  result = AlertResultCode.rcUnknown;
			             break;

			    case 1:  result = AlertResultCode.rcSuccess;
		             break;

			    case 2:  result = AlertResultCode.rcSystemError;
		             break;

			    case 3:  result = AlertResultCode.rcAlreadyVerified;
		             break;
		// CallerId Related
			    case 100:  result = AlertResultCode.rcAccountCliInBlockedPrefixes;
		             break;
			    case 101:  result = AlertResultCode.rcAccountCliInBnrFraudBlock;
		             break;
			    case 102:  result = AlertResultCode.rcAccountCliInBlockedPRSPrefixes;
		             break;
			    case 103:  result = AlertResultCode.rcAccountCliInvalidNumber;
		             break;
			    case 104:  result = AlertResultCode.rcAccountCliVelocityExceeded;
		             break;
			    case 105:  result = AlertResultCode.rcAccountUsernameVelocityExceeded;
		             break;
			    case 106:  result = AlertResultCode.rcAccountLockVelocityExceeded;
		             break;
			    case 107:  result = AlertResultCode.rcAccountFraudDetectionByHitList;
		             break;
			    case 108:  result = AlertResultCode.rcAccountCliInGmsBlockedPrefixes;
		             break;

			    case 1000:  result = AlertResultCode.rcNarratorFailedToStartCall;
		             break;
			    case 1002:  result = AlertResultCode.rcNarratorConnectedNoCodePlayed;
		             break;
			    case 1003:  result = AlertResultCode.rcNarratorNoAnswer;
		             break;
			    case 1004:  result = AlertResultCode.rcNarratorBusy;
		             break;

			    case 10000:  result = AlertResultCode.rcSmsNotMobileNumber;
		             break;
			    case 10001:  result = AlertResultCode.rcSmsFailed;
		             break;

			    case 100000:  result = AlertResultCode.rcValidateInvalidCode;
		             break;
					default: result = null;
			  }
			  
			  
			  return result;
		}
	}
	
	
	public boolean isFinished();
	public boolean isSuccessful();
	public AlertResultCode getResult() ;
	public String getPhoneNumber();
	public AlertChannel getChannel();

}




public interface ResponseHandler
{
	void onMessage(String message);
	void onDismissed();
}




interface ActionHandler
{
	 void onAction(AlertContent alert);
}




public interface BillingController
{

	public enum BillingState
	{
		Idle,
		ResolvingBillingSupported,
		RequestingProductsList,
		SelectProduct,
		InAppBillingNotPossible,
		CheckingProductAllowed,
		RequestingPurchase,
		PurchaseOk,
		PurchaseFailed,
		Error,
		Cancelled
	}
	
	public BillingState getBillingState();
	public String getProductId();
	public boolean isPurchaseAllowed();
	public boolean isCancelled();
	public boolean isBillingSupported();
    public void startPurchase();
	public boolean isProductAllowed();
}








/**
 * Ordering looks only at name, ignoring case; sortOrder, count and flags take no part, so two
 * entries whose names differ only in case compare as equal.
 */
public class NamedEntry implements Comparable
{
	public int sortOrder;
	public String name;
	public int count;
	public int flags;

	@Override
	public int compareTo(Object obj)
	{
		// The raw Comparable argument is cast to NamedEntry, so comparing against any other type
		// throws ClassCastException.
		return this.compareToEntry((NamedEntry) obj);
	}

	public int compareToEntry(NamedEntry entry)
	{
		int result;
		// A null entry sorts before this one (result 1); otherwise, for example, "alpha" against
		// "Beta" is negative and "ABC" against "abc" is 0.
		if (entry == null) result = 1;
		else
		{
			result = name.compareToIgnoreCase(entry.name);
		}
		return result;
	}

	@Override
	public String toString()
	{
		return name;
	}


}





void showNotification(String title, String text, int duration, int gravity);

void showConfirmDialog(String text, String text2,
		DialogContent.DialogButton valOK, DialogContent.DialogButton valNag);

void showDialog(String text, int duration, int gravity);

boolean canHandleAction(UserAction userAction);

UserState getUserState();
UserAccountInfo getAccountInfo();
String getCallerId();

ArrayList<String> getPhoneNumbers();

enum UserAction
{
	LogIn,
	LogOut,
	ManageCallerId,
	BuyCredit,
	ForgotPassword,
	CreateUser,
	SendMessage,
	CallVoip,
	CallBack,
	LocalAccess,
	ViewVOIPContacts,
	SendInvitations,
	ForgotUsername,
	MobileTopUp
	}

/**
 * The callback is set only by the constructor; text and balanceLow start as null and false and are
 * left for the caller to set. ActionCallback declares no methods, so it only marks which objects
 * may be stored in callback.
 */
class ActionInfo
{
	public interface ActionCallback
	{
	}
	
	public String text;
	public boolean balanceLow;
	public ActionCallback callback;
	
	
	public ActionInfo(ActionCallback callback) 
	{
		this.callback = callback;
	}
	
}
boolean isActive();
void reset();


}
