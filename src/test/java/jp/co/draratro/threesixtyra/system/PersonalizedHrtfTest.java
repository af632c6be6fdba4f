/*
 * Robolectric tests of the personalized HRTF path: download through DownloadManager, conversion of
 * the signed RIFF file, install for the wired headphones, delete, failure codes passed to the
 * client, cancel, HrtfProvider, user switching and BrirConverter's checks. The tests play the
 * system's part. They set request statuses on the shadow DownloadManager and write the downloaded
 * bytes themselves. They then wait for the client's recorded calls, because the polling job
 * reports from a background coroutine.
 */
package jp.co.draratro.threesixtyra.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.UserManager;

import app.audio.upmix.BrirConverter;
import app.audio.upmix.ParcelableDevice;
import app.audio.upmix.UpmixController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class PersonalizedHrtfTest extends ServiceTestBase {
    /**
     * 13 ASCII bytes used as the h13 chunk's data; a successful conversion yields exactly these
     * bytes.
     */
    static final byte[] HRTF = "personal hrtf".getBytes(StandardCharsets.US_ASCII);

    /**
     * A chunk is its 4-character id, then the data length as a little-endian 4-byte int, then the
     * data, with no padding.
     */
    static void chunk(ByteArrayOutputStream out, String id, byte[] data) {
        out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
        out.writeBytes(data);
    }

    /** A RIFF file of the given form type with a "fmt " chunk and, if given, an "h13 " chunk. */
    static byte[] riff(String formType, byte[] h13) {
        // With HRTF the file is 45 bytes. The RIFF header takes bytes 0-7 and the form type 8-11.
        // The fmt chunk takes 12-23, the h13 header 24-31 and its 13 data bytes 32-44.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(formType.getBytes(StandardCharsets.US_ASCII));
        chunk(body, "fmt ", new byte[] {1, 2, 3, 4});
        if (h13 != null) {
            chunk(body, "h13 ", h13);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunk(out, "RIFF", body.toByteArray());
        return out.toByteArray();
    }

    /** The server's signed file: a 32-byte signature before the RIFF file. */
    static byte[] signed(byte[] riff) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All 32 leading bytes are zero.
        out.writeBytes(new byte[32]);
        out.writeBytes(riff);
        return out.toByteArray();
    }

    ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow of the request stored for this id, which lets the test set sizes and status.
        return shadowOf(shadowOf(manager).getRequest(id));
    }

    /** Plays the system's part: the download's file lands at its destination and it succeeds. */
    void complete(long id, byte[] content) throws Exception {
        // The file is written first, so it is in place by the time the status reads successful.
        Files.write(new File(request(id).getDestination().getPath()).toPath(), content);
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    long startDownload(SystemMainService service) throws Exception {
        assertTrue(callForResult(DOWNLOAD, "http://127.0.0.1:8086/personalized"));
        // The id that AudioFileInstaller.download stored, read from the controller's installer.
        return hrtfController(service).audioFileInstaller.downloadId;
    }

    @Test
    public void downloadConvertsAndInstallsThePersonalizedFileForTheWiredHeadphones() throws Exception {
        installCatalog("\"BrandA\":[" + model("ModelX", "passive", 0, "x.dp", "") + "]");
        SystemMainService service = startService();
        ParcelableDevice wired = new ParcelableDevice();
        wired.name = "ModelX";
        callForResult(SET_WIRED, wired);
        ClientListener client = registerClient();

        long id = startDownload(service);
        // AudioFileInstaller names the destination personalized.riff.
        assertEquals("personalized.riff", new File(request(id).getDestination().getPath()).getName());
        // A running download at 1 of 100 bytes reaches the client as setDppackVersion 1.
        request(id).setTotalSize(100);
        request(id).setBytesSoFar(1);
        request(id).setStatus(DownloadManager.STATUS_RUNNING);
        waitFor(() -> client.calls.contains("setDppackVersion 1"));
        complete(id, signed(riff("BRIR", HRTF)));
        waitFor(() -> client.calls.contains("stop"));

        // setDppackVersion 10 comes from registration alone, as the cancel test shows; start and
        // stop follow the completed download.
        assertEquals("[setDppackVersion 10, setDppackVersion 1, start, stop]", client.calls.toString());
        // The installed file holds only the h13 chunk's bytes, without the 32 leading bytes or the
        // RIFF framing, in both the user's folder and the system folder.
        assertArrayEquals(HRTF, Files.readAllBytes(new File(app.getFilesDir(), "personalized.hki").toPath()));
        assertArrayEquals(HRTF, Files.readAllBytes(new File(systemFolder, "personalized.hki").toPath()));
        // The wired headphones chosen above take the personalized file and ModelX's x.dp.
        // Bluetooth, with nothing connected, stays on standard.hki.
        assertEquals("personalized.hki", read(new File(systemFolder, "wired.hki.config")));
        assertEquals("x.dp", read(new File(systemFolder, "wired.ba.config")));
        assertEquals("standard.hki", read(new File(systemFolder, "bluetooth.hki.config")));
        // getHrtf(0) reads 2 here and 1 after the delete below.
        assertEquals(2, UpmixController.INSTANCE.getUpmix().getHrtf(0));
        assertTrue(callForResult(HAS_HRTF));

        assertTrue(callForResult(DELETE));
        assertFalse(callForResult(HAS_HRTF));
        assertFalse(new File(systemFolder, "personalized.hki").exists());
        assertEquals("standard.hki", read(new File(systemFolder, "wired.hki.config")));
        // The delete also removes wired.ba.config and ends with a stop call to the client.
        assertFalse(new File(systemFolder, "wired.ba.config").exists());
        assertEquals(1, UpmixController.INSTANCE.getUpmix().getHrtf(0));
        assertEquals("stop", client.calls.get(client.calls.size() - 1));
    }

    @Test
    public void aFileThatDoesNotConvertIsReportedAsInvalid() throws Exception {
        SystemMainService service = startService();
        ClientListener client = registerClient();
        // A BRIR file without its h13 chunk downloads but fails conversion; the client sees code 6
        // and nothing is installed.
        complete(startDownload(service), signed(riff("BRIR", null)));
        waitFor(() -> client.calls.contains("setDeviceListVersion 6"));
        assertFalse(callForResult(HAS_HRTF));
    }

    @Test
    public void failedDownloadsReachTheClientWithTheirCodes() throws Exception {
        SystemMainService service = startService();
        ClientListener client = registerClient();
        // Each outcome reaches the client as its own setDeviceListVersion code: paused 2, failed
        // 6, removed 1.
        request(startDownload(service)).setStatus(DownloadManager.STATUS_PAUSED);
        waitFor(() -> client.calls.contains("setDeviceListVersion 2"));
        request(startDownload(service)).setStatus(DownloadManager.STATUS_FAILED);
        waitFor(() -> client.calls.contains("setDeviceListVersion 6"));
        // The download removed by the system: no row is left to follow
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(startDownload(service));
        waitFor(() -> client.calls.contains("setDeviceListVersion 1"));
        // DownloadManager takes http and https only: nothing starts, and the running one goes on
        long running = startDownload(service);
        assertFalse(callForResult(DOWNLOAD, "ftp://127.0.0.1/personalized"));
        complete(running, signed(riff("BRIR", HRTF)));
        waitFor(() -> client.calls.contains("stop"));
        assertArrayEquals(HRTF, Files.readAllBytes(new File(app.getFilesDir(), "personalized.hki").toPath()));
        running = startDownload(service);
        assertFalse(callForResult(DOWNLOAD, "content://media/personalized"));
        // The content URL is refused as well, so CANCEL removes running, and its row is gone.
        assertTrue(callForResult(CANCEL));
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(running))) {
            assertFalse(cursor.moveToFirst());
        }
    }

    @Test
    public void cancelRemovesTheRunningDownloadOnce() throws Exception {
        SystemMainService service = startService();
        ClientListener client = registerClient();
        long id = startDownload(service);
        assertTrue(callForResult(CANCEL));
        // The first cancel set downloadId to -1, so the second answers false.
        assertFalse(callForResult(CANCEL));
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            assertFalse(cursor.moveToFirst());
        }
        // After the wait the client has still seen only the registration call; the removed
        // download sent it nothing in that time.
        Thread.sleep(700);
        assertEquals("[setDppackVersion 10]", client.calls.toString());
    }

    @Test
    public void providerAnswersTheFilesTimeAndHandsItOut() throws Exception {
        String authority = "jp.co.draratro.threesixtyra.system.HrtfProvider";
        Robolectric.setupContentProvider(HrtfProvider.class, authority);
        Uri uri = Uri.parse("content://" + authority + "/personalized_hrtf");
        // Without the file the provider answers a null cursor.
        assertNull(app.getContentResolver().query(uri, null, null, null, null));

        File file = new File(app.getFilesDir(), "personalized.hki");
        Files.write(file.toPath(), HRTF);
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The last_modified column carries the file's modification time.
            assertEquals(file.lastModified(), cursor.getLong(cursor.getColumnIndex("last_modified")));
        }
        try (ParcelFileDescriptor descriptor = app.getContentResolver().openFileDescriptor(uri, "r")) {
            // The descriptor opened for reading gives the file's bytes.
            assertArrayEquals(HRTF, new FileInputStream(descriptor.getFileDescriptor()).readAllBytes());
        }
    }

    @Test
    public void userSwitchPutsTheNewUsersOwnFileInTheSystemFolder() throws Exception {
        // The system folder starts out holding a previous user's file.
        Files.write(new File(systemFolder, "personalized.hki").toPath(), HRTF);
        File second = new File(app.getFilesDir(), "7/personalized.hki");
        second.getParentFile().mkdirs();
        Files.write(second.toPath(), "second user".getBytes(StandardCharsets.US_ASCII));
        startService();
        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        // User 10 has serial 7, whose folder holds the second user's file; user 11 has serial 8,
        // with no folder.
        shadowOf(users).setSerialNumberForUser(UserHandle.of(10), 7);
        shadowOf(users).setSerialNumberForUser(UserHandle.of(11), 8);

        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED).putExtra(Intent.EXTRA_USER, UserHandle.of(10)));
        shadowOf(Looper.getMainLooper()).idle();
        // The switch copied files/7/personalized.hki over the system copy.
        assertEquals("second user", read(new File(systemFolder, "personalized.hki")));
        assertTrue(callForResult(HAS_HRTF));

        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED).putExtra(Intent.EXTRA_USER, UserHandle.of(11)));
        shadowOf(Looper.getMainLooper()).idle();
        // Serial 8 has no own file, so the system copy is removed and HAS_HRTF turns false.
        assertFalse(new File(systemFolder, "personalized.hki").exists());
        assertFalse(callForResult(HAS_HRTF));
    }

    @Test
    public void conversionRefusesWhatIsNotABrirFileWithItsChunk() throws Exception {
        startService();
        BrirConverter converter = new BrirConverter(app);
        File source = new File(app.getFilesDir(), "in.riff");
        // A source that does not exist yields null.
        assertNull(converter.convertBrir(source.getPath()));
        // Refused inputs: too short for a header, the wrong form type, no h13 chunk, an empty h13
        // chunk, and a file cut to 30 bytes, which ends inside the h13 header at bytes 24-31.
        byte[][] invalid = {
            "RIF".getBytes(StandardCharsets.US_ASCII),
            riff("WAVE", HRTF),
            riff("BRIR", null),
            riff("BRIR", new byte[0]),
            java.util.Arrays.copyOf(riff("BRIR", HRTF), 30),
        };
        for (byte[] content : invalid) {
            Files.write(source.toPath(), content);
            assertNull(converter.convertBrir(source.getPath()));
            // A refused source is deleted as well.
            assertFalse(source.exists());
        }
        Files.write(source.toPath(), riff("BRIR", HRTF));
        // The result is a file holding exactly the h13 data.
        assertArrayEquals(HRTF, Files.readAllBytes(converter.convertBrir(source.getPath()).toPath()));
    }
}
