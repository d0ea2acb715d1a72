package viewer.forum.komica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import forumstub.ForumServer;
import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 13, 14, 16 and 17: writing to the forum and looking closer at a reply. */
public class WritingTest extends AppTestBase {
	private ForumServer.Board board;
	private ForumServer.Post thread;

	/** A DIV board whose post form names its own fields, with one thread and two replies. */
	private void openThread(int replyImageWidth) {
		board = server.addBoard("d", "寫作板", ForumServer.Kind.DIV, "分類", "nmFld", "mlFld", "sbFld", "cmFld");
		thread = board.newThread("樓主", "", "討論", "第一行\n第二行", null);
		board.reply(thread.no, "甲", "", "", "有圖的回應", ForumServer.png(replyImageWidth, 40, Color.GREEN));
		board.find(thread.no + 1).pushPosts.add("乙: 推一下");
		board.reply(thread.no, "丙", "", "", "沒圖", null);
		start();
		openNewBoard("寫作板", server.url("d"));
		loadedRows(R.id.lv_topiclist);
		clickRow(R.id.lv_topiclist, 0, 0);
		loadedRows(R.id.lv_content);
	}

	private void fill(String name, String email, String title, String content) {
		((EditText) activity.findViewById(R.id.txt_name)).setText(name);
		((EditText) activity.findViewById(R.id.txt_email)).setText(email);
		((EditText) activity.findViewById(R.id.txt_title)).setText(title);
		((EditText) activity.findViewById(R.id.txt_content)).setText(content);
	}

	@Test
	public void newThreadWithAnImageIsPostedUnderTheBoardsOwnFieldNames() throws Exception {
		openThread(30);
		back();
		waitFor(() -> current() instanceof FragTopicList);
		menu(R.id.menu_newpost);
		assertTrue(current() instanceof FragNewPost);
		fill("小明", "a@b.c", "新主題", "新內文");
		byte[] image = ForumServer.png(60, 20, Color.YELLOW);
		File file = new File(activity.getCacheDir(), "pick.png");
		Files.write(file.toPath(), image);
		activity.findViewById(R.id.btn_add).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.intent.action.GET_CONTENT", pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(Uri.fromFile(file).toString(), ((TextView) activity.findViewById(R.id.tv_attimg)).getText().toString());

		menu(R.id.menu_send);
		waitFor(() -> current() instanceof FragTopicList);
		assertEquals(string(R.string.inf_postsent), ShadowToast.getTextOfLatestToast());
		ForumServer.Post posted = board.threads.get(0);
		assertEquals("小明 a@b.c 新主題 新內文", posted.name + " " + posted.email + " " + posted.title + " " + posted.content);
		assertArrayEquals(image, posted.image);
		menu(R.id.menu_refresh);
		waitFor(() -> loadedRows(R.id.lv_topiclist).get(0).startsWith("[附圖][0R]新主題 - No." + posted.no));

		server.stop();
		menu(R.id.menu_newpost);
		fill("", "", "", "送不出去");
		menu(R.id.menu_send);
		waitFor(() -> string(R.string.inf_sendpostfail).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(current() instanceof FragNewPost);
	}

	@Test
	public void replyCarriesTheThreadNumberAndShowsAfterRefresh() {
		openThread(30);
		menu(R.id.menu_reply);
		fill("回覆者", "", "回應標題", "我的回應");
		menu(R.id.menu_send);
		waitFor(() -> current() instanceof FragViewPost);
		ForumServer.Post reply = thread.replies.get(2);
		assertEquals("回覆者 回應標題 我的回應", reply.name + " " + reply.title + " " + reply.content);
		menu(R.id.menu_refresh);
		waitFor(() -> count(R.id.lv_content) == 4);
	}

	@Test
	@Config(qualifiers = "large")
	public void rotationWithAReplyFormBesideABookmarkedThreadKeepsTheThread() {
		board = server.addBoard("d", "寫作板", ForumServer.Kind.DIV, "分類");
		thread = board.newThread("樓主", "", "討論", "主文", null);
		bookmark(server.url("d") + "pixmicat.php?res=" + thread.no + "&page_num=all", "討論", "寫作板", 0);
		start();
		waitFor(() -> otherPane() instanceof FragBookmark);
		tap(R.id.gv, 0);
		waitFor(() -> current() instanceof FragViewPost);
		loadedRows(R.id.lv_content);
		menu(R.id.menu_reply);
		assertTrue(otherPane() instanceof FragNewPost);
		controller.recreate();
		activity = controller.get();
		waitFor(() -> current() instanceof FragViewPost && count(R.id.lv_content) == 1);
	}

	@Test
	public void replyMenuSharesQuotesAndSelects() {
		openThread(30);
		clickRow(R.id.lv_content, 0, R.id.iv_overflow);
		pickFromDialog(0);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(server.url("d") + "pixmicat.php?res=" + thread.no + "&page_num=all", share.getStringExtra(Intent.EXTRA_TEXT));
		clickRow(R.id.lv_content, 0, R.id.iv_overflow);
		pickFromDialog(1);
		share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("第一行 \n第二行", share.getStringExtra(Intent.EXTRA_TEXT));

		clickRow(R.id.lv_content, 0, R.id.iv_overflow);
		pickFromDialog(4);
		assertEquals("第一行 \n第二行", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());

		clickRow(R.id.lv_content, 2, R.id.iv_overflow);
		pickFromDialog(2);
		assertEquals(">No." + (thread.no + 2), ((EditText) activity.findViewById(R.id.txt_content)).getText().toString());
		back();
		loadedRows(R.id.lv_content);
		clickRow(R.id.lv_content, 0, R.id.iv_overflow);
		pickFromDialog(3);
		assertEquals(">第一行 \n>第二行", ((EditText) activity.findViewById(R.id.txt_content)).getText().toString());
	}

	@Test
	public void viewMoreShowsTheImageSharesSearchesAndSaves() throws Exception {
		openThread(30);
		clickRow(R.id.lv_content, 1, 0);
		assertTrue(current() instanceof FragViewMore);
		waitFor(() -> image().getChildCount() == 1 && !(image().getChildAt(0) instanceof TextView));
		String url = server.url("d") + "src/" + (thread.no + 1) + ".png";
		assertEquals(url, image().getUrl());

		activity.findViewById(R.id.viewMorePush).performClick();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentlayout).getChildFragmentManager()
				.findFragmentByTag("viewImg").isHidden());
		activity.findViewById(R.id.viewMoreImg).performClick();
		idle();
		assertTrue(current().getChildFragmentManager().findFragmentByTag("viewPush").isHidden());
		android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("viewMoreBarPos", false).commit();
		Setting.refreshSetting();
		back();
		loadedRows(R.id.lv_content);
		clickRow(R.id.lv_content, 1, 0);
		assertEquals(View.GONE, activity.findViewById(R.id.menubar).getVisibility());
		menu(R.id.menu_viewPush);
		assertTrue(current().getChildFragmentManager().findFragmentByTag("viewImg").isHidden());
		menu(R.id.menu_viewImg);
		assertTrue(current().getChildFragmentManager().findFragmentByTag("viewPush").isHidden());
		waitFor(() -> image().getChildCount() == 1 && !(image().getChildAt(0) instanceof TextView));

		activity.findViewById(R.id.savebtn).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("圖片成功被儲存於："));
		File saved = new File(FilePathHelper.savedir, Integer.toHexString(url.hashCode()) + ".png");
		assertArrayEquals(board.find(thread.no + 1).image, Files.readAllBytes(saved.toPath()));
		menu(R.id.menu_share);
		pickFromDialog(0);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.menu_share);
		pickFromDialog(1);
		share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(board.find(thread.no + 1).image, Files.readAllBytes(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
		menu(R.id.menu_share);
		pickFromDialog(2);
		share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("乙: 推一下", share.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.menu_searchByImg);
		pickFromDialog(1);
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getResources().getStringArray(R.array.item_searchImgUrl)[1] + url, search.getDataString());
		Setting.saveOnSD = false;
		activity.findViewById(R.id.savebtn).performClick();
		assertEquals("你的手機上必須裝有記憶卡才能轉存圖片!", ShadowToast.getTextOfLatestToast());
	}

	/** Opens a reply's push-post panel and sends a push post. */
	private void sendPushPost(int row, String content) {
		clickRow(R.id.lv_content, row, 0);
		activity.findViewById(R.id.viewMorePush).performClick();
		activity.findViewById(R.id.addpp_link).performClick();
		((EditText) activity.findViewById(R.id.et_content)).setText(content);
		activity.findViewById(R.id.btn_submit).performClick();
	}

	@Test
	public void pushPostOnA2nyanBoardGoesAsAQuery() {
		board = server.addBoard("c", "貓板", ForumServer.Kind.TWOCAT, "分類");
		thread = board.newThread("", "", "貓", "喵", ForumServer.png(30, 30, Color.GRAY));
		start();
		openNewBoard("貓板", "http://2nyan.org/c/");
		loadedRows(R.id.lv_topiclist);
		clickRow(R.id.lv_topiclist, 0, 0);
		loadedRows(R.id.lv_content);
		sendPushPost(0, "推");
		waitFor(() -> string(R.string.inf_postsent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[無名氏: 推]", thread.pushPosts.toString());
		back();
		menu(R.id.menu_refresh);
		waitFor(() -> loadedRows(R.id.lv_content).get(0).startsWith("[附圖][1推]貓"));
	}

	@Test
	public void tooLargeImageIsRefused() {
		openThread(5000);
		clickRow(R.id.lv_content, 1, 0);
		waitFor(() -> image().getChildAt(0) instanceof TextView);
		assertTrue(((TextView) image().getChildAt(0)).getText().toString().contains("圖片過大,無法處理"));
	}

	@Test
	public void pushPostCountsRefusesEmptySendsAndFails() {
		openThread(30);
		clickRow(R.id.lv_content, 1, 0);
		activity.findViewById(R.id.viewMorePush).performClick();
		idle();
		assertEquals("乙: 推一下", ((TextView) activity.findViewById(R.id.txt_pushpost)).getText().toString());
		activity.findViewById(R.id.addpp_link).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_pp).getVisibility());
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals(string(R.string.inf_contentplz), ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.et_name)).setText("丁");
		((EditText) activity.findViewById(R.id.et_content)).setText("好圖");
		assertEquals("還可輸入48字", ((TextView) activity.findViewById(R.id.txt_leftWord)).getText().toString());
		activity.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> string(R.string.inf_postsent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((EditText) activity.findViewById(R.id.et_content)).getText().toString());
		assertEquals("[乙: 推一下, 丁: 好圖]", board.find(thread.no + 1).pushPosts.toString());

		back();
		menu(R.id.menu_refresh);
		waitFor(() -> loadedRows(R.id.lv_content).get(1).startsWith("[附圖][2推]無標題"));

		server.stop();
		sendPushPost(1, "送不出");
		waitFor(() -> string(R.string.inf_sendpostfail).equals(ShadowToast.getTextOfLatestToast()));
	}
}
