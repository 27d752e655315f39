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
    String m;
    boolean n;
    FrameLayout o;
    SurfaceView p;
    TextView q;
    WebView r;
    VideoPlayer s;
    long t;
    TextView u;
    Uri v;
    int w;
    String x_2 = "";
    boolean y;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        try {
            this.m = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.m = "";
        }
        this.o = (FrameLayout)this.findViewById(R.id.video_frame);
        this.p = (SurfaceView)this.findViewById(R.id.video_surface);
        this.u = (TextView)this.findViewById(R.id.subtitles);
        this.q = (TextView)this.findViewById(R.id.load_error);
        this.r = (WebView)this.findViewById(R.id.web_view);
        this.r.setBackgroundColor(Color.TRANSPARENT);
        this.r.getSettings().setJavaScriptEnabled(true);
        this.r.addJavascriptInterface(new WebBridge(this), "WebBridge");
        this.r.setWebViewClient(new WebViewClient() {
            // called for the main frame only
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                n = true;
                q.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!n) {
                    q.setVisibility(View.GONE);
                }
            }
        });
        this.r.loadUrl(this.getString(R.string.start_url));
    }

    boolean j() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autostart", false);
    }

    void c(boolean autostart) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("autostart", autostart).apply();
    }

    // plays v from the given position on p's surface
    void a(long position) {
        this.b(false);
        if (this.v == null) {
            return;
        }
        try {
            this.s = new VideoPlayer(this, position);
        } catch (IOException e) {
            // v cannot be opened: nothing plays
        }
    }

    void b(boolean clearSubtitles) {
        if (this.s != null) {
            this.s.release();
            this.s = null;
        }
        if (clearSubtitles) {
            this.u.setText("");
        }
    }

    void i() {
        this.b(true);
    }
}
