/*
 * Customises the HockeyApp feedback flow: strings come from HockeyApp's Strings table,
 * PsoFeedbackActivity is the screen class handed back, and feedbackAnswered returns false for
 * every message.
 */
package com.fendedex.designer.util;

import com.fendedex.designer.PsoFeedbackActivity;

import net.hockeyapp.android.FeedbackActivity;
import net.hockeyapp.android.FeedbackManagerListener;
import net.hockeyapp.android.Strings;
import net.hockeyapp.android.objects.FeedbackMessage;

public class PsoFeedbackManagerListener extends FeedbackManagerListener {

    @Override
    public String getStringForResource(int resourceID) {
        return Strings.get(resourceID);
    }

    @Override
    public Class<? extends FeedbackActivity> getFeedbackActivityClass() {
        return PsoFeedbackActivity.class;
    }

    @Override
    public boolean feedbackAnswered(FeedbackMessage latestMessage) {
        // Ignores latestMessage entirely.
        return false;
    }
}
