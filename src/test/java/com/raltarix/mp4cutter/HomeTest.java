/*
 * Robolectric tests of the Home screen: its four tiles, the permission gate before the two cutter
 * tiles, the back-press dialog and the privacy control. Each case starts a fresh Home and checks
 * the next started activity through its shadow.
 */
package com.raltarix.mp4cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.raltarix.mp3cutter.FileSelector;
import com.raltarix.mp3cutter.result.ListAudioAfterCutFromHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Home startHome() {
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    @Test
    public void tilesOpenTheirScreensOnceThePermissionIsGranted() {
        // Tiles and screens pair up by index. Both media permissions are granted before each
        // click, and every tile must open its screen and finish Home.
        int[] tiles = {R.id.rlStartVideo, R.id.rlMyVideo, R.id.rlStartAudio, R.id.rlMyAudio};
        Class<?>[] screens = {MyVideosActivity.class, CuttedVideosActivityFromHome.class, FileSelector.class,
                ListAudioAfterCutFromHome.class};
        for (int i = 0; i < tiles.length; i++) {
            Home home = startHome();
            shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_AUDIO);
            home.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertTrue(home.isFinishing());
        }
    }

    @Test
    public void aDeniedPermissionSaysSoAndOpensNothing() {
        // No permission is granted, so a click requests the tile's permission instead of opening a
        // screen, and the test answers that request with a denial.
        int[] tiles = {R.id.rlStartVideo, R.id.rlStartAudio};
        String[] permissions = {Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
        for (int i = 0; i < tiles.length; i++) {
            Home home = startHome();
            home.findViewById(tiles[i]).performClick();
            assertEquals(permissions[i], shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(home).getNextStartedActivity(); // the system's permission prompt
            // The result goes back with Home's own request code and permissions, so Home takes its
            // denial path.
            home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                    shadowOf(home).getLastRequestedPermission().requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            assertEquals("Permission denied, you must enable to continue", ShadowToast.getTextOfLatestToast());
            // A toast explains the denial, nothing opens after the prompt, and Home stays.
            assertNull(shadowOf(home).getNextStartedActivity());
            assertFalse(home.isFinishing());
        }
    }

    /**
     * Back shows a dialog. The chosen button is pressed and the main looper drained so its
     * handler's effects can be checked.
     */
    private Home pressBackAndChoose(int button) {
        Home home = startHome();
        home.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void theBackDialogClosesStaysOrRates() {
        // Negative closes Home. Neutral dismisses the dialog and keeps Home. Positive opens the
        // app's store page and closes Home.
        assertTrue(pressBackAndChoose(DialogInterface.BUTTON_NEGATIVE).isFinishing());

        Home stays = pressBackAndChoose(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(stays.isFinishing());
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());

        Home rated = pressBackAndChoose(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(rated).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.raltarix.mp4cutter", store.getDataString());
        assertTrue(rated.isFinishing());
    }

    @Test
    public void thePrivacyControlOpensThePrivacyPage() {
        Home home = startHome();
        home.findViewById(R.id.imgPrivacy).performClick();
        assertEquals(PrivacyActi.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
