package viewer.forum.komica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.robolectric.shadows.ShadowAlertDialog;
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
		settleList();
		server.stop();
	}

	/**
	 * The list from the list host is parsed on a thread of its own, into statics, and then shows
	 * its dialog: this lets that happen (when it does) before the test goes on or the next begins.
	 */
	private void settleList() {
		long end = java.lang.System.currentTimeMillis() + 3000;
		while (listDialogs() == listDialogsBefore && java.lang.System.currentTimeMillis() < end)
			idle();
	}

	private int listDialogsBefore;

	private int listDialogs() {
		return (int) dialogMessages().stream().filter(m -> m.startsWith("新討論板轉向")).count();
	}

	/** Starts the app and waits for the board list. */
	protected AppEntry start() {
		return start(null);
	}

	/** Starts the app with the given intent and waits for the board list. */
	protected AppEntry start(android.content.Intent intent) {
		listDialogsBefore = listDialogs();
		controller = Robolectric.buildActivity(AppEntry.class, intent).setup();
		activity = controller.get();
		waitFor(() -> current() instanceof FragSelectBoard);
		settleList();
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

	/** The second pane of a large screen. */
	protected Fragment otherPane() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout2);
	}

	/** Stores a bookmark, as the app does, before the app starts. */
	protected void bookmark(String url, String title, String board, int reply) {
		DBManager.init(org.robolectric.RuntimeEnvironment.getApplication());
		DBManager.Bookmarks.addBookmark(url, title, board, reply);
	}

	/** The image of the image viewer. */
	protected MyImageView image() {
		return (MyImageView) ((android.view.ViewGroup) activity.findViewById(R.id.imagearea)).getChildAt(0);
	}

	protected ListView list(int id) {
		return (ListView) activity.findViewById(id);
	}

	protected List<String> rows(int listId) {
		ListView lv = list(listId);
		List<String> rows = new ArrayList<>();
		android.widget.ListAdapter adapter = lv == null ? null : lv.getAdapter();
		if (adapter instanceof android.widget.HeaderViewListAdapter)
			adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
		if (adapter instanceof android.widget.ArrayAdapter && !(adapter instanceof ContentList))
			for (int i = 0; i < adapter.getCount(); i++)
				rows.add(String.valueOf(adapter.getItem(i)));
		return rows;
	}

	/** Title, content and image state of each shown row of a topic list or thread. */
	protected List<String> shownRows(int listId) {
		ListView lv = list(listId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; lv != null && i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.tv_title);
			if (title == null)
				continue;
			ImageView image = (ImageView) row.findViewById(R.id.iv_image);
			rows.add(title.getText() + " | " + ((TextView) row.findViewById(R.id.tv_content)).getText()
					+ (image.getVisibility() != View.VISIBLE ? "" : image.getDrawable() instanceof BitmapDrawable ? " | image" : " | loading"));
		}
		return rows;
	}

	/** Adds a board through the board list's dialog and opens it. */
	protected void openNewBoard(String name, String url) {
		menu(R.id.addExtBoard);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout box = (LinearLayout) shadowOf(dialog).getView();
		((EditText) box.getChildAt(1)).setText(name);
		((EditText) box.getChildAt(2)).setText(url);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		idle();
		tap(R.id.elv_boardlist, rows(R.id.elv_boardlist).indexOf(name));
		waitFor(() -> current() instanceof FragTopicList && list(R.id.lv_topiclist).getAdapter() != null
				&& !rows(R.id.lv_topiclist).contains(string(R.string.ifo_downloading)));
	}

	/** Waits for a topic list or thread to show its rows with their text and images. */
	protected List<String> loadedRows(int listId) {
		waitFor(() -> !shownRows(listId).isEmpty() && contentList(listId) != null);
		// Rows fill in their text and thumbnails on other threads; a row rebound meanwhile stays as it is.
		long settled = java.lang.System.currentTimeMillis() + 5000;
		while (String.valueOf(shownRows(listId)).matches("(?s).*(\\| ( \\||,|]|$)|loading).*") && java.lang.System.currentTimeMillis() < settled)
			idle();
		return shownRows(listId);
	}

	private ContentList contentList(int listId) {
		ListView lv = list(listId);
		if (lv == null || !(lv.getAdapter() instanceof android.widget.HeaderViewListAdapter))
			return null;
		android.widget.ListAdapter adapter = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		return adapter instanceof ContentList ? (ContentList) adapter : null;
	}

	/** The number of rows of a topic list or thread. */
	protected int count(int listId) {
		ContentList[] shown = new ContentList[1];
		waitFor(() -> (shown[0] = contentList(listId)) != null);
		return shown[0].getCount();
	}

	/** Clicks a row of the shown list, or the view with the given id inside it. */
	protected void clickRow(int listId, int row, int viewId) {
		View v = list(listId).getChildAt(row);
		(viewId == 0 ? v : v.findViewById(viewId)).performClick();
		idle();
	}

	/** Picks an entry of the dialog menu shown last. */
	protected void pickFromDialog(int position) {
		ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		shadowOf(items).performItemClick(position);
		idle();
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
