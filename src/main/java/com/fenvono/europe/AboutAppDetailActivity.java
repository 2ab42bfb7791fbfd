/*
 * Renders the HTML string passed in the "pageContent" extra in a WebView, with the action bar home
 * button enabled for going up.
 */
package com.fenvono.europe;

import android.os.Bundle;
import android.webkit.WebView;

public class AboutAppDetailActivity extends LREActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about_app_detail);
        setActionBarTitle(getString(R.string.about_the_app));

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        String pageContent = getIntent().getStringExtra("pageContent");
        // Without the extra there is nothing to show, so the activity closes itself at once.
        if(pageContent == null) {
            finish();
        } else {

            WebView webView = (WebView) findViewById(R.id.page_content);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            // No base URL or history URL is given, and the encoding is set both here and as the
            // settings default.
            webView.loadDataWithBaseURL(null, pageContent, "text/html", "utf-8", null);

        }
    }
}
