package lb.myapp;

import android.app.Activity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.libsdl.app.SDLActivity;

/**
 * Stand-in for the app's native extension of SDL (touch mouse, aspect ratio, zoom, repaint and screenshot),
 * which can't be had here. It keeps the settings and writes a screenshot of the surface size as a BMP.
 */
public class SDLActivityExtItf {

    public static boolean manageTouchMouseButtons, screenAR43;
    public static float zoomX, zoomY;
    public static int repaints;

    public static void setManageTouchMouseButtons(boolean manage) {
        manageTouchMouseButtons = manage;
    }

    public static void setScreenAR43(boolean fix) {
        screenAR43 = fix;
    }

    public static void setZoomFactor(float x, float y) {
        zoomX = x;
        zoomY = y;
    }

    public static void repaintScreen() {
        repaints++;
    }

    /** Writes &lt;external files dir&gt;/&lt;title, blanks as _&gt;.bmp, then sends command 102. */
    public static void takeScreenshot() {
        Activity activity = SDLActivity.mSingleton;
        int w = Math.max(SDLActivity.getSurface().getWidth(), 640);
        int h = Math.max(SDLActivity.getSurface().getHeight(), 480);
        String name = activity.getTitle().toString().replaceAll("(\\s+)", "_") + ".bmp";
        int row = (w * 3 + 3) & ~3;
        try (DataOutputStream out = new DataOutputStream(
                new FileOutputStream(new File(activity.getExternalFilesDir(null), name)))) {
            // BMP file and info headers (little endian), 24 bits per pixel, a black picture
            out.writeShort(0x424D);
            out.writeInt(Integer.reverseBytes(54 + row * h));
            out.writeInt(0);
            out.writeInt(Integer.reverseBytes(54));
            out.writeInt(Integer.reverseBytes(40));
            out.writeInt(Integer.reverseBytes(w));
            out.writeInt(Integer.reverseBytes(h));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 24));
            out.write(new byte[24]);
            out.write(new byte[row * h]);
        }
        catch (IOException e) {
            return;
        }
        SDLActivity.sendCommand(102, null);
    }
}
