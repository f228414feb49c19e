package GarleLin.CallControl;

import GarleLin.Media.Media;

/**
 * Enumerations and global functions for controlling calls
 *
 */
public class CallControl {
    /**
     * Singleton holder; creation is unsynchronized, as in the other singletons here.
     */
    private static CallControl instance = null;

    private CallControl(){
    }

    public static CallControl getInstance() {
        if(instance == null) {
            instance = new CallControl();
        }
        return instance;
    }

    /** Function for starting a new outgoing call without preferred codecs.
     *
     * @param targetEndpointInstances An array of instances for the target endpoint (phone number).
     * @param callingProcessName The name of the process invoking this API.
     *
     * @return The result of the native call
     */
    public int StartCall(int[] targetEndpointInstances, String callingProcessName) {
        // Passes -1 for all four codec slots, meaning no preferred codec.
        return this.StartCall(targetEndpointInstances, callingProcessName, this.defaultCodec, this.defaultCodec, this.defaultCodec, this.defaultCodec);
    }

    /** Function for starting a new outgoing call
     *
     * @param targetEndpointInstances An array of instances for the target endpoint (phone number).
     * @param callingProcessName The name of the process invoking this API.
     * @param codec1id Preferred codec to use for this call, -1 (defaultCodec) for none.
     * @param codec2id Same as codec id 1
     * @param codec3id Same as codec id 1
     * @param codec4id Same as codec id 1
     *
     * @return The result of the native call
     */
    public native int StartCall(int[] targetEndpointInstances, String callingProcessName, int codec1id, int codec2id, int codec3id, int codec4id);

    /** Ends a call.
     *
     * @param accountId The account id of the call.
     *
     * @return The result of the native call
     */
    public native int EndCall(int accountId);

    /** Function for sending DTMF digits
     *
     * @param accountId The account id of the call.
     * @param digits The digits/characters to send
     *
     * @return The result of the native call
     */
    public native int SendDtmf(int accountId, String digits);

    /** Function for returning whether the device is allowed to make or receive a call.
     *
     *
     * @return True if the device is allowed to make or receive a call; otherwise false
     */
    public native boolean IsVoipCallAllowed();

    /**
     * Function used by the audio module to notify the CallControl module that the audio device stopped.
     *
     * @param audioDeviceId       The audio driver id of the device.
     * @param audioDeviceIsActive A text describing the device state or the reason for stopping.
     */
    public native void AudioDeviceStopped(int audioDeviceId, String audioDeviceIsActive);


    /**
     * Function for setting the enforced codec used for calls.
     *
     * @param codec What codec to use
     */
    public native void SetEnforcedCodec(Media.TCodec codec);

    /**
     * Function for returning the enforced codec.
     * @return The enforced codec info
     */
    public native Media.TCodec GetEnforcedCodec();

    /**
     * Function for resetting any enforced codec.
     */
    public native void ResetEnforcedCodec();

    /**  Codec G726  */
    public final int Codec_G726 = 4;
    /**  Codec iLBC  */
    public final int Codec_iLBC = 7;

    //Silk range
    /**  Codec SILK 8KHz  */
    public final int Codec_Silk_8khz = 9;
    /**  Codec SILK 12KHz  */
    public final int Codec_Silk_12khz = 10;
    /**  Codec SILK 16KHz  */
    public final int Codec_Silk_16khz = 11;

    //AMR range with octet aligned representation
    /** AMR octet aligned, 12K2 */
    public final int Codec_AMR_OA_12K2 = 12;
    /** AMR octet aligned, 10K2 */
    public final int Codec_AMR_OA_10K2 = 13;
    /** AMR octet aligned, 7K95 */
    public final int Codec_AMR_OA_7K95 = 14;
    /** AMR octet aligned, 7K4 */
    public final int Codec_AMR_OA_7K4 = 15;
    /** AMR octet aligned, 6K7 */
    public final int Codec_AMR_OA_6K7 = 16;
    /** AMR octet aligned, 5K9 */
    public final int Codec_AMR_OA_5K9 = 17;
    /** AMR octet aligned, 5K15 */
    public final int Codec_AMR_OA_5K15 = 18;
    /** AMR octet aligned, 4K75 */
    public final int Codec_AMR_OA_4K75 = 19;

    /** Opus codec */
    public final int Codec_OPUS = 30;

    /** AMR-NB Narrow-band, octet aligned */
    public final int Codec_AMR_NB_OA = 31;

    /** AMR-WB Wide-band, octet aligned */
    public final int Codec_AMR_WB_OA = 33;
    /** SILK codec */
    public final int Codec_SILK = 35;

    /**
     * Sentinel meaning no preferred codec; it must not collide with any Codec_ constant above.
     */
    private final int defaultCodec = -1;
}
