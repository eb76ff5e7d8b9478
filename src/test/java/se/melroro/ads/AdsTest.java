/*
 * Checks two ad rules against a backend server shared by the class: screens of users without
 * premium keep one extra reserved banner place, and rewards from rewarded ads hold per ad unit and
 * are saved to rewards.json under the app's "repo" directory. The banner test compares two
 * SettingsActivity screens built before and after premium is turned on. The reward test records a
 * reward, checks it per unit, waits for the file and then reads it back through a fresh
 * RewardManager.init.
 */
package se.melroro.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import se.melroro.AppTestSupport;
import se.melroro.UiTestSupport;
import se.melroro.MelroroApp;
import se.melroro.settings.SettingsActivity;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        backend = AppTestSupport.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private static MelroroApp app() {
        return (MelroroApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Counts direct children whose class is exactly ImageView, so subclasses such as buttons built
     * on ImageView are not counted.
     */
    private static int placeholders(SettingsActivity activity) {
        // Where AdController puts the banner: the screen's container, else the list's parent.
        ViewGroup container = activity.findViewById(se.melroro.R.id.container);
        if (container == null) {
            container = (ViewGroup) activity.getListView().getParent();
        }
        int count = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getClass() == ImageView.class) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void bannerPlaceIsKeptForUnpaidUsersAndStaysEmptyWithoutAnAd() {
        // The unpaid screen is built while premium is still off; waitFor(() -> true) runs the main
        // looper once so the failed ad load can settle.
        AppTestSupport.logInAnonymously(app());
        SettingsActivity unpaid = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        UiTestSupport.waitFor(() -> true);

        // The failed load leaves the reserved place (an empty image view) in the screen.
        app().getAppComponent().setPremium(true);
        SettingsActivity paid = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // For example, if the paid screen has 0 such children, the unpaid one must have exactly 1.
        assertEquals(placeholders(paid) + 1, placeholders(unpaid));
    }

    @Test
    public void rewardLastsForTheDayPerAdUnitAndIsKeptInRewardsJson() throws Exception {
        RewardManager.getInstance().recordReward("unit-a");
        assertFalse(new RewardedAdHelper("unit-a").isRewardNeeded());
        assertTrue(new RewardedAdHelper("unit-b").isRewardNeeded());

        File repo = new File(app().getFilesDir(), "repo");
        File rewards = new File(repo, "rewards.json");
        // The file is written off the test thread, hence the wait before reading it.
        UiTestSupport.waitFor(() -> rewards.exists());
        assertTrue(new String(Files.readAllBytes(rewards.toPath())).contains("unit-a"));
        // A restart reads the reward back.
        RewardManager.init(repo.getPath(), Runnable::run);
        assertFalse(new RewardedAdHelper("unit-a").isRewardNeeded());
    }
}
