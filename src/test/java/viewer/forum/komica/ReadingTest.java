package viewer.forum.komica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import forumstub.ForumServer;
import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9, 10, 12, 15, 19, 20 and 21: reading the forum from the stand-in. */
public class ReadingTest extends AppTestBase {
	/** A board with a thread with an image and a thread with 22 replies over two pages, two of them shown. */
	private ForumServer.Post board(String path, ForumServer.Kind kind) {
		ForumServer.Board b = server.addBoard(path, "板" + path, kind, "分類");
		b.newThread("阿明", "", "有圖", "第一行\n第二行 http://example.org/x", ForumServer.png(40, 30, Color.RED));
		ForumServer.Post t = b.newThread("", "", "多回應", "主文", null);
		for (int i = 0; i < 22; i++)
			b.reply(t.no, "r" + i, "", "", ">>No." + t.no + "\n回應" + i, i == 1 ? ForumServer.png(20, 20, Color.BLUE) : null);
		return t;
	}

	/** Makes that board, starts the app and opens the board's topic list. */
	private ForumServer.Post openBoard(String path, ForumServer.Kind kind) {
		ForumServer.Post t = board(path, kind);
		start();
		openNewBoard("板" + path, server.url(path));
		loadedRows(R.id.lv_topiclist);
		return t;
	}

	private String last(int n) {
		List<String> r = server.requests;
		return String.join(",", r.subList(Math.max(0, r.size() - n), r.size()));
	}

	@Test
	public void topicListsOfTheThreeKinds() {
		for (ForumServer.Kind kind : ForumServer.Kind.values())
			board(kind.name(), kind);
		start();
		for (ForumServer.Kind kind : ForumServer.Kind.values()) {
			openNewBoard("板" + kind, server.url(kind.name()));
			List<String> rows = loadedRows(R.id.lv_topiclist);
			assertTrue(rows.get(0), rows.get(0).matches("\\[22R\\]多回應 - No.\\d+ \\| 主文"));
			assertTrue(rows.get(1), rows.get(1).matches("(?s)\\[附圖\\]\\[0R\\]有圖 - No.\\d+ \\| 第一行\\s*第二行 http://example.or\\S* \\| image"));
			menu(android.R.id.home);
			waitFor(() -> current() instanceof FragSelectBoard);
		}
	}

	@Test
	public void topicPagesRefreshRetryAndErrorRows() {
		ForumServer.Board b = server.addBoard("d", "分頁板", ForumServer.Kind.DIV, "分類");
		for (int i = 1; i <= 7; i++)
			b.newThread("", "", "主題" + i, "內文" + i, null);
		server.addBoard("empty", "空板", ForumServer.Kind.DIV, "分類");
		start();
		openNewBoard("分頁板", server.url("d"));
		assertEquals(5, count(R.id.lv_topiclist));

		list(R.id.lv_topiclist).findViewById(R.id.btn_right).performClick();
		waitFor(() -> count(R.id.lv_topiclist) == 2);
		assertTrue(shownRows(R.id.lv_topiclist).get(0).startsWith("[0R]主題2"));

		activity.getSupportActionBar().setSelectedNavigationItem(0);
		waitFor(() -> count(R.id.lv_topiclist) == 5);
		menu(R.id.menu_refresh);
		waitFor(() -> server.requests.size() == 5);
		assertEquals("GET /d/index.htm 200,GET /d/1.htm 200,GET /d/index.htm 304,GET /d/index.htm 304", last(4));

		activity.getSupportActionBar().setSelectedNavigationItem(3);
		waitFor(() -> rows(R.id.lv_topiclist).contains(string(R.string.err_connection)));
		assertEquals("GET /d/3.htm 404,GET /d/pixmicat.php?page_num=3 404", last(2));

		menu(android.R.id.home);
		openNewBoard("空板", server.url("empty"));
		assertEquals(string(R.string.err_parsing), rows(R.id.lv_topiclist).get(0));
	}

	@Test
	public void rowMenuOpensWholeOrPagedAndTheBoardCanBeAddedHome() {
		ForumServer.Post t = openBoard("d", ForumServer.Kind.DIV);
		clickRow(R.id.lv_topiclist, 0, R.id.iv_overflow);
		pickFromDialog(1);
		waitFor(() -> activity.getSupportActionBar().getTabCount() == 2);
		assertTrue(current() instanceof FragViewPostPages);
		assertEquals(21, count(R.id.lv_content));
		assertTrue(server.requests.contains("GET /d/pixmicat.php?res=" + t.no + "&page_num=0 200"));
		back();
		waitFor(() -> current() instanceof FragTopicList);

		loadedRows(R.id.lv_topiclist);
		clickRow(R.id.lv_topiclist, 0, R.id.iv_overflow);
		pickFromDialog(0);
		waitFor(() -> current() instanceof FragViewPost);
		assertEquals(23, count(R.id.lv_content));
		back();
		waitFor(() -> current() instanceof FragTopicList);

		menu(R.id.menu_addtohp);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("我的板");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(string(R.string.inf_addboard), ShadowToast.getTextOfLatestToast());
		menu(android.R.id.home);
		waitFor(() -> rows(R.id.elv_boardlist).contains("我的板"));
	}

	@Test
	public void threadShowsRepliesQuotesLinksAndRetriesOnce() {
		ForumServer.Post t = board("d", ForumServer.Kind.DIV);
		ForumServer.Post gone = server.boards.get("d").newThread("", "", "將刪除", "x", null);
		start();
		openNewBoard("板d", server.url("d"));
		loadedRows(R.id.lv_topiclist);
		clickRow(R.id.lv_topiclist, 1, 0);
		List<String> rows = loadedRows(R.id.lv_content);
		assertEquals(23, count(R.id.lv_content));
		assertTrue(rows.get(0).startsWith("多回應 - No." + t.no + " | 主文"));
		assertTrue(rows.get(2), rows.get(2).matches("(?s)\\[附圖\\]無標題 - No.\\d+ \\| >>No." + t.no + "\\s*回應1 \\| image"));
		TextView date = (TextView) list(R.id.lv_content).getChildAt(1).findViewById(R.id.tv_date);
		assertTrue(date.getText().toString(), date.getText().toString().matches("on \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d by r0\\(ID:\\w+\\)"));

		TextView content = (TextView) list(R.id.lv_content).getChildAt(1).findViewById(R.id.tv_content);
		((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
		idle();
		assertEquals("主文", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		menu(android.R.id.home);
		waitFor(() -> current() instanceof FragTopicList);
		loadedRows(R.id.lv_topiclist);
		clickRow(R.id.lv_topiclist, 2, 0);
		loadedRows(R.id.lv_content);
		content = (TextView) list(R.id.lv_content).getChildAt(0).findViewById(R.id.tv_content);
		((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith("http://example.or"));

		menu(R.id.menu_refresh);
		waitFor(() -> last(1).endsWith(" 304"));
		loadedRows(R.id.lv_content);

		menu(android.R.id.home);
		server.boards.get("d").threads.remove(gone);
		loadedRows(R.id.lv_topiclist);
		clickRow(R.id.lv_topiclist, 0, 0);
		waitFor(() -> rows(R.id.lv_content).contains(string(R.string.err_connection)));
		assertEquals("GET /d/pixmicat.php?res=" + gone.no + "&page_num=all 404,GET /d/index.php?res=" + gone.no + "&page_num=all 404", last(2));
	}

	@Test
	public void imagesAtHttpsAddressesAreNotPutUnderTheBoard() {
		ForumServer.Board b = server.addBoard("d", "加密圖板", ForumServer.Kind.DIV, "分類");
		b.images = "https://127.0.0.1:" + server.port() + "/d/";
		ForumServer.Post t = b.newThread("", "", "有圖", "主文", ForumServer.png(20, 20, Color.RED));
		start();
		openNewBoard("加密圖板", server.url("d"));
		loadedRows(R.id.lv_topiclist);
		clickRow(R.id.lv_topiclist, 0, 0);
		loadedRows(R.id.lv_content);
		clickRow(R.id.lv_content, 0, 0);
		assertEquals(b.images + "src/" + t.no + ".png", image().getUrl());
		assertTrue(server.requests.toString(), server.requests.stream().noneMatch(r -> r.contains("https:")));
	}

	@Test
	public void twoThreadsParsedAtOnceEachGetTheirOwn() throws Exception {
		ForumServer.Post t = board("d", ForumServer.Kind.DIV);
		start();
		List<Object> first = new java.util.ArrayList<>(), second = new java.util.ArrayList<>();
		String manyReplies = page(server.url("d") + "pixmicat.php?res=" + t.no + "&page_num=all");
		String noReplies = page(server.url("d") + "pixmicat.php?res=" + (t.no - 1) + "&page_num=all");
		PageParser.PostParser(new Msger((code, data) -> first.add(data)), manyReplies);
		PageParser.PostParser(new Msger((code, data) -> second.add(data)), noReplies);
		waitFor(() -> first.size() == 1 && second.size() == 1);
		assertEquals(23, ((DataPost) first.get(0)).threadid.length);
		assertEquals(1, ((DataPost) second.get(0)).threadid.length);
	}

	private static String page(String url) throws java.io.IOException {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	@Test
	public void pagedThreadHasOneTabPerPage() {
		ForumServer.Post t = openBoard("c", ForumServer.Kind.TWOCAT);
		clickRow(R.id.lv_topiclist, 0, 0);
		waitFor(() -> activity.getSupportActionBar().getTabCount() == 2);
		assertEquals(21, count(R.id.lv_content));
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
		waitFor(() -> server.requests.contains("GET /c/?res=" + t.no + "&page=1 200"));
		List<String> page1 = loadedRows(R.id.lv_content);
		assertEquals(3, count(R.id.lv_content));
		assertTrue(page1.get(1).endsWith("回應20"));

		menu(android.R.id.home);
		waitFor(() -> current() instanceof FragTopicList);
		loadedRows(R.id.lv_topiclist);
		clickRow(R.id.lv_topiclist, 1, 0);
		waitFor(() -> activity.getSupportActionBar().getTabCount() == 1);
		assertEquals(1, count(R.id.lv_content));
	}

	/** Long-presses a row of the all-boards index and confirms adding it; gives the toast shown. */
	private String addFromIndex(int position) {
		longPress(R.id.elv, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void allBoardsIndexOpensAddsAndRefuses2cat() {
		server.addBoard("a", "甲板", ForumServer.Kind.DIV, "綜合").newThread("", "", "甲主題", "甲", null);
		server.addBoard("b", "乙板", ForumServer.Kind.DIV, "綜合");
		server.addBoard("twocat", "貓板", ForumServer.Kind.TWOCAT, "二次元");
		server.addBoard("moved", "新甲板", ForumServer.Kind.DIV, "搬家").newThread("", "", "新主題", "新", null);
		server.boards.get("b").address = "http://2cat.or.tl/~b/";
		server.redirects.put("甲板", server.url("moved"));
		start();
		waitFor(() -> dialogMessages().toString().contains("-甲板"));
		menu(R.id.k2);
		ExpandableListView elv = (ExpandableListView) activity.findViewById(R.id.elv);
		waitFor(() -> elv.getExpandableListAdapter() != null);
		ExpandableListAdapter index = elv.getExpandableListAdapter();
		assertEquals(Arrays.asList("綜合", "二次元", "搬家"), Arrays.asList(index.getGroup(0), index.getGroup(1), index.getGroup(2)));
		assertEquals(Arrays.asList("甲板", "乙板"), Arrays.asList(index.getChild(0, 0), index.getChild(0, 1)));

		elv.expandGroup(1);
		waitFor(() -> elv.getChildCount() == 4);
		assertEquals(string(R.string.inf_2cat_cannotadd), addFromIndex(2));

		elv.expandGroup(0);
		waitFor(() -> elv.getChildCount() == 6);
		assertEquals(string(R.string.inf_addboard), addFromIndex(1));

		shadowOf(elv).performItemClick(2);
		waitFor(() -> current() instanceof FragTopicList && server.requests.contains("GET /b/?page=0 200"));
		back();
		shadowOf(elv).performItemClick(1);
		waitFor(() -> current() instanceof FragTopicList && server.requests.contains("GET /moved/index.htm 200"));
		assertEquals(1, loadedRows(R.id.lv_topiclist).size());
		back();
		back();
		waitFor(() -> rows(R.id.elv_boardlist).contains("甲板"));
	}

	@Test
	public void specialListFromTheListHostReplacesTheLocalOne() {
		server.addBoard("a", "甲板", ForumServer.Kind.DIV, "綜合").newThread("", "", "甲主題", "甲", null);
		server.subboards.put(server.url("dir"), Collections.singletonMap("子板甲", server.url("a")));
		start();
		waitFor(() -> dialogMessages().toString().contains("新子板:\n-" + server.url("dir")));
		openNewBoard("目錄", server.url("dir"));
		assertEquals(Arrays.asList(string(R.string.inf_notboard), "子板甲"), rows(R.id.lv_topiclist));
		tap(R.id.lv_topiclist, 1);
		assertEquals(1, loadedRows(R.id.lv_topiclist).size());
		assertEquals(string(R.string.inf_plzaddtohomepage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void localListWithoutTheListHostAndAnUnreadableCachedList() {
		start();
		// The list from the list host is parsed and cached.
		waitFor(() -> dialogMessages().toString().contains("新討論板轉向"));
		controller.pause().stop().destroy();
		CacheManager.writeNewCache("http://listhost.example/p/blog-page.html", "<html>壞</html>".getBytes(), 0, "x");
		java.lang.System.setProperty("http.proxyPort", "1");
		int toasts = ShadowToast.shownToastCount();
		controller = org.robolectric.Robolectric.buildActivity(AppEntry.class).setup();
		activity = controller.get();
		// Both the cached list and, with the list host unreachable, its offline copy fail to parse.
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		assertEquals(string(R.string.err_no_special_list), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		CacheManager.deleteCache("http://listhost.example/p/blog-page.html", null);
		start();
		openNewBoard("目錄", "http://2cat.or.tl/~kirur/");
		assertEquals(Arrays.asList(string(R.string.inf_notboard), "orz", "img2"), rows(R.id.lv_topiclist));
	}

	@Test
	public void cacheAnswersUnchangedPagesAndGoesOffline() {
		openBoard("d", ForumServer.Kind.DIV);
		List<String> first = loadedRows(R.id.lv_topiclist);
		Object[] stored = CacheManager.getLastUpdate(server.url("d") + "index.htm");
		assertTrue(((String) stored[1]).matches("\"\\w+\""));
		assertTrue((Long) stored[0] > 0);

		int imageRequests = Collections.frequency(server.requests, "GET /d/thumb/1s.png 200");
		menu(R.id.menu_refresh);
		waitFor(() -> "沒有新留言，將使用暫存資料".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(first, loadedRows(R.id.lv_topiclist));
		assertTrue(server.requests.contains("GET /d/index.htm 304"));
		assertEquals(imageRequests, Collections.frequency(server.requests, "GET /d/thumb/1s.png 200"));

		server.stop();
		menu(R.id.menu_refresh);
		waitFor(() -> string(R.string.inf_offlinemode).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(first, loadedRows(R.id.lv_topiclist));
	}
}
