/*
 * Handler that passes each Message's what and obj to one MsgerCallBack on the main thread, whichever
 * thread created it or sends to it.
 */
package viewer.forum.komica;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Message Handler */
public class Msger extends Handler {

	public interface MsgerCallBack {
		public void doMsg(int StatusCode, Object Attachment);
	}

	private MsgerCallBack callback;

	public Msger(MsgerCallBack callback) {
		super(Looper.getMainLooper());
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		if (callback != null)
			callback.doMsg(msg.what, msg.obj);
	}

	public void run(int code) {
		run(code, null);
	}

	public void run(int status, Object attachment) {
		Message msg = Message.obtain();
		msg.obj = attachment;
		msg.what = status;
		// A still-pending message with the same status is dropped, so only the latest one per code
		// is delivered, 1 ms later.
		this.removeMessages(status);
		this.sendMessageDelayed(msg, 1);
	}
}
