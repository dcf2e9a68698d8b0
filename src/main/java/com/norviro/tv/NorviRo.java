/*
 * Bridges Java callers to a native TV framework library and carries its events back as callbacks.
 * Class initialisation loads the library through Load and then calls nativeInit. Each constructor
 * binds an EventHandler to a looper and hands the native side a weak reference to itself through
 * nativeSetup. postEventFromNative resolves that reference and queues a Message on the handler,
 * which reports preset-channel completion to the registered OnDVBSPresetListener on the looper's
 * thread. startTvWithChannel separately launches the TV app's main activity for an input, and the
 * native methods expose settings, key and factory controls.
 */
package com.norviro.tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;

import java.lang.ref.WeakReference;

public class NorviRo {
    private final static String TAG = "norviro.system";
    private static final boolean DEBUG = false;

    private static final int NORVIRO_MESSAGE_DTV = 0;
    /**
     * Compared against msg.what in handleMessage, so a preset-done event must arrive with what
     * equal to 0.
     */
    private static final int NORVIRO_DTV_MESSAGE_PRESET_CHANNEL_DONE = 0;

    /**
     * Listener callbacks run on the thread of the looper this handler is bound to, not on the
     * thread that posted the event.
     */
    public EventHandler mEventHandler;

    /**
     * after preset channel done
     */
    public interface OnDVBSPresetListener
    {
        void onPresetChannelDone(NorviRo tv, int ret);
    }

    static {
        // The library must be loaded before nativeInit runs, because nativeInit is itself a native
        // method and needs the library's symbols.
        Log.d("NorviRo-load", "load systemlibrary!");
        Load.getInstance();
        nativeInit();
    }

    public NorviRo() {
        Log.d(TAG, "ronstructor NorviRo!");

        // Looper.myLooper returns null on a thread without a looper, so events then fall back to
        // the main looper.
        Looper looper = Looper.myLooper();
        if (looper != null)
            mEventHandler = new EventHandler(this, looper);
        else {
            looper = Looper.getMainLooper();
            if (looper != null)
                mEventHandler = new EventHandler(this, looper);
            else
                mEventHandler = null;
        }

        // Throwing here happens before nativeSetup, so no reference to a half-built object reaches
        // the native side.
        if (mEventHandler == null) {
            throw new NullPointerException("EventHandler Create Fail");
        }

        // A weak reference lets the native side keep a handle without keeping this object alive;
        // postEventFromNative turns it back into the object.
        nativeSetup(new WeakReference<NorviRo>(this));
    }

    public void release() {
        Log.d(TAG, "release!");
        // The native state is also released from finalize when the object is collected.
        nativeRelease();
    }

    @Override
    protected void finalize() {
        Log.d(TAG, "finalize begin!");
        nativeRelease();
    }

    /**
     * Receives the weak reference given to nativeSetup; for example what 0, arg1 0 and arg2 5 ends
     * up calling onPresetChannelDone(tv, 5) on the handler's thread.
     */
    public static void postEventFromNative(Object thiz_ref, int what, int arg1, int arg2, Object obj) {
        NorviRo tvRef = (NorviRo) ((WeakReference) thiz_ref).get();
        // The object has already been collected, so the event is dropped.
        if (tvRef == null) {
            Log.d(TAG, "postEventFromNative tvRef is null!");
            return;
        }
        if (tvRef.mEventHandler != null) {
            Message m = tvRef.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            tvRef.mEventHandler.sendMessage(m);
        }
    }

    public void setOnDVBSPresetListener(OnDVBSPresetListener l)
    {
        mDVBSPresetListener = l;
    }

    private class EventHandler extends Handler {
        private NorviRo mNorviRo;

        public EventHandler(NorviRo tv, Looper looper) {
            super(looper);
            mNorviRo = tv;
        }

        /**
         * Only a Parcel in msg.obj is returned; any other payload, or none, gives null.
         */
        private Parcel getMessageParcel(Message msg) {
            if (msg == null)
                return null;
            if (msg.obj instanceof Parcel)
                return (Parcel) msg.obj;
            return null;
        }

        public void handleMessage(Message msg) {
            if (mNorviRo==null) {
                throw new NullPointerException("Tv is NULL in handleMessage");
            }
            Parcel p = getMessageParcel(msg);
            switch (msg.what) {
            case NORVIRO_DTV_MESSAGE_PRESET_CHANNEL_DONE:
                Log.d(TAG, "NORVIRO_DTV_MESSAGE_PRESET_CHANNEL_DONE");
                Log.d(TAG, "msg.arg1:"+msg.arg1+"  msg.arg2:"+msg.arg2);
                // The listener is read when the message is handled, not when it was posted, and an
                // arg1 other than 0 produces only the log lines and no callback; arg2 is passed on
                // as ret.
                if (NorviRo.this.mDVBSPresetListener != null && msg.arg1 == 0)
                    NorviRo.this.mDVBSPresetListener.onPresetChannelDone(mNorviRo, msg.arg2);

                break;
            default:
                Log.e(TAG, "Unknown message type " + msg.what);
                if (p != null)
                    p.recycle();
                break;
            }
        }
    }

    public void startTvWithChannel(Context context, String inputId, int type) {
        Log.d(TAG, "startTvWithChannel");
        Uri channelUri;
        // A type of -1 builds the single-channel URI for a passthrough input; any other value
        // builds the channel-list URI for the input.
        if (type == -1) {
           channelUri = TvContract.buildChannelUriForPassthroughInput(inputId);
        } else {
            channelUri = TvContract.buildChannelsUriForInput(inputId);
        }

        Intent i = new Intent(Intent.ACTION_VIEW, channelUri);
        i.setComponent(new ComponentName("com.android.tv", "com.android.tv.MainActivity"));

        i.putExtra("input_type", type);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK
        // replaces any existing task of that activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Log.d(TAG, "intent = " + i);
        context.startActivity(i);
    }
    ////////////////////////////////////////////////////////////////////////////////////
    public native boolean norviRo_tv050_StartSatellitePresetChannel(String diseqc_command);
    public native boolean norviRo_tv001_DumpTS(String dumpPath, String fileName);
    public native boolean norviRo_tv001_SetValueString(String keyName, String strValue);
    public native String norviRo_tv001_GetValueString(String keyName);
    public native boolean norviRo_tv001_SetHdcpKeySerialNumber(String serialNum, boolean isHDMI2);
    public native String norviRo_tv001_GetHdcpKeySerialNumber(boolean isHDMI2);
    public native boolean norviRo_tv001_BurnTrustZoneKeys(int keyType, String path);
    public native boolean norviRo_tv001_SetTrustZoneKeysSerialNumber(int keyType, String serialNum);
    public native String norviRo_tv001_GetTrustZoneKeysSerialNumber(int keyType);

    public native boolean norviRo_tv001_SetValueInt(String keyName,int value);
    public native int norviRo_tv001_GetValueInt(String keyName);
    public native int norviRo_tv001_GetValueIntParam(String cmd, String subcmd);
    public native boolean norviRo_tv001_SetValueIntParam(String cmd, String subcmd,int value);
    public native boolean norviRo_tv001_SetPanelConfig(int initType,int value);
    public native int norviRo_tv001_GetPanelConfig(int initType);
    public native boolean norviRo_tv001_SetFactoryDigitalAudioOutVolume(int value);
    public native boolean norviRo_tv001_SetFactorySpdifVolumePreScale(int channel,int value);
    public native int norviRo_tv001_GetFactorySpdifVolumePreScale(int channel);
    public native boolean norviRo_tv001_SetFactorySoundChannelMute(boolean mute, int speakerType);
    public native boolean norviRo_tv001_ResetUartPinmuxSettingValueFromConfig();
    public native boolean norviRo_tv001_GoogleLedInitDeinit(boolean enable);
    public native boolean norviRo_tv001_IsBoardWithGoogleLed();
    public native boolean norviRo_tv056_SyncColorTempOneToAllSrc();

    /////////////////////////////////////////////////////////////////////////////////////
    private static final native void nativeInit();

    /**
     * The object passed here is the one later given back as thiz_ref to postEventFromNative, which
     * casts it to WeakReference.
     */
    private final native void nativeSetup(Object thiz_weak);

    private native void nativeRelease();

    /////////////////////////////////////////////////////////////////////////////////////
    private OnDVBSPresetListener mDVBSPresetListener;
}
