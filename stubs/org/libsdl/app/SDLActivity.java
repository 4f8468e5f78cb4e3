package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import lb.myapp.lbochs.JavaInterfaceLbochs;

/**
 * Stand-in for SDL's Java glue (the SDLActivity of SDL2's Android port), whose native library can't be had
 * here. It gives the activity a surface view in a frame layout, runs the "native main" (the Bochs core
 * stand-in) with getArguments() on a thread of its own, and hands the commands the core sends back to the
 * activity as a Message with arg1 = command.
 */
public class SDLActivity extends Activity {

    public enum NativeState {
        INIT, RESUMED, PAUSED
    }

    public static NativeState mCurrentNativeState = NativeState.INIT;
    public static SDLActivity mSingleton;
    public static ViewGroup mLayout;
    public static Thread mSDLThread;
    protected static SurfaceView mSurface;
    protected static Handler commandHandler;

    public static SurfaceView getSurface() {
        return mSurface;
    }

    /** Libraries the native side would load; nothing is loaded by this stand-in. */
    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    /** Gets the commands the core sends that SDL itself does not handle. */
    protected boolean onUnhandledMessage(Message msg) {
        return false;
    }

    /** Sends a command to the activity, as the native side does. */
    public static boolean sendCommand(int command, Object data) {
        Message msg = commandHandler.obtainMessage();
        msg.arg1 = command;
        msg.obj = data;
        return commandHandler.sendMessage(msg);
    }

    public static void onNativeKeyDown(int keycode) {
        JavaInterfaceLbochs.onKey(keycode, true);
    }

    public static void onNativeKeyUp(int keycode) {
        JavaInterfaceLbochs.onKey(keycode, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        // As SDL's initialize(): each activity starts its own session
        mSDLThread = null;
        commandHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mSingleton != null)
                    mSingleton.onUnhandledMessage(msg);
            }
        };
        mSurface = new SurfaceView(this);
        mSurface.setFocusable(true);
        mLayout = new FrameLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCurrentNativeState = NativeState.RESUMED;
        if (mSDLThread == null && !isFinishing()) {
            final String[] arguments = getArguments();
            mSDLThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JavaInterfaceLbochs.nativeMain(arguments);
                }
            }, "SDLThread");
            mSDLThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        mCurrentNativeState = NativeState.INIT;
        super.onDestroy();
    }
}
