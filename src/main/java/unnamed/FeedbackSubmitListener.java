/*
 * On click, reads the selected positions of two selectors and the typed text from the feedback
 * screen, passes them through the screen's static helpers, hands the result on, and then calls
 * finish on the screen.
 */
package unnamed;

import android.view.View;

import com.mobclick.android.UmengFeedback;

public final class FeedbackSubmitListener implements View.OnClickListener {
	final UmengFeedback feedback;

	public FeedbackSubmitListener(UmengFeedback feedback) {
		this.feedback = feedback;
	}

	@Override
	public final void onClick(View view) {
		int firstPosition = UmengFeedback.a( feedback).getSelectedItemPosition();
		int secondPosition = UmengFeedback.b( feedback).getSelectedItemPosition();
		String content = UmengFeedback.c( feedback).getText().toString();
		UmengFeedback.a( feedback, UmengFeedback.a( feedback, firstPosition, secondPosition, content));
		UmengFeedback.aM().a(UmengFeedback.d( feedback));
		feedback.finish();
	}
}
