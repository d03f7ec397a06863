/*
 * Runnable that routes a JSON message by its "type" string: "update" and "online_config" each go
 * to their own static MobclickAgent helper, any other type to a third. Any exception, including a
 * missing "type" key, is logged and printed, not rethrown.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.mobclick.android.MobclickAgent;

import org.json.JSONObject;

public final class MessageSender implements Runnable {
	private Context context;
	private JSONObject message;
	private MobclickAgent agent = MobclickAgent.aL();
	private static final Object lock = new Object();

	public MessageSender(Context context, JSONObject json) {
		this.context = context;
		message = json;
	}

	@Override
	public final void run() {
		try {
			if (message.getString("type").equals("update")) {
				MobclickAgent.a(agent, context, message);
			} else if (message.getString("type").equals("online_config")) {
				MobclickAgent.b(agent, context, message);
			} else {
				// The lock is static, so only this branch is serialized across all senders.
				synchronized (lock) {
					MobclickAgent.c(agent, context, message);
				}
			}
		} catch (Exception ex) {
			Log.e("MobclickAgent", "Exception occurred when sending message.");
			ex.printStackTrace();
		}
	}
}
