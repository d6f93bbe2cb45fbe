/*
 * Follows a feedback message from the main screen's drawer to the test server. The test starts the
 * main activity through `ServerTest`, follows the drawer's feedback button to the feedback
 * activity, fills in and sends the form, and waits until the server has recorded the message. The
 * server's recorded fields are then matched against the form entries and the app id.
 */
package com.fendedex.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import net.hockeyapp.android.views.FeedbackView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends ServerTest {

	@Test
	public void messageFromTheDrawersFeedbackReachesTheServer() throws Exception {
		// `start`, `launch` and `server` come from `ServerTest`.
		MainActivity main = start();
		main.findViewById(R.id.left_drawer).findViewById(R.id.btn_feedback).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The drawer button must start the feedback activity; the test then launches it itself
		// with that intent.
		assertEquals(PsoFeedbackActivity.class.getName(), intent.getComponent().getClassName());

		PsoFeedbackActivity feedback = launch(PsoFeedbackActivity.class, intent);
		((EditText) feedback.findViewById(FeedbackView.NAME_EDIT_TEXT_ID)).setText("Anna");
		((EditText) feedback.findViewById(FeedbackView.EMAIL_EDIT_TEXT_ID)).setText("anna@example.org");
		((EditText) feedback.findViewById(FeedbackView.SUBJECT_EDIT_TEXT_ID)).setText("Tasse");
		((EditText) feedback.findViewById(FeedbackView.TEXT_EDIT_TEXT_ID)).setText("Schöne App");
		// Sending runs in the background, so the server's record appears only after up to ten
		// seconds of settling.
		feedback.findViewById(FeedbackView.SEND_FEEDBACK_BUTTON_ID).performClick();

		assertTrue(Host.settleUntil(10000, () -> !server.getFeedbackMessages().isEmpty()));
		Map<String, String> message = server.getFeedbackMessages().get(0);
		// The message must carry the app id constant of the main activity together with the form's
		// text, email and subject.
		assertEquals(MainActivity.HOCKEYAPP_ID, message.get("app_id"));
		assertEquals("Schöne App", message.get("text"));
		assertEquals("anna@example.org", message.get("email"));
		assertEquals("Tasse", message.get("subject"));
	}
}
