/*
 * Runs the service's server update against a local MockWebServer whose answers are kept per path
 * in responses, so each test sets /version before startService and the dispatcher picks it up when
 * the request arrives. Robolectric's DownloadManager only records requests, so serveDownloads
 * plays the system's part: it fetches each recorded request from the mock server and writes the
 * destination file. Tests then wait on preferences, files and DeviceCatalog to see what was
 * installed, dropped or rescheduled. The base class supplies the system folder, the settings
 * caller and the polling waitFor.
 */
package jp.co.draratro.threesixtyra.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkManager;

import app.audio.upmix.DeviceCatalog;
import app.audio.upmix.UpmixController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class ServerUpdateTest extends ServiceTestBase {
    /**
     * Started before each test and shut down after it; JUnit makes a new instance, and so a new
     * server, for every test.
     */
    final MockWebServer server = new MockWebServer();
    /**
     * Keyed by request path and read at each request, so a test can add or replace an answer after
     * the server has started.
     */
    final Map<String, MockResponse> responses = new HashMap<>();
    /**
     * Download ids already answered by serveDownloads; a later call skips them and serves only new
     * requests.
     */
    final Set<Long> served = new HashSet<>();

    /**
     * Builds a zip in memory from alternating entry names and contents, for example zip("a", "1",
     * "b", "2") gives entries a and b; an odd number of arguments fails on the missing content.
     */
    static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.US_ASCII));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static MockResponse body(byte[] content) {
        // The bytes go into an okio Buffer so the zip data reaches the client unchanged, without
        // passing through a string.
        return new MockResponse().setBody(new Buffer().write(content));
    }

    @Before
    public void setUpServer() throws Exception {
        // Gives the active network the internet and validated capabilities, so code that checks
        // connectivity before updating sees a usable network.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // One brand with one passive model whose parameter file n.dp and image n.png are entries
        // of the packs below.
        responses.put("/device/hplist", body(("{\"Version\":\"5\",\"BrandList\":{\"BrandN\":["
                + model("ModelN", "passive", 0, "n.dp", "n.png") + "]}}").getBytes(StandardCharsets.US_ASCII)));
        // The parameter pack carries a version.txt for version 2 and an entry whose name climbs
        // out of its folder; the first test checks that this entry is never written outside.
        responses.put("/device/dppack", body(zip("version.txt", "00000002", "n.dp", "parameters", "../out.dp", "x")));
        responses.put("/device/dipack", body(zip("n.png", "image", "../../out.png", "x")));
        responses.put("/upmix/tunedapplist", body("tuned apps".getBytes(StandardCharsets.US_ASCII)));
        // Paths without an answer get 404, so requests for items a test left out fail.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = responses.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        // Binds a fixed loopback port, since these tests do not give the service its update
        // addresses.
        server.start(InetAddress.getByName("127.0.0.1"), 18086);
    }

    @After
    public void tearDownServer() throws Exception {
        server.shutdown();
    }

    void version(String json) {
        // Must be called before startService when the first check is to see it, as the dispatcher
        // reads the map only when /version is requested.
        responses.put("/version", new MockResponse().setBody(json));
    }

    SharedPreferences prefs() {
        // The same preference file the service keeps its settings and installed versions in; mode
        // 0 is private.
        return app.getSharedPreferences("HrtfSharedPrefs", 0);
    }

    /**
     * Plays the system's part for the next downloads: fetches each request's URI into its
     * destination and marks it done, or failed where its file name is in failing.
     */
    void serveDownloads(int count, String... failing) throws Exception {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits until count more requests exist than were already served, e.g. with served empty
        // and count 4 it waits for four.
        waitFor(() -> shadowOf(manager).getRequestCount() >= served.size() + count);
        // Walks ids from 0 upward until every recorded request is served; ids without a request
        // are skipped, and Set.add returning false skips ones already served.
        for (long id = 0; served.size() < shadowOf(manager).getRequestCount(); id++) {
            if (shadowOf(manager).getRequest(id) == null || !served.add(id)) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            File destination = new File(request.getDestination().getPath());
            // A failing name, such as "dp_pack.zip", is marked failed without any fetch, so its
            // file never appears.
            if (Set.of(failing).contains(destination.getName())) {
                request.setStatus(DownloadManager.STATUS_FAILED);
                continue;
            }
            Request.Builder fetch = new Request.Builder().url(request.getUri().toString());
            // Copies the request's headers so the server sees what a real download would send,
            // which the first test checks for the API key header.
            request.getRequestHeaders().forEach(header -> fetch.addHeader(header.first, header.second));
            try (Response response = new OkHttpClient().newCall(fetch.build()).execute()) {
                Files.write(destination.toPath(), response.body().bytes());
            }
            // Success is set only after the file is fully written.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
    }

    @Test
    public void newerVersionsAreDownloadedAndInstalled() throws Exception {
        // Versions above the empty preferences, so all four items are due: device list, parameter
        // pack, image pack and tuned-app list.
        version("{\"HpListVersion\":\"5\",\"DpPackVersion\":\"2\",\"TunedAppListVersion\":\"4\"}");
        prefs().edit().putBoolean("upmix_headphone", true).putInt("upmix_headphone_mode", 2).commit();
        startService();
        waitFor(() -> UpmixController.INSTANCE.getUpmix() != null);
        // Sets mode 0 so the final mode 2 can only come from the stored settings being applied
        // again.
        UpmixController.INSTANCE.getUpmix().setUpmixMode(0);
        serveDownloads(4);
        // Waits on one result of each group before asserting the rest.
        waitFor(() -> prefs().getInt("tunedapplist_version", 0) == 4 && prefs().getInt("dppack_version", 0) == 2
                && new File(app.getFilesDir(), "di/n.png").exists() && !DeviceCatalog.devices.isEmpty());

        // takeRequest answers the first request the server recorded.
        assertEquals("YOUR_API_KEY", server.takeRequest().getHeader("x-api-key"));
        assertEquals("ModelN", DeviceCatalog.devices.get(0).model);
        assertEquals(5, DeviceCatalog.getService().prefs.getInt("devicelist_version", 0));
        assertTrue(new File(app.getFilesDir(), "dl/device_list.json").exists());
        File parameters = new File(systemFolder, "n.dp");
        assertEquals("parameters", read(parameters));
        // Owner and group may read, write and run the parameter file; others get nothing.
        assertEquals("rwxrwx---", PosixFilePermissions.toString(Files.getPosixFilePermissions(parameters.toPath())));
        // The out.dp and out.png entries of the packs must not land in the parent folders.
        assertFalse(new File(systemFolder.getParentFile(), "out.dp").exists());
        assertEquals("image", read(new File(app.getFilesDir(), "di/n.png")));
        assertFalse(new File(app.getFilesDir().getParentFile(), "out.png").exists());
        // The downloaded image pack is removed once unpacked.
        assertFalse(new File(app.getFilesDir(), "di/di_pack.zip").exists());
        assertEquals("tuned apps", read(new File(systemFolder, "tunedapp_list")));
        // The settings are handed to the audio side again after the tuned-app list
        assertEquals(2, UpmixController.INSTANCE.getUpmix().getUpmixMode());
    }

    @Test
    public void nothingNewerDownloadsNothingAndANewIntervalReschedules() throws Exception {
        // The stored versions equal the server's, so nothing is due.
        prefs().edit().putInt("devicelist_version", 5).putInt("dppack_version", 2).putInt("tunedapplist_version", 4).commit();
        version("{\"HpListVersion\":\"5\",\"DpPackVersion\":\"2\",\"TunedAppListVersion\":\"4\",\"CheckInterval\":\"12\"}");
        SystemMainService service = startService();
        // The work id scheduled at start; a changed CheckInterval must replace it with new work.
        UUID first = hrtfController(service).updateController.updater.workId;
        waitFor(() -> SystemFileUpdater.Companion.getCheckIntervalHours() == 12);
        assertNotEquals(first, hrtfController(service).updateController.updater.workId);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // No download was even requested.
        assertEquals(0, shadowOf(manager).getRequestCount());
    }

    @Test
    public void aFailedDownloadDropsItsWholeGroup() throws Exception {
        // Without TunedAppListVersion only three items are due, and serveDownloads fails the
        // parameter pack among them.
        version("{\"HpListVersion\":\"5\",\"DpPackVersion\":\"2\"}");
        startService();
        serveDownloads(3, "dp_pack.zip");
        waitFor(() -> new File(app.getFilesDir(), "di/n.png").exists());
        // The image pack shows up first; the pause gives a wrongly kept device list or parameter
        // file time to appear before the absence checks.
        Thread.sleep(1000);
        // The device list is of the parameters' group
        assertTrue(DeviceCatalog.devices.isEmpty());
        assertFalse(new File(systemFolder, "n.dp").exists());
    }

    @Test
    public void theServerEndsTheServiceWith410() throws Exception {
        // A 410 on the version check ends the service for good: service_life is stored and no
        // update work stays scheduled.
        responses.put("/version", new MockResponse().setResponseCode(410));
        SystemMainService service = startService();
        waitFor(() -> prefs().getBoolean("service_life", false));
        assertNull(hrtfController(service).updateController.updater.workId);

        controller.destroy();
        version("{\"HpListVersion\":\"5\"}");
        // Snapshot of requests so far; with service_life stored, a restarted service must send
        // none, even with a valid /version answer.
        int requests = server.getRequestCount();
        service = startService();
        assertNull(hrtfController(service).updateController.updater.workId);
        Thread.sleep(500);
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void workManagerTakesTheApplicationsConfiguration() {
        // The WorkManager the service schedules with must use the application's handler for
        // initialization errors.
        assertSame(((MyApplication) app).workErrorHandler,
                WorkManager.getInstance(app).getConfiguration().getInitializationExceptionHandler());
    }
}
