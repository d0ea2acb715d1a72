package viewer.forum.komica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import forumstub.ForumServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the forum stand-in and the app from AppEntry, and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ForumServer server;
	protected ActivityController<AppEntry> controller;
	protected AppEntry activity;

	@Before
	public void startForum() throws Exception {
		server = new ForumServer(0);
		// The app's fixed addresses reach the stand-in through it as a proxy.
		java.lang.System.setProperty("http.proxyHost", "127.0.0.1");
		java.lang.System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// A new process starts with nothing cached in these statics.
		for (Class<?> c : new Class<?>[]{DBManager.Bookmarks.class, DBManager.BoardList.class}) {
			java.lang.reflect.Field f = c.getDeclaredField("isChanged");
			f.setAccessible(true);
			f.set(null, true);
		}
	}

	@After
	public void stopForum() {
		server.stop();
	}

	/** Starts the app and waits for the board list. */
	protected AppEntry start() {
		controller = Robolectric.buildActivity(AppEntry.class).setup();
		activity = controller.get();
		waitFor(() -> current() instanceof FragSelectBoard);
		return activity;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	protected void waitFor(BooleanSupplier condition) {
		long deadline = java.lang.System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", java.lang.System.currentTimeMillis() < deadline);
			idle();
		}
		idle();
	}

	protected Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout);
	}

	protected ListView list(int id) {
		return (ListView) activity.findViewById(id);
	}

	protected List<String> rows(int listId) {
		ListView lv = list(listId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			rows.add(String.valueOf(lv.getAdapter().getItem(i)));
		return rows;
	}

	protected void tap(int listId, int position) {
		shadowOf(list(listId)).performItemClick(position);
		idle();
	}

	protected void longPress(int listId, int position) {
		ListView lv = list(listId);
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, position, lv.getAdapter().getItemId(position));
		idle();
	}

	protected void menu(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	protected void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The messages of every alert dialog shown so far. */
	protected List<String> dialogMessages() {
		List<String> messages = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog)
				messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		return messages;
	}

	protected String string(int id) {
		return activity.getString(id);
	}
}
