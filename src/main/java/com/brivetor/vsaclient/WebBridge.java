/*
 * Lets JavaScript in the activity's WebView query the device, reach files under two storage roots,
 * keep string preferences, load pages, arrange the video viewport, drive playback and change media
 * volume, through methods marked for the WebView JavaScript bridge. Results use only ints, longs
 * and strings, so success, failure and error are coded as 1, 0, -1 or the text "{error}". Playback
 * calls work through fields of Main: Play, SeekTo and the subtitle setters write videoUri,
 * contentType, subtitlesEnabled, externalSubtitlesUrl or resumePosition, then post play() to the
 * UI thread, which reads them. Mute state and the last requested viewport live in this object.
 */
package com.brivetor.vsaclient;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebBridge {
    /**
     * Every bridge call reads or changes this activity's fields and views, so the bridge cannot
     * outlive it.
     */
    Main activity;

    private AudioManager audioManager;
    /**
     * Highest level of the music stream, read once in the constructor; GetVolume and SetVolume
     * scale between percent and stream levels with it.
     */
    private int maxVolume;
    /**
     * Stream level recorded at the moment of muting, restored on unmute and then reset to 0.
     */
    private int savedVolume = 0;
    /**
     * 1 while this bridge holds the music stream muted, else 0; changed only by SetMute.
     */
    private int muted = 0;

    /**
     * Last viewport requested through SetViewPort, in pixels.
     */
    private int marginLeft;
    private int marginTop;
    private int viewWidth;
    private int viewHeight;

    WebBridge(Main activity) {
        this.activity = activity;

        this.audioManager = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC );
    }

    @JavascriptInterface
    public void Toast(final String s) {
        // The application context is used so the toast does not hold a reference to the activity.
        Toast toast = Toast.makeText(activity.getApplicationContext(), s, Toast.LENGTH_SHORT);
        toast.show();
    }

    @JavascriptInterface
    public void ToastLong(final String s) {
        Toast toast = Toast.makeText(activity.getApplicationContext(), s, Toast.LENGTH_LONG);
        toast.show();
    }

    @JavascriptInterface
    public void Exit() {
        // The whole process is killed at once, not just the activity, so nothing of the app stays
        // alive afterwards.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @JavascriptInterface
    public String GetAppVersion() {
        return this.activity.appVersion;
    }

    @JavascriptInterface
    public int GetAndroidAPILevel() { return Build.VERSION.SDK_INT; }

    @JavascriptInterface
    public String GetDeviceId() {
        // A new IptvClientSystem is built on every call; this bridge keeps no device identity
        // between calls.
        IptvClientSystem iptvClientSystem = new IptvClientSystem(this.activity);
        return iptvClientSystem.getDeviceId();
    }

    @JavascriptInterface
    public String GetDeviceMAC() {
        IptvClientSystem iptvClientSystem = new IptvClientSystem(this.activity);
        return iptvClientSystem.getDeviceMac();
    }

    @JavascriptInterface
    public String GetDeviceInfo(String type) {
        // Any key not listed, including a different letter case, returns the empty string instead
        // of an error.
        switch(type) {
            case "bootloader":
                return Build.BOOTLOADER;
            case "type":
                return Build.TYPE;
            case "model":
                return Build.MODEL;
            case "time":
                // Build.TIME is a long count of milliseconds and is returned as its decimal
                // string.
                return String.valueOf(Build.TIME);
            case "board":
                return Build.BOARD;
            case "brand":
                return Build.BRAND;
            case "display":
                return Build.DISPLAY;
            case "fingerprint":
                return Build.FINGERPRINT;
            case "hardware":
                return Build.HARDWARE;
            case "host":
                return Build.HOST;
            case "id":
                return Build.ID;
            case "user":
                return Build.USER;
            case "device":
                return Build.DEVICE;
            case "tags":
                return Build.TAGS;
            case "manufacturer":
                return Build.MANUFACTURER;
            case "getSerial":
                return Build.getSerial();
            case "serial":
                return Build.SERIAL;
            default:
                return "";
        }
    }

    @JavascriptInterface
    public int GetAutostart() {
        // The boolean from the activity becomes 1 or 0, since the bridge passes plain numbers.
        return this.activity.isAutostart() ? 1:0;
    }

    @JavascriptInterface
    public void SetAutostart(int setAutostart) {
        // Any nonzero value turns autostart on; only 0 turns it off.
        this.activity.setAutostart(setAutostart != 0);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @JavascriptInterface
    public void RequestExternalStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 is how the activity's permission callback tells this request apart;
            // the answer arrives there asynchronously, so callers have to poll
            // CheckExternalStoragePermissions afterwards.
            activity.requestPermissions(
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @JavascriptInterface
    public int CheckExternalStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both the write and the read permission must be granted; missing either gives 0.
            if (activity.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    activity.checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            } else {
                return 1;
            }
        }
        // Below Marshmallow these permissions are granted at install time, so 1 is returned
        // without asking.
        return 1;
    }

    // path is taken below dir and may not leave it
    private File fileIn(File dir, String path) throws IOException {
        // The path is appended to the root as a plain string, so it has to start with a separator:
        // with root /s/files, "/a.txt" gives /s/files/a.txt, while "a.txt" gives /s/filesa.txt and
        // is rejected below.
        File f = new File(dir + path);
        // Both sides get a trailing separator before the prefix test, so a sibling such as
        // /s/files2 does not count as inside /s/files, and the root itself passes. Canonical paths
        // resolve "..", so "/../x" becomes /s/x and throws. A null root fails here too, and
        // callers turn the exception into their error value.
        if (!(f.getCanonicalPath() + File.separator).startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("outside " + dir + ": " + path);
        }
        return f;
    }

    // externalStorage 0 selects the app's external files directory, any other value the shared storage root
    @JavascriptInterface
    public int FileExists(int externalStorage, String path){
        try {
            // A nonzero flag selects the shared root, an exception from fileIn gives -1, and 1 or
            // 0 is the real answer.
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            return f.exists() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int IsFile(int externalStorage, String path){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            // A missing path returns 0 here as well, so 0 does not tell a missing path from a
            // directory.
            return f.isFile() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int IsDirectory(int externalStorage, String path){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            return f.isDirectory() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public String FileList(int externalStorage, String path){
        try {
            File file = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            // Names are joined with "/", which cannot occur in a file name, so JavaScript can
            // split on it. An empty directory gives "", and a path that is not a directory makes
            // list() return null, which throws in join and ends as "{error}".
            return TextUtils.join("/",file.list());
        } catch (Exception e) {
            return "{error}";
        }
    }

    @JavascriptInterface
    public int FileDelete(int externalStorage, String path){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            // A directory is only removed when it is empty; otherwise delete() fails and 0 is
            // returned.
            return f.delete() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public long FileLength(int externalStorage, String path){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            // File.length() is 0 for a missing file, so 0 here does not mean the file exists.
            return f.length();
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public long FileGetTotalSpace(int externalStorage, String path){
        try {
            // Root and path are joined as one string without the containment check; the result
            // reports the filesystem that holds the path, and a path that does not exist gives 0.
            File f = new File((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory())+path);
            return f.getTotalSpace();
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public long FileGetUsableSpace(int externalStorage, String path){
        try {
            File f = new File((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory())+path);
            return f.getUsableSpace();
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public String FileGetAbsolutePath(int externalStorage, String path){
        try {
            // getAbsolutePath only builds a string and does not touch the disk, so a missing file
            // still gets a path.
            File f = new File((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory())+path);
            return f.getAbsolutePath();
        } catch (Exception e) {
            return "{error}";
        }
    }

    @JavascriptInterface
    public int FileSetReadable(int externalStorage, String path, int readable){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            // setReadable with one argument changes the owner's permission only; a refused change
            // on the filesystem gives 0.
            return f.setReadable(readable != 0) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int FileSetWritable(int externalStorage, String path, int writable){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            return f.setWritable(writable != 0) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int FileSetReadOnly(int externalStorage, String path){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            // Read-only cannot be undone by this call; FileSetWritable with a nonzero flag
            // reverses it.
            return f.setReadOnly() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int FileCanRead(int externalStorage, String path){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            return f.canRead() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int FileCanWrite(int externalStorage, String path){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            return f.canWrite() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int FileSetExecutable(int externalStorage, String path, int executable){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            return f.setExecutable(executable != 0) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int FileCanExecute(int externalStorage, String path){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            return f.canExecute() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int DirectoryCreate(int externalStorage, String path){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            // mkdirs creates missing parent folders too, and returns 0 when the directory already
            // exists.
            return f.mkdirs() ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public String FileRead(int externalStorage, String path){
        try {
            File f = fileIn((externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory()), path);
            // The whole file is read into one array sized from its length, so large files cost
            // that much memory plus about a third more for the Base64 string.
            byte[] bytes = new byte[(int) f.length()];
            try (FileInputStream fis = new FileInputStream(f)) {
                fis.read(bytes, 0, bytes.length);
            }
            // Base64.DEFAULT wraps lines with newline characters, so JavaScript decoders must
            // accept line breaks; failures return "{error}", a text that is never valid Base64
            // output.
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            return "{error}";
        }
    }

    @JavascriptInterface
    public int FileWrite(int externalStorage, String path, String base64Data){
        try {
            File dir = (externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory());
            // Decoding happens before the file is opened, so bad Base64 returns -1 without
            // creating or cutting short any file.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            File f = fileIn(dir, path);
            // FileOutputStream replaces any old content, and fails when the parent folder is
            // missing; call DirectoryCreate first for new folders.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(bytes, 0, bytes.length);
            }
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int FileRename(int externalStorage, String path, String newPath){
        try {
            File dir = (externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory());
            // Both paths are checked against the same root, so a rename never moves a file between
            // the two roots.
            File f = fileIn(dir, path);
            File newFile = fileIn(dir, newPath);
            return f.renameTo(newFile) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int FileInstall(int externalStorage, String path){
        try {
            File dir = (externalStorage == 0 ? activity.getExternalFilesDir(null) :
                    Environment.getExternalStorageDirectory());
            File f = fileIn(dir, path);
            Uri apkUri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                apkUri = Uri.fromFile(f);
            } else {
                // The authority is the package name plus ".provider"; the provider declared for
                // the app must use that same string or getUriForFile throws and -1 is returned.
                apkUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", f);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the package installer open the content URI, and the new-task
            // flag starts it as a separate task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            this.activity.startActivity(intent);
            // 1 only means the installer screen was launched; whether the user installs is not
            // reported back.
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public String GetStoredKeyValue(String key) {
        SharedPreferences sharedPreferencesObj = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // Missing keys read as the empty string, so an empty stored value and an absent one look
        // the same.
        return sharedPreferencesObj.getString(key, "");
    }

    @JavascriptInterface
    public int SetStoredKeyValue(String key, String value) {
        SharedPreferences sharedPreferencesObj = PreferenceManager.getDefaultSharedPreferences(this.activity);
        SharedPreferences.Editor editor = sharedPreferencesObj.edit();
        editor.putString(key, value);
        // commit writes synchronously and reports success. Note that these preference methods
        // return 0 on success and 1 on failure, the reverse of the file methods.
        if (editor.commit()) {
            return 0;
        } else {
            return 1;
        }
    }

    @JavascriptInterface
    public int DeleteStoredKeyValue(String key) {
        SharedPreferences sharedPreferencesObj = PreferenceManager.getDefaultSharedPreferences(this.activity);
        SharedPreferences.Editor editor = sharedPreferencesObj.edit();
        editor.remove(key);
        if (editor.commit()) {
            return 0;
        } else {
            return 1;
        }
    }

    @JavascriptInterface
    public void LoadUrl(final String url) {
        // Bridge calls arrive on a background thread, while the WebView must be touched on the UI
        // thread, so the work is posted there.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The failure flag is cleared before the new load, so a failure from an earlier
                // page is not taken for this one.
                activity.loadFailed = false;
                activity.webView.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public int GetScreenHeight() {
        // Full display size in pixels from the system resources, independent of the WebView's own
        // size.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    @JavascriptInterface
    public int GetScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @JavascriptInterface
    public void SetGUIVisibility(final int visibility) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE removes the WebView from layout, so the video views behind it show through;
                // any nonzero value shows it again.
                activity.webView.setVisibility(visibility != 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void SetLoadErrorScreenVisibility(final int visibility) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadErrorScreen.setVisibility(visibility != 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void SetViewPort(final int marginLeft, final int marginTop, final int viewWidth, final int viewHeight) {
        // The requested values are stored here before the layout change is posted, which runs
        // later on the UI thread.
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams rootFrameParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
                // The frame fills its parent and anchors at the top left, so the margins below are
                // measured from the screen's top left corner.
                rootFrameParams.gravity=Gravity.LEFT | Gravity.TOP;
                activity.videoFrame.setLayoutParams(rootFrameParams);

                // For example 100, 50, 640, 360 sets a 640 by 360 pixel surface whose top left
                // corner sits 100 pixels in and 50 pixels down.
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(viewWidth, viewHeight);
                marginParams.leftMargin = marginLeft;
                marginParams.topMargin = marginTop;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(marginParams);
                activity.videoSurface.setLayoutParams(layoutParams);
            }
        });
    }

    @JavascriptInterface
    public void SetDefaultViewPort() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams rootFrameParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                );
                // Centred gravity plus full-size surface undoes any SetViewPort and returns the
                // video to full screen.
                rootFrameParams.gravity = Gravity.CENTER;
                activity.videoFrame.setLayoutParams(rootFrameParams);

                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                );
                marginParams.leftMargin = 0;
                marginParams.topMargin = 0;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(marginParams);
                activity.videoSurface.setLayoutParams(layoutParams);
            }
        });
    }

    @JavascriptInterface
    public void Play(String urlText, String typeText) {
        // The URI and content type are set before play is posted, because play reads them from the
        // activity when it runs.
        this.activity.videoUri = Uri.parse(urlText);
        // Matching ignores case, so "HLS" also selects 2; any other text, including empty, selects
        // 3.
        switch(typeText.toLowerCase()) {
            case "hls":
                this.activity.contentType = 2;
                break;
            default:
                this.activity.contentType = 3;
        }
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Play always starts from position 0; SeekTo is the way to start elsewhere.
                activity.play(0);
            }
        });
    }

    @JavascriptInterface
    public void Start() {
        if (this.activity.videoPlayer != null) {
            // With no player these calls do nothing, and the getters below answer 0.
            this.activity.videoPlayer.control().start();
        }
    }

    @JavascriptInterface
    public void Pause() {
        if (this.activity.videoPlayer != null) {
            this.activity.videoPlayer.control().pause();
        }
    }

    @JavascriptInterface
    public int GetCurrentPosition() {
        if (this.activity.videoPlayer != null) {
            return this.activity.videoPlayer.control().getCurrentPosition();
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public void SeekTo(final long msec) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Seeking does not move the current player: it is released and playback is rebuilt
                // from msec, so each seek reopens the stream.
                activity.releasePlayer(false);
                activity.play(msec);
            }
        });
    }

    @JavascriptInterface
    public int GetDuration() {
        if (this.activity.videoPlayer != null) {
            return this.activity.videoPlayer.control().getDuration();
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public int GetBufferPercentage() {
        if (this.activity.videoPlayer != null) {
            return this.activity.videoPlayer.control().getBufferPercentage();
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public int IsPlaying() {
        if (this.activity.videoPlayer != null) {
            return this.activity.videoPlayer.control().isPlaying() ? 1 : 0;
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public void Stop() {
        // videoUri is cleared first so nothing queued later reopens the old stream.
        this.activity.videoUri = null;
        // Both subtitle calls reset their settings; while a player exists each also queues a
        // restart at the current position. As all three tasks are posted in order, stop runs after
        // those restarts.
        this.EnableSubtitles(0);
        this.SetExternalSubtitles("");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.stop();
            }
        });
    }

    @JavascriptInterface
    public void EnableSubtitles(final int enable) {
        // The setting is stored on the activity and applied by restarting playback at the current
        // position, so the player picks it up without losing the viewer's place.
        this.activity.subtitlesEnabled = (enable != 0);
        if (this.activity.videoPlayer != null) {
            this.activity.resumePosition = this.activity.videoPlayer.control().getCurrentPosition();
            this.SeekTo(this.activity.resumePosition);
        }
    }

    @JavascriptInterface
    public void SetExternalSubtitles(final String subtitlesUrl) {
        // Same restart path as EnableSubtitles; an empty string is what Stop uses to clear the
        // subtitle source.
        this.activity.externalSubtitlesUrl = subtitlesUrl;
        if (this.activity.videoPlayer != null) {
            this.activity.resumePosition = this.activity.videoPlayer.control().getCurrentPosition();
            this.SeekTo(this.activity.resumePosition);
        }
    }

    @JavascriptInterface
    public int GetVolume() {
        // Integer division truncates: with a maximum of 15 and level 7, 700 / 15 gives 46 percent.
        return (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*100) / maxVolume;
    }

    @JavascriptInterface
    public void SetVolume(int volumePercents) {
        // Truncation again: 50 percent with a maximum of 15 gives 750 / 100 = 7, which GetVolume
        // reports as 46, so a round trip can drift down.
        int desiredVolume = (volumePercents * maxVolume) / 100;
        if (muted != 0) {
            // Unmuting first restores the saved level and clears the flag; the line below then
            // overwrites that level with the requested one.
            this.SetMute(0);
        }
        // Flags 0 change the level without showing the system volume panel or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, 0);
    }

    @JavascriptInterface
    public int GetMute() {
        // Reports only this bridge's own flag, not a mute done by other apps or the hardware keys.
        return this.muted;
    }

    @JavascriptInterface
    public void SetMute(int newMutedValue) {
        if (newMutedValue != 0) {
            // Muting twice does nothing the second time, so the saved level is never replaced by
            // 0.
            if (muted == 0) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                muted = 1;
            }
        } else {
            if (muted != 0) {
                // The level saved when muting comes back, unless SetVolume has already unmuted.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                savedVolume = 0;
                muted = 0;
            }
        }
    }
}
