/*
 * Hosts the portal page in a JavaScript-enabled WebView with a WebBridge exposed to it, shows an
 * error screen when the page fails to load, and plays video on a surface view. Its package-level
 * fields are the state shared with VideoPlayer, which reads videoUri, videoSurface, subtitles,
 * externalSubtitlesUrl and subtitlesEnabled when it is built and prepared. play releases the
 * current player before building the next, and videoPlayer is null whenever nothing could be
 * opened.
 */
package com.brivetor.vsaclient;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

public class Main extends Activity {
    String appVersion;
    boolean loadFailed;
    FrameLayout videoFrame;
    SurfaceView videoSurface;
    TextView loadErrorScreen;
    WebView webView;
    VideoPlayer videoPlayer;
    long resumePosition;
    TextView subtitles;
    Uri videoUri;
    int contentType;
    /**
     * Must stay non-null because VideoPlayer calls isEmpty on it; "" means no external subtitles.
     */
    String externalSubtitlesUrl = "";
    boolean subtitlesEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        try {
            this.appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.appVersion = "";
        }
        this.videoFrame = this.findViewById(R.id.video_frame);
        this.videoSurface = this.findViewById(R.id.video_surface);
        this.subtitles = this.findViewById(R.id.subtitles);
        this.loadErrorScreen = this.findViewById(R.id.load_error);
        this.webView = this.findViewById(R.id.web_view);
        // Transparent so that views behind the WebView show through wherever the page draws
        // nothing.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so that the first page load already sees the bridge.
        this.webView.addJavascriptInterface(new WebBridge(this), "WebBridge");
        this.webView.setWebViewClient(new WebViewClient() {
            // called for the main frame only
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Once this flag is set, onPageFinished leaves the error screen alone until
                // something clears the flag.
                loadFailed = true;
                loadErrorScreen.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loadFailed) {
                    loadErrorScreen.setVisibility(View.GONE);
                }
            }
        });
        this.webView.loadUrl(this.getString(R.string.start_url));
    }

    boolean isAutostart() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autostart", false);
    }

    void setAutostart(boolean autostart) {
        // apply writes to disk in the background, but isAutostart sees the value at once;
        // BootReceiver reads the same key.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("autostart", autostart).apply();
    }

    // plays videoUri from the given position on videoSurface
    void play(long position) {
        // Passing false keeps the shown subtitle line, and only stop clears it; a null videoUri
        // still ends any earlier playback.
        this.releasePlayer(false);
        if (this.videoUri == null) {
            return;
        }
        try {
            // If opening fails, videoPlayer stays null because releasePlayer has already cleared
            // it.
            this.videoPlayer = new VideoPlayer(this, position);
        } catch (IOException e) {
            // v cannot be opened: nothing plays
        }
    }

    void releasePlayer(boolean clearSubtitles) {
        if (this.videoPlayer != null) {
            this.videoPlayer.release();
            this.videoPlayer = null;
        }
        if (clearSubtitles) {
            this.subtitles.setText("");
        }
    }

    void stop() {
        this.releasePlayer(true);
    }
}
