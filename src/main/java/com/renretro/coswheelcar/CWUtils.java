/*
 * Static helpers shared across the app: screen scaling from an 800x1280 design size, recursive
 * font assignment over view trees, translate animations that leave the view where the animation
 * ended, file and bitmap I/O under the renretro folder on external storage, byte-sum check values,
 * and timestamp conversion. init must run with an Activity before getWidth and getHeight give
 * scaled values, because it overwrites the static screenWidth and screenHeight that they read. The
 * file helpers share one folder path. writeFile and getFileString work on named files, while
 * saveLastConnAddress and getLastConnAddress use a fixed mac_address file.
 */
package com.renretro.coswheelcar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is a class of utils.
 */
public class CWUtils {
    private final static String TAG = "TESTING";

    /**
     * Reference size in pixels that the values passed to getWidth and getHeight are written
     * against.
     */
    private final static float designWidth = 800;
    private final static float designHeight = 1280;

    /**
     * init replaces these with the real display size; until then they equal the design size, so
     * scaling returns its input unchanged.
     */
    public static float screenWidth = 800;
    public static float screenHeight = 1280;


    public static void init(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm from the default display; the width and height read here are the values that
        // scaling uses.
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        Log("Screen width=" + screenWidth + " height=" + screenHeight);
        WindowManager wm = context.getWindowManager();
        // The display size is read a second time only for the log line below; it does not change
        // the stored fields.
        Display display = wm.getDefaultDisplay();
        int Width = display.getWidth();
        int Height = display.getHeight();
        Log("Screen width=" + Width + " height=" + Height);
    }

    public static void Log(String log) {
        android.util.Log.i("HHHHHHHHHHHHHH", log);
    }

    public static void Log(String tag, String log) {
        android.util.Log.d(tag, log);
    }

    /**
     * Scales a design-width value by screenWidth/800 and truncates toward zero; on a
     * 1080-pixel-wide screen, getWidth(400) gives 1080*400/800 = 540.
     */
    public static int getWidth(float width) {
        return (int) (screenWidth * width / designWidth);
    }

    /**
     * Same scaling against the 1280 design height; with screenHeight 1920, getHeight(640) gives
     * 960.
     */
    public static int getHeight(float height) {
        return (int) (screenHeight * height / designHeight);
    }

    /**
     * Apply specific font to all TextView within the view tree.
     */
    public static void applyFont(final Context context, final View root, final String fontName) {
        // Walks the tree depth first. Each recursive call has its own catch, so a failure at one
        // view is logged there and its siblings still get the font.
        try {
            if (root instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) root;
                // A new Typeface is loaded from assets for every matching view. Button is a
                // TextView subclass, so buttons are covered here too.
                for (int i = 0; i < viewGroup.getChildCount(); i++)
                    applyFont(context, viewGroup.getChildAt(i), fontName);
            } else if (root instanceof TextView)
                ((TextView) root).setTypeface(Typeface.createFromAsset(context.getAssets(), fontName));
        } catch (Exception e) {
            Log.e(TAG, String.format("Error occured when trying to apply %s font for %s view", fontName, root));
            e.printStackTrace();
        }
    }

    /**
     * Apply specific font to all Button within the view tree.
     */
    public static void applyFontToButton(final Context context, final View root, final String fontName) {
        try {
            if (root instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) root;
                // Same walk as applyFont, but only Button views and Button subclasses get the
                // typeface; plain TextViews are left as they are.
                for (int i = 0; i < viewGroup.getChildCount(); i++)
                    applyFontToButton(context, viewGroup.getChildAt(i), fontName);
            } else if (root instanceof Button)
                ((Button) root).setTypeface(Typeface.createFromAsset(context.getAssets(), fontName));
        } catch (Exception e) {
            Log.e(TAG, String.format("Error occured when trying to apply %s font for %s view", fontName, root));
            e.printStackTrace();
        }
    }


    /**
     * The common method for animation.
     */
    public static void translateAnimate(final View view, final long durationMillis, final float fromXDelta, final float toXDelta, final float fromYDelta, final float toYDelta) {

        // Deltas are pixel offsets from the view's current position. The animation only draws the
        // view shifted, so the end handler moves the real position by the to deltas and clears the
        // animation, which leaves the view where the last frame showed it.
        TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        animation.setDuration(durationMillis);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setX(view.getX() + toXDelta);
                view.setY(view.getY() + toYDelta);
                view.clearAnimation();
                Log("End X: " + view.getX() + " Y:" + view.getY());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log("########onAnimationRepeat");
            }

            @Override
            public void onAnimationStart(Animation animation) {
                Log("Start X: " + view.getX() + " Y:" + view.getY());
            }
        });
        // setAnimation attaches the animation to the view, and startNow stamps its start time so
        // it plays from the next drawn frame.
        view.setAnimation(animation);
        animation.startNow();


    }

    public static void translateAnimate(final View view, final long durationMillis, final int repeat, final float fromXDelta, final float toXDelta, final float fromYDelta, final float toYDelta) {

        TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        animation.setDuration(durationMillis);
        animation.setFillEnabled(true);
        // repeat counts extra passes, so 2 gives three runs. The default restart mode begins each
        // pass at the from deltas, so every pass ends at the to deltas and the end shift is the
        // same as above.
        animation.setRepeatCount(repeat);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setX(view.getX() + toXDelta);
                view.setY(view.getY() + toYDelta);
                view.clearAnimation();
                Log("End X: " + view.getX() + " Y:" + view.getY());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log("########onAnimationRepeat");
            }

            @Override
            public void onAnimationStart(Animation animation) {
                Log("Start X: " + view.getX() + " Y:" + view.getY());
            }
        });
        view.setAnimation(animation);
        animation.startNow();
    }

    public static void translateAnimate(final View view, final long durationMillis, final int repeat,final boolean reverse, final float fromXDelta, final float toXDelta, final float fromYDelta, final float toYDelta) {

        TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        animation.setDuration(durationMillis);
        animation.setFillEnabled(false);
        animation.setRepeatCount(repeat);
        if(reverse){
            // With REVERSE, alternate passes run back toward the from deltas, so with an odd
            // repeat count the last pass ends on them and the end handler shifts the view by them.
            animation.setRepeatMode(Animation.REVERSE);
        }
        // Decides which end the last pass lands on. With reverse and repeat 1 there are two
        // passes, and the second runs back, so endsBack is true and the view shifts by the from
        // deltas. With repeat 2 there are three passes, ending on the to deltas. A negative repeat
        // leaves a remainder of -1 in Java, so endsBack stays false.
        final boolean endsBack = reverse && repeat % 2 == 1;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setX(view.getX() + (endsBack ? fromXDelta : toXDelta));
                view.setY(view.getY() + (endsBack ? fromYDelta : toYDelta));
                view.clearAnimation();
                Log("End X: " + view.getX() + " Y:" + view.getY());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log("########onAnimationRepeat");
                Log("Repeat X: " + view.getX() + " Y:" + view.getY());
            }

            @Override
            public void onAnimationStart(Animation animation) {
                Log("Start X: " + view.getX() + " Y:" + view.getY());
            }
        });
        view.setAnimation(animation);
        animation.startNow();
    }




    /**
     * Throws IOException if the file can't be created or written; the finally block closes the
     * stream even when the write fails.
     */
    public static void writeFile(final String fileName, String content) throws IOException {

        // Files live under the renretro folder on external storage. The folder and file are
        // created if missing, and the file is truncated before writing. Bytes use the platform
        // default charset.
        String SDPATH = Environment.getExternalStorageDirectory() + "/renretro/";
        File path = new File(SDPATH);
        if (!path.exists()) {
            path.mkdirs();
        }

        File myFile = new File(SDPATH + fileName);
        if (!myFile.exists()) {
            myFile.createNewFile();
        }

        OutputStream output = new FileOutputStream(myFile, false);
        try {
            byte buffer[] = content.getBytes();
            output.write(buffer);
            output.flush();
        } finally {
            output.close();
        }
    }

    /**
     * Reads back a file written by writeFile as text. It returns the two-character string {} when
     * the file doesn't exist, so a successful call never gives null.
     */
    public static String getFileString(final String fileName) throws IOException {
        String defaultContent = "{}";
        String SDPATH = Environment.getExternalStorageDirectory() + "/renretro/";

        File myFile = new File(SDPATH + fileName);
        if (!myFile.exists()) {
            return defaultContent;
        }

        InputStream input = new FileInputStream(myFile);
        byte buffer[];
        try {
            // The buffer is sized by available() and filled by one read call; the bytes are then
            // decoded as UTF-8.
            int len = input.available();//获取输入流所对应的文件的字节数
            buffer = new byte[len];
            input.read(buffer);//将myFile文件里面的内容读取到缓冲区
        } finally {
            input.close();
        }

        return new String(buffer, "UTF-8");
    }

    /**
     * Returns null when the file is missing, when BitmapFactory can't decode it, or when any
     * exception occurs; errors aren't logged.
     */
    public static Bitmap getDiskBitmap(String fileName) {
        Bitmap bitmap = null;
        try {
            String pathString = Environment.getExternalStorageDirectory() + "/renretro/" + fileName;
            File file = new File(pathString);

            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e) {
        }

        return bitmap;
    }


    /**
     * Get binary data from an asset file.
     */
    public static byte[] getBinByte(Context context, String fileName) {
        // Any failure, including a missing asset, gives null instead of an exception, so callers
        // must check for null.
        byte[] data = null;
        try {
            InputStream in = context.getAssets().open(fileName);
            try {
                data = new byte[in.available()];
                in.read(data);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            data = null;
        }

        return data;
    }


    /**
     * Sums the low eight bits of each char and returns the total modulo 256, a value from 0 to
     * 255. For "AB" that is (65 + 66) % 256 = 131. Chars above 0xFF add only their low byte, an
     * empty string gives 0, and the long accumulator can't overflow before the modulo.
     */
    public static int getCheckNum(final String value) {
        long checkNum = 0;

        for (int i = 0; i < value.length(); i++) {
            int v = value.charAt(i) & 0xff;
            checkNum += v;
        }

        return (int) (checkNum % 256);
    }

    /**
     * Same sum modulo 256 over the low byte of each int, so 0x1FF and -1 both count as 255.
     */
    public static int getCheckNum(final int[] value) {
        long checkNum = 0;

        for (int i = 0; i < value.length; i++) {
            int v = value[i] & 0xff;
            checkNum += v;
        }

        return (int) (checkNum % 256);
    }

    /**
     * Adds the low bytes of the elements from index 8 up to, but not including, the last one to
     * the given starting sum, with no modulo. For a 10-element array only value[8] is added, and
     * arrays of 9 or fewer elements return checkSum unchanged.
     */
    public static int getCheckNum(final int[] value, int checkSum) {
        for (int i = 8; i < value.length - 1; i++) {
            int v = value[i] & 0xff;
            checkSum += v;
        }

        return checkSum;
    }

    /**
     * Convert the unix timestamp to local time.
     *
     * @param unix
     * @return
     */
    public static String toLocalTime(String unix) {
        // The input is seconds since the epoch as a decimal string, and multiplying by 1000 gives
        // milliseconds, so "60" becomes 60000 ms. A non-numeric string throws
        // NumberFormatException. The format uses the default locale and time zone.
        long timestamp = Long.parseLong(unix) * 1000;
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
    }

    /**
     * Convert the datetime string to a timestamp in milliseconds.
     */
    public static String toUnixTime(String local) {
        // Parsing uses the default time zone. Passing toLocalTime's output back in gives
        // toLocalTime's input times 1000. When parsing fails, the stack trace is printed and an
        // empty string is returned.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String unix = "";
        try {
            unix = "" + df.parse(local).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return unix;
    }

    /**
     * Save last connected bluetooth address into file.
     */
    public static void saveLastConnAddress(final String address) {
        // Overwrites the mac_address file in the renretro folder. Every error is swallowed, so the
        // caller gets no signal of failure.
        String SDPATH = Environment.getExternalStorageDirectory() + "/renretro/";

        try {
            File path = new File(SDPATH);
            if (!path.exists()) {
                path.mkdirs();
            }

            File myFile = new File(SDPATH + "mac_address");
            if (!myFile.exists()) {
                myFile.createNewFile();
            }

            OutputStream output = new FileOutputStream(myFile, false);
            try {
                byte buffer[] = address.getBytes();
                output.write(buffer);
                output.flush();
            } finally {
                output.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Get last connected bluetooth address.
     */
    public static String getLastConnAddress() {
        // Returns an empty string when the file is missing or any error occurs, so callers can't
        // tell a missing file from a failed read.
        String address = "";
        try {
            String SDPATH = Environment.getExternalStorageDirectory() + "/renretro/";

            File myFile = new File(SDPATH + "mac_address");
            if (myFile.exists()) {

                InputStream input = new FileInputStream(myFile);
                byte buffer[];
                try {
                    int len = input.available();//获取输入流所对应的文件的字节数
                    buffer = new byte[len];
                    input.read(buffer);//将myFile文件里面的内容读取到缓冲区
                } finally {
                    input.close();
                }

                address = new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
        }

        return address;
    }


    /**
     * Not implemented; always returns 0.
     */
    public static int hexToInt(String hexString){
        return 0;
    }

    public static boolean isChineseSystem(final Context context){
        Locale locale  = context.getResources().getConfiguration().locale;
        // Checks only the language code, so zh-CN and zh-TW both count; the region is ignored.
        return locale.getLanguage().endsWith("zh");
    }

    //get address of last connected device
    private String getLastConnectedDevice() {
        String addressStr = "";
        try {
            // Goes through getFileString, so a missing file gives "{}" and not an empty string; an
            // IOException is printed and gives an empty string.
            addressStr = getFileString(Constants.lastConnectionFile);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return addressStr;
    }

    //save connection to file.
    private void saveLastConnectedDevice(final String address) {

        try {
            // The value read here is replaced by address before writing, so the file ends up
            // holding only the address. An IOException from this read skips the write.
            String str = getFileString(Constants.lastConnectionFile);

            str = address;

            writeFile(Constants.lastConnectionFile, str);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     *  Check if the package exists on the device.
     */
    public static boolean checkPackage(Context context, String packageName)
    {
        // Null or empty names return false without asking PackageManager.
        if (packageName == null || "".equals(packageName))
            return false;
        try
        {
            // GET_UNINSTALLED_PACKAGES also finds apps uninstalled with their data kept, so those
            // count as present. Only NameNotFoundException maps to false; other exceptions
            // propagate.
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

}
