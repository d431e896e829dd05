/*
 * Launches the player screen from the package's launch intent while an AudioHost on port 8765
 * serves a temporary folder, and compares the rendered screen text. The host starts before each
 * test and is stopped in @After, which JUnit runs even when the test fails, so the port is not
 * left open.
 */
package com.torvalin.djhaning;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torvalin.djhaning.stubs.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AudioHost audioHost;

    @Before
    public void startAudioHost() throws Exception {
        // The port matches the localhost URLs the playlist entries use, and the TemporaryFolder
        // rule deletes the served folder after the test.
        audioHost = new AudioHost(8765, folder.getRoot());
        audioHost.start();
    }

    @After
    public void stopAudioHost() {
        audioHost.stop();
    }

    @Test
    public void launcherOpensThePlayerScreenWithEveryTrack() throws Exception {
        AppHost host = new AppHost();
        // The launch intent is passed as the activity's starting intent.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity activity = Robolectric.buildActivity(Audio567582.class, launch).setup().get();
        host.idle();

        // The shipped M3U entry is expanded into the two tracks the audio host lists.
        assertEquals("title: Audio\n"
                + "row 0: Welcome | A short greeting\n"
                + "row 1: Track one | A tone from the audio host\n"
                + "row 2: Live radio | The audio host's live stream\n"
                + "row 3: track1 | The audio host's playlist\n"
                + "row 4: track2 | The audio host's playlist\n"
                + "now playing: No track\n"
                + "time: 0:00 / 0:00", AppStart.screen(activity));
        // Nothing is playing yet, so the ad layout stays hidden and the play button is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }
}
