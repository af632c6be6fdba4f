/*
 * Holds the system folder path and the fixed file-name lists used by the HRTF code. Its helpers
 * give written files their permissions and group. The folder path is resolved lazily on first use.
 * The riff-to-hki map and the list of riff names are built once in the static initializer.
 */
package app.audio.upmix;

import util.AndroidUtils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import jp.co.draratro.threesixtyra.system.MyApplication;
import jp.co.draratro.threesixtyra.system.R;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

public final class HrtfFiles {

    // Lazily resolved path of the system folder
    public static final Lazy systemFolder = LazyKt.lazy(SystemFolderProvider.INSTANCE);

    public static final HrtfStorage storage = new HrtfStorage();

    /**
     * Fixed-size list; set works, but add or remove throws UnsupportedOperationException.
     */
    public static final List<String> binFileNames = Arrays.asList(new String[]{"alc.360ra.bin", "alc.speaker.bin", "upl.music.bin", "upl.cinema.bin", "upmix.music.hpp.bin", "upmix.music.hps.bin", "upmix.cinema.hpp.bin", "upmix.cinema.hps.bin"});

    // Maps each .riff file name to its .hki file name
    public static final LinkedHashMap hrtfFileMap;

    /**
     * Keys of hrtfFileMap in insertion order: "standard.riff", then "speaker.riff".
     */
    public static final List<String> riffFileNames;

    public static final class HrtfStorage {

        public static String getSystemFolder() {
            return (String) HrtfFiles.systemFolder.getValue();
        }

        public static boolean isMultiUserEnabled() {
            Context context = MyApplication.appContext;
            // The resource flag disables multiple users, so the result is its negation.
            return !context.getResources().getBoolean(R.bool.disable_multi_users);
        }

        public final void setAudioGroup(File file) {
            Path path = file.toPath();
            UserPrincipalLookupService lookupService = path.getFileSystem().getUserPrincipalLookupService();
            try {
                GroupPrincipal group = lookupService.lookupPrincipalByGroupName("audio");
                // NOFOLLOW_LINKS changes the group of a symbolic link itself rather than its
                // target; a missing "audio" group raises an IOException, which is only logged.
                Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                        .setGroup(group);
            } catch (IOException e) {
                Log.e(AndroidUtils.logTag(this), "IOException: " + e.getMessage());
            }
        }

        public final void setRwxPermissions(File file) {
            String tag;
            // Owner and group may read, write and execute; others get nothing, which is octal 770.
            Set<PosixFilePermission> fromString = PosixFilePermissions.fromString("rwxrwx---");
            try {
                Files.setPosixFilePermissions(file.toPath(), fromString);
            } catch (IOException e) {
                tag = AndroidUtils.logTag(this);
                Log.e(tag, "IOException: " + e.getMessage());
            }
        }
    }

    static {
        Pair[] pairs = {new Pair<>("standard.riff", "standard.hki"), new Pair<>("speaker.riff", "speaker.hki")};
        LinkedHashMap map = new LinkedHashMap();
        // The bound of 2 matches the length of the pairs array.
        for (int i = 0; i < 2; i++) {
            Pair pair = pairs[i];
            map.put(pair.getFirst(), pair.getSecond());
        }
        hrtfFileMap = map;
        riffFileNames = new ArrayList<>(hrtfFileMap.keySet());
    }
}
