package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EchoTraceRecorder {
    private static EchoTraceRecorder instance = null;
    /**
     * Both public methods do nothing while this is false.
     */
    private boolean enabled = false;
    private int maxBufferSize = 60;
    
    /** 
     * returns the singleton
     */
    public static EchoTraceRecorder getInstance() {
        if (instance == null) {
            instance = new EchoTraceRecorder();
        }            
        return instance;
    }
    
    /**
     * Sends maxBufferSize to the echo canceller, but only when external storage is mounted
     * writable.
     */
    public void applyBufferSize() {
        if (enabled) {
            String state = Environment.getExternalStorageState();
    
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                return;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
                return;
            }
            CLock.getInstance().myLock();
            Media.getInstance().SetEchoCancellerTraceMaxBufferSize(maxBufferSize);
            CLock.getInstance().myUnlock();
        }
    }
    
    /**
     * Writes the trace under CLock; returns without writing unless storage is mounted writable.
     */
    public void saveTrace() {
        if (enabled) {
            String state = Environment.getExternalStorageState();
    
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                return;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
                return;
            }       
            CLock.getInstance().myLock();
            writeTraceToFile();
            CLock.getInstance().myUnlock();
        }
    }
    
    private void writeTraceToFile() {
        File path = Environment.getExternalStorageDirectory();
        // Each save overwrites the same file in the external storage root.
        File file = new File(path, "echo_spkmic.pcm");
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(file);
            // 2 channels, 16 bit = 4 bytes in total
            int size = Media.getInstance().GetEchoCancellerSamplesPerFrame();
            short[] spkFrame = new short[size];
            short[] micFrame = new short[size];
            // Each sample slot holds a 16-bit speaker and a 16-bit microphone value, so 160
            // samples per frame need a 640-byte buffer.
            byte[] buffer = new byte[4 * size];
            
            // Drains frames until the echo canceller reports no more.
            while (Media.getInstance().GetEchoCancellerTraceFrame(spkFrame, micFrame)) {
                int bufIdx = 0;
                for (int i = 0; i < size; i++) {
                    // Samples are written low byte first: 0x1234 is stored as 0x34, 0x12, with
                    // speaker and microphone interleaved.
                    buffer[bufIdx++] = (byte) spkFrame[i];
                    buffer[bufIdx++] = (byte) ((spkFrame[i] & 0xFF00) >> 8);
                    buffer[bufIdx++] = (byte) micFrame[i];
                    buffer[bufIdx++] = (byte) ((micFrame[i] & 0xFF00) >> 8);
                }
                fileOutputStream.write(buffer);
            }
            fileOutputStream.close();
        } catch (IOException e) {
            System.out.println("Error storing EC output:" + e.getMessage());
        }
    }
}
