/*
 * Robolectric tests that drive GalroVexPermissionFragment the way the system would. start attaches
 * a fragment whose listener records "success", or requestFail's three arrays as text, and then
 * runs the main looper. nextRequest reads which permissions the fragment asked for, and deny feeds
 * back a result with every permission denied. The cases cover permissions already granted, and a
 * mix of granted, re-askable and no-rationale denials. They also cover a result that arrives after
 * the activity is recreated, and forced mode, which asks again or sends the user to the app's
 * settings page.
 */
package cn.galrovex.basic.permission;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import cn.galrovex.basic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalroVexPermissionFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per method, so each test gets its own activity and results
     * list.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();
    private final List<String> results = new ArrayList<>();

    /**
     * force sets GalroVexPermissionConfig's all-permissions-required flag.
     */
    private GalroVexPermissionFragment start(boolean force, String... permissions) {
        GalroVexPermissionFragment fragment = GalroVexPermissionFragment.newInstance(permissions, new GalroVexPermissionListener() {
            public void requestSuccess() {
                results.add("success");
            }

            public void requestFail(String[] success, String[] reject, String[] notHint) {
                results.add(Arrays.toString(success) + Arrays.toString(reject) + Arrays.toString(notHint));
            }
        }, new GalroVexPermissionConfig(force));
        fragment.start(activity);
        // Idling runs the fragment transaction and the work it posts before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    //Fragment的权限申请以startActivityForResult发出
    private String[] nextRequest() {
        // Each call removes one recorded request, so successive calls return the fragment's
        // requests in order.
        return shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    //系统回答：全部拒绝
    private void deny(GalroVexPermissionFragment fragment, String... permissions) {
        // This local array hides the results field inside this method.
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        fragment.onRequestPermissionsResult(GalroVexPermissionFragment.PERMISSION_REQUEST_CODE, permissions, results);
    }

    @Test
    public void allGrantedSucceedsAndRemovesFragment() {
        // Both permissions are already granted, so the listener hears success. The fragment, added
        // with the activity class name as its tag, must be gone afterwards.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        start(false, CAMERA, RECORD_AUDIO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[success]", results.toString());
        assertEquals(null, activity.getFragmentManager().findFragmentByTag(Activity.class.getName()));
    }

    @Test
    public void deniedPermissionsFailAsRejectOrNotHint() {
        shadowOf(app).grantPermissions(CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        GalroVexPermissionFragment fragment = start(false, CAMERA, RECORD_AUDIO, READ_CONTACTS);
        // Only the two permissions not yet granted are requested.
        assertArrayEquals(new String[]{RECORD_AUDIO, READ_CONTACTS}, nextRequest());
        deny(fragment, RECORD_AUDIO, READ_CONTACTS);
        // Granted CAMERA goes to success, RECORD_AUDIO, which has rationale true, goes to reject,
        // and READ_CONTACTS, which has rationale false, goes to notHint.
        assertEquals("[[" + CAMERA + "][" + RECORD_AUDIO + "][" + READ_CONTACTS + "]]", results.toString());
    }

    @Test
    public void resultAfterRotationEndsRecreatedFragment() {
        start(false, CAMERA);
        // Recreation replaces the fragment, and the result is delivered to the instance the
        // FragmentManager restored under the same tag.
        controller.recreate();
        FragmentManager manager = controller.get().getFragmentManager();
        manager.findFragmentByTag(Activity.class.getName()).onRequestPermissionsResult(GalroVexPermissionFragment.PERMISSION_REQUEST_CODE,
                new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // A granted result must still remove the restored fragment.
        assertEquals(null, manager.findFragmentByTag(Activity.class.getName()));
    }

    @Test
    public void forcedDenialAsksAgainOrOpensSettingsPage() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        GalroVexPermissionFragment fragment = start(true, CAMERA);
        // Drains the first request so that the next nextRequest sees only the retry.
        nextRequest();
        deny(fragment, CAMERA);
        // In forced mode, a denial that still has a rationale asks for CAMERA again instead of
        // failing.
        assertArrayEquals(new String[]{CAMERA}, nextRequest());

        // With the rationale now false, the denial counts as permanent and a dialog offers the
        // settings page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        deny(fragment, CAMERA);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissions_check_warn), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.permissions_open_content), shadowOf(dialog).getMessage());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.permissions_check_ok), ok.getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is "package:" plus the test app's package name.
        assertEquals("package:cn.galrovex.basic", settings.getDataString());

        // Returning from settings, even with RESULT_CANCELED, checks again and requests CAMERA
        // once more.
        fragment.onActivityResult(GalroVexPermissionFragment.REQUEST_PERMISSION_SETTING, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[]{CAMERA}, nextRequest());
        // In forced mode, none of these rounds has reported a result to the listener.
        assertEquals("[]", results.toString());
    }
}
