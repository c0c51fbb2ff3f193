package com.ixtero.rhapsody.rhapsodymonitoring.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtero.rhapsody.rhapsodymonitoring.R;
import com.ixtero.rhapsody.rhapsodymonitoring.activities.ActivityUtils;
import com.ixtero.rhapsody.rhapsodymonitoring.communication.beans.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the last updated timestamp and an offline notice. Both update methods read getView() and
 * getActivity() directly, so call them only after onCreateView and while the fragment is attached.
 */
public class LastUpdatedTimeFragment extends Fragment
{
    private ActivityUtils utils;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // utils is created here, so the update methods must not run before the view is created.
        utils = new ActivityUtils();
        return inflater.inflate(R.layout.fragment_last_updated_time, container, false);
    }
    
    /**
     * This is a common function which is called from the activities to update the last updated time.
     * It sets the value of the last updated timestamp using date formatter
     *  Note: If the device is in offline then the last updated timestamp remains unchanged.
     * */
    public void updateLastUpdatedTime(Context context)
    {
        // The offline notice is refreshed on every call, even when the timestamp below is left
        // unchanged.
        updateLastUpdatedOfflineText();
        
        // We will only update the last updated time if device is online.
        if (utils.isConnected(getActivity().getApplicationContext()))
        {
            getView().findViewById(R.id.lastupdated_progressBar).setVisibility(ProgressBar.VISIBLE);
            getView().findViewById(R.id.lastUpdated_text).setVisibility(TextView.INVISIBLE);
            
            // The pattern comes from DateFormatter for the given context and is applied in the
            // device default locale, with a new formatter built on each call.
            SimpleDateFormat sdf = new SimpleDateFormat(DateFormatter.getDateandTimeFormatOrder(context), Locale.getDefault());
            String currentDateandTime = sdf.format(new Date());
            ((TextView) getView().findViewById(R.id.lastUpdated_text)).setText(getString(R.string.common_last_updated) + " " + currentDateandTime);
            getView().findViewById(R.id.lastupdated_progressBar).setVisibility(ProgressBar.INVISIBLE);
            getView().findViewById(R.id.lastUpdated_text).setVisibility(TextView.VISIBLE);
        }
    }
    
    /**
     * This is a common function to update the offline text as per connectivity status in last update time stamp part. This method
     * a) shows the offline text when the device is having no connectivity
     * b) hides the offline text when the device is having connectivity.
     * */
    public void updateLastUpdatedOfflineText()
    {
        // GONE rather than INVISIBLE when online, so the offline text takes no layout space.
        View lastUpdatedOfflineTextView = getView().findViewById(R.id.lastupdated_offline_text);
        
        if (utils.isConnected(getActivity().getApplicationContext()))
        {
            lastUpdatedOfflineTextView.setVisibility(View.GONE);
        }
        else
        {
            lastUpdatedOfflineTextView.setVisibility(View.VISIBLE);
        }
    }
}
