package com.fendedex.designer;

import net.hockeyapp.android.FeedbackActivity;

/**
 * HockeyApp's feedback screen, opened by FeedbackManager through PsoFeedbackManagerListener.
 */
public class PsoFeedbackActivity extends FeedbackActivity {
}
