package solredor.MobileVoip.sms;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;

import java.io.Serializable;
import java.security.InvalidParameterException;

public interface CallControlUi
  extends ICallControl, ICharge, ILocalAccess, IP2P, IPhone2PhoneControl, ISms
{
    /**
     * Each constant carries a fixed integer from 0 to 3 in declaration order; getValue exposes it
     * for callers that need the number rather than the enum.
     */
    public enum CallType
    {
        P2PIncoming(0),
        P2POutgoing(1),
        VoIPOut(2),
        None(3);

        private final int value;

        private CallType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /**
     * Values run from 0x00 to 0x05 in declaration order; unlike CallStatus there is no reverse
     * lookup, so only enum-to-int conversion is offered here.
     */
    public enum P2PState
    {
        idle(0x00),
        incomming(0x01),
        connected(0x02),
        dialing(0x03),
        wakingupdevice(0x04),
        ringing(0x05);

        private final int value;

        private P2PState(int value) { this.value = value; }

        public int getValue() { return value;}
    }

    public enum CallStatus
    {
        //Indicates a call is inactive.
        Idle(0x00),
        //A new active call is being originated.
        Dialing(0x01),
        //An Incoming call is received while no other call is active.
        Ringing(0x02),
        //A call is connected and can receive life Audio
        Connected(0x03),
        //Indicates the call was established and has now ended
        Ended(0x04);

        /** call status */
        private final int value;

        private CallStatus(int value) { this.value = value; }
        public int getValue() { return value; }

        /**
         * Maps a numeric code back to its constant; codes 0 to 4 match each constant's value, and
         * any other code throws InvalidParameterException instead of returning null.
         */
        public static CallStatus fromValue(int status)
        {
            switch (status)
            {
                case 0: return CallStatus.Idle;
                case 1: return CallStatus.Dialing;
                case 2: return CallStatus.Ringing;
                case 3: return CallStatus.Connected;
                case 4: return CallStatus.Ended;
            }

            throw new InvalidParameterException();
        }
    }



    /**
     * Plain holder of four public counters with no behaviour; all start at zero.
     */
    public class CharacterCounter
    {
        public int smsCount;
        public int characterCount;
        public int characterCountMax;
        public int characterCountLeft;
    }

    /**
     * Serializable so entries can be written out or passed as extras; fields are public and
     * mutable, and the constructor stores its arguments as given, nulls included.
     */
    public class ContactEntry implements Serializable
    {
        public String name;
        public String number;
        public String label;

        public ContactEntry(String name, String phoneNumber, String label)
        {
            this.name = name;
            this.number = phoneNumber;
            this.label = label;
        }
    }

    /**
     * Holder of an SMS request received from another app (number, address, body).
     */
    public class SmsRequest
    {
        public String number;
        public String address;
        public String body;
    }

    public class ServiceInfo
    {
        public String id;

        public String name;

        public String value;
    }

    /**
     * Supplies two integers, the delay before a disruption is reported and its duration, read through getters.
     */
    public interface UdpDisruptionSettings
    {
        int getDelay();

        int getDuration();
    }

    public void setCallerInfo(String number, String name);

    public void setCallBlocked(boolean on);

    public void onUserStateChanged();

    public boolean hasActiveCall();

    public void endAllCalls();
}
