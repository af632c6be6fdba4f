/*
 * Walks through the service's start the way the system would: a boot broadcast names the service
 * to start, the test creates and binds it, then prints the config files written to the system
 * folder, the upmix effect's settings and the audio parameters. Nothing is asserted; the output
 * shows what start did.
 */
package jp.co.draratro.threesixtyra.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;

import app.audio.upmix.UpmixController;
import com.sony.threesixtyra.audiofx.api.Upmix;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: plays the Android system's part under Robolectric and prints what the
 * service set up. Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Robolectric has created MyApplication from the manifest; the device has its system folder
        Application app = RuntimeEnvironment.getApplication();
        File systemFolder = new File(app.getString(R.string.SYSTEM_FOLDER));
        // The service writes its config files here, so the folder must exist first.
        systemFolder.mkdirs();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the queued broadcast, whose receiver asks for the service to be started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        System.out.println("BOOT_COMPLETED started: " + start.getComponent().getClassName());

        // Robolectric only records the start request, so the recorded intent is used to build the
        // service.
        SystemMainService service = Robolectric.buildService(SystemMainService.class, start).create().get();
        IBinder binder = service.onBind(start);
        System.out.println("Bound: " + binder.getInterfaceDescriptor());

        System.out.println("HRTF config files in " + systemFolder + ":");
        for (File file : systemFolder.listFiles()) {
            System.out.println("  " + file.getName() + ": " + Files.readString(file.toPath()).trim());
        }
        Upmix upmix = UpmixController.INSTANCE.getUpmix();
        // The arguments 1 and 0 select the bluetooth and wired HRTF, as the labels show.
        System.out.println("Upmix effect: mode " + upmix.getUpmixMode()
                + ", HRTF bluetooth " + upmix.getHrtf(1) + ", wired " + upmix.getHrtf(0) + " (1 standard, 2 personalized)");
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (String key : new String[] {"360ra_hrtf_bluetooth", "360ra_hrtf_wired"}) {
            // Read back from Robolectric's AudioManager, which keeps what the service set.
            System.out.println("Audio parameter " + key + "=" + shadowOf(audioManager).getParameter(key));
        }
    }
}
