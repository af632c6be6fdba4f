/*
 * Drives the service through its outside entry points: the boot broadcast, the ordered upmix
 * broadcasts, the package-data, user-switch and user-removal broadcasts, the client binder and the
 * death of the audio_flinger binder. Each test starts the service with the base class's setup,
 * acts through a broadcast or a binder call, then checks the system folder, the preferences and
 * UpmixController's effect. Broadcasts are delivered by idling the main looper, so checks come
 * after that step.
 */
package jp.co.draratro.threesixtyra.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.UserHandle;
import android.os.UserManager;

import app.audio.upmix.AudioFlingerLink;
import app.audio.upmix.ParcelableDevice;
import app.audio.upmix.UpmixController;
import app.audio.upmix.UpmixState;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;

import util.AndroidUtils;

@RunWith(RobolectricTestRunner.class)
public class SystemMainServiceTest extends ServiceTestBase {
    /**
     * Prefix that tests complete with an action name such as GET_UPMIX_CONFIG.
     */
    static final String ACTION = "jp.co.draratro.threesixtyra.system.ACTION_";
    static final String ENABLED = "jp.co.draratro.threesixtyra.system.EXTRA_UPMIX_ENABLED";
    static final String MODE = "jp.co.draratro.threesixtyra.system.EXTRA_UPMIX_MODE";
    /**
     * Permission the ordered broadcasts are sent with; tests grant it to the app before sending.
     */
    static final String ACCESS = "jp.co.draratro.threesixtyra.system.permission.ACCESS";

    SharedPreferences prefs() {
        return app.getSharedPreferences("HrtfSharedPrefs", 0);
    }

    @Test
    public void bootStartsTheServiceForTheSystemUserOnly() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the boot receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SystemMainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // For a user other than the system user the same broadcast must start nothing.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setIsSystemUser(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startWritesTheConfigsAndHandsThemToTheAudioSideAndStopTakesAllApart() throws Exception {
        // Stored settings, headphone upmix on in mode 2, which start must hand to the effect.
        prefs().edit().putBoolean("upmix_headphone", true).putInt("upmix_headphone_mode", 2).commit();
        startService();
        // Bluetooth and wired start with the standard HRTF, and the speaker with its own.
        assertEquals("standard.hki", read(new File(systemFolder, "bluetooth.hki.config")));
        assertEquals("standard.hki", read(new File(systemFolder, "wired.hki.config")));
        assertEquals("speaker.hki", read(new File(systemFolder, "speaker.hki.config")));
        assertEquals(2, UpmixController.INSTANCE.getUpmix().getUpmixMode());
        // HRTF 1 is the standard one, here for bluetooth.
        assertEquals(1, UpmixController.INSTANCE.getUpmix().getHrtf(1));
        // The boot receiver plus six that the service registers.
        assertEquals(7, shadowOf(app).getRegisteredReceivers().size());

        controller.destroy();
        // What stays is the boot receiver of the manifest
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        assertNull(UpmixController.INSTANCE.getAudioFlingerLink());
        assertNull(UpmixController.INSTANCE.getUpmix());
    }

    /**
     * Sends an ordered broadcast as a holder of the permission; answers the code and extras that
     * the receiver set. (Robolectric passes no result on to the sender after an abort, so they are
     * read from the receiver that answered.)
     */
    Object[] sendOrdered(Intent intent) {
        // The initial code RESULT_FIRST_USER is neither OK nor CANCELED, so an answer set by the
        // receiver shows in the code.
        app.sendOrderedBroadcast(intent, ACCESS, null, null, Activity.RESULT_FIRST_USER, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first receiver whose filter has the action is read.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.hasAction(intent.getAction())) {
                BroadcastReceiver receiver = wrapper.broadcastReceiver;
                // getResultExtras(true) answers an empty Bundle where the receiver set none.
                return new Object[] {receiver.getResultCode(), receiver.getResultExtras(true)};
            }
        }
        throw new AssertionError("no receiver");
    }

    @Test
    public void upmixBroadcastsStoreApplyAndAnswer() {
        shadowOf(app).grantPermissions(ACCESS);
        startService();
        // With nothing stored, upmix reads as off with mode 3.
        Object[] get = sendOrdered(new Intent(ACTION + "GET_UPMIX_CONFIG"));
        assertEquals(Activity.RESULT_OK, get[0]);
        assertFalse(((Bundle) get[1]).getBoolean(ENABLED));
        assertEquals(3, ((Bundle) get[1]).getInt(MODE));

        // Enabling keeps the stored mode, 3 here, and applies it to the effect at once.
        Object[] enabled = sendOrdered(new Intent(ACTION + "SET_UPMIX_ENABLED").putExtra(ENABLED, true));
        assertEquals(Activity.RESULT_OK, enabled[0]);
        assertTrue(((Bundle) enabled[1]).getBoolean(ENABLED));
        assertTrue(prefs().getBoolean("upmix_headphone", false));
        assertEquals(3, UpmixController.INSTANCE.getUpmix().getUpmixMode());

        // Setting the config stores the mode as well, as the next GET shows.
        Object[] config = sendOrdered(new Intent(ACTION + "SET_UPMIX_CONFIG").putExtra(ENABLED, true).putExtra(MODE, 1));
        assertEquals(Activity.RESULT_OK, config[0]);
        assertEquals(1, UpmixController.INSTANCE.getUpmix().getUpmixMode());
        get = sendOrdered(new Intent(ACTION + "GET_UPMIX_CONFIG"));
        assertEquals(1, ((Bundle) get[1]).getInt(MODE));
    }

    @Test
    public void upmixBroadcastsWithoutExtrasOrWithAnInvalidModeChangeNothing() {
        shadowOf(app).grantPermissions(ACCESS);
        startService();
        // A missing extra or a mode of 4 is refused with RESULT_CANCELED, and nothing is stored or
        // applied: the effect stays at 0 as upmix is off.
        assertEquals(Activity.RESULT_CANCELED, sendOrdered(new Intent(ACTION + "SET_UPMIX_ENABLED"))[0]);
        assertEquals(Activity.RESULT_CANCELED, sendOrdered(new Intent(ACTION + "SET_UPMIX_CONFIG").putExtra(ENABLED, true))[0]);
        assertEquals(Activity.RESULT_CANCELED,
                sendOrdered(new Intent(ACTION + "SET_UPMIX_CONFIG").putExtra(ENABLED, true).putExtra(MODE, 4))[0]);
        assertFalse(prefs().contains("upmix_headphone"));
        assertEquals(0, UpmixController.INSTANCE.getUpmix().getUpmixMode());
    }

    void sendDataCleared(int uid) {
        // Only the uid extra differs between calls; the outcome follows the name that uid maps to.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:x")).putExtra(Intent.EXTRA_UID, uid));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownDataClearedWipesAndRestartsWhileAnotherPackageChangesNothing() throws Exception {
        startService();
        prefs().edit().putBoolean("upmix_headphone", true).commit();
        shadowOf(app.getPackageManager()).setNameForUid(20001, "other.package");
        // Another package's data: the config files and preferences must stay.
        sendDataCleared(20001);
        assertTrue(new File(systemFolder, "bluetooth.hki.config").exists());
        assertTrue(prefs().contains("upmix_headphone"));

        shadowOf(app.getPackageManager()).setNameForUid(20002, app.getPackageName());
        // The service's own data: the system folder and preferences are wiped, and the service
        // stops itself and asks to be started again.
        sendDataCleared(20002);
        assertEquals(0, systemFolder.listFiles().length);
        assertFalse(prefs().contains("upmix_headphone"));
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        // The restart comes later, so the test waits for the started intent.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(SystemMainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void userSwitchAndRemovalFollowTheUsersSerialNumber() throws Exception {
        startService();
        UserHandle second = UserHandle.of(10);
        // User id 10 gets serial number 7, which the switch must take from UserManager.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setSerialNumberForUser(second, 7);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED).putExtra(Intent.EXTRA_USER, second));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, AndroidUtils.userSerialNumber);
        UpmixState state = new UpmixState();
        state.headphoneEnabled = true;
        assertTrue(callForResult(SET_UPMIX, 1, state));
        // Preference keys are prefixed with the serial number, 7 here, giving 7upmix_headphone.
        assertTrue(prefs().getBoolean("7upmix_headphone", false));

        // Per-user files live under files/<serial>; removing the user deletes that folder and the
        // prefixed keys.
        File userFile = new File(app.getFilesDir(), "7/personalized.hki");
        userFile.getParentFile().mkdirs();
        userFile.createNewFile();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_REMOVED).putExtra(Intent.EXTRA_USER, second));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(userFile.getParentFile().exists());
        assertFalse(prefs().contains("7upmix_headphone"));
    }

    @Test
    public void clientBinderRefusesEveryCallerButTheSettingsApp() {
        startService();
        shadowOf(app.getPackageManager()).setPackagesForUid(20003, "other.package");
        ShadowBinder.setCallingUid(20003);
        // Every code from REGISTER to SET_UPMIX is tried with arguments of the right shape, so the
        // refusal comes from the caller check and not from a malformed parcel.
        for (int code = REGISTER; code <= SET_UPMIX; code++) {
            // A copy, as the lambda needs an effectively final value.
            int transaction = code;
            Object[] args = code == REGISTER || code == UNREGISTER ? new Object[] {new ClientListener()}
                    : code == DOWNLOAD ? new Object[] {"http://127.0.0.1/x"}
                    : code == SET_WIRED ? new Object[] {new ParcelableDevice()}
                    : code == GET_UPMIX ? new Object[] {1}
                    : code == SET_UPMIX ? new Object[] {1, new UpmixState()} : new Object[0];
            assertThrows(SecurityException.class, () -> call(transaction, args));
        }
    }

    @Test
    public void clientBinderKeepsTheListenerAndReadsAndStoresTheUpmixState() throws Exception {
        startService();
        ClientListener client = registerClient();
        UpmixState state = new UpmixState();
        state.headphoneEnabled = true;
        state.mode = 2;
        // The first argument 1 selects the state that is stored and applied; 2, below, is refused.
        assertTrue(callForResult(SET_UPMIX, 1, state));
        assertEquals(2, UpmixController.INSTANCE.getUpmix().getUpmixMode());
        Parcel reply = call(GET_UPMIX, 1);
        // The reply holds 1, then an int the test skips, then the state's parcelable.
        assertEquals(1, reply.readInt());
        reply.readInt();
        UpmixState read = (UpmixState) UpmixState.CREATOR.createFromParcel(reply);
        assertTrue(read.headphoneEnabled);
        assertEquals(2, read.mode);
        // With 2 the set answers false and the get answers 0.
        assertFalse(callForResult(SET_UPMIX, 2, state));
        assertFalse(call(GET_UPMIX, 2).readInt() != 0);

        // DELETE reaches the registered listener as stop.
        callForResult(DELETE);
        assertEquals("stop", client.calls.get(0));
        assertTrue(callForResult(UNREGISTER, client));
        // After UNREGISTER the listener hears nothing more, so its list still holds one call.
        callForResult(DELETE);
        assertEquals(1, client.calls.size());
    }

    @Test
    public void aClientWhoseProcessDiedIsDropped() throws Exception {
        startService();
        int[] transactions = {0};
        // A listener whose every call throws DeadObjectException, as one in a dead process would.
        callForResult(REGISTER, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                transactions[0]++;
                throw new DeadObjectException();
            }
        });
        callForResult(DELETE);
        callForResult(DELETE);
        // Only the first DELETE reached it: the service dropped the listener after the dead-object
        // failure.
        assertEquals(1, transactions[0]);
    }

    @Test
    public void theUpmixEffectGoesWithAudioFlingerAndComesBackOnceLinkedAgain() throws Exception {
        prefs().edit().putBoolean("upmix_headphone", true).putInt("upmix_headphone_mode", 2).commit();
        // A catalog with ModelX and a personalized HRTF file, so the wired device set below can
        // use the personalized HRTF.
        installCatalog("\"BrandA\":[" + model("ModelX", "passive", 0, "x.dp", "") + "]");
        new File(app.getFilesDir(), "personalized.hki").createNewFile();
        startService();
        ParcelableDevice wired = new ParcelableDevice();
        wired.name = "ModelX";
        callForResult(SET_WIRED, wired);
        Binder audioFlinger = new Binder();
        // Registering audio_flinger lets the service find it; the looper is idled 600 ms before
        // the link is checked.
        ShadowServiceManager.addBinderService("media.audio_flinger", IInterface.class, () -> audioFlinger);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AudioFlingerLink link = UpmixController.INSTANCE.getAudioFlingerLink();
        assertNotNull(link.binder);
        Object effect = UpmixController.INSTANCE.getUpmix();

        // The simulated death removes the effect at once; after idling, a new effect is made with
        // the stored mode and HRTFs.
        link.binderDied();
        assertNull(UpmixController.INSTANCE.getUpmix());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNotNull(UpmixController.INSTANCE.getUpmix());
        assertNotSame(effect, UpmixController.INSTANCE.getUpmix());
        assertEquals(2, UpmixController.INSTANCE.getUpmix().getUpmixMode());
        assertEquals(1, UpmixController.INSTANCE.getUpmix().getHrtf(1));
        // Wired uses HRTF 2, the personalized one, while bluetooth stays standard.
        assertEquals(2, UpmixController.INSTANCE.getUpmix().getHrtf(0));

        // A second death: the new effect takes what is current then
        UpmixState state = new UpmixState();
        state.headphoneEnabled = true;
        state.mode = 1;
        // Mode 1 and a reset wired device change the current state before the second death.
        callForResult(SET_UPMIX, 1, state);
        callForResult(RESET_WIRED);
        link.binderDied();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, UpmixController.INSTANCE.getUpmix().getUpmixMode());
        assertEquals(1, UpmixController.INSTANCE.getUpmix().getHrtf(1));
        // After the reset the wired HRTF is back to standard.
        assertEquals(1, UpmixController.INSTANCE.getUpmix().getHrtf(0));
    }
}
