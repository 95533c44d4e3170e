/*
 * Tests of the activity's sound effects, background music, movie playback and Unity view, driven
 * from the bridge and from the static AppHelper methods. The SoundPool and the static MediaPlayer
 * are read from private fields by reflection, and movie state comes from the VideoView shadow.
 * Messages to Unity are checked in UnityPlayer.sentMessages as "object/method/message" strings,
 * and results that reach the page are checked in lastUrl as Calamity2 or Calamity2Unity calls.
 * idle() runs pending main-looper work before each check that depends on it.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.valdefen.calamity2.R;
import jp.valdefen.webbaseapp.AppHelper;
import jp.valdefen.webbaseapp.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class MediaUnityTest extends AppTestBase {

    @Before
    public void media() {
        // Every media source reports a 60 000 ms duration and prepares without delay, so a
        // MediaPlayer can reach prepared and seek inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private SoundPool soundPool() {
        // Null once the activity has released its sound pool.
        return ReflectionHelpers.getField(activity, "mSoundPool");
    }

    private static MediaPlayer bgm() {
        // The BGM player is static, so it is shared across activity instances.
        return ReflectionHelpers.getStaticField(StartActivity.class, "mmediaPlayer");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void soundSlotsPreloadPlayAndUnload() {
        launchAndWaitForPage();
        // Slot 1 is filled with se002 in the background, so playSE is retried until SoundPool
        // reports that this sound was played.
        waitFor(() -> {
            AppHelper.playSE(1, 0);
            return shadowOf(soundPool()).wasResourcePlayed(R.raw.se002);
        });
        // An empty slot answers -3.
        assertEquals(-3, AppHelper.playSE(2, 0));
        Object bridge = bridge();
        // Slot 67 and an unknown sound name are both rejected, while slot 5 with se001 is
        // accepted.
        assertEquals(false, call(bridge, "loadSound", 67, "se001"));
        assertEquals(false, call(bridge, "loadSound", 5, "nothing"));
        assertEquals(true, call(bridge, "loadSound", 5, "se001"));
        AppHelper.playSE(5, 1);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.se001));
        call(bridge, "unloadSound", 5);
        // After unloadSound, the slot is empty again.
        assertEquals(-3, AppHelper.playSE(5, 0));
        AppHelper.stopSE(1);
        assertEquals(true, call(bridge, "unloadAllSounds"));
        assertEquals(-3, AppHelper.playSE(1, 0));

        // playSound is passed on to Unity, with the float written to six decimals, so 0.5 appears
        // as 0.500000.
        assertEquals(true, call(bridge, "playSound", 3, 0.5f, 2));
        assertEquals("SceneManager/PlaySE/3,0.500000,2", UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));

        // Destroying the activity releases the pool, which the next line waits for.
        controller.pause().stop().destroy();
        waitFor(() -> soundPool() == null);
    }

    @Test
    public void bgmPlaysSeeksStopsAndFollowsTheLifecycle() {
        launchAndWaitForPage();
        Object bridge = bridge();
        assertEquals(true, call(bridge, "playBgm", "bgm01", true, 100));
        assertTrue(bgm().isPlaying());
        assertTrue(bgm().isLooping());
        // Asking again for the track that is already playing returns false.
        assertEquals(false, call(bridge, "playBgm", "bgm01", true, 100));
        assertEquals(true, call(bridge, "seekBgm", 1500));
        // The seek takes effect after the main looper runs, which puts the position at 1500 ms.
        idle();
        assertEquals(1500, bgm().getCurrentPosition());

        // Pause stops the music, and resume starts it again.
        controller.pause();
        assertFalse(bgm().isPlaying());
        controller.resume();
        assertTrue(bgm().isPlaying());

        assertEquals(true, call(bridge, "stopBgm"));
        assertFalse(bgm().isPlaying());
        // playBgmWithSeek starts bgm01 at 300 ms without looping.
        assertEquals(true, call(bridge, "playBgmWithSeek", "bgm01", false, 100, 300));
        idle();
        assertEquals(300, bgm().getCurrentPosition());
        assertFalse(bgm().isLooping());
        AppHelper.stopBGM();
        assertFalse(bgm().isPlaying());
        AppHelper.playBGM("bgm01", 0, true);
        assertTrue(bgm().isPlaying());
    }

    @Test
    public void bgmWaitsForUnlockWhenResumedOnLockScreen() {
        launchAndWaitForPage();
        call(bridge(), "playBgm", "bgm01", true, 100);
        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        controller.pause();
        // Restricted input mode is how the shadow shows a locked screen, and resuming in that
        // state must not start the music.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        controller.resume();
        assertFalse(bgm().isPlaying());
        shadowOf(keyguard).setinRestrictedInputMode(false);
        // ACTION_USER_PRESENT, which is sent when the user unlocks, is the signal that starts the
        // music.
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(bgm().isPlaying());
    }

    @Test
    public void movieIsPreparedPlayedAndCompleted() {
        launchAndWaitForPage();
        VideoView video = (VideoView) activity.findViewById(R.id.videoview);
        Object bridge = bridge();
        // Only ids with a raw movie resource are accepted: 001 maps to R.raw.mov001 through an
        // android.resource URI, and 999 has no resource.
        assertEquals(false, call(bridge, "movieCtrlSetMovId", "999"));
        assertEquals(true, call(bridge, "movieCtrlSetMovId", "001"));
        idle();
        assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.mov001, shadowOf(video).getVideoURIString());
        // Play fails until the VideoView has reported prepared; firing its listener by hand tells
        // the page through onMoviePrepared with the id.
        assertEquals(false, call(bridge, "movieCtrlPlay", false));
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(lastUrl(), lastUrl().contains("Calamity2.onMoviePrepared(\"001\");"));

        bridge = bridge();
        assertEquals(true, call(bridge, "movieCtrlPlay", true));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Hiding turns the WebView background white and pauses the video; showing makes the
        // background transparent and starts the video again.
        call(bridge, "movieCtrlViewHide", true);
        assertEquals(Color.WHITE, shadowOf(webView()).getBackgroundColor());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        call(bridge, "movieCtrlViewShow", true);
        assertEquals(Color.TRANSPARENT, shadowOf(webView()).getBackgroundColor());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        shadowOf(video).setDuration(4000);
        // Duration and position are read straight from the VideoView.
        assertEquals(4000, call(bridge, "movieCtrlGetDuration"));
        assertEquals(video.getCurrentPosition(), call(bridge, "movieCtrlGetCurrentPosition"));

        // Completion is fired by hand and reported to the page with the movie id.
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(lastUrl(), lastUrl().contains("Calamity2.onMovieCompleted(\"001\");"));
        call(bridge(), "movieCtrlStop");
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void everyOpenUnityViewFormSendsTheSceneAndLaysOutTheView() {
        // The frame image URL used by some forms gets an empty 200 answer.
        TestServer.route("/frame.png", 200, new byte[0]);
        launchAndWaitForPage();
        String frame = SERVER + "/frame.png";
        // The six argument forms range from the scene JSON alone up to a frame URL with six
        // numbers, and each must send OpenUnityView with its JSON.
        Object[][] forms = {
            {"{\"s\":1}"}, {"{\"s\":2}", 1}, {"{\"s\":3}", frame, 0},
            {"{\"s\":4}", 10, 20, 100, 50}, {"{\"s\":5}", frame, 10, 20, 100, 50}, {"{\"s\":6}", frame, 10, 20, 100, 50, 120, 70},
        };
        for (Object[] args : forms) {
            UnityPlayer.sentMessages.clear();
            call(bridge(), "openUnityView", args);
            idle();
            assertTrue(UnityPlayer.sentMessages.toString(), UnityPlayer.sentMessages.contains("SceneManager/OpenUnityView/" + args[0]));
        }
        // The layout that holds the Unity view sits two parents above it; its margins and width
        // follow the last form: left 10, top 20, and width 120, the fifth of its six numbers.
        View unityLayout = (View) activity.mUnityPlayer.getView().getParent().getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) unityLayout.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(120, params.width);

        Object bridge = bridge();
        UnityPlayer.sentMessages.clear();
        call(bridge, "resumeUnityView", "{\"r\":1}");
        idle();
        // the view grows to the whole screen: the scene is opened again once it is laid out
        assertEquals(Arrays.asList("SceneManager/OpenUnityView/{\"r\":1}"), UnityPlayer.sentMessages);
        // Once the view is full screen, resume sends ResumeUnityView.
        UnityPlayer.sentMessages.clear();
        call(bridge, "resumeUnityView", "{\"r\":2}");
        idle();
        assertEquals(Arrays.asList("SceneManager/ResumeUnityView/{\"r\":2}"), UnityPlayer.sentMessages);
        UnityPlayer.sentMessages.clear();
        call(bridge, "sendJsonDataToUnity", "{\"d\":1}");
        idle();
        assertTrue(UnityPlayer.sentMessages.contains("SceneManager/ReceiveJsonDataFromServer/{\"d\":1}"));
    }

    @Test
    public void unityCallsReachThePage() {
        launchAndWaitForPage();
        assertEquals(false, call(bridge(), "IsUnityViewOpened"));
        // A quote in the name is escaped as \" inside the page call, and the WebView is hidden
        // while Unity is open.
        AppHelper.openUnityViewComplete("quest\"1");
        idle();
        assertTrue(lastUrl().contains("Calamity2Unity.onOpenUnityView(\"quest\\\"1\");"));
        assertEquals(View.INVISIBLE, webView().getVisibility());
        assertEquals(true, call(bridge(), "IsUnityViewOpened"));

        String[][] calls = {{"closeUnityViewComplete", "onCloseUnityView"}, {"battleFinished", "onBattleFinished"},
            {"questFinished", "onQuestFinished"}, {"sendJsonDataToServer", "onReceiveJsonDataFromUnity"}};
        for (String[] c : calls) {
            // closeUnityViewComplete takes a second int argument, so it is called directly; the
            // others take one String and are called by reflection.
            if (c[0].equals("closeUnityViewComplete")) {
                AppHelper.closeUnityViewComplete("{\"a\":1}", 0);
            } else {
                ReflectionHelpers.callStaticMethod(AppHelper.class, c[0], ReflectionHelpers.ClassParameter.from(String.class, "{\"a\":1}"));
            }
            idle();
            assertTrue(lastUrl(), lastUrl().contains("Calamity2Unity." + c[1] + "(\"{\\\"a\\\":1}\");"));
        }
        // Closing the Unity view has made the WebView visible again.
        assertEquals(View.VISIBLE, webView().getVisibility());
        AppHelper.miniGameFinished(true);
        idle();
        assertTrue(lastUrl().contains("Calamity2Unity.onMiniGameFinished(true);"));

        // The version code and base URLs as they are handed to Unity.
        assertEquals(3, AppHelper.getVersionCode());
        assertEquals(SERVER + "/calamity2/", AppHelper.getBaseUrl());
        assertEquals("http://cdn.gs.example:" + TestServer.PORT + "/calamity2/img/", AppHelper.getImageBaseUrl());
        // ProcessKillCommit finishes the activity.
        AppHelper.ProcessKillCommit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unityInitDeletesCacheFilesUnusedForAWeek() throws Exception {
        launchAndWaitForPage();
        File dir = new File(activity.getCacheDir(), "unity");
        dir.mkdirs();
        File old = new File(dir, "old.dat");
        File fresh = new File(dir, "fresh.dat");
        Files.write(old.toPath(), new byte[] {1});
        Files.write(fresh.toPath(), new byte[] {2});
        // old.dat was last accessed 8 days ago, more than a week, so it is deleted, while
        // fresh.dat, just written, stays.
        Files.setAttribute(old.toPath(), "lastAccessTime", FileTime.from(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8), TimeUnit.MILLISECONDS));
        AppHelper.onUnityInitComplete(dir.getPath(), 0);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
