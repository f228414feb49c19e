/*
 * Runs a phone-number verification wizard whose steps (caller-ID entry, verification method choice
 * and code entry) are child fragments swapped into one FrameLayout through the child fragment
 * manager's back stack. onCreate reads the step, phone number, number type and verification
 * channel from saved state or arguments, and onSaveInstanceState writes them back under the same
 * keys. onViewCreated shows the stored step only while the child back stack is empty, and
 * handleBackPressed pops steps while more than one is stacked. Moving to the method step first
 * sends the account's verified numbers plus the wizard's number to the user account handler.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.UserAccount.UserAccount.PhoneInfo;
import GarleLin.UserAccount.UserAccount.PhoneNumberInfo;
import GarleLin.UserAccount.UserAccount.PhoneNumberType;
import GarleLin.UserAccount.UserAccount.PhoneVerifyInfo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.sms.AccountActions.AlertContent.AlertChannel;
import solredor.MobileVoip.types.WizardStep;
import solredor.MobileVoip.ui.fragments.callerid2.CallerIdInfoFragment;
import solredor.MobileVoip.ui.fragments.callerid2.VerificationCodeFragment;
import solredor.MobileVoip.ui.fragments.callerid2.VerificationMethodFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

import java.util.List;

public class VerificationWizardFragment extends TabBaseFragment {
	
	private FrameLayout container;
	/**
	 * This and the fields below hold the step data between steps, read and changed through the
	 * public getters and setters.
	 */
	private PhoneNumberType phoneNumberType = PhoneNumberType.Unspecified;
	private String phoneNumber = null;
	/**
	 * Only setPhoneNumber changes it; updatePhoneNumber uses its length to strip the prefix from
	 * listed numbers.
	 */
	private String phonePrefix = "";
	private AlertChannel verificationType = AlertChannel.Unspecified;
	/**
	 * Assigned only in onCreate; the show methods do not change it, so onSaveInstanceState writes
	 * back the step that was restored.
	 */
	private WizardStep wizardState = WizardStep.unknown;
	
	// Construction & initialization methods ---------------------------------------------
    public VerificationWizardFragment() {
		super();
	}

	public static int getLayoutIds() {
		return R.layout.detail_fragment_verification_wizard;
	}

	// Public methods ----------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if ( savedInstanceState == null )
		{
			savedInstanceState = getArguments();
		}
	
		if ( savedInstanceState != null )
		{
			// The keys read here must match the ones written in onSaveInstanceState(Bundle); missing keys fall back
			// to unknown or Unspecified.
			this.wizardState = WizardStep.fromCode( savedInstanceState.getInt("MobibleVoipApplication_Broadcast_Verification_Value_State", WizardStep.unknown.getCode()) );
			// Null when the key is absent; the other three values fall back to their defaults.
			this.phoneNumber = savedInstanceState.getString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
			this.phoneNumberType = PhoneNumberType.parse( savedInstanceState.getInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", PhoneNumberType.Unspecified.getId()) );
			this.verificationType = AlertChannel.fromValue( savedInstanceState.getInt("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", AlertChannel.Unspecified.getValue()) );
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
		View vr = inflater.inflate( getLayoutIds(), container, false );
		this.container = (FrameLayout) vr.findViewById( R.id.verification_wizard );
		
		return vr;
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) 
	{
		super.onViewCreated( view, savedInstanceState );
		// After recreation the child manager restores its own back stack, so a step is added only
		// when none exists, which keeps a step from being stacked twice.
		if ( this.getChildFragmentManager().getBackStackEntryCount() < 1)
		{
			switch ( this.wizardState )
			{
			case addCallerId:
				this.showCallerIdStep();
				break;
			case verificationSelectMethod:
				this.showSelectMethodStep();
				break;
			case verificationEnterCode:
				this.showEnterCodeStep();
				break;
			// unknown and any other step show nothing, leaving the frame empty.
			default:
				break;
			}
		}
	}

	public void showCallerIdStep()
	{
		this.showEntryStep( false );
	}
	
	/**
	 * programmatic is handed to the caller-ID step as its prefill flag, and showCallerIdStep
	 * passes false. Nothing happens before onCreateView has found the container.
	 */
	public void showEntryStep( boolean programmatic )
	{
		if ( this.container != null )
		{
			// Create new fragment and transaction
			Fragment newFragment = new CallerIdInfoFragment();
			
			if ( newFragment instanceof CallerIdInfoFragment )
			{
				CallerIdInfoFragment infoFragment = (CallerIdInfoFragment) newFragment;
				infoFragment.setNeedsPrefill( programmatic );
			}
		      
			FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
			
			// Replace whatever is in the fragment_container view with this fragment, and add the transaction to the back stack so the user can navigate back
			transaction.replace( R.id.verification_wizard, newFragment, newFragment.getClass().getName() );
			transaction.addToBackStack( newFragment.getTag() );
			
			// Commit the transaction
			transaction.commit();
		}
	}
	
	public void showSelectMethodStep()
	{
		// Registers the wizard's number with the account before the method step is shown.
		this.addPhoneNumber();
		
		Fragment newFragment = new VerificationMethodFragment();
		
		FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
		
		// Replace whatever is in the fragment_container view with this fragment, and add the transaction to the back stack so the user can navigate back
		transaction.replace( R.id.verification_wizard, newFragment, newFragment.getClass().getName() );
		// Each step adds one back-stack entry, which handleBackPressed relies on to count steps.
		transaction.addToBackStack( newFragment.getTag() );
		
		// Commit the transaction
		transaction.commit();
	}
	
	public void showEnterCodeStep()
	{
		// Create new fragment and transaction
		Fragment newFragment = new VerificationCodeFragment();
		
		FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
		
		// Replace whatever is in the fragment_container view with this fragment, and add the transaction to the back stack so the user can navigate back
		transaction.replace( R.id.verification_wizard, newFragment, newFragment.getClass().getName() );
		transaction.addToBackStack( newFragment.getTag() );
		
		// Commit the transaction
		transaction.commit();
	}
	
	public void setPhoneNumberType( PhoneNumberType type )
	{
		this.phoneNumberType = type;
	}
	
	public PhoneNumberType getPhoneNumberType()
	{
		return this.phoneNumberType;
	}

	public void setPhoneNumber( String phoneNumber, String prefix )
	{
		this.phoneNumber = phoneNumber;
		this.phonePrefix = prefix;
	}

	/**
	 * Only acts when a VerificationMethodFragment is among the child fragments, and uses the first
	 * one found.
	 */
	public void updatePhoneNumber( PhoneNumberInfo phoneNumberInfo )
	{
		VerificationMethodFragment methodFragment = null;
		// Find method fragment
		List<Fragment> fragments = this.getChildFragmentManager().getFragments();
		if ( fragments != null )
		{
			for ( Fragment fragment : fragments )
			{
				if ( fragment instanceof VerificationMethodFragment )
				{
					methodFragment = (VerificationMethodFragment) fragment;
					break;
				}
			}
		}
		
		
		if ( methodFragment != null )
		{
			for ( PhoneVerifyInfo phoneVerifyInfo : phoneNumberInfo.phoneVerifyInfoList )
			{
				// A listed number matches when it starts with the stored prefix and the wizard's
				// number contains the rest of it. The first match replaces the wizard's number and
				// is pushed to the method step. Example: prefix "+99" and listed "+99123456" give
				// pattern "123456", which "0123456" contains, so the number becomes "+99123456".
				int endIndex = this.phonePrefix.length();
				String pattern = phoneVerifyInfo.phoneInfo.phoneNr.substring( endIndex);
				
				if ( phoneVerifyInfo.phoneInfo.phoneNr.startsWith( this.phonePrefix ) && this.phoneNumber.contains( pattern ) )
				{
					this.phoneNumber = phoneVerifyInfo.phoneInfo.phoneNr;
					methodFragment.setPhoneNumber( this.phoneNumber );
					break;
				}
			}
		}
	}
	
	public String getPhoneNumber()
	{
		return this.phoneNumber;
	}
	
	public void setVerificationType( AlertChannel channel )
	{
		this.verificationType = channel;
	}
	
	public AlertChannel getVerificationType()
	{
		return this.verificationType;
	}

	@Override
	public boolean handleBackPressed()
	{
		Boolean result = false;
		
		try
		{
			// More than one entry is required so the first step stays; with one or none the method
			// returns false and the caller handles back.
			if ( this.getChildFragmentManager().getBackStackEntryCount() > 1 )
			{
				this.getChildFragmentManager().popBackStack();
				result = true;
			}
		}
		catch (Exception e)
		{
			// Any exception here is logged and reported as not handled.
			Logger.debug( "VERIFY", "onBackPressed() Failed -> error: " + e.getMessage() );
		}
		
		return result;
	}
	
	// fragment callbacks -------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();
		// Uses the listener stored in onAttach; onDestroy runs before onDetach clears it.
		this.flagListener.onDetailShown( true, this );
	}
	
	@Override
	public void onDestroy()
	{
		this.flagListener.onDetailShown( false, this );
		super.onDestroy();
	}
	
    @Override
	public void onSaveInstanceState( Bundle outState ) 
	{
		// These keys must match the ones onCreate reads.
		outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", this.wizardState.getCode() );
		outState.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", this.phoneNumber);
		outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", this.phoneNumberType.getId());
		outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", this.verificationType.getValue() );
		super.onSaveInstanceState( outState );
	}

	// activity callbacks -------------------------------------------------------
	@Override
	public void onAttach( Context activity ) 
	{
		super.onAttach(activity);
        
        // Verify parent node implements interfaces
		if ( !(activity instanceof TabBaseFragment.FlagListener) )
		{
			// Only FlagListener is required here, because this fragment uses no navigation
			// listener.
			throw new ClassCastException( activity.toString() + " must implement " + this.getClass().getName() + ".OnDetailChangeListener" );
		}
		this.flagListener = (TabBaseFragment.FlagListener) activity; 
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		this.flagListener = null;
	}
	
	// Phone numbers handling ----------------------------------------------------
	public void addPhoneNumber()
	{
		Trace.enter();
		
		try
		{
			PhoneNumberInfo phoneNumberInfo = this.getApp().userAccountHandler.getPhoneNumberInfo();
			
			// One slot per existing verified number plus one for the wizard's number, which goes
			// last. Example: two existing entries give a three-slot array with the new number at
			// index 2.
			PhoneInfo[] phones = new PhoneInfo[phoneNumberInfo.phoneVerifyInfoList.size() + 1];
			
			for ( int i=0; i<phones.length; i++ )
			{
				if ( i == phones.length - 1 )
				{
					phones[i] = new PhoneInfo( this.phoneNumberType, this.phoneNumber );
				}
				else
				{
					phones[i] = phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo;
				}
			}
			
			// phones[0] is the first existing number, or the new one when the account has none.
			Logger.info("PHONENUMBERS", "[VerificationWizardDetailFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers(), number[0]: " + phones[0].phoneNr);
			// The full list, existing entries plus the new number, is passed in one call.
			this.getApp().userAccountHandler.setPhoneNumbers( phones, false );
		}
		finally
		{
			// Pairs with Trace.enter even when a call above throws.
			Trace.exit();
		}
	}
}
