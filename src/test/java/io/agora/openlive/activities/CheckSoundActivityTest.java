/*
 * Robolectric tests for the sound check screen. Each test starts a stub exam server and logs in
 * through TestHost, then `players()` makes the shadow media player recognise the bundled clip by
 * its asset offset and collects every player created afterwards. The tests click the play control
 * beside the speaker icon and check four things: the player state, the data source, the pulsing
 * icon, and whether the continue button is enabled. Continuing must stop playback and start
 * FaceDetectorActivity, and playback must not depend on the storage permission.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import stubs.server.ExamServer;

/** The sound check after the notice. */
@RunWith(RobolectricTestRunner.class)
public class CheckSoundActivityTest {
    /**
     * Each test assigns this first, because tearDown shuts it down after every test.
     */
    private ExamServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Set by `players()` and kept so assertions can rebuild the expected data source from the
     * clip's start offset.
     */
    private AssetFileDescriptor clip;

    /** The device's player can read the app's clips: a clip is known by its place in the package. Returns the players made. */
    private List<ShadowMediaPlayer> players() throws Exception {
        // Every file descriptor becomes the string "assets@" plus its offset, so the descriptor
        // the activity hands its player compares equal to a source built from the same string
        // here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "assets@" + offset);
        clip = RuntimeEnvironment.getApplication().getAssets().openFd("speakeren.mp3");
        // Registers a 2000 ms duration with no preparation delay for that source; without
        // registered info the shadow player would not reach the started state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("assets@" + clip.getStartOffset()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created from now on adds its shadow to the list, so this must run
        // before the activity is built.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    @Test
    public void playingTheClipEnablesContinue() throws Exception {
        server = TestHost.startServer();
        TestHost.login("E1001", "P0001");
        List<ShadowMediaPlayer> players = players();

        CheckSoundActivity check = Robolectric.buildActivity(CheckSoundActivity.class).setup().get();
        TestHost.idle(2);
        View next = check.findViewById(R.id.start_broadcast_button);
        View speaker = check.findViewById(R.id.speaker_icon);
        // Continue stays disabled until the clip has been played once.
        assertFalse(next.isEnabled());

        ((ViewGroup) speaker.getParent()).getChildAt(2).performClick();
        // The click just above hit the third child of the speaker icon's parent, and the last
        // player created is taken as the one that click started.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource("assets@" + clip.getStartOffset()), player.getDataSource());
        // While the clip plays, the speaker icon carries an endlessly repeating alpha animation.
        Animation pulse = speaker.getAnimation();
        assertTrue(pulse instanceof AlphaAnimation);
        assertEquals(Animation.INFINITE, pulse.getRepeatCount());
        assertTrue(next.isEnabled());

        // Continuing stops the player before FaceDetectorActivity is started.
        next.performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());
        assertEquals(FaceDetectorActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theClipPlaysWithoutStoragePermission() throws Exception {
        server = TestHost.startServer();
        TestHost.login("E1001", "P0001");
        List<ShadowMediaPlayer> players = players();
        // The permission is denied before the activity is built, so the playback below shows the
        // clip does not need external storage.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CheckSoundActivity check = Robolectric.buildActivity(CheckSoundActivity.class).setup().get();
        View speaker = check.findViewById(R.id.speaker_icon);
        ((ViewGroup) speaker.getParent()).getChildAt(2).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }
}
