package app.audio.upmix;

import android.content.Context;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import jp.co.draratro.threesixtyra.system.MyApplication;
import jp.co.draratro.threesixtyra.system.R;

/**
 * Holds the fixed HRTF file names and the storage helper that writes files into the system folder.
 */
public final class HrtfFiles {

    // Lazily resolved path of the system folder
    public static final f1.d_2 systemFolder = new f1.d_2<>(SystemFolderProvider.INSTANCE);

    public static final HrtfStorage storage = new HrtfStorage();

    public static final List<String> binFileNames = g1.g_2.s0(new String[]{"alc.360ra.bin", "alc.speaker.bin", "upl.music.bin", "upl.cinema.bin", "upmix.music.hpp.bin", "upmix.music.hps.bin", "upmix.cinema.hpp.bin", "upmix.cinema.hps.bin"});

    // Maps each .riff file name to its .hki file name
    public static final LinkedHashMap hrtfFileMap;

    /**
     * Built from the map keys in the static block, so the order is "standard.riff", then
     * "speaker.riff".
     */
    public static final List<String> riffFileNames;

    public static final class HrtfStorage {

        public static String getSystemFolder() {
            return (String) HrtfFiles.systemFolder.a();
        }

        /**
         * Multi-user support is on unless the disable_multi_users resource is true. appContext
         * must already be set.
         */
        public static boolean isMultiUserEnabled() {
            Context context = MyApplication.appContext;
            r1.f_2.b(context);
            return !context.getResources().getBoolean(R.bool.disable_multi_users);
        }

        /**
         * Sets the group to "audio" on the file itself, not on a symlink target. A failed lookup
         * or change is only logged, and the file keeps its previous group.
         */
        public final void setAudioGroup(File file) {
            Path path = file.toPath();
            UserPrincipalLookupService lookupService = path.getFileSystem().getUserPrincipalLookupService();
            try {
                GroupPrincipal group = lookupService.lookupPrincipalByGroupName("audio");
                Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                        .setGroup(group);
            } catch (IOException e) {
                String tag = a2.b.L(this);
                androidx.activity.result.a_2.h(e, new StringBuilder("IOException: "), tag);
            }
        }

        public final void setRwxPermissions(File file) {
            String tag;
            // "rwxrwx---" gives owner and group full access and others none. Together with the
            // "audio" group, this lets that group read the file. A failure is only logged.
            Set<PosixFilePermission> fromString = PosixFilePermissions.fromString("rwxrwx---");
            try {
                Files.setPosixFilePermissions(file.toPath(), fromString);
            } catch (IOException e) {
                tag = a2.b.L(this);
                androidx.activity.result.a_2.h(e, new StringBuilder("IOException: "), tag);
            }
        }
    }

    static {
        f1.b[] pairs = {new f1.b<>("standard.riff", "standard.hki"), new f1.b<>("speaker.riff", "speaker.hki")};
        // LinkedHashMap keeps insertion order, so standard comes before speaker in hrtfFileMap and
        // riffFileNames.
        LinkedHashMap map = new LinkedHashMap(a2.b.T(2));
        for (int i = 0; i < 2; i++) {
            f1.b pair = pairs[i];
            map.put(pair.b, pair.c);
        }
        hrtfFileMap = map;
        riffFileNames = g1.k_2.G0(hrtfFileMap.keySet());
    }
}
