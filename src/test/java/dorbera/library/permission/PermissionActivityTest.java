/*
 * Drives PermissionActivity as a host would: the host starts it for a result, the test answers its
 * permission request through Robolectric shadows, and the test checks whether the gate asks again,
 * finishes, or goes back to the host. startGate sets the host and gate fields for each test, so
 * answer and assertReturnedToHost need it to run first, and the gate must already be set up.
 */
package dorbera.library.permission;

import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private Activity host;
    private PermissionActivity gate;

    /** The host's side of the gate, as the README shows it; the gate is created but not yet started. */
    private ActivityController<PermissionActivity> startGate() {
        host = Robolectric.setupActivity(Activity.class);
        // Precondition: both permissions start ungranted, so the gate has something to ask for.
        assertFalse(PermissionActivity.checkPermissions(host, PERMISSIONS));
        host.startActivityForResult(new Intent(host, PermissionActivity.class), 1);
        // Robolectric records the launch but does not perform it. The gate is built from the
        // recorded intent, and setCallingActivity gives it the caller a real launch would.
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, shadowOf(host).getNextStartedActivityForResult().intent);
        gate = controller.get();
        shadowOf(gate).setCallingActivity(host.getComponentName());
        return controller;
    }

    /** Answers the gate's pending request for exactly PERMISSIONS, as the platform's dialog would. */
    private void answer(int grantResult) {
        Intent request = shadowOf(gate).getNextStartedActivityForResult().intent;
        assertArrayEquals(PERMISSIONS, request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The first permission is always reported granted, and only the second, RECORD_AUDIO,
        // takes grantResult.
        Intent data = new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PERMISSION_GRANTED, grantResult});
        shadowOf(gate).receiveResult(request, Activity.RESULT_OK, data);
    }

    private void assertReturnedToHost() {
        // Going back means starting an intent aimed at the host's component and finishing the
        // gate.
        assertEquals(host.getComponentName(), shadowOf(gate).getNextStartedActivity().getComponent());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void gateAsksUntilAllAreGrantedThenReturnsToTheHost() {
        startGate().setup();
        // With a rationale pending for the refused permission, the refusal is not final, so the
        // gate stays open and asks again.
        shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answer(PERMISSION_DENIED);
        assertFalse(gate.isFinishing());
        // Granting in the shadow application makes the real check pass, so the second answer
        // matches the device state.
        shadowOf(gate.getApplication()).grantPermissions(PERMISSIONS);
        assertTrue(PermissionActivity.checkPermissions(host, PERMISSIONS));
        answer(PERMISSION_GRANTED);
        assertReturnedToHost();
    }

    @Test
    public void gateClosesWithoutAskingAgainOnceARefusalIsFinal() {
        startGate().setup();
        answer(PERMISSION_DENIED);
        // No rationale was set, so the refusal counts as final and no new request is started.
        assertNull(shadowOf(gate).getNextStartedActivityForResult());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void gateReturnsAtOnceWhenAllAreAlreadyGranted() {
        ActivityController<PermissionActivity> controller = startGate();
        // Granting before setup means the gate finds everything granted when it starts and goes
        // back without any request.
        shadowOf(gate.getApplication()).grantPermissions(PERMISSIONS);
        controller.setup();
        assertReturnedToHost();
    }
}
