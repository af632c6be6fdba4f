/*
 * Robolectric tests of the service's headphone handling. Each test starts the service from
 * ServiceTestBase. It drives Bluetooth connects by broadcast and disconnects by removing an audio
 * output. It then checks the recommendation broadcasts, the calls a registered client receives,
 * shared preferences, the config files in the system folder and the headphone content provider.
 * The catalog installed before every test holds four models under two brands.
 */
package jp.co.draratro.threesixtyra.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import app.audio.upmix.ParcelableDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class HeadphonesTest extends ServiceTestBase {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String SHOW = "jp.co.draratro.threesixtyra.system.ACTION_SHOW_RECOMMENDATION";
    static final String HIDE = "jp.co.draratro.threesixtyra.system.ACTION_HIDE_RECOMMENDATION";

    @Before
    public void setUpCatalog() throws Exception {
        // Granted so the service may read the Bluetooth device it is given.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Only ModelX names an image, x.png; the other models give an empty one.
        installCatalog("\"BrandA\":[" + model("ModelX", "passive", 0, "x.dp", "x.png") + ","
                + model("ModelF", "active", 1, "f.dp", "") + "],"
                + "\"BrandB\":[" + model("ModelZ", "both", 0, "z.dp", "") + "," + model("ModelL", "lea", 0, "l.dp", "") + "]");
    }

    void connect(String action, String name, String address) {
        // The default adapter gives a device object for any address, and its name is set on the
        // shadow.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(action).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcasts are delivered on the main looper, so idling it runs BluetoothAudioMonitor's
        // receiver before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void connect(String name) {
        connect(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, name, ADDRESS);
    }

    void disconnect() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo output = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        // The output is added without notifying and then removed with notification. Only the
        // removal reaches BluetoothAudioMonitor's audio device callback, which resets the
        // connected headphones.
        shadowOf(audioManager).addOutputDevice(output, false);
        shadowOf(audioManager).removeOutputDevice(output, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The recommendation requests sent to the settings app, in order. */
    List<String> recommendations() {
        List<String> sent = new ArrayList<>();
        // Every broadcast the app has sent in this test, in send order; other actions are skipped.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (SHOW.equals(intent.getAction())) {
                sent.add("show " + intent.getStringExtra("jp.co.draratro.threesixtyra.system.EXTRA_BRAND") + " "
                        + intent.getStringExtra("jp.co.draratro.threesixtyra.system.EXTRA_MODEL"));
            } else if (HIDE.equals(intent.getAction())) {
                sent.add("hide");
            }
        }
        return sent;
    }

    ParcelableDevice readDevice(Parcel reply) {
        // Skips one int ahead of the device's parcel.
        reply.readInt();
        return (ParcelableDevice) ParcelableDevice.CREATOR.createFromParcel(reply);
    }

    @Test
    public void aCompatibleHeadphoneConnectsAndDisconnects() throws Exception {
        startService();
        ClientListener client = registerClient();
        // The name carries a suffix, yet the device resolves to the catalog's ModelX.
        connect("ModelX_L");
        assertEquals(List.of("show BrandA ModelX"), recommendations());
        // Each client call is recorded as method, flag, name, brand and support.
        assertEquals("setCallback true ModelX BrandA true", client.calls.get(0));
        // The connected address is remembered in the pairing list.
        assertTrue(app.getSharedPreferences("HrtfSharedPrefs", 0).getString("pairing_device_Info", "").contains(ADDRESS));
        Parcel reply = call(CURRENT_DEVICE);
        // 1 marks a current device; after the disconnect the same call answers 0.
        assertEquals(1, reply.readInt());
        ParcelableDevice current = readDevice(reply);
        assertEquals("ModelX", current.name);
        assertEquals("BrandA", current.brand);
        assertTrue(current.supported);

        // Clears BluetoothAudioMonitor.currentDevice; the service then sends the hide broadcast
        // and a cleared callback with nulls and false.
        disconnect();
        assertEquals(List.of("show BrandA ModelX", "hide"), recommendations());
        assertEquals("setCallback false null null false", client.calls.get(1));
        assertEquals(0, call(CURRENT_DEVICE).readInt());
    }

    @Test
    public void theBluetoothConfigTakesTheHeadphonesWhenAPersonalizedFileIsThere() throws Exception {
        // The user's own file and its system copy are both present, as after an install.
        Files.write(new File(app.getFilesDir(), "personalized.hki").toPath(), new byte[] {1});
        Files.write(new File(systemFolder, "personalized.hki").toPath(), new byte[] {1});
        startService();
        // Connects as LE Audio, and ModelL_R resolves to the catalog's ModelL.
        connect(BluetoothLeAudio.ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED, "ModelL_R", ADDRESS);
        // The Bluetooth config names the personalized file, and the model's l.dp from the catalog
        // fills bluetooth.ba.config.
        assertEquals("personalized.hki", read(new File(systemFolder, "bluetooth.hki.config")));
        assertEquals("l.dp", read(new File(systemFolder, "bluetooth.ba.config")));
        // No recommendation while a personalized HRTF is installed
        assertTrue(recommendations().isEmpty());
        disconnect();
        // After the disconnect the Bluetooth config falls back to standard.hki.
        assertEquals("standard.hki", read(new File(systemFolder, "bluetooth.hki.config")));
    }

    @Test
    public void aFastPairModelIsRecommendedAtItsSecondConnectOnly() {
        startService();
        // The first connect shows nothing.
        connect("ModelF");
        assertTrue(recommendations().isEmpty());
        disconnect();
        connect("ModelF");
        disconnect();
        connect("ModelF");
        // After the second and third connects, the whole record is one show for ModelF and one
        // hide, so the model is shown once and not again.
        assertEquals(List.of("show BrandA ModelF", "hide"), recommendations());
    }

    @Test
    public void anUnknownNameIsLookedUpUnderThePairingListsNameForItsAddress() throws Exception {
        // The pairing list already ties ADDRESS to ModelZ, so the device is looked up under that
        // name whatever it now calls itself.
        app.getSharedPreferences("HrtfSharedPrefs", 0).edit().putString("pairing_device_Info",
                "[{\"macAddress\":\"" + ADDRESS + "\",\"name\":\"ModelZ\",\"selected\":false}]").commit();
        startService();
        ClientListener client = registerClient();
        connect("Renamed phones");
        assertEquals("setCallback true ModelZ BrandB true", client.calls.get(0));
        // Known to the pairing list: recommended before, not again
        assertTrue(recommendations().isEmpty());

        connect(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, "Other phones", "66:77:88:99:AA:BB");
        // An unknown address and name: the name passes as it is, the brand is empty (hence two
        // spaces), and support is false.
        assertEquals("setCallback true Other phones  false", client.calls.get(1));
        assertTrue(recommendations().isEmpty());
    }

    @Test
    public void theWiredChoiceIsStoredAnsweredAndReset() throws Exception {
        Files.write(new File(app.getFilesDir(), "personalized.hki").toPath(), new byte[] {1});
        startService();
        // Only the name is given; the brand BrandB comes back from GET_WIRED below, taken from the
        // catalog.
        ParcelableDevice chosen = new ParcelableDevice();
        chosen.name = "ModelZ";
        assertTrue(callForResult(SET_WIRED, chosen));
        assertTrue(app.getSharedPreferences("HrtfSharedPrefs", 0).getString("wired_deviceinfo", "").contains("ModelZ"));
        // With the user's own file present, the wired config names the personalized file.
        assertEquals("personalized.hki", read(new File(systemFolder, "wired.hki.config")));
        Parcel reply = call(GET_WIRED);
        assertEquals(1, reply.readInt());
        ParcelableDevice wired = readDevice(reply);
        assertEquals("ModelZ", wired.name);
        assertEquals("BrandB", wired.brand);

        assertTrue(callForResult(RESET_WIRED));
        assertEquals(0, call(GET_WIRED).readInt());
        // After the reset no wired device is answered, and the wired config is back to
        // standard.hki.
        assertEquals("standard.hki", read(new File(systemFolder, "wired.hki.config")));
    }

    List<List<Object>> rows(Cursor cursor) {
        List<List<Object>> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            List<Object> row = new ArrayList<>();
            // Column 0 is skipped, and a blob is compared by its length only.
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                row.add(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? cursor.getBlob(i).length : cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    @Test
    public void providerListsBrandsAndModelsWithTheirImages() throws Exception {
        File image = new File(app.getFilesDir(), "di/x.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        startService();
        String authority = "jp.co.draratro.threesixtyra.system.HeadphoneProvider";
        Robolectric.setupContentProvider(HeadphoneProvider.class, authority);
        // Byte length of the placeholder drawable answered for a model without an image.
        int placeholder = app.getResources().openRawResource(R.drawable.a_aos_wired_setting_headphone_default).readAllBytes().length;

        assertEquals(List.of(List.of("BrandA"), List.of("BrandB")),
                rows(app.getContentResolver().query(Uri.parse("content://" + authority + "/brand"), null, null, null, null)));
        Uri models = Uri.parse("content://" + authority + "/model");
        // ModelX gets the 3 bytes of di/x.png and ModelZ the placeholder; ModelF and ModelL do not
        // appear in the model list.
        assertEquals(List.of(List.of("ModelX", "BrandA", 3), List.of("ModelZ", "BrandB", placeholder)),
                rows(app.getContentResolver().query(models, null, null, null, null)));
        // The selection string filters the models by brand.
        assertEquals(List.of(List.of("ModelZ", "BrandB", placeholder)),
                rows(app.getContentResolver().query(models, null, "BrandB", null, null)));
    }
}
