/*
 * Shows the page whose address arrives in the "url" intent extra, and finishes at once when that
 * extra or the extras bundle is missing. Link clicks are routed by scheme: mailto opens a mail
 * app, http and https open the external browser, and anything else loads in place. The back button
 * closes the screen.
 */
package tech.zenvonia.wiencardvoucher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String pageUrl = extras.getString("url");
            if (pageUrl != null) {
                final WebView webView = findViewById(R.id.webview_webview);
                webView.loadUrl(pageUrl);
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Makes the WebView visible only once a page has finished loading.
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        if (url.startsWith("mailto:")) {
                            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                            startActivity(intent);

                        } else if (url.startsWith("http")) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } else {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                });

            } else {
                finish();
            }
        } else {
            finish();
        }
        Button backButton = findViewById(R.id.web_back_button);
        backButton.setOnClickListener(backClickListener);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
