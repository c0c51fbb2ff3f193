/*
 * Displays one help topic chosen entirely by the launching intent: the layout resource to inflate,
 * the window title, and whether one text view needs tappable links.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.help;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;

public class HelpContentActivity extends AbstractHelpActivity {

    public static final String HELP_CONTENT = "Help_Content";
    public static final String HELP_CONTENT_TITLE = "Help_Content_Title";
    public static final String HELP_TEXT_SHOW_DOKI_LINK = "Help_Text_Show_Doki_Link";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to the alerts help layout when no layout id was passed.
        int layoutId = getIntent().getIntExtra(HELP_CONTENT, R.layout.activity_alert_help);
        setContentView(layoutId);

        // The title is put in as a String extra, so reading it as Serializable and casting returns
        // that string. Without the extra the title is null.
        String title = (String) getIntent().getSerializableExtra(HELP_CONTENT_TITLE);
        setTitle(title);


        boolean showDokiLink = getIntent().getBooleanExtra(HELP_TEXT_SHOW_DOKI_LINK, false);
        if (showDokiLink){
            // Without a link movement method, links in this text would not respond to taps. The
            // view is looked up only when the flag is set, so only layouts launched with the flag
            // need this id.
            TextView helpTextLink = (TextView) findViewById(R.id.rhap_menu_help_text);
            helpTextLink.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
