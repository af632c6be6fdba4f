/*
 * Wraps the HrtfSharedPrefs preferences: reads upmix settings and wired device info, stores list
 * and pack versions, and saves and loads the pairing device list as JSON through Gson. Per-user
 * keys are prefixed with the user serial number unless it is 0, while the version and pairing keys
 * are shared by all users. The constructor may first rename an existing prefs file so that later
 * reads find its values.
 */
package app.audio.upmix;

import android.content.Context;
import android.content.SharedPreferences;


import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import kotlin.io.FilesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import util.AndroidUtils;

public final class SettingsStore {
    public final SharedPreferences prefs;

    public SettingsStore(Context ctx) {
        SharedPreferences prefs;
        synchronized (this) {
            // Existing prefs files are looked up directly in the package's shared_prefs directory
            // on disk.
            String path = "/data/data/" + ctx.getApplicationContext().getPackageName() + "/shared_prefs/";
            if (!new java.io.File(path + "HrtfSharedPrefs.xml").exists()) {
                // Adopt the first file of the prefs directory, in sorted order, as the prefs file
                Sequence files = SequencesKt.filter(FilesKt.walkTopDown(new java.io.File(path)).maxDepth(1), XmlFileFilter.INSTANCE);
                LastModifiedComparator comparator = new LastModifiedComparator<>();
                // Only plain .xml files directly inside the directory are collected; maxDepth(1)
                // keeps the walk out of subdirectories.
                ArrayList list = (ArrayList) SequencesKt.toCollection(files, new ArrayList());
                if (list.size() > 1) {
                    Collections.sort(list, comparator);
                }
                Iterator it = list.iterator();
                java.io.File file = (java.io.File) (!it.hasNext() ? null : it.next());
                if (file != null) {
                    // After the rename, getSharedPreferences below reads that file's contents
                    // under the new name; with no candidate the preferences start empty.
                    file.renameTo(new java.io.File(path + "HrtfSharedPrefs.xml"));
                    file.getName();
                }
            }
            // Mode 0 is Context.MODE_PRIVATE.
            prefs = ctx.getSharedPreferences("HrtfSharedPrefs", 0);
        }
        this.prefs = prefs;
    }

    public final UpmixState getUpmixSettings() {
        UpmixState state = new UpmixState();
        StringBuilder sb = new StringBuilder();
        long j = AndroidUtils.userSerialNumber;
        // With serial 10 the key becomes "10upmix_headphone"; with serial 0 it stays
        // "upmix_headphone".
        sb.append(j == 0 ? "" : String.valueOf(j));
        sb.append("upmix_headphone");
        state.headphoneEnabled = this.prefs.getBoolean(sb.toString(), false);
        StringBuilder sb2 = new StringBuilder();
        long j2 = AndroidUtils.userSerialNumber;
        sb2.append(j2 == 0 ? "" : String.valueOf(j2));
        sb2.append("upmix_headphone_mode");
        state.mode = this.prefs.getInt(sb2.toString(), 3);
        return state;
    }

    public final DeviceInfo getWiredDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        long j = AndroidUtils.userSerialNumber;
        sb.append(j == 0 ? "" : String.valueOf(j));
        sb.append("wired_deviceinfo");
        String string = this.prefs.getString(sb.toString(), null);
        if (string == null) {
            return null;
        }
        // The stored string is parsed as DeviceInfo JSON; a missing key gives null instead.
        Object k = new Gson().fromJson(string, DeviceInfo.class);
        return (DeviceInfo) k;
    }

    public final void setDeviceListVersion(int version) {
        android.content.SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt("devicelist_version", version);
        // apply writes in the background, so this prefs object sees the new version at once while
        // the disk copy follows later.
        edit.apply();
    }

    public final void setDppackVersion(int version) {
        android.content.SharedPreferences.Editor edit = this.prefs.edit();
        edit.putInt("dppack_version", version);
        edit.apply();
    }

    public final void savePairingList(ArrayList<SavedDeviceInfo> arrayList) {
        ArrayList arrayList2 = new ArrayList();
        Gson gson = new Gson();

        for(SavedDeviceInfo item : arrayList) {
            String json = gson.toJson(item);
            arrayList2.add(json);
        }
        android.content.SharedPreferences.Editor edit = this.prefs.edit();
        // ArrayList.toString joins the JSON objects as "[a, b]", which is JSON array text that
        // loadPairedDevices parses back; the selected flag is stored along with the other fields.
        edit.putString("pairing_device_Info", arrayList2.toString());
        edit.apply();
    }

    /** The list that savePairingList stores, empty when nothing is stored. */
    public final ArrayList<SavedDeviceInfo> loadPairedDevices() {
        String json = this.prefs.getString("pairing_device_Info", null);
        if (json == null) {
            return new ArrayList<>();
        }
        // The TypeToken keeps the element type, so Gson builds SavedDeviceInfo objects rather than
        // maps.
        return new Gson().fromJson(json, new TypeToken<ArrayList<SavedDeviceInfo>>() {}.getType());
    }
}
