/*
 * Loads the native library "hflat" and exposes it through a single instance. That instance owns a
 * ToneDispatcher, and its private callbacks pass heard beacons, data bytes and text bytes on to
 * it. The public native methods take PCM input and build and modulate packets.
 */
package com.garmevel.hflat;

import android.app.Application;

public class HFlatApi {

    private static HFlatApi instance;

    static int sessionId;
    /**
     * A failed load is rethrown only when java.vm.name is exactly "Dalvik" or "Art". On any other
     * VM the error is swallowed, and a later native call throws UnsatisfiedLinkError instead.
     */
    static
    {
        try {
            System.loadLibrary("hflat");
        }
        catch(UnsatisfiedLinkError e)
        {
            if("Dalvik".equals(System.getProperty("java.vm.name")))
                throw e;
            else if("Art".equals(System.getProperty("java.vm.name")))
                throw e;
        }
    }
    private ToneDispatcher dispatcher;

    /**
     * The dispatcher is created before nativeInit runs, so it is already set if a callback
     * arrives.
     */
    private HFlatApi(int sessionId, Application application) {
        HFlatApi.sessionId = sessionId;
        dispatcher = new ToneDispatcher(application);
        nativeInit(HFlatApi.sessionId);
    }

    /**
     * Only the first call's sessionId and application are used. Later calls return that same
     * instance and ignore their arguments.
     */
    public static HFlatApi getInstance(int sessionId, Application application) {
        if(instance == null)
            instance = new HFlatApi(sessionId, application);

        return instance;
    }

    private void onLog(String log) {
    }

    /**
     * The id and iteration pass through unchanged; the dispatcher decides whether the tone is new,
     * repeated or replacing another.
     */
    private void onBeaconReceived(long receivedToneId, int iteration) {
        dispatcher.onIdToneHeard(receivedToneId, iteration);
    }

    private void onDataReceived(byte[] data)
    {
        dispatcher.onDataToneHeard(data);
    }

    private void onTextReceived(byte[] data) {
        dispatcher.onTextToneHeard(data);
    }

    private void onFoundPreamble(int duration)
    {
    }

    private void onFoundHeader(int hflatVersion, int toneID)
    {
    }


    private native void nativeInit(int sessionId);

    public native void processPcmData(short[] pcmData, int length);

    public native byte[] assembleDataPacket(byte[] data);

    public native byte[] assembleTextPacket(char[] text);

    public native int measureModulatedSamples(byte[] packet, int type);

    public native double modulatePacketBytes(byte[] out16bitSamples, byte[] packet, int type, double endPos);

}
