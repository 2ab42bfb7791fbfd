/*
 * Shows the about screen as a list of tappable text entries: five of them open
 * AboutAppDetailActivity with the HTML of a string resource passed under the "pageContent" extra,
 * and the intro entry starts IntroActivity instead. gotoDetailPage builds the shared listener for
 * the five detail entries.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutAppActivity extends LREActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_about_app);
        setupDefaultUI();

        setActionBarTitle(getString(R.string.about_the_app));

        TextView aboutFenvoNo = (TextView) findViewById(R.id.page_about);
        aboutFenvoNo.setOnClickListener(gotoDetailPage(R.string.about_page_content));

        TextView vfonds = (TextView) findViewById(R.id.page_vfonds);
        vfonds.setOnClickListener(gotoDetailPage(R.string.vfonds_page_content));

        TextView partners = (TextView) findViewById(R.id.page_partners);
        partners.setOnClickListener(gotoDetailPage(R.string.partners_page_content));

        TextView termsOfAgree = (TextView) findViewById(R.id.page_terms);
        termsOfAgree.setOnClickListener(gotoDetailPage(R.string.disclaimer_page_content));

        TextView intro = (TextView) findViewById(R.id.page_intro);
        intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutAppActivity.this, IntroActivity.class);
                startActivity(intent);
            }
        });

        TextView feedback = (TextView) findViewById(R.id.page_feedback);
        feedback.setOnClickListener(gotoDetailPage(R.string.feedback_page_content));
    }

    /**
     * Returns a new listener for each entry. The resource id is captured and only resolved with
     * getString when the entry is clicked, so the text follows the locale active at that moment.
     * The key "pageContent" must match the one AboutAppDetailActivity reads.
     */
    public View.OnClickListener gotoDetailPage(final int stringRes) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutAppActivity.this, AboutAppDetailActivity.class);
                intent.putExtra("pageContent", getString(stringRes));
                startActivity(intent);
            }
        };
    }
}
