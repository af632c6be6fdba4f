/*
 * Sets up the system side each service test needs and gives helpers to drive the service.
 * setUpSystem runs before each test, empties the system folder, resets static state that outlives
 * a test and makes every binder call appear to come from the settings app's uid. startService
 * creates the service and keeps its binder, which call then uses to send hand-built parcels in the
 * client interface's layout; ClientListener stands in for the settings app's listener on the other
 * side. waitFor polls for results of work done on other threads.
 */
package jp.co.draratro.threesixtyra.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.audio.upmix.DeviceCatalog;
import app.audio.upmix.HrtfController;
import app.audio.upmix.ParcelableDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import util.AndroidUtils;

/** The system's part for the service's tests: its folder, the settings app as caller, a client. */
public abstract class ServiceTestBase {
    /**
     * The settings app's package, tied to SETTINGS_UID below; the client binder is expected to
     * serve only this caller.
     */
    static final String SETTINGS = "jp.co.draratro.threesixtyra.settings";
    static final int SETTINGS_UID = 10123;
    /**
     * Interface tokens written first in each parcel; a mismatch makes the receiver reject the
     * call.
     */
    static final String DESCRIPTOR = "jp.co.draratro.threesixtyra.system.I360raSystem";
    static final String DESCRIPTOR_CALLBACK = "jp.co.draratro.threesixtyra.system.I360raSystemListener";
    // Transaction codes of the client binder
    static final int REGISTER = 1, UNREGISTER = 2, HAS_HRTF = 3, DOWNLOAD = 4, CANCEL = 5, DELETE = 6,
            CURRENT_DEVICE = 7, GET_WIRED = 8, SET_WIRED = 9, RESET_WIRED = 10, GET_UPMIX = 11, SET_UPMIX = 12;

    Application app;
    File systemFolder;
    ServiceController<SystemMainService> controller;
    IBinder binder;

    @Before
    public void setUpSystem() throws Exception {
        app = RuntimeEnvironment.getApplication();
        systemFolder = new File(app.getString(R.string.SYSTEM_FOLDER));
        // The folder is emptied and made again, so files from an earlier test cannot satisfy a
        // later assertion.
        deleteTree(systemFolder);
        systemFolder.mkdirs();
        // These static values live on between tests in one run, so each is reset; the interval
        // undoes a test that changes it to 12.
        AndroidUtils.userSerialNumber = 0;
        DeviceCatalog.devices.clear();
        SystemFileUpdater.Companion.setCheckIntervalHours(24);
        // The uid maps to the settings package and becomes the calling uid, so binder calls pass
        // the service's caller check until a test sets another uid.
        shadowOf(app.getPackageManager()).setPackagesForUid(SETTINGS_UID, SETTINGS);
        ShadowBinder.setCallingUid(SETTINGS_UID);
    }

    SystemMainService startService() {
        // create() runs onCreate; the controller is kept so a test can destroy the service.
        controller = Robolectric.buildService(SystemMainService.class).create();
        // The binder is stored for call and registerClient.
        binder = controller.get().onBind(new Intent(app, SystemMainService.class));
        return controller.get();
    }

    /** The service's HrtfController, as its binder hands the calls to it. */
    static HrtfController hrtfController(SystemMainService service) throws Exception {
        // Reads the private systemMain field by reflection, so tests reach the update controller
        // behind the binder.
        Field field = SystemMainService.class.getDeclaredField("systemMain");
        field.setAccessible(true);
        return (HrtfController) field.get(service);
    }

    /** A client's call to the service's binder; answers the reply, positioned after the result. */
    Parcel call(int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        for (Object arg : args) {
            // Arguments are written in the order given, which must match the method's parameters;
            // a ClientListener is a Binder and takes the IBinder branch.
            if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else if (arg instanceof String) {
                data.writeString((String) arg);
            } else if (arg instanceof IBinder) {
                data.writeStrongBinder((IBinder) arg);
            } else {
                // Any other argument must be a Parcelable; the 1 before it marks a non-null value,
                // as generated stubs expect.
                data.writeInt(1);
                ((android.os.Parcelable) arg).writeToParcel(data, 0);
            }
        }
        Parcel reply = Parcel.obtain();
        binder.transact(code, data, reply, 0);
        // Rewinds the reply; readException throws any exception written into it, and otherwise
        // leaves the position at the result.
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    boolean callForResult(int code, Object... args) throws RemoteException {
        // A boolean result arrives as an int, non-zero for true.
        return call(code, args).readInt() != 0;
    }

    /** The catalog as the update job installs it: files/dl/device_list.json. */
    void installCatalog(String brandList) throws Exception {
        File list = new File(app.getFilesDir(), "dl/device_list.json");
        list.getParentFile().mkdirs();
        // Version 3 is lower than the 5 the update tests serve.
        Files.writeString(list.toPath(), "{\"Version\":\"3\",\"BrandList\":{" + brandList + "}}");
    }

    static String model(String model, String type, int fastPair, String parameter, String image) {
        // Values are pasted in without escaping, so they must not contain quotes.
        return "{\"Model\":\"" + model + "\",\"Type\":\"" + type + "\",\"FastPair\":" + fastPair
                + ",\"DeviceParameter\":\"" + parameter + "\",\"Image\":\"" + image + "\"}";
    }

    static String read(File file) throws Exception {
        // trim drops a trailing newline, so a file is compared by its text alone.
        return Files.readString(file.toPath()).trim();
    }

    static void deleteTree(File file) {
        // listFiles answers null for a plain file or a missing path, so both are just deleted;
        // children go first because a directory is deleted only when empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 s, then fails the test with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** The settings app's listener, reached through its binder; records each call it hears. */
    static class ClientListener extends Binder {
        /**
         * Synchronized, as calls may be added while the test thread reads the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Throws unless the caller wrote the listener's token.
            data.enforceInterface(DESCRIPTOR_CALLBACK);
            switch (code) {
                case FIRST_CALL_TRANSACTION:
                    // The device follows a presence int: 0 means none, otherwise the parcelable
                    // comes next.
                    boolean connected = data.readInt() != 0;
                    ParcelableDevice device = data.readInt() != 0 ? (ParcelableDevice) ParcelableDevice.CREATOR.createFromParcel(data) : null;
                    calls.add("setCallback " + connected + " " + device.name + " " + device.brand + " " + device.supported);
                    break;
                case FIRST_CALL_TRANSACTION + 1:
                    calls.add("setDeviceListVersion " + data.readInt());
                    break;
                case FIRST_CALL_TRANSACTION + 2:
                    calls.add("setDppackVersion " + data.readInt());
                    break;
                case FIRST_CALL_TRANSACTION + 3:
                    calls.add("start");
                    break;
                // Every code past the fourth is recorded as stop.
                default:
                    calls.add("stop");
            }
            reply.writeNoException();
            return true;
        }
    }

    ClientListener registerClient() throws RemoteException {
        ClientListener client = new ClientListener();
        // The service keeps this binder and reports to it; the boolean result is not checked here.
        callForResult(REGISTER, client);
        return client;
    }
}
