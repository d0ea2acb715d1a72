package viewer.forum.komica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import forumstub.ForumServer;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5, 6, 7 and 18: boards, the cache, settings and bookmarks. */
public class ManagingTest extends AppTestBase {
	/** Clicks the action mode's delete item. */
	private void deleteChecked() {
		View delete = activity.getWindow().getDecorView().findViewById(R.id.menu_delete);
		delete.performClick();
		idle();
	}

	@Test
	public void externalBoardIsAddedAndOpens() {
		server.addBoard("ext", "外部板", ForumServer.Kind.TABLE, "分類").newThread("", "", "外部主題", "內文", null);
		start();
		openNewBoard("外部板", server.url("ext"));
		assertTrue(loadedRows(R.id.lv_topiclist).get(0).startsWith("[0R]外部主題"));
		back();
		waitFor(() -> current() instanceof FragSelectBoard);
		assertTrue(rows(R.id.elv_boardlist).contains("外部板"));
	}

	@Test
	public void checkedBoardsAreDeletedForGood() {
		start();
		longPress(R.id.elv_boardlist, 1);
		tap(R.id.elv_boardlist, 1);
		tap(R.id.elv_boardlist, 3);
		deleteChecked();
		assertEquals(Arrays.asList("wow", "超常現象", "猜謎", "絕望", "笑話"), rows(R.id.elv_boardlist));
		controller.pause().stop().destroy();
		start();
		assertEquals(Arrays.asList("wow", "超常現象", "猜謎", "絕望", "笑話"), rows(R.id.elv_boardlist));
	}

	@Test
	public void emptyingTheCacheDeletesItsFilesAndRecounts() {
		ForumServer.Board b = server.addBoard("d", "暫存板", ForumServer.Kind.DIV, "分類");
		for (int i = 0; i < 12; i++)
			b.newThread("", "", "主題" + i, "內文", ForumServer.png(300, 300, java.awt.Color.CYAN));
		start();
		openNewBoard("暫存板", server.url("d"));
		loadedRows(R.id.lv_topiclist);
		back();
		waitFor(() -> current() instanceof FragSelectBoard);
		// Every page and image served is cached once its download has been read.
		waitFor(() -> FilePathHelper.cachedir.listFiles().length == new java.util.HashSet<>(server.requests).size());
		assertTrue(FilePathHelper.cachedir.listFiles().length > 2);
		TextView usage = (TextView) activity.findViewById(R.id.tv_cachedusage);
		java.util.List<String> lines = new java.util.ArrayList<>();
		usage.addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(android.text.Editable s) {
				lines.add(s.toString());
			}
		});
		menu(R.id.emptycache);
		waitFor(() -> "暫存清空完畢!".equals(ShadowToast.getTextOfLatestToast()) && usage.getText().toString().startsWith("你有"));
		assertEquals("清理暫存檔中 - 0%", lines.get(0));
		assertEquals(0, FilePathHelper.cachedir.listFiles().length);
		assertEquals("你有0KB的暫存檔在記憶卡中", usage.getText().toString());

		// Emptying goes on when the app is closed meanwhile, and still recounts.
		shadowOf(activity).clickMenuItem(R.id.emptycache);
		controller.pause().stop().destroy();
		waitFor(() -> lines.size() == 6 && lines.get(5).startsWith("你有"));
	}

	private int position(ListView list, String key) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey()))
				return i;
		throw new AssertionError(key);
	}

	/** Taps a preference of the settings screen as a user would. */
	private void tapSetting(ActSetting settings, String key) {
		ListView list = settings.getListView();
		shadowOf(list).performItemClick(position(list, key));
		idle();
	}

	private void seekTo(ActSetting settings, String key, int progress) {
		tapSetting(settings, key);
		AlertDialog dialog = (AlertDialog) ((EditTextPreference) settings.findPreference(key)).getDialog();
		((SeekBar) dialog.findViewById(R.id.sb1)).setProgress(progress);
		dialog.dismiss();
		idle();
	}

	/** The reopened dialog starts from the value saved last, and Cancel keeps it. */
	private void reopenAndCancel(ActSetting settings, String key, int saved) {
		tapSetting(settings, key);
		AlertDialog dialog = (AlertDialog) ((EditTextPreference) settings.findPreference(key)).getDialog();
		assertEquals(saved, ((SeekBar) dialog.findViewById(R.id.sb1)).getProgress());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	private void typeSetting(ActSetting settings, String key, String text) {
		tapSetting(settings, key);
		EditTextPreference pref = (EditTextPreference) settings.findPreference(key);
		pref.getEditText().setText(text);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void settingsAreSavedCheckedAndUsedAfterTheRestart() {
		ForumServer.Board b = server.addBoard("d", "設定板", ForumServer.Kind.DIV, "分類");
		b.newThread("", "", "長文", "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十結尾", ForumServer.png(20, 20, java.awt.Color.RED));
		start();
		menu(R.id.config);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("viewer.forum.komica.Setting", intent.getAction());
		assertEquals(ActSetting.class.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ActivityController<ActSetting> settingsController = Robolectric.buildActivity(ActSetting.class, new Intent(intent)).setup();
		ActSetting settings = settingsController.get();

		seekTo(settings, "text size", 20);
		seekTo(settings, "post cut", 50);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tapSetting(settings, "saveOnSD");
		tapSetting(settings, "saveOnSD");
		assertEquals(string(R.string.set_nosd), ShadowToast.getTextOfLatestToast());
		typeSetting(settings, "connectTimeout", "abc");
		typeSetting(settings, "connectTimeout", "1");
		assertEquals("10", ((EditTextPreference) settings.findPreference("connectTimeout")).getText());
		typeSetting(settings, "connectTimeout", "5");
		reopenAndCancel(settings, "text size", 20);
		reopenAndCancel(settings, "post cut", 50);
		tapSetting(settings, "hintagain");
		tapSetting(settings, "boardListSort");
		tapSetting(settings, "themeType");
		tapSetting(settings, "showthumbnail");
		tapSetting(settings, "defaultShowDetail");
		settingsController.pause().stop().destroy();
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(20, prefs.getInt("text sizex", 0));
		assertEquals(50, prefs.getInt("post cutx", 0));
		assertFalse(prefs.getBoolean("saveOnSD", true));
		assertEquals(5000, Setting.connectTimeout);
		assertEquals(0, Setting.hintdisplay);

		int hints = Collections.frequency(dialogMessages(), string(R.string.inf_hint_selectboard));
		shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		start(restart);
		assertEquals(hints + 1, Collections.frequency(dialogMessages(), string(R.string.inf_hint_selectboard)));
		assertEquals(R.style.KomicaReaderLight, (int) shadowOf(activity).callGetThemeResId());
		assertEquals("應用結束後暫存檔將被全數清除", ((TextView) activity.findViewById(R.id.tv_cachedusage)).getText().toString());
		openNewBoard("設定板", server.url("d"));
		assertTrue(loadedRows(R.id.lv_topiclist).get(0).endsWith("結尾"));
		View row = list(R.id.lv_topiclist).getChildAt(0);
		assertEquals(20f * activity.getResources().getDisplayMetrics().scaledDensity, ((TextView) row.findViewById(R.id.tv_content)).getTextSize(), 0.01);
		assertEquals(View.GONE, row.findViewById(R.id.iv_image).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_date).getVisibility());
	}

	@Test
	@Config(qualifiers = "large")
	public void pagedBookmarkLeftBeforeItsPagesCameShowsThemOnReturn() {
		ForumServer.Board b = server.addBoard("d", "書籤板", ForumServer.Kind.DIV, "分類");
		ForumServer.Post t = b.newThread("", "", "長串", "主文", null);
		for (int i = 0; i < 30; i++)
			b.reply(t.no, "", "", "", "回應" + i, null);
		ForumServer.Post other = b.newThread("", "", "短串", "主文", null);
		bookmark(server.url("d") + "pixmicat.php?res=" + t.no, "長串", "書籤板", (2 << 16) | 4);
		bookmark(server.url("d") + "pixmicat.php?res=" + other.no + "&page_num=all", "短串", "書籤板", 0);
		start();
		waitFor(() -> otherPane() instanceof FragBookmark);
		// The second bookmark is opened before the first one's page count has come back.
		for (String title : new String[]{"長串", "短串"}) {
			shadowOf(list(R.id.gv)).performItemClick(rows(R.id.gv).stream().filter(r -> r.startsWith("(書籤板)" + title)).findFirst()
					.map(rows(R.id.gv)::indexOf).get());
			activity.getSupportFragmentManager().executePendingTransactions();
		}
		waitFor(() -> current() instanceof FragViewPost && count(R.id.lv_content) == 1);
		back();
		waitFor(() -> current() instanceof FragViewPostPages && activity.getSupportActionBar().getTabCount() == 2);
	}

	@Test
	public void bookmarksAreListedOpenedAtTheirReplyAndDeleted() {
		ForumServer.Board b = server.addBoard("d", "書籤板", ForumServer.Kind.DIV, "分類");
		ForumServer.Post t = b.newThread("", "", "長串", "主文", null);
		for (int i = 0; i < 30; i++)
			b.reply(t.no, "", "", "", "回應" + i, null);
		start();
		menu(R.id.bookmark);
		assertEquals(Collections.singletonList("你沒有記下任何書籤"), rows(R.id.gv));
		assertFalse(list(R.id.gv).isEnabled());
		back();

		openNewBoard("書籤板", server.url("d"));
		loadedRows(R.id.lv_topiclist);
		clickRow(R.id.lv_topiclist, 0, 0);
		loadedRows(R.id.lv_content);
		list(R.id.lv_content).setSelection(12);
		waitFor(() -> list(R.id.lv_content).getFirstVisiblePosition() == 12);
		menu(R.id.menu_bm);
		assertEquals("書籤已放置，可於首頁的書籤管理中存取", ShadowToast.getTextOfLatestToast());
		back();
		clickRow(R.id.lv_topiclist, 0, R.id.iv_overflow);
		pickFromDialog(1);
		waitFor(() -> activity.getSupportActionBar().getTabCount() == 2);
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
		waitFor(() -> count(R.id.lv_content) == 11);
		list(R.id.lv_content).setSelection(4);
		waitFor(() -> list(R.id.lv_content).getFirstVisiblePosition() == 4);
		list(R.id.lv_content).findViewById(R.id.btn_right).performClick();
		menu(android.R.id.home);
		menu(android.R.id.home);
		waitFor(() -> current() instanceof FragSelectBoard);

		menu(R.id.bookmark);
		String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		String paged = "(書籤板)長串\n" + date + " - 第1頁, 4號回覆", whole = "(書籤板)長串\n" + date + " - 第12號回覆";
		assertEquals(new java.util.HashSet<>(Arrays.asList(paged, whole)), new java.util.HashSet<>(rows(R.id.gv)));
		tap(R.id.gv, rows(R.id.gv).indexOf(whole));
		waitFor(() -> current() instanceof FragViewPost && count(R.id.lv_content) == 31);
		waitFor(() -> list(R.id.lv_content).getFirstVisiblePosition() == 12);
		back();
		tap(R.id.gv, rows(R.id.gv).indexOf(paged));
		waitFor(() -> current() instanceof FragViewPostPages && activity.getSupportActionBar().getTabCount() == 2);
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		waitFor(() -> count(R.id.lv_content) == 11 && list(R.id.lv_content).getFirstVisiblePosition() == 4);
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
		waitFor(() -> count(R.id.lv_content) == 21);
		assertEquals(0, list(R.id.lv_content).getFirstVisiblePosition());
		back();

		longPress(R.id.gv, 0);
		tap(R.id.gv, rows(R.id.gv).indexOf(paged));
		deleteChecked();
		assertEquals(Collections.singletonList(whole), rows(R.id.gv));
	}
}
