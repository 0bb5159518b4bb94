/*
 * Robolectric tests of the permissions bridge, called the way native code would call it once Main
 * is running. Each test first builds Main to its resumed state. The requestPermission helper then
 * calls the bridge, takes the intent it started and runs fbnPermissionsProxy from that intent. The
 * tests check the answers before and after WRITE_EXTERNAL_STORAGE is granted, and show that id 1
 * asks for that permission. A grant finishes the proxy; a denial shows a dialog, and its Try again
 * button asks the system again.
 */
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.galreto.extensions.fbnPermissions.fbnPermissionsProxy;
import com.galreto.ll6.full.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

/** The permissions bridge as the engine's native code calls it, once Main has started. */
@RunWith(RobolectricTestRunner.class)
public class FbnPermissionsTest {

    private Main main;
    /**
     * Built with the test instance, before startMain runs; every call on it comes after Main has
     * started.
     */
    private final fbnPermissions permissions = new fbnPermissions();

    @Before
    public void startMain() {
        // setup() runs create, start and resume, and afterwards LoaderActivity.m_Activity is this
        // Main, as MainTest checks.
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Returns the proxy only after asserting that the bridge's request started that activity and
     * no other.
     */
    private fbnPermissionsProxy requestPermission() {
        permissions.fbnPermissions_RequestPermission(1);
        // getNextStartedActivity removes the intent it returns, so each request has to be read off
        // exactly once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(fbnPermissionsProxy.class.getName(), intent.getComponent().getClassName());
        // Running the proxy to resumed is what makes it ask the system, or finish when there is
        // nothing to ask.
        return Robolectric.buildActivity(fbnPermissionsProxy.class, intent).setup().get();
    }

    @Test
    public void stateBeforeAndAfterAGrant() {
        assertEquals(0, permissions.fbnPermissions_GotAllNecessary());
        assertEquals(0, permissions.fbnPermissions_CheckPermission(1));

        // Robolectric's permission checks read grants from the application shadow, so the bridge
        // sees this grant without any restart.
        shadowOf(main.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);

        assertEquals(1, permissions.fbnPermissions_GotAllNecessary());
        assertEquals(1, permissions.fbnPermissions_CheckPermission(1));
        // Id 2 still answers 0 with the permission granted, so only id 1 is tied to
        // WRITE_EXTERNAL_STORAGE.
        assertEquals(0, permissions.fbnPermissions_CheckPermission(2));
        fbnPermissionsProxy proxy = requestPermission();
        // Once the permission is held, the proxy makes no system request and finishes at once.
        assertNull(shadowOf(proxy).getLastRequestedPermission());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void aRequestOpensTheProxyWhichFinishesOnAGrant() {
        fbnPermissionsProxy proxy = requestPermission();

        PermissionsRequest request = shadowOf(proxy).getLastRequestedPermission();
        assertEquals(fbnPermissionsProxy.MY_WRITE_EXTERNAL_STORAGE, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Robolectric never answers a permission request by itself, so each test hands the result
        // to the proxy directly.
        proxy.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void aDenialShowsTheDialogWhoseTryAgainAsksAgain() {
        fbnPermissionsProxy proxy = requestPermission();
        PermissionsRequest request = shadowOf(proxy).getLastRequestedPermission();

        proxy.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // AlertDialog here is the support-library one, so its title view has the appcompat id
        // rather than the platform id.
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(main.getString(com.galreto.ll6.full.R.string.app_name), title.getText().toString());
        assertEquals(main.getString(com.galreto.ll6.full.R.string.permission_denied_text_1), message.getText().toString());
        // The button labels are compared as literal English text, not as string resources.
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Try again", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted, so a request made through the main looper is recorded
        // before the check below.
        shadowOf(Looper.getMainLooper()).idle();

        PermissionsRequest again = shadowOf(proxy).getLastRequestedPermission();
        // A new request object shows the system was asked a second time, not that the first
        // request was read again.
        assertNotSame(request, again);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, again.requestedPermissions);
        // The proxy stays open to receive the answer to the repeated request.
        assertFalse(proxy.isFinishing());
    }
}
