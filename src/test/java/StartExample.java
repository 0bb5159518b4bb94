/*
 * Runs the app the way the engine's loader starts it and prints every bridge call, its answer and
 * each native callback, for reading rather than for asserting. The permission part denies the
 * request, reads the dialog, presses Try again and then grants it. The sound part writes a
 * version-12 expansion file, plays a short APK sound on channel 0 and a long expansion entry on
 * channel 1, reads channel 1's values, then pauses, resumes and stops it. The last part registers
 * an ADMTokenHelper and asks it twice for the token. Every callback is printed by idle() and
 * cleared after printing.
 */
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.galreto.awsclient.ADMTokenHelper;
import com.galreto.extensions.fbnPermissions.fbnPermissionsProxy;
import com.galreto.ll6.full.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as the engine's loader does and calls its bridges as the engine's native code
 * does, printing each call, its answer and each native callback. Left out of the test run:
 * {@code mvn -q test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Each line reads ">> call = answer", so the output can be told apart from the app's log
     * lines.
     */
    private static void print(String call, Object answer) {
        System.out.println(">> " + call + " = " + answer);
    }

    /** Runs what the main looper has due, then prints the native callbacks that it raised. */
    private static void idle() {
        // idleFor(1 ms) runs tasks due now and those due within the next millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        for (long[] c : ShadowS3eFbnSounds.started) {
            System.out.println(">> native_StartedCallback" + Arrays.toString(c));
        }
        for (long[] c : ShadowS3eFbnSounds.stopped) {
            System.out.println(">> native_StopedCallback" + Arrays.toString(c));
        }
        // Clearing the lists makes the next idle() print only callbacks raised since this one.
        ShadowS3eFbnSounds.started.clear();
        ShadowS3eFbnSounds.stopped.clear();
    }

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to stdout, mixed in with the printed calls.
        ShadowLog.stream = System.out;
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        fbnPermissions permissions = new fbnPermissions();
        print("fbnPermissions_GotAllNecessary()", permissions.fbnPermissions_GotAllNecessary());
        print("fbnPermissions_CheckPermission(1)", permissions.fbnPermissions_CheckPermission(1));
        permissions.fbnPermissions_RequestPermission(1);
        // getNextStartedActivity takes the intent the request just started, and the proxy is run
        // from it.
        fbnPermissionsProxy proxy = Robolectric.buildActivity(fbnPermissionsProxy.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        PermissionsRequest request = shadowOf(proxy).getLastRequestedPermission();
        print("fbnPermissions_RequestPermission(1): the system asks for", Arrays.toString(request.requestedPermissions));
        proxy.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        print("denied: dialog title", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        print("denied: dialog text", ((TextView) dialog.findViewById(android.R.id.message)).getText());
        print("denied: dialog buttons", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + " | "
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Try again asks the system once more; idle() runs whatever the click posted before the
        // new request is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        request = shadowOf(proxy).getLastRequestedPermission();
        print("Try again: the system asks for", Arrays.toString(request.requestedPermissions));
        // The grant goes on the application first, because GotAllNecessary and CheckPermission
        // read the permission state and not the delivered result.
        shadowOf(main.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        proxy.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        print("granted: proxy finishing", proxy.isFinishing());
        print("fbnPermissions_GotAllNecessary()", permissions.fbnPermissions_GotAllNecessary());
        print("fbnPermissions_CheckPermission(1)", permissions.fbnPermissions_CheckPermission(1));

        // A 4000-byte entry, four times the limit passed to init, so mode 0 plays it on the media
        // player.
        FbnSoundsTest.writeExpansionFile(12, "music/long.wav", 4 * FbnSoundsTest.MAX_SHORT_SIZE);
        // Every source reports 1500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        s3eFbnSounds sounds = new s3eFbnSounds();
        print("fbnAudioInit(\"12\", true, " + FbnSoundsTest.MAX_SHORT_SIZE + ")",
                sounds.fbnAudioInit("12", true, FbnSoundsTest.MAX_SHORT_SIZE));
        // Source 2 is the APK and mode 0 lets the size choose, so this short sound goes to the
        // sound pool on channel 0.
        print("fbnAudioPlay(\"" + FbnSoundsTest.APK_SOUND + "\", false, 0, 2)",
                sounds.fbnAudioPlay(FbnSoundsTest.APK_SOUND, false, 0, 2));
        idle();
        // Id 4 selects channel 1; the calls that follow act on channel 1 only.
        sounds.fbnAudioSetInt(4, 1);
        print("fbnAudioSetInt(4, 1); fbnAudioPlay(\"rom://music/long.wav\", false, 0, 1)",
                sounds.fbnAudioPlay("rom://music/long.wav", false, 0, 1));
        idle();
        // Sets channel 1's volume to 80, which the read-back loop below prints.
        sounds.fbnAudioSetInt(0, 80);
        // Real time has to pass for channel 1's position to grow above 0.
        Thread.sleep(50);
        idle();
        String[] names = {"volume", "status", "position", "duration", "type", "channel count"};
        // Pairs with names by index: 8 is the length and 10 the player type.
        int[] ids = {0, 1, 2, 8, 10, 5};
        for (int i = 0; i < ids.length; i++) {
            print("fbnAudioGetInt(" + ids[i] + ") " + names[i], sounds.fbnAudioGetInt(ids[i]));
        }
        sounds.fbnAudioPause();
        print("fbnAudioPause(); status", sounds.fbnAudioGetInt(1));
        sounds.fbnAudioResume();
        print("fbnAudioResume(); status", sounds.fbnAudioGetInt(1));
        sounds.fbnAudioStop();
        print("fbnAudioStop(); status", sounds.fbnAudioGetInt(1));
        // Prints the stop callback raised by the stop above.
        idle();
        print("fbnAudioCheckDecoder(\"" + FbnSoundsTest.APK_SOUND + "\", 2)", sounds.fbnAudioCheckDecoder(FbnSoundsTest.APK_SOUND, 2));
        print("fbnAudioCheckDecoder(\"rom://music/long.wav\", 1)", sounds.fbnAudioCheckDecoder("rom://music/long.wav", 1));
        print("fbnAudioCheckDecoder(\"rom://sounds/missing.wav\", 2)", sounds.fbnAudioCheckDecoder("rom://sounds/missing.wav", 2));
        // A missing file answers -1 and raises no callback.
        print("fbnAudioPlay(\"rom://sounds/missing.wav\", false, 0, 2)", sounds.fbnAudioPlay("rom://sounds/missing.wav", false, 0, 2));

        ADMTokenHelper helper = new ADMTokenHelper(main.getApplicationContext(), "project");
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        helper.addTokenUpdateObserver((token, changed) -> heard.add("onTokenUpdate(" + token + ", " + changed + ")"));
        helper.init();
        // Registration runs on another thread, so the token is read only after a pause.
        Thread.sleep(500);
        // poll() returns at once with null when no observer call has arrived yet.
        print("init(); getToken()", "\"" + helper.getToken() + "\", observers heard " + heard.poll());
        for (int i = 0; i < 2; i++) {
            helper.updateToken();
            // Waits up to 5 s for the observer call that each updateToken triggers.
            String update = heard.poll(5, TimeUnit.SECONDS);
            print("updateToken(); getToken()", helper.getToken() + ", observers heard " + update);
        }
    }
}
