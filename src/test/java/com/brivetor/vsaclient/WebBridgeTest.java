/*
 * Exercises Main and the WebBridge it registers, under Robolectric, by calling the bridge the way
 * the page would and checking the effect on Main's views and fields, shared preferences, files,
 * audio levels and media player. Each test gets a freshly set-up Main and pulls the bridge object
 * back out of the WebView by its "WebBridge" name. Tests idle the main looper after calls whose
 * effects they check afterwards, so that work queued there, including broadcast delivery, has run
 * first. Media tests register fake media with ShadowMediaPlayer and reach VideoPlayer's private
 * MediaPlayer by reflection to fire its callbacks directly.
 */
package com.brivetor.vsaclient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * Never fetched: playback tests register fake media for this exact source with
     * ShadowMediaPlayer.addMediaInfo, where MediaInfo(90000, 0) means a 90000 ms duration that
     * prepares with no delay.
     */
    private static final String STREAM = "http://localhost:8080/live/channel.m3u8";

    private Main main;
    private WebBridge bridge;

    @Before
    public void startMain() {
        // setup() runs the full create-start-resume sequence, so onCreate has already loaded the
        // start URL.
        this.main = Robolectric.buildActivity(Main.class).setup().get();
        this.bridge = (WebBridge)shadowOf(this.main.webView).getJavascriptInterface("WebBridge");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer mediaPlayer() {
        // Reads the current VideoPlayer's MediaPlayer; several bridge calls rebuild the player, so
        // tests fetch it again after each of them.
        return ReflectionHelpers.getField(this.main.videoPlayer, "mediaPlayer");
    }

    @Test
    public void startOpensThePortalWithTheBridge() {
        assertEquals("http://localhost:8080/", shadowOf(this.main.webView).getLastLoadedUrl());
        assertTrue(this.main.webView.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, this.main.loadErrorScreen.getVisibility());
    }

    @Test
    public void toastsShowTheText() {
        this.bridge.Toast("short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        this.bridge.ToastLong("long");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void deviceFacts() {
        assertEquals("1.0", this.bridge.GetAppVersion());
        assertEquals(35, this.bridge.GetAndroidAPILevel());
        assertEquals(Build.MODEL, this.bridge.GetDeviceInfo("model"));
        // An unknown fact name yields "" rather than an error.
        assertEquals("", this.bridge.GetDeviceInfo("no such fact"));
        assertEquals(320, this.bridge.GetScreenWidth());
        assertEquals(470, this.bridge.GetScreenHeight());
    }

    @Test
    public void deviceIdentity() throws Exception {
        Settings.Secure.putString(this.main.getContentResolver(), Settings.Secure.ANDROID_ID, "8af3c2d19e0b4a67");
        assertEquals("8af3c2d19e0b4a67", this.bridge.GetDeviceId());

        // Builds the expected MAC from sysfs in the same eth0-then-wlan0 order and in uppercase;
        // on a host with neither file, the expected value is "".
        String mac = "";
        for (String name : new String[]{"eth0", "wlan0"}) {
            File address = new File("/sys/class/net/" + name + "/address");
            if (mac.isEmpty() && address.exists()) {
                mac = new String(Files.readAllBytes(address.toPath())).trim().toUpperCase();
            }
        }
        assertEquals(mac, this.bridge.GetDeviceMAC());
    }

    @Test
    public void autostartDecidesWhetherBootStartsMain() {
        // Starts at 0 because nothing has written the preference yet.
        assertEquals(0, this.bridge.GetAutostart());
        this.bridge.SetAutostart(1);
        assertEquals(1, this.bridge.GetAutostart());
        this.main.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // getNextStartedActivity removes the intent it returns, so the assertNull below sees only
        // what the second broadcast started.
        Intent started = shadowOf(this.main.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        this.bridge.SetAutostart(0);
        assertEquals(0, this.bridge.GetAutostart());
        this.main.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(this.main.getApplication()).getNextStartedActivity());
    }

    @Test
    public void storagePermissionIsRequestedAndChecked() {
        assertEquals(0, this.bridge.CheckExternalStoragePermissions());
        this.bridge.RequestExternalStoragePermissions();
        String[] asked = shadowOf(this.main).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, asked);
        // Granting exactly the permissions that were asked for is what turns the check to 1.
        shadowOf(this.main.getApplication()).grantPermissions(asked);
        assertEquals(1, this.bridge.CheckExternalStoragePermissions());
    }

    @Test
    public void filesOnBothStorages() {
        // "aGVsbG8=" is "hello"
        assertEquals(1, this.bridge.FileWrite(1, "/note.txt", "aGVsbG8="));
        // Storage 1 is the shared external storage root, so "/note.txt" lands directly in it;
        // FileRead returns the content encoded as it was written, trimmed before the comparison.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "note.txt").isFile());
        assertEquals("aGVsbG8=", this.bridge.FileRead(1, "/note.txt").trim());

        // Storage 0 is the app's own external files directory, as the absolute-path check below
        // shows, and nested directories are created in one call.
        assertEquals(1, this.bridge.DirectoryCreate(0, "/cache/epg"));
        assertEquals(1, this.bridge.IsDirectory(0, "/cache/epg"));
        assertEquals(1, this.bridge.FileWrite(0, "/cache/epg/day1", "AAEC"));
        assertEquals(1, this.bridge.IsFile(0, "/cache/epg/day1"));
        assertEquals(3, this.bridge.FileLength(0, "/cache/epg/day1"));
        assertEquals(new File(this.main.getExternalFilesDir(null), "cache/epg/day1").getAbsolutePath(),
                this.bridge.FileGetAbsolutePath(0, "/cache/epg/day1"));
        assertTrue(this.bridge.FileGetTotalSpace(0, "/cache") > 0);
        // Clearing and then setting the executable bit checks that FileCanExecute follows each
        // change.
        assertEquals(1, this.bridge.FileSetExecutable(0, "/cache/epg/day1", 0));
        assertEquals(0, this.bridge.FileCanExecute(0, "/cache/epg/day1"));
        assertEquals(1, this.bridge.FileSetExecutable(0, "/cache/epg/day1", 1));
        assertEquals(1, this.bridge.FileCanExecute(0, "/cache/epg/day1"));

        assertEquals(1, this.bridge.FileRename(0, "/cache/epg/day1", "/cache/epg/day2"));
        assertEquals(0, this.bridge.FileExists(0, "/cache/epg/day1"));
        // An empty payload still creates an empty file, which is why day3 shows up in the listing.
        this.bridge.FileWrite(0, "/cache/epg/day3", "");
        // FileList joins entry names with "/" in no fixed order, hence the sort.
        String[] listed = this.bridge.FileList(0, "/cache/epg").split("/");
        Arrays.sort(listed);
        assertArrayEquals(new String[]{"day2", "day3"}, listed);
        assertEquals(1, this.bridge.FileDelete(0, "/cache/epg/day2"));
        assertEquals(0, this.bridge.FileExists(0, "/cache/epg/day2"));

        // Missing files and directories come back as the "{error}" string, not as an exception.
        assertEquals("{error}", this.bridge.FileRead(0, "/missing.txt"));
        assertEquals("{error}", this.bridge.FileList(0, "/missing"));
    }

    @Test
    public void filePathsStayInsideTheirFolder() throws Exception {
        // outside.txt sits next to the app's files directory, exactly where "/../outside.txt"
        // would resolve from storage 0.
        File outside = new File(this.main.getExternalFilesDir(null).getParentFile(), "outside.txt");
        assertEquals(-1, this.bridge.FileWrite(0, "/../outside.txt", "aGVsbG8="));
        assertFalse(outside.exists());
        // Created only after the refused write, so that the remaining calls have a real target to
        // refuse.
        Files.write(outside.toPath(), "hello".getBytes());
        assertEquals("{error}", this.bridge.FileRead(0, "/../outside.txt"));
        assertEquals(-1, this.bridge.FileDelete(0, "/../outside.txt"));
        assertEquals(-1, this.bridge.FileRename(0, "/../outside.txt", "/moved.txt"));
        assertEquals(-1, this.bridge.FileInstall(0, "/../outside.txt"));
        // Still present: none of the refused delete, rename or install calls touched it.
        assertTrue(outside.isFile());
    }

    @Test
    public void fileInstallOpensTheApkThroughTheProvider() {
        // The file content is never inspected; only the install intent is checked.
        this.bridge.FileWrite(0, "/update.apk", "UEsDBA==");
        assertEquals(1, this.bridge.FileInstall(0, "/update.apk"));
        Intent intent = shadowOf(this.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The APK is handed out as a content URI under the provider's external_files path rather
        // than as a file path, with a read grant so the receiving app can open it.
        assertEquals("content://com.brivetor.vsaclient.provider/external_files/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The not-unknown-source extra must be absent or false.
        assertFalse(intent.getBooleanExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false));
    }

    @Test
    public void storedValues() {
        assertEquals("", this.bridge.GetStoredKeyValue("never set"));
        // Set and Delete report success as 0, and an unknown key reads as "".
        assertEquals(0, this.bridge.SetStoredKeyValue("channel", "12"));
        assertEquals("12", this.bridge.GetStoredKeyValue("channel"));
        assertEquals(0, this.bridge.DeleteStoredKeyValue("channel"));
        assertEquals("", this.bridge.GetStoredKeyValue("channel"));
    }

    @Test
    public void loadErrorScreenShowsOnErrorAndHidesOnAGoodLoad() {
        // The WebViewClient callbacks are called by hand: an error followed by onPageFinished must
        // leave the error screen up, because loadFailed is now set.
        shadowOf(this.main.webView).getWebViewClient().onReceivedError(this.main.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://localhost:8080/");
        shadowOf(this.main.webView).getWebViewClient().onPageFinished(this.main.webView, "http://localhost:8080/");
        assertEquals(View.VISIBLE, this.main.loadErrorScreen.getVisibility());

        this.bridge.SetLoadErrorScreenVisibility(0);
        idle();
        assertEquals(View.GONE, this.main.loadErrorScreen.getVisibility());
        this.bridge.SetLoadErrorScreenVisibility(1);
        idle();
        assertEquals(View.VISIBLE, this.main.loadErrorScreen.getVisibility());

        // After a successful load and a new LoadUrl through the bridge, the screen must end up
        // hidden, even though loadFailed was set earlier and SetLoadErrorScreenVisibility(1)
        // showed it.
        shadowOf(this.main.webView).performSuccessfulPageLoadClientCallbacks();
        this.bridge.LoadUrl("http://localhost:8080/portal");
        idle();
        assertEquals("http://localhost:8080/portal", shadowOf(this.main.webView).getLastLoadedUrl());
        assertEquals(View.GONE, this.main.loadErrorScreen.getVisibility());
    }

    @Test
    public void guiVisibility() {
        // 0 hides the whole WebView as GONE, not INVISIBLE, and 1 shows it again.
        this.bridge.SetGUIVisibility(0);
        idle();
        assertEquals(View.GONE, this.main.webView.getVisibility());
        this.bridge.SetGUIVisibility(1);
        idle();
        assertEquals(View.VISIBLE, this.main.webView.getVisibility());
    }

    @Test
    public void viewPortPlacesTheVideo() {
        // The arguments are left, top, width and height: the frame is anchored top-left, and the
        // surface gets margins of 40 and 30 and a size of 200 by 120.
        this.bridge.SetViewPort(40, 30, 200, 120);
        idle();
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams)this.main.videoFrame.getLayoutParams();
        FrameLayout.LayoutParams surface = (FrameLayout.LayoutParams)this.main.videoSurface.getLayoutParams();
        assertEquals(Gravity.LEFT | Gravity.TOP, frame.gravity);
        assertEquals(Arrays.asList(40, 30, 200, 120),
                Arrays.asList(surface.leftMargin, surface.topMargin, surface.width, surface.height));

        // The default viewport centres the frame and lets the surface fill it with no margins.
        this.bridge.SetDefaultViewPort();
        idle();
        frame = (FrameLayout.LayoutParams)this.main.videoFrame.getLayoutParams();
        surface = (FrameLayout.LayoutParams)this.main.videoSurface.getLayoutParams();
        assertEquals(Gravity.CENTER, frame.gravity);
        assertEquals(Arrays.asList(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                Arrays.asList(surface.leftMargin, surface.topMargin, surface.width, surface.height));
    }

    @Test
    public void volumeAndMute() {
        AudioManager audioManager = (AudioManager)this.main.getSystemService(Context.AUDIO_SERVICE);
        this.bridge.SetVolume(60);
        assertEquals(60, this.bridge.GetVolume());
        // This is the raw stream level that volume 60 produced, used below to check that unmuting
        // restores it.
        int level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        this.bridge.SetMute(1);
        assertEquals(1, this.bridge.GetMute());
        // Muting reports volume 0 while the earlier level is kept for unmuting.
        assertEquals(0, this.bridge.GetVolume());
        this.bridge.SetMute(0);
        assertEquals(0, this.bridge.GetMute());
        assertEquals(level, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Setting a volume while muted also unmutes.
        this.bridge.SetMute(1);
        this.bridge.SetVolume(20);
        assertEquals(0, this.bridge.GetMute());
        assertEquals(20, this.bridge.GetVolume());
    }

    @Test
    public void playback() {
        // With no player yet, all four readings are 0.
        assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList(this.bridge.IsPlaying(),
                this.bridge.GetDuration(), this.bridge.GetCurrentPosition(), this.bridge.GetBufferPercentage()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(90000, 0));
        this.bridge.Play(STREAM, "HLS");
        idle();
        // The "HLS" type string sets contentType 2, and "mp4" below sets 3.
        assertEquals(2, this.main.contentType);
        assertEquals(1, this.bridge.IsPlaying());
        assertEquals(90000, this.bridge.GetDuration());

        this.bridge.Pause();
        assertEquals(0, this.bridge.IsPlaying());
        this.bridge.Start();
        assertEquals(1, this.bridge.IsPlaying());

        MediaPlayer first = mediaPlayer();
        // MediaPlayer's own listener field is read by reflection so that the buffering callback
        // can be fired directly with 42.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(first, "mOnBufferingUpdateListener")
                .onBufferingUpdate(first, 42);
        assertEquals(42, this.bridge.GetBufferPercentage());

        // SeekTo rebuilds the player at the new position: the old MediaPlayer ends up released
        // (END) while playback continues at 30000.
        this.bridge.SeekTo(30000);
        idle();
        assertEquals(30000, this.bridge.GetCurrentPosition());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(1, this.bridge.IsPlaying());

        String other = "http://localhost:8080/vod/film.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // This is the player that SeekTo created, which the new Play must release.
        MediaPlayer before = mediaPlayer();
        this.bridge.Play(other, "mp4");
        idle();
        assertEquals(3, this.main.contentType);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
        assertEquals(5000, this.bridge.GetDuration());

        this.bridge.Stop();
        idle();
        // Stop leaves no player, and the readings fall back to 0.
        assertNull(this.main.videoPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
        assertEquals(0, this.bridge.IsPlaying());
        assertEquals(0, this.bridge.GetCurrentPosition());
    }

    @Test
    public void subtitlesReplayFromThePositionAndReachTheLine() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(90000, 0));
        this.bridge.Play(STREAM, "hls");
        idle();
        // Advances the clock four seconds so that the shadow player's position passes 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        VideoPlayer first = this.main.videoPlayer;

        File srt = new File(this.main.getExternalFilesDir(null), "film.srt");
        Files.write(srt.toPath(), "1\n00:00:05,000 --> 00:00:07,000\nGood evening\n\n".getBytes());
        // Setting subtitles rebuilds the player from the current position, so there is a new
        // instance that resumes at 4000 ms or later, with the SubRip file appended as the last
        // track.
        this.bridge.SetExternalSubtitles("file://" + srt.getAbsolutePath());
        idle();
        assertNotSame(first, this.main.videoPlayer);
        assertTrue(this.bridge.GetCurrentPosition() >= 4000);
        MediaPlayer.TrackInfo[] tracks = mediaPlayer().getTrackInfo();
        assertEquals(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, tracks[tracks.length - 1].getTrackType());

        // Enabling subtitles rebuilds the player once more and, since the stream has no text track
        // of its own, selects that last track.
        this.bridge.EnableSubtitles(1);
        idle();
        assertTrue(this.bridge.GetCurrentPosition() >= 4000);
        MediaPlayer player = mediaPlayer();
        assertEquals(tracks.length - 1, player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT));

        // The listener is fired directly rather than waiting for the 5-second cue: the text shows,
        // and a null event clears it.
        MediaPlayer.OnTimedTextListener listener = ReflectionHelpers.getField(player, "mOnTimedTextListener");
        listener.onTimedText(player, new TimedText("Good evening", null));
        assertEquals("Good evening", this.main.subtitles.getText().toString());
        listener.onTimedText(player, null);
        assertEquals("", this.main.subtitles.getText().toString());

        listener.onTimedText(player, new TimedText("Good evening", null));
        // Stop clears both the shown line and the external subtitle URL, so a later Play starts
        // without them.
        this.bridge.Stop();
        idle();
        assertEquals("", this.main.subtitles.getText().toString());
        assertEquals("", this.main.externalSubtitlesUrl);
    }
}
