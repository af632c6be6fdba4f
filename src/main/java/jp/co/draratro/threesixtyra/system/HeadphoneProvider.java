/*
 * Serves a read-only content provider over the device catalog with two paths: "brand" returns one
 * row per distinct brand, and "model" returns wired-capable models with their brand and image
 * bytes. query picks the path through uriMatcher. The model path filters catalog items by type,
 * optionally by brand, builds DeviceInfo objects, then reads each image from the files directory
 * or a bundled drawable into a byte array. onCreate grants read access on both URIs to the
 * settings package, and insert, update and delete change nothing.
 */
package jp.co.draratro.threesixtyra.system;

import util.AndroidUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import app.audio.upmix.DeviceCatalog;
import app.audio.upmix.DeviceInfo;
import app.audio.upmix.DeviceType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

public final class HeadphoneProvider extends ContentProvider {
    /**
     * Both URIs match the paths registered in the constructor and are the ones onCreate grants
     * access to.
     */
    public static final Uri brandUri;
    public static final Uri modelUri;

    public final UriMatcher uriMatcher;

    static {
        Uri parse = Uri.parse("content://jp.co.draratro.threesixtyra.system.HeadphoneProvider/brand");
        brandUri = parse;
        Uri parse2 = Uri.parse("content://jp.co.draratro.threesixtyra.system.HeadphoneProvider/model");
        modelUri = parse2;
    }

    public HeadphoneProvider() {
        // With -1 as the no-match code, any other URI falls through both checks in query and gets
        // null.
        UriMatcher uriMatcher = new UriMatcher(-1);
        this.uriMatcher = uriMatcher;
        uriMatcher.addURI("jp.co.draratro.threesixtyra.system.HeadphoneProvider", "brand", 1);
        uriMatcher.addURI("jp.co.draratro.threesixtyra.system.HeadphoneProvider", "model", 2);
    }

    @Override
    public final Cursor query(Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        boolean pathEmpty;
        ArrayList arrayList;
        AndroidUtils.logTag(this);
        uri.toString();
        int match = this.uriMatcher.match(uri);
        InputStream inputStream = null;
        // Code 1 is the brand path, handled after this block; code 2 is the model path; anything
        // else returns null.
        if (match != 1) {
            if (match != 2) {
                return null;
            }
            AndroidUtils.logTag(this);
            MatrixCursor matrixCursor2 = new MatrixCursor(new String[]{"_id", "model", "brand", "image"});
            DeviceCatalog deviceCatalog = DeviceCatalog.INSTANCE;
            ArrayList<DeviceCatalog.DeviceListItem> deviceListItems = DeviceCatalog.devices;
            arrayList = new ArrayList();
            for (DeviceCatalog.DeviceListItem deviceListItem : deviceListItems) {
                // Only catalog items typed "passive" or "both" are offered as models.
                if (Objects.equals(deviceListItem.type, "passive") || Objects.equals(deviceListItem.type, "both")) {
                    arrayList.add(deviceListItem);
                }
            }
            ArrayList<DeviceInfo> arrayList2 = new ArrayList();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                DeviceCatalog.DeviceListItem deviceListItem2 = (DeviceCatalog.DeviceListItem) it.next();
                // The selection string is compared as an exact brand name, not parsed as SQL; a
                // null selection keeps every brand.
                if (str == null || Objects.equals(deviceListItem2.brand, str)) {
                    // The brand goes into hrtfFile, the parameter into hrtfConfig and the image
                    // name into hrtfPath; the loop below reads the brand and image back from those
                    // fields.
                    DeviceInfo deviceInfo = new DeviceInfo(DeviceType.WIRED, deviceListItem2.model, "", true);
                    String str3 = deviceListItem2.brand;
                    deviceInfo.hrtfFile = str3;
                    DeviceCatalog deviceCatalog2 = DeviceCatalog.INSTANCE;
                    DeviceCatalog.getTypeByModel(deviceListItem2.model);
                    String parameterByModel = DeviceCatalog.getParameterByModel(deviceListItem2.model);
                    deviceInfo.hrtfConfig = parameterByModel;
                    deviceInfo.state = DeviceCatalog.getFastPairByModel(deviceListItem2.model);
                    String imageByModel = DeviceCatalog.getImageByModel(deviceListItem2.model);
                    deviceInfo.hrtfPath = imageByModel;
                    arrayList2.add(deviceInfo);
                }
            }
            try {
                for (DeviceInfo deviceInfo2 : arrayList2) {
                    // The row count before adding becomes _id, so ids run 0, 1, 2 in list order.
                    int count = matrixCursor2.getCount();
                    String name = deviceInfo2.name;
                    String hrtfFile = deviceInfo2.hrtfFile;
                    String hrtfPath = deviceInfo2.hrtfPath;
                    if (hrtfPath.length() != 0) {
                        pathEmpty = false;
                    } else {
                        pathEmpty = true;
                    }
                    if (pathEmpty) {
                        inputStream = null;
                    } else {
                        Context context = getContext();
                        // Images are looked up as <filesDir>/di/<image name>; an absent file
                        // leaves the stream null so the default drawable is used.
                        File file = new File(context.getFilesDir() + "/di/" + hrtfPath);
                        if (file.exists()) {
                            inputStream = new FileInputStream(file);
                        } else {
                            inputStream = null;
                        }
                    }
                    // Falls back to the bundled default headphone image.
                    if (inputStream == null) {
                        Context context2 = getContext();
                        Resources resources = context2.getResources();
                        Context context3 = getContext();
                        int identifier = resources.getIdentifier("a_aos_wired_setting_headphone_default", "drawable", context3.getPackageName());
                        try {
                            inputStream = resources.openRawResource(identifier);
                        } catch (Resources.NotFoundException unused) {
                            Log.e(AndroidUtils.logTag(this), "Cannot find resource: Default headphone image");
                        }
                    }
                    // If even the default drawable cannot be opened, the whole query returns null
                    // and rows already built are dropped.
                    if (inputStream == null) {
                        return null;
                    }
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The whole image is read into memory so it can be stored as a byte-array
                    // (blob) column.
                    inputStream.transferTo(byteArrayOutputStream);
                    AndroidUtils.logTag(matrixCursor2);
                    uri.toString();
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    matrixCursor2.addRow(new Object[]{Integer.valueOf(count), name, hrtfFile, byteArray});
                    inputStream.close();
                    byteArrayOutputStream.close();
                }
            } catch (IOException e) {
                // rethrow lets the IOException escape unchecked, since query cannot declare
                // checked exceptions.
                throw rethrow(e);
            }
            return matrixCursor2;
        }
        AndroidUtils.logTag(this);
        MatrixCursor matrixCursor3 = new MatrixCursor(new String[]{"_id", "brand"});
        DeviceCatalog deviceCatalog3 = DeviceCatalog.INSTANCE;
        HashSet hashSet = new HashSet();
        arrayList = new ArrayList();
        for (DeviceCatalog.DeviceListItem deviceListItem3 : DeviceCatalog.devices) {
            // HashSet.add returns false for a repeat, so the first item of each brand is kept in
            // catalog order; brands A, B, A give rows (0, A) and (1, B).
            if (hashSet.add(deviceListItem3.brand)) {
                arrayList.add(deviceListItem3);
            }
        }
        ArrayList<String> arrayList3 = new ArrayList<>();
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            arrayList3.add(((DeviceCatalog.DeviceListItem) it2.next()).brand);
        }
        for (String str4 : arrayList3) {
            matrixCursor3.addRow(new Object[]{Integer.valueOf(matrixCursor3.getCount()), str4});
        }
        return matrixCursor3;
    }

    @Override
    public final int update(Uri uri, ContentValues contentValues, String str, String[] strArr) {
        return 0;
    }

    @Override
    public final int delete(Uri uri, String str, String[] strArr) {
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        // Returns an empty string rather than a MIME type for every URI.
        return "";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public final boolean onCreate() {
        AndroidUtils.logTag(this);
        Context context = getContext();
        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, so the settings package gets read
        // access only.
        context.grantUriPermission("jp.co.draratro.threesixtyra.settings", brandUri, 1);
        Context context2 = getContext();
        context2.grantUriPermission("jp.co.draratro.threesixtyra.settings", modelUri, 1);
        return true;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the original throwable is
        // thrown; the RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
