/*
 * Fills the screen with a WebView that runs the site's JavaScript, keeps its links inside the
 * view, and lets page scripts reach a JavaScriptinterface as window.android.
 */
package cn.evrevia.hytapp.honsoapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Registered before loadUrl, since WebView only offers an added interface to pages loaded
        // after it.
        webView.addJavascriptInterface(new JavaScriptinterface(this), "android");
        setContentView(webView);
        webView.loadUrl("http://reading.example/");
    }
}
