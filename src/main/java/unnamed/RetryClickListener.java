/*
 * Dialog click handler that, for any button, builds a com.mobclick.android.a from the stored
 * context, title and body, two values from n.A and n.B and an empty string, then calls n on it.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

public final class RetryClickListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final String title;
	private final String message;

	public RetryClickListener(Context ctx, String msgTitle, String msgBody) {
		context = ctx;
		title = msgTitle;
		message = msgBody;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		new com.mobclick.android.a(context, title, com.mobclick.android.n.A(context), com.mobclick.android.n.B(context), "", message).n();
	}
}
