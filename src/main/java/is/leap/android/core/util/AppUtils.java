/*
 * Static helpers shared by the core: screen size and on-screen view bounds, dereferencing weak
 * view references, package version lookup, UTC timestamps, JSON array strings, and turning Base64
 * gzip payloads back into UTF-8 text. The methods keep no state of their own. decompressAll chains
 * base64Decode into decompress, so a null from either step becomes a null entry in its result.
 * Several helpers return null or an empty value instead of throwing when their input is null,
 * empty or malformed.
 */
package is.leap.android.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import is.leap.android.core.LeapLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;

public class AppUtils {

    /**
     * Returns pixel width and height; a missing window manager yields a Point of (0, 0).
     */
    public static Point getScreenSize(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Point screenSize = new Point();
        if (windowManager == null) return screenSize;

        int notch = 0;
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics gives the area usable by the app, while getRealMetrics below gives the full
        // panel; their height difference is the hidden system area used in landscape.
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        screenSize.x = width;
        screenSize.y = height;

        // Width not less than height counts as landscape, so a square display takes the landscape
        // branch.
        boolean isPortrait = (width < height);

        DisplayMetrics fullMetrics = new DisplayMetrics();
        display.getRealMetrics(fullMetrics);

        if (!isPortrait) {
            // In landscape, report portrait-oriented dimensions, shifting the hidden system area
            notch = fullMetrics.heightPixels - height;
            // For example, app metrics of 2000x1000 with a real height of 1080 give a notch of 80,
            // so the result is 1080x1920.
            screenSize.x = height + notch;
            screenSize.y = width - notch;
        }

        return screenSize;
    }


    /**
     * Position comes from getLocationOnScreen, and the size is width and height times scale,
     * truncated to int. For example, a 100-pixel-wide view at left 20 with scaleX 1.5 gives right
     * 170.
     */
    public static Rect getViewBounds(View view) {
        int[] viewPos = new int[2];
        view.getLocationOnScreen(viewPos);

        int left = viewPos[0];
        int top = viewPos[1];
        int right = left + (int) (view.getWidth() * view.getScaleX());
        int bottom = top + (int) (view.getHeight() * view.getScaleY());

        return new Rect(left, top, right, bottom);
    }


    /**
     * Returns null both when the reference itself is null and when its view has already been
     * collected.
     */
    public static View getView(WeakReference<View> viewWeakReference) {
        if (viewWeakReference == null) {
            return null;
        }
        return viewWeakReference.get();
    }


    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * On API 28 and later this reads the long version code, which also carries the major version
     * in its upper bits; older releases read the int field. The result is the decimal string.
     */
    public static String getVersionCode(PackageInfo packageInfo) {
        long versionCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = packageInfo.getLongVersionCode();
        } else {
            versionCode = packageInfo.versionCode;
        }
        return String.valueOf(versionCode);
    }


    /**
     * Formats in GMT with second precision and a literal trailing Z; a null date formats the
     * current time. A new formatter is built on each call because SimpleDateFormat instances are
     * not thread-safe.
     */
    public static String formatUtcDate(Date date) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (date == null) {
            return sdf.format(new Date());
        }
        return sdf.format(date);
    }

    /**
     * A null or empty list gives null rather than the text "[]".
     */
    public static String toJsonArrayString(List<String> values) {
        if (values == null || values.isEmpty()) return null;
        final JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array.toString();
    }

    /**
     * Returns an empty string, not null, for null or zero-length input. UTF-8 is a charset every
     * Java platform must support, so the catch is not expected to run.
     */
    public static String bytesToUtf8String(byte[] data) {
        String stringData = "";

        try {
            if (data != null && data.length != 0) {
                stringData = new String(data, "UTF-8");
            }
        } catch (UnsupportedEncodingException ignored) {
        }

        return stringData;
    }

    /**
     * Returns null for empty input and for malformed Base64.
     */
    public static byte[] base64Decode(String message) {
        if (message == null || message.isEmpty()) return null;
        try {
            return Base64.decode(message, Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Looks up this app's own package with no extra flags. A missing package manager returns null,
     * and NameNotFoundException is logged quietly and also returns null.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) return null;
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            LeapLogger.logCoreQuiet(ex.getMessage());
            return null;
        }
        return packageInfo;
    }

    public static WebView getWebView(WeakReference<WebView> webViewWeakReference) {
        if (webViewWeakReference == null) {
            return null;
        }
        return webViewWeakReference.get();
    }

    /**
     * Reads gzip-compressed bytes as UTF-8 text in 1024-character chunks into a StringWriter. Null
     * input, data that fails to read as gzip, and an IllegalArgumentException all end in null;
     * both caught exception types are logged quietly.
     */
    public static String decompress(byte[] plainPayload) {
        ByteArrayInputStream bais = null;
        GZIPInputStream zipStream = null;
        InputStreamReader reader = null;
        StringWriter writer = null;

        if (plainPayload == null) return null;

        try {
            bais = new ByteArrayInputStream(plainPayload);
            zipStream = new GZIPInputStream(bais);
            reader = new InputStreamReader(zipStream, StandardCharsets.UTF_8);
            writer = new StringWriter();

            char[] buffer = new char[1024];
            int charCount;
            // read returns -1 at the end of the stream; the > 0 test also stops on 0, which a
            // reader returns only for an empty buffer.
            while ((charCount = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, charCount);
            }

            // The finally block below still runs after this return and closes each non-null stream
            // again.
            bais.close();
            zipStream.close();
            reader.close();
            writer.close();

            return writer.toString();
        } catch (IOException ex) {
            LeapLogger.logCoreQuiet("AppUtils : decompress() : IOException : " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            LeapLogger.logCoreQuiet("AppUtils : decompress() : IllegalArgumentException : " + ex.getMessage());
        } finally {
            try {
                if (bais != null) {
                    bais.close();
                }
                if (zipStream != null) {
                    zipStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                LeapLogger.logCoreQuiet("AppUtils : decompress() : IOException(while closing stream) : " + ex.getMessage());
            }
        }

        return null;
    }

    /**
     * Each payload is Base64-decoded and then gunzipped. Entries that fail either step become
     * null, so the output keeps the same size and order as the input. Null or empty input returns
     * null rather than an empty list.
     */
    public static List<String> decompressAll(List<String> payloads) {

        if (payloads == null || payloads.isEmpty()) return null;

        List<String> decompressedPayloads = new ArrayList<>();

        for (String payload : payloads) {
            decompressedPayloads.add(decompress(base64Decode(payload)));
        }

        return decompressedPayloads;
    }

    /**
     * True when the FLAG_DEBUGGABLE bit is set in the app's ApplicationInfo flags.
     */
    public static boolean isDebuggable(Context context) {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }
}
