/*
 * Shows the help menu as a list and opens the chosen topic. Each label's index in the array is the
 * position the click handler switches on. Most positions start HelpContentActivity with a title
 * and the id of the layout it should inflate. Position 1 starts HelpVideoActivity, and only when a
 * network connection is available; otherwise it shows a dialog instead. The ActivityUtils instance
 * created in onCreate is used for that connectivity check.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.activities.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.ActivityUtils;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.dialog.NoNetworkDialog;
import com.ixtero.rhapsody.rhapsodymonitoring.logging.AppLog;

public class HelpActivity extends AbstractHelpActivity {

    /**
     * Created in onCreate before the list is set up; the click handler uses it to check
     * connectivity.
     */
    private ActivityUtils utils;

     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_help);

         utils = new ActivityUtils();
         // Must come after setContentView, because setupList looks up the list view in the
         // inflated layout.
         setupList();
    }

    private void setupList(){
        // Order matters: each label's array index is the position handled in the switch below.
        // Inserting or moving a label shifts every topic after it unless the cases are renumbered
        // to match.
        String[] helpMenuLabels = {
                getString(R.string.help_about),
                getString(R.string.help_watch_video),
                getString(R.string.help_dashboard),
                getString(R.string.help_rhap_menu),
                getString(R.string.help_tab_bar),
                getString(R.string.help_alerts),
                getString(R.string.help_read_alerts),
                getString(R.string.help_change_component_state),
                getString(R.string.help_open_alert_in_mc),
                getString(R.string.help_error_queue),
                getString(R.string.help_modify_settings),
                getString(R.string.help_delete_installed_certificate),
                getString(R.string.help_switch_servers),
                getString(R.string.help_security_reminder)
        };

        ListView listview = (ListView) findViewById(R.id.help_list);
        // Each row is inflated from the listview_menu layout and shows the label at the same
        // index.
        listview.setAdapter(new ArrayAdapter<>(this, R.layout.listview_menu, helpMenuLabels));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

              Intent intent;

                // The target class is chosen first, so the switch only has to add extras. Position
                // 1, the second label, is the video entry.
                if (position == 1){
                    intent = new Intent(HelpActivity.this, HelpVideoActivity.class);
                }else{
                    intent = new Intent(HelpActivity.this, HelpContentActivity.class);
                }

                // Each case sets the title and the layout that HelpContentActivity will use. The
                // title is not always the menu label: positions 0, 6 and 13 use other strings.
                switch (position) {
                    case 0:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.about_screen_label));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_about);
                        break;
                    case 1:
                        // The video is loaded over the network, so it is opened only when
                        // connected; otherwise a dialog explains why it cannot play.
                        if (utils.isConnected(HelpActivity.this)) {
                            startActivity(intent);
                        } else {
                            AppLog.v("No Internet connection playing video.");
                            DialogFragment df = new NoNetworkDialog();
                            Bundle args = new Bundle();
                            // This argument replaces the dialog's default message with one
                            // specific to video playback.
                            args.putString(NoNetworkDialog.NONETWORK_EXCEPTION_MESSAGE, getString(R.string.exception_no_network_message_while_playing_video));
                            df.setArguments(args);
                            // Not cancelable, so the user must press its button rather than tap
                            // outside it or press back.
                            df.setCancelable(false);
                            df.show(getSupportFragmentManager(), "NoInternet");
                        }
                        // Returns instead of breaking, so the startActivity after the switch is
                        // skipped. Without this the video would launch twice when online, and
                        // would launch anyway when offline.
                        return;
                    case 2:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.help_dashboard));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_dashboard_help);
                        break;
                    case 3:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.help_rhap_menu));
                        // Only this topic sets the flag, which makes HelpContentActivity enable
                        // tappable links in its rhap_menu_help_text view; the layout passed here
                        // must contain that view.
                        intent.putExtra(HelpContentActivity.HELP_TEXT_SHOW_DOKI_LINK, true);
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_rhap_menu_help);
                        break;
                    case 4:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.help_tab_bar));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_tab_bar_help);
                        break;
                    case 5:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.help_alerts));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_alert_help);
                        break;
                    case 6:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.about_read_alerts_label));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_read_alerts_help);
                        break;
                    case 7:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.help_change_component_state));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_change_component_state_help);
                        break;
                    case 8:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.help_open_alert_in_mc));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_open_alert_in_mc_help);
                        break;
                    case 9:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.help_error_queue));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_error_queue_help);
                        break;
                    case 10:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.help_modify_settings));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_modify_settings_help);
                        break;
                    case 11:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.help_delete_installed_certificate));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_delete_installed_cetificate_help);
                        break;
                    case 12:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.help_switch_servers));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_switch_servers_help);
                        break;
                    case 13:
                        intent.putExtra(HelpContentActivity.HELP_CONTENT_TITLE, getString(R.string.security_reminder_screen_label));
                        intent.putExtra(HelpContentActivity.HELP_CONTENT, R.layout.activity_security_reminder);
                        break;
                    // An unmatched position still starts HelpContentActivity with no extras, so it
                    // shows the alerts help layout and a null title.
                    default:
                        break;
                }

                // Reached for every position except 1.
                startActivity(intent);
            }
        });
    }
}
