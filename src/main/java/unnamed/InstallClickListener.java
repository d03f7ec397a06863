/*
 * Dialog click handler that passes its stored context and file to MobclickAgent.a whichever button
 * was pressed, since the which argument is never read.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.mobclick.android.MobclickAgent;

import java.io.File;

public final class InstallClickListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final File file;

	public InstallClickListener(Context context, File targetFile) {
		this.context = context;
		file = targetFile;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MobclickAgent.a(context, file);
	}
}
