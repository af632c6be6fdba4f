/*
 * Decides which HRTF file one device type uses and writes that choice to config files in the
 * system folder. setPersonalizedFile, resetToStandard and setHeadphones change the inputs, and all
 * of them go through updateIfChanged, which picks the standard or personalized file and reports
 * whether the choice moved. saveConfigFiles then writes the current choice to disk. The boolean
 * results tell callers whether saving and applying are needed.
 */
package app.audio.upmix;

import util.AndroidUtils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Objects;

import kotlin.text.StringsKt;

public final class HrtfConfig {

    public final String hkiConfigName;

    public final String baConfigName;
    public DeviceInfo headphones;

    public final DeviceType type;

    public final String standardFile;

    /**
     * The HRTF file in use; starts as standardFile and is moved by updateIfChanged.
     */
    public String currentFile;

    /**
     * Headphone config paired with the personalized file; it is empty while the standard file is
     * in use.
     */
    public String currentHeadphoneFile;

    public String personalizedFile;

    public HrtfConfig(DeviceType deviceType, String str) {
        this.type = deviceType;
        this.standardFile = str;
        this.currentFile = str;
        this.currentHeadphoneFile = "";
        this.personalizedFile = "";
        // Config file names come from the type key, so each type writes its own pair of files in
        // the shared system folder.
        this.hkiConfigName = deviceType.key + ".hki.config";
        this.baConfigName = deviceType.key + ".ba.config";
    }

    public final DeviceType getType() {
        return this.type;
    }

    public final boolean isPersonalized() {
        // Compares names only; whether the file exists is not checked.
        return Objects.equals(this.currentFile, this.personalizedFile);
    }

    public final boolean resetToStandard() {
        // Returns false with no change when no personalized file is set.
        if (StringsKt.isBlank(this.personalizedFile)) {
            return false;
        }
        Log.i(AndroidUtils.logTag(this), "[" + this.type + "] Set standard HRTF");
        this.personalizedFile = "";
        return updateIfChanged();
    }

    public final boolean setHeadphones(DeviceInfo headphoneDevice) {
        String tag;
        tag = AndroidUtils.logTag(this);
        StringBuilder sb = new StringBuilder("[");
        sb.append(this.type);
        sb.append("] Set headphones: ");
        sb.append(headphoneDevice != null ? headphoneDevice.name : null);
        Log.i(tag, sb.toString());
        this.headphones = headphoneDevice;
        return updateIfChanged();
    }

    // Uses the personalized file only for compatible headphones with their own config
    public final boolean updateIfChanged() {
        // The defaults select the standard file with no headphone config. For example, with
        // personalizedFile "personalized.hki" and headphones that are compatible but have a blank
        // hrtfConfig, the result is still the standard file and an empty headphone file.
        String headphoneFile = "";
        String hrtfFile = this.standardFile;
        if (!StringsKt.isBlank(this.personalizedFile)) {
            DeviceInfo deviceInfo = this.headphones;
            if (deviceInfo != null && deviceInfo.is360raCompatible) {
                if (!StringsKt.isBlank(deviceInfo.hrtfConfig)) {
                    hrtfFile = this.personalizedFile;
                    headphoneFile = deviceInfo.hrtfConfig;
                }
            }
        }
        // Returns true only when the file or headphone config differs from the current pair, which
        // is then replaced.
        boolean unchanged = Objects.equals(hrtfFile, this.currentFile) && Objects.equals(headphoneFile, this.currentHeadphoneFile);
        if (!unchanged) {
            this.currentFile = hrtfFile;
            this.currentHeadphoneFile = headphoneFile;
        }
        return !unchanged;
    }

    public final boolean setPersonalizedFile(String personalFile) {
        // A blank name is ignored and keeps any earlier personalized file; clearing is done
        // through resetToStandard.
        if (StringsKt.isBlank(personalFile)) {
            return false;
        }
        Log.i(AndroidUtils.logTag(this), "[" + this.type + "] Set personalized HRTF");
        this.personalizedFile = personalFile;
        return updateIfChanged();
    }

    public final void writeConfigFile(String filename, String hrtfFile) {
        boolean isNullOrEmpty = StringsKt.isBlank(filename);
        DeviceType deviceType = this.type;
        if (isNullOrEmpty) {
            Log.e(AndroidUtils.logTag(this), "[" + deviceType + "] Filename is not set");
            return;
        }
        HrtfFiles.HrtfStorage hrtfStorage = HrtfFiles.storage;
        String folder = HrtfFiles.HrtfStorage.getSystemFolder();
        File file = new File(folder, filename);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fileOutputStream, "UTF-8")));
            printWriter.println(hrtfFile);
            printWriter.close();
        } catch (IOException e) {
            String tag = AndroidUtils.logTag(this);
            Log.e(tag, new StringBuilder("[").append(deviceType).append("] Write error: ").append(e.getMessage()).toString());
            // A failed write skips the permission and group changes.
            return;
        }
        // Sets rwxrwx--- and the audio group, so members of that group can read the file.
        hrtfStorage.setRwxPermissions(file);
        hrtfStorage.setAudioGroup(file);
    }

    public final void saveConfigFiles() {
        String tag;
        // With the personalized file in use, both configs are written; with the standard file,
        // only the HRTF config is written and the headphone config is deleted; any other
        // currentFile writes nothing.
        if (Objects.equals(this.currentFile, this.personalizedFile)) {
            writeConfigFile(this.hkiConfigName, this.personalizedFile);
            writeConfigFile(this.baConfigName, this.currentHeadphoneFile);
            return;
        }
        String standard = this.standardFile;
        if (!Objects.equals(this.currentFile, standard)) {
            return;
        }
        writeConfigFile(this.hkiConfigName, standard);
        String fileName = this.baConfigName;
        if (StringsKt.isBlank(fileName)) {
            return;
        }
        // Built by string concatenation, but it is the same location writeConfigFile reaches
        // through File(folder, name).
        File file = new File(HrtfFiles.HrtfStorage.getSystemFolder() + '/' + fileName);
        if (file.exists()) {
            tag = AndroidUtils.logTag(file);
            Log.i(tag, "[" + this.type + "] Delete config file");
            file.delete();
        }
    }
}
