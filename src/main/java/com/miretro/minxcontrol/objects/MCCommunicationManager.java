/*
 * Sends single-command requests to a Minx device over one TCP connection on port 43000 and
 * delivers the replies to listener callbacks. The socket, its streams and the device address are
 * static, so every instance shares one connection. connectToMinxDevice opens that connection after
 * setIPAddress has stored the address; until it succeeds, requests fail. Each public getter or
 * setter builds a frame with createBytes and hands it to an AsyncTask subclass. That task's
 * doInBackground calls sendData, which serializes access with a semaphore, writes the frame and
 * parses the reply with processData; onPostExecute then calls the listener on the UI thread.
 * DataSender instead opens its own short-lived socket for each send.
 */
package com.miretro.minxcontrol.objects;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.miretro.minxcontrol.interfaces.MCIntegerResultListener;
import com.miretro.minxcontrol.interfaces.MCPlaybackStateResultListener;
import com.miretro.minxcontrol.interfaces.MCSourceResultListener;
import com.miretro.minxcontrol.interfaces.MCStringPresetResultListener;
import com.miretro.minxcontrol.interfaces.MCStringResultListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

/**
 * Fire-and-forget setters create their tasks with no listener, so the device's reply to them is
 * read and then dropped.
 */
public class MCCommunicationManager {

    public static final String TEST_IP_ADDRESS = "192.168.3.148";
    static final String TAG = "MCCommunicationManager";

    /**
     * Device codes for setMimeType, chosen by getMimeTypeFromString; MIME_UNRECOGNIZED is sent for
     * any string it does not match.
     */
    private static final int MIME_MP3 = 49;
    private static final int MIME_M3U = 50;
    private static final int MIME_PLS = 51;
    private static final int MIME_WAV = 52;
    private static final int MIME_ASF = 60;
    private static final int MIME_ASX = 61;
    private static final int MIME_WMA = 62;
    private static final int MIME_WMV = 64;
    private static final int MIME_WVX = 65;
    private static final int MIME_WM = 66;
    private static final int MIME_WMD = 69;
    private static final int MIME_WMZ = 68;
    private static final int MIME_AAC = 83;
    private static final int MIME_MP4 = 84;
    private static final int MIME_WAX = 79;
    private static final int MIME_UNRECOGNIZED = 80;

    /**
     * Set by resumeLastConnection and used there as the context for LocalBroadcastManager.
     */
    public Activity activity;

    /**
     * Static, so the address survives across instances; it stays null until setIPAddress is
     * called, and connectToMinxDevice reads it when its task runs.
     */
    private static String minxIPAddress = null;

    /**
     * Written by ConnectionTask on a background thread and read by sendData on other task threads;
     * replacing them on reconnect affects every later request.
     */
    private static Socket socket = null;
    private static OutputStream out;
    public static boolean okToSend = true;
    private static InputStream in;

    /**
     * One permit means only one request is on the wire at a time; fairness grants waiting tasks
     * the permit in the order they asked.
     */
    static Semaphore semaphore = new Semaphore(1, true);

    // index of item in this array = EQ preset
    private byte[][] eqDataConst = new byte[][]
            {
                    new byte[] {(byte)  0x7, (byte)  0x2, (byte)  0x0, (byte) 0x0a, (byte)0x12,
                                (byte)  0x8, (byte)  0x2, (byte)  0x0, (byte) 0x0a, (byte)0x12},
                    new byte[] {(byte)  0x7, (byte)  0x2, (byte) 0x35, (byte) 0x0e, (byte) 0xf,
                                (byte)  0x8, (byte)  0x2, (byte) 0x59, (byte) 0x0a, (byte)0x16},
                    new byte[] {(byte)  0x7, (byte)  0x2, (byte) 0x32, (byte) 0x0e, (byte) 0xe,
                                (byte)  0x8, (byte)  0x2, (byte) 0x49, (byte) 0x0a, (byte)0x17},
                    new byte[] {(byte)  0x7, (byte)  0x0, (byte) 0x3f, (byte) 0x0a, (byte)0x15,
                                (byte)  0x8, (byte)  0x0, (byte) 0x60, (byte) 0x0a, (byte)0x0f},
                    new byte[] {(byte)  0x7, (byte)  0x0, (byte) 0x35, (byte) 0x7 , (byte)0x15,
                                (byte)  0x8, (byte)  0x2, (byte) 0x4d, (byte) 0xc,  (byte)0x15},
                    new byte[] {(byte)  0x7, (byte)  0x0, (byte) 0x40, (byte) 0x7 , (byte)0xe,
                                (byte)  0x8, (byte)  0x2, (byte) 0x4d, (byte) 0xc , (byte)0x12},
                    new byte[] {(byte)  0x7, (byte)  0x4, (byte) 0x19, (byte)  0x7, (byte)0x12,
                                (byte)  0x8, (byte)  0x0, (byte) 0x56, (byte)  0x7, (byte)0x17},
                    new byte[] {(byte)  0x7, (byte)  0x0, (byte) 0x1C, (byte)  0x7, (byte)0xE,
                                (byte)  0x8, (byte)  0x0, (byte) 0x48, (byte)  0x7, (byte)0x17},
                    new byte[] {(byte)  0x7, (byte)  0x0, (byte) 0x4B, (byte) 0x0d, (byte)0x15,
                                (byte)  0x8, (byte)  0x2, (byte) 0x68, (byte) 0x7 , (byte)0x16},
                    new byte[] {(byte)  0x7, (byte)  0x2, (byte) 0x6a, (byte)  0x7, (byte)0xe,
                                (byte)  0x8, (byte)  0x2, (byte) 0x48, (byte)  0x7, (byte)0xf},
                    new byte[] {(byte)  0x7, (byte)  0x2, (byte) 0x6a, (byte)  0x7, (byte)0x16,
                                (byte)  0x8, (byte)  0x2, (byte) 0x48, (byte)  0x7, (byte)0x15},

                    new byte[] {(byte)  0x7, (byte)  0x0, (byte) 0x4B, (byte) 0x0d, (byte)0x15,
                                (byte)  0x8, (byte)  0x2, (byte) 0x68, (byte) 0x7 , (byte)0x19}
            };
    private boolean socketInUse = false;

    /**
     * Reconnects only when no socket is held and an address is known. ConnectionTask passes 0 or 1
     * to didReturnIntegerResult and never calls requestFailed, so this callback's log and
     * broadcast run whatever result arrives.
     */
    public void resumeLastConnection(Activity ac)
    {
        activity = ac;

        // socket becomes null after disconnectFromMinxDevice succeeds; a failed connect leaves it
        // at its previous value, because the Socket constructor throws before the assignment.
        if (socket == null)
        {
            if (minxIPAddress != null)
            {
                connectToMinxDevice(new MCIntegerResultListener() {
                    @Override
                    public void requestFailed() {
                        Log.d("MCCommunication", "failed to resume network connection");
                    }

                    @Override
                    public void didReturnIntegerResult(Integer result) {
                        Log.d("MCCommunication", "resumed network connection");

                        Intent refreshPresetsIntent = new Intent("refreshPresets");
                        // Only receivers registered in this process with LocalBroadcastManager for
                        // the "refreshPresets" action get this intent.
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(refreshPresetsIntent);
                    }
                });
            }
        }
    }

    /**
     * Returns at once; the listener later gets 1 if the socket connected and 0 otherwise. On
     * success the shared socket and streams are replaced for every instance.
     */
    public void connectToMinxDevice(MCIntegerResultListener listener)
    {
        // do connection in background, return result via listener
        ConnectionTask task = ConnectionTask.newInstance(listener);
        // The cast passes one null element to execute's varargs instead of a null array.
        task.execute((Void) null);
    }

    /**
     * Returns true when a socket was held and was either closed or not connected, and false when
     * no socket was held or a close threw. On a throw, socket keeps its value, so a later resume
     * will not reconnect.
     */
    public boolean disconnectFromMinxDevice()
    {
        boolean result = false;

        if(socket!=null) {
            if (socket.isConnected()) {
                try {
                    // Closing the socket would also close its streams; closing them first here has
                    // the same end state.
                    out.close();
                    in.close();
                    socket.close();
                    System.out.print("Minx is disconnected\n");
                } catch (IOException e) {
                    e.printStackTrace();
                    return result;
                }
            }
            // Clearing the reference is what lets resumeLastConnection open a new connection.
            socket = null;
            result = true;
        }
        return result;
    }

    /**
     * Only affects the next connectToMinxDevice; a connection that is already open stays on the
     * old address.
     */
    public void setIPAddress(String newIp)
    {
        minxIPAddress = newIp;
    }

    public String getIPAddress()
    {
        return minxIPAddress;
    }

    /**
     * Command 30 with no data gives the frame {0x00, 0x01, 30}; the listener receives the first
     * reply byte as a signed Integer.
     */
    public void getAPDTimeout(MCIntegerResultListener listener)
    {
        byte[] request = createBytes((byte) 30, null);
        IntegerAsyncTask task = IntegerAsyncTask.newInstance(listener);
        task.execute( request );
    }

    public void setAPDTimeout(Integer quarterHours)
    {
        // Only the low byte is sent, so 300 quarter hours goes out as 44 and 256 as 0.
        byte[] value = new byte[] { (byte)(quarterHours.intValue() & 0xff)};
        IntegerAsyncTask task = new IntegerAsyncTask();
        task.execute( createBytes((byte) 29, value));
    }

    /**
     * The preset number travels back to the listener with the name, so replies for different
     * presets can be told apart.
     */
    public void getPresetName(Integer preset, MCStringPresetResultListener listener)
    {
        byte[] presetByte = new byte[] { (byte)(preset.intValue() & 0xff)};
        byte[] request = createBytes((byte) 0xa, presetByte);

        StringAsyncTask task = StringAsyncTask.newInstance(preset, listener);
        task.execute(request);
    }

    /**
     * The payload is the preset byte followed by the name in the platform's default charset, with
     * no terminator. Preset 2 and name "Jazz" give payload {2, 'J', 'a', 'z', 'z'} and frame
     * {0x00, 0x06, 0x0b, 2, 'J', 'a', 'z', 'z'}. A null name throws NullPointerException on the
     * caller's thread.
     */
    public void setPresetName(Integer preset, String name)
    {
        byte[] presetByte = new byte[] { (byte)(preset.intValue() & 0xff)};
        byte[] payload = new byte[name.getBytes().length+1];
        System.arraycopy(presetByte, 0, payload, 0, 1);
        System.arraycopy(name.getBytes(), 0, payload, 1, name.getBytes().length);

        byte[] request = createBytes((byte) 0xb, payload);

        // Neither listener is set, so the decoded reply is discarded in onPostExecute.
        StringAsyncTask task = new StringAsyncTask();
        task.execute(request);
    }

    /**
     * Same exchange as getPresetName, with command 0xc.
     */
    public void getPresetArtworkUri(Integer preset, MCStringPresetResultListener listener)
    {
        byte[] presetByte = new byte[] { (byte)(preset.intValue() & 0xff)};
        byte[] request = createBytes((byte) 0xc, presetByte);

        StringAsyncTask task = StringAsyncTask.newInstance(preset, listener);
        task.execute( request);
    }

    /**
     * Same payload layout as setPresetName (preset byte, then string bytes), sent with command
     * 0xd.
     */
    public void setPresetArtworkUri(Integer preset, String uri)
    {
        byte[] presetByte = new byte[] { (byte)(preset.intValue() & 0xff)};
        byte[] payload = new byte[uri.getBytes().length+1];
        System.arraycopy(presetByte, 0, payload, 0, 1);
        System.arraycopy(uri.getBytes(), 0, payload, 1, uri.getBytes().length);

        byte[] request = createBytes((byte) 0xd, payload);

        StringAsyncTask task = new StringAsyncTask();
        task.execute(request);
    }

    /**
     * Same exchange as getPresetName, with command 8.
     */
    public void getPresetUri(Integer preset, MCStringPresetResultListener listener)
    {
        byte[] presetByte = new byte[] { (byte)(preset.intValue() & 0xff)};
        byte[] request = createBytes((byte) 8, presetByte);

        StringAsyncTask task = StringAsyncTask.newInstance(preset, listener);
        task.execute( request);
    }

    /**
     * Same payload layout as setPresetName, sent with command 9.
     */
    public void setPresetUri(Integer preset, String uri)
    {
        byte[] presetByte = new byte[] { (byte)(preset.intValue() & 0xff)};
        byte[] payload = new byte[uri.getBytes().length+1];
        System.arraycopy(presetByte, 0, payload, 0, 1);
        System.arraycopy(uri.getBytes(), 0, payload, 1, uri.getBytes().length);

        byte[] request = createBytes((byte) 9, payload);

        StringAsyncTask task = new StringAsyncTask();
        task.execute(request);
    }

    /**
     * Command 0xe with no data; the listener gets the first reply byte.
     */
    public void getCurrentPreset(MCIntegerResultListener listener)
    {
        byte[] request = createBytes((byte) 0xe, null);
        IntegerAsyncTask task = IntegerAsyncTask.newInstance(listener);
        task.execute( request);
    }

    public void setCurrentPreset(Integer preset)
    {
        byte[] value = new byte[] { (byte)(preset.intValue() & 0xff)};
        IntegerAsyncTask task = new IntegerAsyncTask();
        // Command 0xf carries the preset number's low byte.
        task.execute(createBytes((byte) 0xf, value));
    }

    /**
     * Command 0x18 carries the preset's low byte; the reply is dropped.
     */
    public void saveCurrentStationToPreset(Integer preset) {
        byte[] value = new byte[] { (byte)(preset.intValue() & 0xff)};
        IntegerAsyncTask task = new IntegerAsyncTask();
        task.execute(createBytes((byte) 0x18, value));
    }

    public void setVolume(Integer vol)
    {
        // Negative values wrap through the mask: -1 is sent as 0xff.
        byte[] value = new byte[] { (byte)(vol.intValue() & 0xff)};
        IntegerAsyncTask task = new IntegerAsyncTask();
        task.execute(createBytes((byte) 3, value));
    }

    public void getBass(MCIntegerResultListener listener)
    {
        // The reply byte is signed, so a device value of 0xf0 reaches the listener as -16.
        byte[] request = createBytes((byte) 6, null);
        IntegerAsyncTask task = IntegerAsyncTask.newInstance(listener);
        task.execute( request);
    }

    public void setBass(Integer val)
    {
        byte[] value = new byte[] { (byte)(val.intValue() & 0xff)};
        IntegerAsyncTask task = new IntegerAsyncTask();
        task.execute(createBytes((byte) 7, value));
    }

    public void getVolume(MCIntegerResultListener listener)
    {
        byte[] request = createBytes((byte) 2, null);
        IntegerAsyncTask task = IntegerAsyncTask.newInstance(listener);
        task.execute( request);
    }

    /**
     * Reply bytes 0, 1 and 2 map to the three PLAYBACK_STATE values in PlaybackAsyncTask.
     */
    public void getIsPlaying(MCPlaybackStateResultListener listener)
    {
        byte[] request = createBytes((byte) 27, null);
        PlaybackAsyncTask task = PlaybackAsyncTask.newInstance(listener);
        task.execute( request);
    }

    public void setModeIndex(Integer mode)
    {
        byte[] value = new byte[] { (byte)(mode.intValue() & 0xff)};
        IntegerAsyncTask task = new IntegerAsyncTask();
        // Command 31 carries the low byte of mode.
        task.execute(createBytes((byte) 31, value));
    }

    public void getMoodIndex(MCIntegerResultListener listener)
    {
        // Command 32 with no data; the first reply byte goes to the listener.
        byte[] request = createBytes((byte) 32, null);
        IntegerAsyncTask task = IntegerAsyncTask.newInstance(listener);
        task.execute( request);
    }

    /**
     * eqPreset must be 0..11, the row count of eqDataConst, or the lookup throws
     * ArrayIndexOutOfBoundsException. Each 10-byte row is sent as two 5-byte 0xde commands. Both
     * go through the same semaphore in sendData.
     */
    public void setDspEqData(int eqPreset)
    {
        // A negative index throws ArrayIndexOutOfBoundsException as well.
        byte[] eqData  = eqDataConst[eqPreset];
        byte[] eqData1  = new byte[5];
        byte[] eqData2 = new byte[5];

        // The first five bytes of the row go in the first frame and the last five in the second.
        System.arraycopy(eqData, 0, eqData1, 0, 5);
        System.arraycopy(eqData, 5, eqData2, 0, 5);

        IntegerAsyncTask task1 = new IntegerAsyncTask();
        // Each half has its own task, and each waits for the semaphore before it writes.
        task1.execute(createBytes((byte) 0xde, eqData1));

        IntegerAsyncTask task2 = new IntegerAsyncTask();
        task2.execute(createBytes((byte) 0xde, eqData2));
    }

    public void setMimeType(String mimeType)
    {
        // An unknown string is sent as MIME_UNRECOGNIZED rather than rejected.
        int mt = this.getMimeTypeFromString(mimeType);

        byte[] value = new byte[] { (byte)(mt & 0xff)};
        IntegerAsyncTask task = new IntegerAsyncTask();
        task.execute(createBytes((byte) 28, value));
    }

    /**
     * Comparisons are exact and case-sensitive, and the first match wins: "audio/mpegurl" gives
     * MIME_M3U, while "audio/MPEG3" falls through to MIME_UNRECOGNIZED. A null argument throws
     * NullPointerException at the first contentEquals call.
     */
    private int getMimeTypeFromString(String inMimeType)
    {
        int mimeType;
        if (inMimeType.contentEquals("audio/x-scpls")) {mimeType = MIME_PLS;} else
        if (inMimeType.contentEquals("audio/x-mpegurl")) {mimeType = MIME_M3U;} else
        if (inMimeType.contentEquals("audio/mpegurl")) {mimeType = MIME_M3U;} else
        if(inMimeType.contentEquals("video/x-ms-asf")) {mimeType = MIME_ASF;} else
        if(inMimeType.contentEquals("audio/x-wav")) {mimeType = MIME_WAV;} else
        if(inMimeType.contentEquals("video/mp4")) {mimeType = MIME_MP4;} else
        if(inMimeType.contentEquals("audio/mpeg3")) {mimeType = MIME_MP3;} else
        if(inMimeType.contentEquals("audio/x-mpeg-3")) {mimeType = MIME_MP3;} else
        if(inMimeType.contentEquals("video/mpeg3")) {mimeType = MIME_MP3;} else
        if(inMimeType.contentEquals("audio/x-ms-wma")) {mimeType = MIME_WMA;} else
        if(inMimeType.contentEquals("audio/x-ms-wax")) {mimeType = MIME_WAX;} else
        if(inMimeType.contentEquals("audio/x-ms-wvx")) {mimeType = MIME_WVX;} else
        if(inMimeType.contentEquals("audio/x-ms-wm")) {mimeType = MIME_WM;} else
        if(inMimeType.contentEquals("video/x-ms-wmv")) {mimeType = MIME_WMV;} else
        if(inMimeType.contentEquals("application/x-ms-wmz")) {mimeType = MIME_WMZ;} else
        if(inMimeType.contentEquals("application/x-ms-wmd")) {mimeType = MIME_WMD;} else
        if(inMimeType.contentEquals("video/mpeg3")) {mimeType = MIME_MP3;} else
        if(inMimeType.contentEquals("MP3")) {mimeType = MIME_MP3;} else
        if(inMimeType.contentEquals("AAC")) {mimeType = MIME_AAC;} else
        mimeType = MIME_UNRECOGNIZED;

        return mimeType;
    }

    public void setPlayback(PLAYBACK_STATE playback)
    {
        byte command;
        byte[] value = new byte[1];

        // The == test means BUFFERING_STATE, STOP_STATE and null all take the else branch and send
        // 0x19 with value 0.
        if(playback == PLAYBACK_STATE.PLAY_STATE ) {
            command = 0x1A;
            value[0] = 1;
        } else
        {
            command = 0x19;
            value[0] = 0;
        }

        IntegerAsyncTask task = new IntegerAsyncTask();
        task.execute( createBytes( command, value));
    }

    public void setCurrentSource(INPUT_SOURCE newSource)
    {
        // Sends the enum's ordinal; it equals getValue because the constants are declared in the
        // order 0 to 3.
        byte[] value = new byte[] { (byte)(newSource.ordinal() & 0xff)};
        IntegerAsyncTask task = new IntegerAsyncTask();
        task.execute( createBytes((byte)0x11, value));
    }

    public void getCurrentSource(MCSourceResultListener listener)
    {
        byte[] request = createBytes((byte) 0x10, null);
        // On a failed request the listener still receives INPUT_SOURCE_ANALOGUE (see
        // SourceAsyncTask), not requestFailed.
        SourceAsyncTask task = SourceAsyncTask.newInstance(listener);
        task.execute( request);
    }

    public void getCurrentStationUri(MCStringResultListener listener)
    {
        // The reply payload is decoded as a string in the platform's default charset.
        byte[] request = createBytes((byte) 0x12, null);
        StringAsyncTask task = StringAsyncTask.newInstance(listener);
        task.execute( request);
    }

    public void setCurrentStationUri(String uri)
    {
        // Unlike the preset setters, there is no preset byte; the frame is the command followed by
        // the URI bytes. A null uri throws NullPointerException.
        byte[] request = createBytes((byte) 0x13, uri.getBytes());
        StringAsyncTask task = new StringAsyncTask();
        task.execute( request);
    }

    public void getCurrentStationArtworkUri(MCStringResultListener listener)
    {
        byte[] request = createBytes((byte) 0x16, null);
        StringAsyncTask task = StringAsyncTask.newInstance(listener);
        task.execute( request);
    }

    public void setCurrentStationArtworkUri(String uri)
    {
        String aUri;
        // A null URI becomes an empty array, and createBytes turns that into the frame {0x00,
        // 0x01, 0x17}, the same as a command with no data.
        if(uri != null) {
            aUri = uri;
        } else {
            aUri = "";
        }
        byte[] request = createBytes((byte) 0x17, aUri.getBytes());
        StringAsyncTask task = new StringAsyncTask();
        task.execute( request);
    }

    public void getCurrentStationName(MCStringResultListener listener)
    {
        // Command 0x14 with no data; the string goes to listener.didReturnStringResult.
        byte[] request = createBytes((byte) 0x14, null);
        StringAsyncTask task = StringAsyncTask.newInstance(listener);
        task.execute( request);
    }

    public void setCurrentStationName(String name)
    {
        // A null name throws NullPointerException here, before any task starts.
        byte[] request = createBytes((byte) 0x15, name.getBytes());
        StringAsyncTask task = new StringAsyncTask();
        task.execute( request);
    }

    /**
     * Builds a request frame: a two-byte big-endian count of command plus data, the command, then
     * the data. Preset 3 name request: {0x00, 0x02, 0x0a, 0x03}. Null data gives {0x00, 0x01,
     * command}.
     */
    private byte[] createBytes(byte command, byte[] data)
    {
        byte[] bytes;

        if(data != null) {
            // One extra slot holds the command ahead of the data.
            bytes = new byte[data.length + 1];
            bytes[0] = command;
            System.arraycopy(data, 0, bytes, 1, data.length);

            byte[] bytesToSend = new byte[bytes.length + 2];
            // The casts keep only the low 16 bits, so a count above 65535 is sent truncated; 300
            // bytes is sent as 0x01, 0x2c.
            bytesToSend[1] = (byte) bytes.length;
            bytesToSend[0] = (byte) (bytes.length >> 8);
            System.arraycopy(bytes, 0, bytesToSend, 2, bytes.length);
            bytes = bytesToSend;
        } else {
            // With no data the count is always 1, covering the command byte alone.
            bytes = new byte[3];
            bytes[0] = 0;
            bytes[1] = 1;
            bytes[2] = command;
        }

        return bytes;
    }

    /**
     * getValue matches the reply bytes that PlaybackAsyncTask maps to each constant.
     */
    public static enum PLAYBACK_STATE {
        STOP_STATE(0),
        PLAY_STATE(1),
        BUFFERING_STATE(2);

        private int value;

        private PLAYBACK_STATE(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each value equals the constant's ordinal, which setCurrentSource sends.
     */
    public static enum INPUT_SOURCE {
        INPUT_SOURCE_AIRPLAY(0),
        INPUT_SOURCE_IRADIO(1),
        INPUT_SOURCE_BLUETOOTH(2),
        INPUT_SOURCE_ANALOGUE(3);

        private int value;

        private INPUT_SOURCE(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Works apart from the shared socket and semaphore: each run opens a new connection, writes
     * one frame, closes the connection and reads no reply. data must be non-null, because run
     * reads data.length.
     */
    class DataSender implements Runnable
    {
        private String ipAddress;
        private byte command;
        private byte[] data;

        DataSender(String theAddr, byte theCommand, byte[] theData)
        {
            ipAddress = theAddr;
            command = theCommand;
            data = theData;
        }

        public void run()
        {
            // The command goes first, then the data, as in createBytes.
            byte[] bytesToSend = new byte[data.length + 1];
            bytesToSend[0] = command;
            System.arraycopy(data, 0, bytesToSend, 1, data.length);

            byte[] completeData = new byte[bytesToSend.length + 2];

            // length prefix, low byte first
            byte[] lengthBytes = new byte[2];
            lengthBytes[0] = (byte)(0x0000ff & (bytesToSend.length));
            lengthBytes[1] = (byte)(0x0000ff & (bytesToSend.length >> 8));

            System.arraycopy( lengthBytes, 0, completeData, 0, 2);
            System.arraycopy( bytesToSend, 0, completeData, 2, bytesToSend.length);


            Socket socket;
            try
            {
                // Same port that ConnectionTask connects to; the constructor blocks until
                // connected or throws.
                socket = new Socket(ipAddress, 43000);
                System.out.print("Server has connected - run!\n");

                OutputStream out = socket.getOutputStream();
                out.write(completeData);
                out.close();
                socket.close();
            }
            catch (UnknownHostException e) {e.printStackTrace();}
            catch (IOException e) {e.printStackTrace();}

        }
    }

    /**
     * Writes one request on the shared socket and blocks for its reply. The single-permit fair
     * semaphore keeps concurrent AsyncTasks from interleaving writes or reading each other's
     * replies. Returns null when no connectToMinxDevice has succeeded yet, so that out and in are
     * unset, or when the write or read throws IOException.
     */
    public static byte[] sendData(byte[] bytesToSend)
    {
        byte[] returnBytes = null;

        try {
            // Blocks until the previous request has released the permit.
            semaphore.acquire(1);
        }
        catch (InterruptedException e) {e.printStackTrace();}

        try {
            // Before any successful connect the streams are null; throwing here sends that case
            // through the same catch, so the result is null.
            if (out == null) throw new IOException("Not connected");
            out.write(bytesToSend);
            // The permit is held through this pause and the following blocking read, so each
            // request takes at least 50 ms and requests never overlap.
            Thread.sleep(50);
            returnBytes = processData(in);
        }
        catch (UnknownHostException e) {e.printStackTrace();}
        catch (IOException e) {e.printStackTrace();}
        catch (InterruptedException e) {e.printStackTrace();}
        finally {semaphore.release(1);}

        return returnBytes;
    }

    /**
     * A reply is a two-byte length L, then two status bytes that must be 0xff, 0x01, then L-2
     * payload bytes. Example: 00 03 ff 01 2a gives L = 3 and returns {0x2a}, which
     * IntegerAsyncTask reports as 42. With L = 2 the status bytes {0xff, 0x01} are returned, so an
     * IntegerAsyncTask reports -1. End of stream, L below 2 or a first status byte other than 0xff
     * returns null.
     */
    private static byte[] processData(InputStream in) throws IOException {

        byte[] returnBytes = null;
        boolean end = false;

        while(!end)
        {
            byte[] response = new byte[2];
            // A return of -1 means the stream has ended, and the loop exits with null.
            int bytesReadCount = in.read(response);
            if(bytesReadCount != -1) {

                // two-byte big-endian length
                int length = ((response[0] & 0xff) << 8) | (response[1] & 0xff);

                byte[] data = new byte[2];
                // readFully blocks until both bytes arrive; end of stream throws EOFException,
                // which sendData catches and turns into null.
                new DataInputStream(in).readFully(data);

                if(data[0]==(byte) 0xff)
                {
                    // When the first status byte is 0xff and the second is anything else, end
                    // stays false and the loop reads the next two bytes as a new length header.
                    if(data[1]==(byte) 0x1)
                    {
                        if(length == 2) {
                            returnBytes = data;
                            end = true;
                        } else if(length < 2) {
                            Log.d(TAG, "Minx device didn't return a valid network response");
                            end = true;
                        } else {
                            // For L = 5, three payload bytes are read.
                            bytesReadCount = length - 2;
                            byte[] payload = new byte[bytesReadCount];
                            new DataInputStream(in).readFully(payload);
                            returnBytes = payload;
                            end = true;

                            // Bytes already buffered past this reply are read and dropped, so they
                            // are not taken as the header of the next request's reply.
                            int available = in.available();

                            if(available != 0){
                                byte[] junk = new byte[available];
                                in.read(junk);
                                System.out.print("Possible more data vailable!\n");
                            }
                        }
                    }
                } else  {
                    // Leaves returnBytes null, so the calling task treats it as a failure.
                    Log.d(TAG, "Minx device didn't return a valid network response");
                    end = true;
                }
            } else {
                end = true;
            }
        }

        return returnBytes;
    }

    /**
     * Static nested class, so it writes the outer class's static socket and streams directly.
     */
    static class ConnectionTask extends AsyncTask<Void, Integer, Integer>
    {
        MCIntegerResultListener listener;

        public static ConnectionTask newInstance(MCIntegerResultListener theListener)
        {
            ConnectionTask task = new ConnectionTask();
            task.listener = theListener;
            return task;
        }

        protected Integer doInBackground(Void... nothing)
        {
            int result = 0;
            try
            {
                // If the host cannot be resolved or the connect fails, an exception skips the
                // assignment and the result stays 0.
                socket = new Socket(minxIPAddress, 43000);

                if (socket.isConnected())
                {
                    System.out.print("Minx is connected\n");

                    out = socket.getOutputStream();
                    in = socket.getInputStream();

                    result = 1;
                }
            }
            catch (UnknownHostException e) {e.printStackTrace();}
            catch (IOException e) {e.printStackTrace();}

            return result;
        }

        /**
         * Runs on the UI thread and passes 0 or 1; requestFailed is never called from this task.
         */
        protected void onPostExecute(Integer result) {
            // call listener
            if (listener != null) {
                listener.didReturnIntegerResult(result);
            }
        }
    }

    /**
     * Maps the first reply byte to a PLAYBACK_STATE for getIsPlaying.
     */
    static class PlaybackAsyncTask extends AsyncTask<byte[], Void, PLAYBACK_STATE>
    {
        MCPlaybackStateResultListener listener;

        public static PlaybackAsyncTask newInstance(MCPlaybackStateResultListener theListener)
        {
            PlaybackAsyncTask task = new PlaybackAsyncTask();
            task.listener = theListener;
            return task;
        }

        protected PLAYBACK_STATE doInBackground(byte[]... data)
        {
            // A failed request stays null and reaches requestFailed. An unknown byte reports
            // STOP_STATE.
            PLAYBACK_STATE result = null;
            // data[0] is the frame built by getIsPlaying.
            byte[] returnBytes = MCCommunicationManager.sendData(data[0]);

            if(returnBytes != null) {
                result = PLAYBACK_STATE.STOP_STATE;
                if (returnBytes[0] == 0) {
                    result = PLAYBACK_STATE.STOP_STATE;
                } else if (returnBytes[0] == 1) {
                    result = PLAYBACK_STATE.PLAY_STATE;
                } else if (returnBytes[0] == 2) {
                    result = PLAYBACK_STATE.BUFFERING_STATE;
                }
            }

            return result;
        }

        protected void onPostExecute(PLAYBACK_STATE result) {

            if(result != null) {
                // call listener
                if(listener != null) {
                    listener.didReturnPlaybackStateResult(result);
                }
            } else {
                if(listener != null) {
                    listener.requestFailed();
                }
            }
        }
    }

    /**
     * Used both with a listener (getters) and without one (setters); without a listener
     * onPostExecute does nothing.
     */
    static class IntegerAsyncTask extends AsyncTask<byte[], Void, Integer>
    {
        MCIntegerResultListener listener;

        public static IntegerAsyncTask newInstance(MCIntegerResultListener theListener)
        {
            IntegerAsyncTask task = new IntegerAsyncTask();
            task.listener = theListener;
            return task;
        }

        protected Integer doInBackground(byte[]... data)
        {
            Integer result = null;
            byte[] returnBytes = MCCommunicationManager.sendData(data[0]);

            if(returnBytes != null)
            {
                // The byte is widened with its sign, so 0x7f becomes 127 and 0x80 becomes -128.
                result = Integer.valueOf(returnBytes[0]);
            }

            return result;
        }

        protected void onPostExecute(Integer result) {

            if(result != null) {
                // call listener
                if(listener != null) {
                    listener.didReturnIntegerResult(result);
                }
            } else {
                if(listener != null) {
                    listener.requestFailed();
                }
            }
        }

    }

    /**
     * Only one of listener or presetListener is set, depending on which factory built the task; a
     * task built with new has neither.
     */
    static class StringAsyncTask extends AsyncTask<byte[], Void, String>
    {
        MCStringResultListener listener;
        MCStringPresetResultListener presetListener;
        Integer preset;

        public static StringAsyncTask newInstance(Integer inPreset, MCStringPresetResultListener theListener)
        {
            StringAsyncTask task = new StringAsyncTask();
            task.preset = inPreset;
            task.presetListener = theListener;
            return task;
        }

        public static StringAsyncTask newInstance(MCStringResultListener theListener)
        {
            StringAsyncTask task = new StringAsyncTask();
            task.listener = theListener;
            return task;
        }

        protected String doInBackground(byte[]... data)
        {
            String result = null;
            byte[] returnBytes = MCCommunicationManager.sendData(data[0]);

            // A status-only reply {0xff, 0x01} is non-empty and still produces a string result.
            if(returnBytes != null && returnBytes.length > 0)
            {
                result = new String(returnBytes);
            }

            return result;
        }

        protected void onPostExecute(String result) {

            if(result != null) {
                // call listener
                if(listener != null) {
                    listener.didReturnStringResult(result);
                }
                if(presetListener != null) {
                    // The preset stored by the factory is passed back unchanged with the result.
                    presetListener.didReturnStringResultForPreset(preset, result);
                }
            } else {
                if(listener != null) {
                    listener.requestFailed();
                }
                if(presetListener != null) {
                    presetListener.requestFailed();
                }
            }
        }
    }

    /**
     * Maps the first reply byte to an INPUT_SOURCE for getCurrentSource.
     */
    static class SourceAsyncTask extends AsyncTask<byte[], Void, INPUT_SOURCE>
    {
        MCSourceResultListener listener;

        public static SourceAsyncTask newInstance(MCSourceResultListener theListener)
        {
            SourceAsyncTask task = new SourceAsyncTask();
            task.listener = theListener;
            return task;
        }

        protected INPUT_SOURCE doInBackground(byte[]... data)
        {
            // Starting from ANALOGUE means a null reply or an unmatched byte reports ANALOGUE, and
            // result is never null.
            INPUT_SOURCE result = INPUT_SOURCE.INPUT_SOURCE_ANALOGUE;
            byte[] returnBytes = MCCommunicationManager.sendData(data[0]);

            if(returnBytes != null) {
                if (returnBytes[0] == 0) {
                    result = INPUT_SOURCE.INPUT_SOURCE_AIRPLAY;
                } else if (returnBytes[0] == 1) {
                    result = INPUT_SOURCE.INPUT_SOURCE_IRADIO;
                } else if (returnBytes[0] == 2) {
                    result = INPUT_SOURCE.INPUT_SOURCE_BLUETOOTH;
                } else if (returnBytes[0] == 3) {
                    result = INPUT_SOURCE.INPUT_SOURCE_ANALOGUE;
                }
            }
            return result;
        }

        /**
         * Because doInBackground never returns null, the listener always gets
         * didReturnSourceResult.
         */
        protected void onPostExecute(INPUT_SOURCE result) {

            if(result != null) {
                // call listener
                if(listener != null) {
                    listener.didReturnSourceResult(result);
                }
            } else {
                if(listener != null) {
                    listener.requestFailed();
                }
            }

        }

    }
}
