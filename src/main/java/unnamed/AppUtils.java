/*
 * Static helpers shared across the app: ROM detection, bitmap downscaling, theme and dimension
 * lookups, grid sizing, storage discovery, Uri-to-path resolution, MIME lookup, store links, error
 * toasts and package queries. Three results are computed on first use and cached in static fields:
 * the ROM type, the secondary storage volume and Play services availability. After that, later
 * calls return the first answer for the rest of the process. Storage discovery first scans the
 * hidden StorageManager volume list through reflection and then falls back to the system
 * storage_list XML resource. getPathFromUri uses that cached storage path for non-primary document
 * Uris. The caches are plain static fields with no synchronization.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.draravel.play.BaseApplication;
import com.draravel.play.MainActivity;
import com.draravel.play.PlaylistsActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static, and the nested enum, VolumeInfo class and cache fields at the bottom
 * hold the shared state.
 */
public class AppUtils {

    /**
     * Decides the ROM type on the first call and caches it in romType. Only from Lollipop on, and
     * only for the two manufacturers checked, is a vendor build property read. If reflection
     * throws, the value stays null until the fallback below sets NORMAL, so the lookup is never
     * retried.
     */
    public static RomType getRomType() {
        if (romType == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
                    try {
                        // SystemProperties is a hidden class, so its static get(String) is looked
                        // up and invoked by reflection with a null receiver.
                        Class mClass = Class.forName("android.os.SystemProperties");
                        Method mGetMethod = mClass.getDeclaredMethod("get", String.class);
                        String version = (String) mGetMethod.invoke(null, "ro.build.version.emui");
                        // A matching manufacturer with an empty or missing property still counts
                        // as NORMAL.
                        romType = TextUtils.isEmpty(version) ? RomType.NORMAL : RomType.EMUI;
                    } catch (Throwable t) {
                        AppLog.logException(t);
                    }
                } else if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    try {
                        Class mClass = Class.forName("android.os.SystemProperties");
                        Method mGetMethod = mClass.getDeclaredMethod("get", String.class);
                        String version = (String) mGetMethod.invoke(null, "ro.miui.ui.version.name");
                        romType = TextUtils.isEmpty(version) ? RomType.NORMAL : RomType.MIUI;
                    } catch (Throwable t) {
                        AppLog.logException(t);
                    }
                }
            }
            // Catches every path that set nothing: below Lollipop, other manufacturers, or a
            // reflection failure.
            if (romType == null) {
                romType = RomType.NORMAL;
            }
        }
        return romType;
    }


    /**
     * Returns the input unchanged if it fits within maxAllocatedBytes. Otherwise it returns a
     * scaled copy sized to that budget, or null if the input is null or scaling fails.
     */
    public static Bitmap limitBitmapBytes(Bitmap bitmap, int maxAllocatedBytes) {
        if (bitmap == null) {
            return null;
        }

        // getAllocationByteCount exists from KitKat and reports the real buffer size, including
        // reused capacity; older versions use getByteCount.
        int allocatedBytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
        if (allocatedBytes <= maxAllocatedBytes) {
            return bitmap;
        }

        try {
            // Bytes grow with area, so each side is scaled by the square root of the byte ratio.
            // Example: 4,000,000 bytes with a 1,000,000 limit gives scale 0.5, so 1000x1000
            // becomes 500x500, about a quarter of the bytes. Adding 0.5 rounds each side to the
            // nearest pixel.
            double scale = Math.sqrt((double) maxAllocatedBytes / allocatedBytes);
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale + 0.5), (int) (bitmap.getHeight() * scale + 0.5), true);

            if (AppLog.debugEnabled) {
                int resizedBytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? bitmap.getAllocationByteCount() : bitmap.getByteCount();
                AppLog.logDebug("Image has been resized. Allocated before: {0} bytes, after: {1} bytes.", allocatedBytes, resizedBytes);
            }
        } catch (Throwable t) {
            AppLog.logException(t);

            // On out-of-memory a collection is requested before null is returned, so the caller
            // can go on without the image.
            if (t instanceof OutOfMemoryError) {
                System.gc();
            }
            bitmap = null;
        }
        return bitmap;
    }


    /**
     * Shrinks the image so it still covers the requested box, using the larger of the two axis
     * ratios. One side lands on its target and the other stays at or above it. Example: 2000x1000
     * with 500x500 gives ratios 0.25 and 0.5, so 0.5 is used and the result is 1000x500.
     */
    public static Bitmap scaleBitmapToFit(Bitmap bitmap, int reqWidth, int reqHeight) {
        if (bitmap == null) {
            return null;
        }

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            float ratio = Math.max((float) reqWidth / width, (float) reqHeight / height);
            // Never upscales: if either side is already at or below its target, the original is
            // returned.
            if (ratio >= 1.0f) {
                return bitmap;
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * ratio + 0.5f), (int) (height * ratio + 0.5f), true);

            if (AppLog.debugEnabled && bitmap != null) {
                AppLog.logDebug("Image has been resized. Size before: w {0}, h {1}, after: w {2} h {3}.", width, height, bitmap.getWidth(), bitmap.getHeight());
            }
        } catch (Throwable t) {
            AppLog.logException(t);

            if (t instanceof OutOfMemoryError) {
                System.gc();
            }
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * From Lollipop the public getter is used. Earlier versions read the filter from the Paint
     * stored in the drawable's private mBitmapState through reflection. Any reflection failure
     * gives null, the same as having no filter.
     */
    public static ColorFilter getBitmapColorFilter(BitmapDrawable drawable) {
        ColorFilter colorFilter = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            colorFilter = drawable.getColorFilter();
        } else {
            try {
                Field field = BitmapDrawable.class.getDeclaredField("mBitmapState");
                field.setAccessible(true);
                Object bitmapState = field.get(drawable);
                field = bitmapState.getClass().getDeclaredField("mPaint");
                field.setAccessible(true);
                Object paint = field.get(bitmapState);
                if (paint instanceof Paint) {
                    colorFilter = ((Paint) paint).getColorFilter();
                }
            } catch (Exception ignored) {
            }
        }
        return colorFilter;
    }


    /**
     * mutate() gives the drawable its own state, so the color filter does not tint other drawables
     * loaded from the same resource. SRC_ATOP paints the color only over the drawable's existing
     * pixels and keeps their alpha.
     */
    public static Drawable tintDrawable(Context context, int resId, int color) {
        Drawable drawable = VectorDrawableCompat.create(context.getResources(), resId, context.getTheme()).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * Buckets a count into a coarse range label whose width grows with the count: 10 up to 100, 50
     * up to 1000, and 100 above that. Examples: 37 gives 30~40, 100 gives 100~110, 420 gives
     * 400~450, and 1234 gives 1200~1300.
     */
    public static String getCountRangeLabel(int count) {
        String label;

        if (count == 0) {
            label = "0";
        } else if (count <= 5) {
            label = "1~5";
        } else if (count <= 10) {
            label = "5~10";
        } else if (count <= 100) {
            int start = (count / 10) * 10;
            label = start + "~" + (start + 10);
        } else if (count <= 1000) {
            int start = (count / 50) * 50;
            label = start + "~" + (start + 50);
        } else {
            int start = (count / 100) * 100;
            label = start + "~" + (start + 100);
        }

        return label;
    }

	/*
     * @param dip the dip value of this dimension.
	 */

    public static float dipToPx(Resources resources, int dip) {
        // Multiplies by the display density, so 16 dip at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
    }

    public static int dipToPxRounded(Resources resources, int dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 15 dip at density 1.5 is 22.5,
        // which gives 23.
        return (int) (dipToPx(resources, dip) + 0.5);
    }

    /**
     * Resolves the attribute against the context's theme and follows references, then returns the
     * raw data field, such as a color int.
     */
    public static int getThemeAttrData(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);

        return typedValue.data;
    }

    public static int getThemeAttrResId(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Returns 0 when the theme does not define the attribute, and 0 is never a valid resource
        // id.
        if (theme.resolveAttribute(attr, typedValue, true)) {
            return typedValue.resourceId;
        }

        return 0;
    }

    public static boolean isTablet(Configuration config) {
        // smallestScreenWidthDp does not change with rotation, so a device is classed the same way
        // in both orientations.
        return config.smallestScreenWidthDp >= 600;
    }

    /**
     * Maps the current width in dp to a column count: below 470 gives 3, below 630 gives 4, below
     * 730 gives 5, and 730 to 969 keeps the initial 6. From 970 the count is width/180 but at
     * least 6, so 1280dp gives 7 and 1000dp gives 6. screenWidthDp changes with rotation, so
     * callers get a new count after a configuration change.
     */
    public static int getGridColumnCount(Configuration config) {
        int count = 6;
        int width = config.screenWidthDp;
        if (width < 470) {
            count = 3;
        } else if (width < 630) {
            count = 4;
        } else if (width < 730) {
            count = 5;
        } else if (width >= 970) {
            count = Math.max(width / 180, 6);
        }

        return count;
    }

    public static long getCacheSize(File dir) {
        final long ret;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // This is the total size of the filesystem that holds dir, not its free space. The
            // block count is widened to long before multiplying so large volumes do not overflow
            // int. Example: a 32 GiB volume gives about 655 MiB before the 50 MiB cap applies.
            final long available = ((long) statFs.getBlockCount()) * statFs.getBlockSize();
            ret = available / 50;
        } catch (IllegalArgumentException e) {
            // assume 5mb cache
            return 5 * 1024 * 1024L;
        }
        // Target 2% of the total space.
        // Bound inside min(size, 50Mb)
        // Bound inside max(size, 5Mb)
        return Math.max(Math.min(ret, 50 * 1024 * 1024), 5 * 1024 * 1024);
    }

    public static String getStoragePath(Context context) {
        // Reads the cached VolumeInfo, so the first call fixes the answer for the process; the
        // result may be null when no secondary storage was found.
        return getStorageInfo(context).path;
    }

    public static String getStorageLabel(Context context) {
        // The label is set only by the reflection scan on Lollipop and later, so it is null for
        // the XML fallback or when the volume reports no readable name.
        return getStorageInfo(context).label;
    }

    /**
     * Fills storageInfo lazily, trying the reflection scan first and then the XML resource. The
     * fallback always stores a VolumeInfo, even when its path is null, so an unsuccessful search
     * is cached too and never repeated. A null context skips straight to the XML fallback.
     */
    private static VolumeInfo getStorageInfo(Context context) {
        if (storageInfo != null) {
            return storageInfo;
        }

        storageInfo = findRemovableStorage(context);
        if (storageInfo == null) {
            storageInfo = new VolumeInfo();
            storageInfo.path = findXmlStoragePath();
        }

        return storageInfo;
    }

    /**
     * Returns the first volume that is removable, not primary, not named like a usb drive, and
     * exists as a directory. If isRemovable or isPrimary is missing on a volume, that check is
     * skipped rather than failing. Any other reflection error ends the whole scan and returns
     * null.
     */
    private static VolumeInfo findRemovableStorage(Context context) {
        VolumeInfo info = null;
        if (context == null) {
            return null;
        }

        final StorageManager mgr = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            // getVolumeList is a hidden API, accessed through reflection
            final Method volumeListMethod = mgr.getClass().getMethod("getVolumeList");
            final Object[] volumes = (Object[]) volumeListMethod.invoke(mgr);
            if (volumes != null) {
                for (final Object volume : volumes) {

                    // check removable
                    try {
                        final Method isRemovableMethod = volume.getClass().getMethod("isRemovable");
                        Boolean isRemovable = (Boolean) isRemovableMethod.invoke(volume);
                        if (!isRemovable) {
                            continue;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }

                    // check primary
                    try {
                        final Method isPrimaryMethod = volume.getClass().getMethod("isPrimary");
                        Boolean isPrimary = (Boolean) isPrimaryMethod.invoke(volume);
                        if (isPrimary) {
                            continue;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }

                    String path = (String) volume.getClass().getMethod("getPath").invoke(volume);
                    File file = new File(path);
                    // Only the last path segment is matched. It is lowercased with a fixed locale
                    // so the device language's case rules cannot change the match.
                    String name = file.getName().toLowerCase(Locale.ENGLISH);
                    if (name.contains("usb") || name.contains("udisk")) {
                        continue;
                    }

                    if (file.exists() && file.isDirectory()) {
                        info = new VolumeInfo();
                        info.path = path;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                info.label = (String) volume.getClass().getMethod("getUserLabel").invoke(volume);
                            } catch (NoSuchMethodException e) {
                            }
                            if (info.label != null && info.label.length() == 9 && info.label.charAt(4) == '-') {
                                // a label of the form XXXX-XXXX is not a readable name
                                info.label = null;
                            }
                        }
                        // Stops at the first match, so the order of the system's volume list
                        // decides which volume is used.
                        break;
                    }
                }
            }
        } catch (final Throwable t) {
            AppLog.logException(t);
            info = null;
        }

        return info;
    }

    /*
     * Returns the mount point of a removable, non-primary storage listed in the
     * system storage_list.xml resource, or null if there is none.
     */
    private static String findXmlStoragePath() {
        XmlResourceParser storageList = null;
        String path = null;
        try {
            // getIdentifier returns 0 when the framework has no such resource, and that case is
            // logged by the else branch.
            int id = Resources.getSystem().getIdentifier("storage_list", "xml", "android");
            if (id != 0) {
                try {
                    storageList = Resources.getSystem().getXml(id);
                    // The primary storage path is taken in canonical form before it is compared
                    // with each mount point as written in the XML.
                    String primaryPath = Environment.getExternalStorageDirectory().getCanonicalPath();
                    // This hand-written pull-parser loop must call next() exactly once per pass,
                    // including on the skip path below. Otherwise it would keep reading the same
                    // event forever.
                    while (storageList.getEventType() != XmlPullParser.END_DOCUMENT) {
                        if ((XmlPullParser.START_TAG == storageList.getEventType() && "storage".equals(storageList.getName()))) {
                            String mountPoint = null;
                            String primary = null;
                            String removable = null;
                            for (int j = 0; j < storageList.getAttributeCount(); j++) {
                                String attr = storageList.getAttributeName(j);
                                if ("mountPoint".equals(attr)) {
                                    mountPoint = storageList.getAttributeValue(j);
                                } else if ("primary".equals(attr)) {
                                    primary = storageList.getAttributeValue(j);
                                } else if ("removable".equals(attr)) {
                                    removable = storageList.getAttributeValue(j);
                                }
                            }

                            // Entries without a mountPoint attribute, or equal to the primary
                            // path, are passed over.
                            if (mountPoint != null && !mountPoint.equals(primaryPath)) {
                                File file = new File(mountPoint);
                                String name = file.getName().toLowerCase(Locale.ENGLISH);
                                // A missing attribute counts as acceptable; only an explicit
                                // removable="false" or primary="true" rejects an entry.
                                if ("false".equals(removable) || "true".equals(primary) || name.contains("usb") || name.contains("udisk")) {
                                    // Not removable, the primary volume, or a usb drive.
                                    storageList.next();
                                    continue;
                                }

                                if (file.exists() && file.isDirectory()) {
                                    // Returns the first qualifying entry, and the finally block
                                    // still closes the parser on this early return.
                                    return mountPoint;
                                }
                            }
                        }
                        storageList.next();
                    }
                } catch (android.content.res.Resources.NotFoundException e) {
                    AppLog.logInfo("storage_list.xml resource can not be found.");
                } catch (Exception e) {
                    AppLog.logError("Error when parsing storage_list.xml:", e);
                }
            } else {
                AppLog.logInfo("storage_list.xml resource can not be found.");
            }

            // Reached only when no entry qualified or parsing failed, so null is returned.
            return path;
        } finally {
            if (storageList != null) {
                storageList.close();
            }
        }
    }

    public static String formatDuration(long milliseconds) {
        // Seconds are rounded to the nearest second by adding 500 ms to the whole duration, so the
        // carry reaches minutes and hours. For example, 59,600 ms gives "01:00".
        milliseconds += 500;
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;

        // Hours are shown only when non-zero: 3,599,400 ms gives 59:59, while 3,599,600 ms rounds
        // up to 01:00:00.
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Turns a file Uri, a storage-access document Uri or a content Uri into a filesystem path, or
     * returns null. Document Uris are handled according to their provider authority. Their ids
     * have the form type:rest, so primary:Music/a.mp3 becomes the external storage directory plus
     * /Music/a.mp3.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)

    public static String getPathFromUri(Context context, Uri uri) {
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        String selection = null;
        String[] selectionArgs = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // DocumentProvider
        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    // secondary storage
                    String storagePath = getStoragePath(context);
                    if (storagePath != null && storagePath.length() > 0) {
                        String path = storagePath + "/" + split[1];
                        if (new File(path).exists()) {
                            return path;
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Long.valueOf throws NumberFormatException for a non-numeric id, and null is
                // returned in that case.
                final Uri contentUri;
                try {
                    // A downloads document id is a numeric row id, which is appended to the public
                    // downloads content Uri.
                    contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                } catch (NumberFormatException e) {
                    return null;
                }
                return getDataColumn(context, contentUri, null, null);
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                // The image, video and audio prefixes choose a MediaStore table, and the part
                // after the colon becomes the _id selection argument.
                final Uri contentUri = "image".equals(type) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                        "video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                                "audio".equals(type) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;

                selection = "_id=?";
                selectionArgs = new String[]{split[1]};

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) { // MediaStore (and general)
            // Any other content Uri is queried for its _data column directly.
            return getDataColumn(context, uri, null, null);
        }

        return null;
    }


    /**
     * Queries only the _data column and returns its value from the first row. It returns null when
     * there are no rows, the provider lacks the column, or the query throws. The cursor is closed
     * in finally on every path, including the early return.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (Throwable e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }


    /**
     * These three checks tell document Uris apart by their provider authority alone.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }


    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }


    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean canHandleAction(Context context, String action) {
        // The intent carries only the action, so any activity that matches that action with the
        // default category is enough.
        Intent intent = new Intent(action);
        return isIntentResolvable(context, intent);
    }

    /**
     * Takes the text after the last slash, then the extension after its last dot, lowercased;
     * a/b/Song.MP3 gives mp3, and x.tar.gz gives gz. The opus and ogg extensions are forced to
     * audio/ogg, and any other extension goes to the platform MimeTypeMap. defaultType is returned
     * for a null url, a missing extension or an unknown one.
     */
    public static String getMimeType(String url, String defaultType) {
        if (url != null) {
            String ext = null;
            int lastIndex = url.lastIndexOf('/');
            if (lastIndex >= 0) {
                url = url.substring(lastIndex + 1);
            }

            lastIndex = url.lastIndexOf('.');
            if (lastIndex >= 0) {
                ext = url.substring(lastIndex + 1).toLowerCase(Locale.ENGLISH);
            } else {
                ext = "";
            }

            String newType;
            if ("opus".equals(ext) || "ogg".equals(ext)) {
                newType = "audio/ogg";
            } else {
                // look up the mime type by the file extension
                newType = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }

            if (newType != null) {
                return newType;
            }
        }

        return defaultType;
    }

    public static void showErrorById(Context context, int resId, Throwable throwable, boolean fatal) {
        // A null context shows nothing, which also avoids resolving the string.
        if (context != null) {
            showErrorDialog(context, context.getString(resId), throwable, fatal);
        }
    }

    /**
     * Tries three Uris, each only if the previous one found no activity to handle it: the store
     * details Uri, a store search by package name, then the store's web page. When utmSource is
     * given, it is added as a referrer parameter with '=' written as %3D. Any failure, including
     * on the web fallback, shows a non-fatal operation_failed message.
     */
    public static void openInMarket(Context context, String packageName, String utmSource) {
        try {
            String url = "";
            if (!TextUtils.isEmpty(utmSource)) {
                url = "&referrer=" + "utm_source%3D" + utmSource;
            }

            try {
                // marketIntent for the google play app
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse("market://details?id=" + packageName + url));
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://search?q=pname:" + packageName + url));
                    context.startActivity(marketIntent);
                } catch (ActivityNotFoundException ex) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + url));
                    context.startActivity(viewIntent);
                }
            }
        } catch (Throwable t) {
            AppUtils.showErrorById(context, R.string.operation_failed, t, false);
        }
    }

    public static void openMarketDetails(Context context, String packageName) {
        openInMarket(context, packageName, null);
    }

    /*
         * Open the developer page.
         */

    public static void openDeveloperPage(Context context) {
        // Any exception on the first Uri, not only a missing handler, falls through to the second.
        // If that also fails, the error is shown with fatal set, which changes only how it is
        // logged.
        try {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://market.android.com/search?q=pub:\"Example Publisher\""));
                context.startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Studio"));
                context.startActivity(intent);
            }
        } catch (Throwable t) {
            AppUtils.showErrorById(context, R.string.operation_failed, t, true);
        }
    }

    /**
     * Both branches show a long toast. Without a throwable only the message is shown and nothing
     * is logged. With one, the toast adds a description header, the exception class and any
     * localized message. A fatal error goes to logException only when debug logging is off;
     * otherwise it goes to logError.
     */
    public static void showErrorDialog(Context context, String errorMsg, Throwable throwable, boolean fatal) {
        if (context != null) {
            if (throwable == null) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
            } else {
                StringBuilder content = new StringBuilder();
                content.append(errorMsg).append("\n\n");
                String name = throwable.getClass().getName();
                content.append("=== ").append(context.getText(R.string.description)).append(" ===\n\n").append(name);
                String msg = throwable.getLocalizedMessage();
                if (msg != null && msg.length() > 0) {
                    content.append(": ").append(msg);
                }

                Toast.makeText(context, content.toString(), Toast.LENGTH_LONG).show();

                if (fatal && !AppLog.debugEnabled) {
                    AppLog.logException(throwable);
                } else {
                    AppLog.logError(errorMsg, throwable);
                }
            }
        }
    }

    /*
	 * Return the application name.
	 * 
	 */

    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        CharSequence name = packageManager.getApplicationLabel(applicationInfo);
        // The app_name_pro string is used only when the package manager returns no label.
        return name != null ? name.toString() : context.getString(R.string.app_name_pro);
    }

    // if the view has a parent, remove it
    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }

        // Only a ViewGroup parent can remove a child, so a view with any other kind of parent is
        // left where it is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static GridLayoutManager createGridLayoutManager(Context context, int spanCount) {
        GridLayoutManager manager = new GridLayoutManager(context, spanCount);
        // Both layout managers get the same setItemPrefetchEnabled(false) setting.
        manager.setItemPrefetchEnabled(false);
        return manager;
    }

    public static LinearLayoutManager createLinearLayoutManager(Context context) {
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setItemPrefetchEnabled(false);
        return manager;
    }

    /**
     * Set the button state.
     */

    public static void setButtonEnabledState(Button button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            // before Lollipop, show the state through text color and alpha
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (enabled) {
                    // Before Lollipop the enabled state is shown by color and alpha: enabled uses
                    // the accent color at full opacity, disabled uses the primary text color at
                    // 30% alpha.
                    button.setTextColor(ThemeHelper.getAttrData(button.getContext(), R.attr.colorAccent));
                    button.setAlpha(1f);
                } else {
                    button.setTextColor(ThemeHelper.getAttrData(button.getContext(), R.attr.textPrimary));
                    button.setAlpha(0.3f);
                }
            }
        }
    }

    /*
     * Is an intent resolvable?  That is, are there one or more activities installed on the device that respond to this intent?
     */

    public static boolean isIntentResolvable(Context context, Intent intent) {
        // query all activities for this intent
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which an implicit
        // startActivity call requires.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static Drawable getDrawableSafe(Context context, int resId) {
        // Returns null for a null context instead of throwing.
        return context == null ? null : ContextCompat.getDrawable(context, resId);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean result = false;
        // A null context or an empty name gives false without any lookup. Any exception, including
        // the not-found one for an absent package, also reads as not installed.
        if (context != null && !TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    result = true;
                } catch (Throwable t) {
                }
            }
        }

        return result;
    }

    /*
     * Is Google Play services Available?
     */

    public static boolean isPlayServicesAvailable(Context context) {
        // Checked once and cached for the process. A thrown error caches false, so Play services
        // installed or updated later are not seen until the process restarts.
        if (playServicesAvailable == null) {
            try {
                playServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
            } catch (Throwable t) {
                AppLog.logException(t);
                playServicesAvailable = false;
            }
        }

        return playServicesAvailable;
    }

    /**
     * Only the two host activity types decide, and for them the fragment must be their current
     * one. Any other activity, including null from a detached fragment, counts as allowed.
     */
    public static boolean isActivityAllowed(Fragment host) {
        Activity activity = host.getActivity();
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).isCurrentFragment(host);
        } else if (activity instanceof PlaylistsActivity) {
            return ((PlaylistsActivity) activity).isCurrentFragment(host);
        } else {
            return true;
        }
    }

    public static int getScreenMinSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point sizeRaw = new Point();
        display.getSize(sizeRaw);

        // The smaller side of the default display's size, in pixels, is the same in both
        // orientations.
        return Math.min(sizeRaw.x, sizeRaw.y);
    }

    /**
     * Reports whether the pro variant is running. After unwrapping one ContextWrapper level, it
     * reaches the Application through an Activity or Service and uses
     * BaseApplication.isProVersion. Otherwise it compares the package name with a fixed pro
     * package id. A null context gives false.
     */
    public static boolean initBaseApplication(Context context) {
        if (context != null) {
            Context baseCtx = context;
            if (context instanceof ContextWrapper) {
                baseCtx = ((ContextWrapper) context).getBaseContext();
            }

            Application application = null;
            if (baseCtx instanceof Activity) {
                application = ((Activity) baseCtx).getApplication();
            } else if (baseCtx instanceof Service) {
                application = ((Service) baseCtx).getApplication();
            }

            if (application instanceof BaseApplication) {
                BaseApplication baseApp = (BaseApplication) application;
                return baseApp.isProVersion();
            } else {
                return "com.draravel.pulsar.pro".equals(context.getPackageName());
            }
        }

        return false;
    }

    public static String getAppVersionName(Context context) {
        String versionName;
        try {
            String packageName = context.getPackageName();
            // The lookup uses the app's own package name; on failure the error is logged and 1.0.0
            // is returned.
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            AppLog.logError("package not found", e);
            versionName = "1.0.0";
        }
        return versionName;
    }

    public static File getPicassoCacheDir(Context context) {
        // Built on the application context's cache directory, so any context gives the same path.
        File file = new File(context.getApplicationContext().getCacheDir(), "picasso-cache");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public enum RomType {
        /**
         * NORMAL also covers devices where detection failed.
         */
        MIUI, EMUI, NORMAL
    }

    /**
     * Holds the path and optional user label of the chosen secondary volume. Its private
     * constructor means only AppUtils creates instances.
     */
    static class VolumeInfo {
        String path;
        String label;

        private VolumeInfo() {
        }
    }

    /**
     * Null means not computed yet; isPlayServicesAvailable sets it on its first call.
     */
    private static Boolean playServicesAvailable = null;
    /**
     * Set on the first getStorageInfo call and never reset, even when the stored path is null.
     */
    private static VolumeInfo storageInfo = null;
    /**
     * Null until getRomType runs, after which it is always one of the three values.
     */
    private static RomType romType = null;

}
