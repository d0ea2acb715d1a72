/*
 * Shows one thread's replies in a ListView. It starts a download through Downloader and gets
 * status codes back on the Msger handler in doMsg. Raw bytes go to PageParser, and the resulting
 * DataPost is bound as a ContentList. Until that happens, the same list shows one-line status
 * messages through a plain ArrayAdapter. Tapping a reply opens FragViewMore, and a reply's menu
 * opens a dialog to quote, copy or share it. The footer handles back, reload and bookmark. The
 * DataPost is written back into the fragment arguments on save, so a recreated view skips the
 * download.
 */
package viewer.forum.komica;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 用來顯示一對話串的Fragment。
 * 在此Fragment上可以取得回應的檔案網址、圖片點選、標題、選單點選。
 */
public class FragViewPost extends Fragment implements Msger.MsgerCallBack,
		AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener,
		ContentList.OnItemClickListener, FooterControl.OnButtonClickListener {

	/**
	 * Rewritten by every onScroll call with the first visible position; placeBookmark saves it.
	 */
	private int currentReply = 0; // 以List的第一個值為當前的回應編號
	private int jmponload = 0; // 進入此對話串的時候，跳到此回應編號。
	private ListView lv;
	private FooterControl footer;
	private ContentList cl;
	private DataPost dc;
	private String url;
	private String topictitle;
	/**
	 * Referer sent with the download and passed on to FragViewMore; it equals url except for one
	 * host, where the query part is cut off.
	 */
	private String refer; // Referer
	/**
	 * Copied from the DataPost by extractDataContainer and indexed by reply position, like
	 * threadid and pushPost.
	 */
	private String[] imgUrl;
	private String[] threadid;
	private String boardurl; // 只有版面的網址
	private String boardname; // 看板名
	private boolean isReady = false; // 當頁面完成載入後true
	/**
	 * Set on the first code-44 retry, so a second 44 is handled as a connection failure.
	 */
	private boolean isRetry = false; // 自動重試
	/**
	 * True when url has no "index.php"; while false, taps on replies without an image are ignored.
	 */
	private boolean canPP = false;
	private String[] pushPost;
	/**
	 * Receives every download and parse result; Msger forwards each one to doMsg.
	 */
	private Msger ct_handler = new Msger(this);
	private PostData.FieldName field;
	private ActionBar ab;
	private ArrayAdapter<String> sysMsg;
	private DialogMenu askAction;
	private int clickedId = 0; // 被長按點選的ID

	/**
	 * The bundle must hold "url" containing a '/'; "boardname", "jumpto", "topictitle" and a
	 * serialized "datacontainer" are optional.
	 */
	public static Fragment newInstance(Bundle argument) {
		Fragment frag = new FragViewPost();
		frag.setArguments(argument);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle b) {

		View v = inflater.inflate(R.layout.postviewer, null);
		this.setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
		inflater.inflate(R.menu.viewpost_menu, m);

	}

	/**
	 * 當建立後，開始下載目標頁面的資料，並進行初始化。 若有序列化物件傳入，則直接套用。
	 */
	@Override
	public void onViewCreated(View v, Bundle b) {
		super.onViewCreated(v, b);
		Bundle arg = this.getArguments();
		System.out.println("OnViewCreated");
		// 取得所有的參數寫入變數
		lv = (ListView) v.findViewById(R.id.lv_content);
		lv.setOnScrollListener(this);
		lv.setOnItemLongClickListener(this);
		footer = new FooterControl(this.getActivity(), this);
		// The footer is added before any adapter is set, and its buttons report to onClick.
		lv.addFooterView(footer.getView());
		// 建立長按叫出的選單
		askAction = new DialogMenu(R.array.item_viewpost, this.getActivity());
		askAction.setListClickListener(menuHandler);
		// 傳入空的ArrayList即可
		sysMsg = new ArrayAdapter<String>(this.getActivity(),
				android.R.layout.simple_list_item_1, new ArrayList<String>());
		// 提示框
		displayHint();
		// 取得傳遞過來的參數
		url = arg.getString("url");
		// Everything before the last '/', so a url ending in /board/pixmicat.php?res=1 gives the
		// part ending in /board.
		boardurl = url.substring(0, url.lastIndexOf('/'));
		boardname = arg.getString("boardname");
		// getInt yields 0 when the key is absent, so the list then opens at the top.
		jmponload = arg.getInt("jumpto");
		topictitle = arg.getString("topictitle");
		if (arg.containsKey("datacontainer"))
			dc = (DataPost) arg.getSerializable("datacontainer");
		// ActionBar相關
		ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
		// After the title is set, a restored DataPost goes straight to status 3, whose null
		// attachment is unused because dc is already set; otherwise a fresh download starts.
		ab.setTitle(topictitle);
		// 若資料是空的，啟動下載程序
		if (dc != null)
			doMsg(PageParser.PARSER_DONE, null);
		else
			newDownload();
	}

	/** 開始下載 */
	private void newDownload() {
		// The status adapter replaces any content adapter while the download runs.
		displayMsg(this.getString(R.string.ifo_downloading));
		if (dc != null) { // 如果dc有東西（重新下載），回收記憶體
			dc.recycleBitmap();
			dc = null;
		}
		// Hidden until status 3 shows the footer again.
		footer.setVisible(false);
		refer = null;
		// For this host the Referer is the url up to '?', so such a url must contain '?'.
		if (url.contains("2nyan.org"))
			refer = url.substring(0, url.indexOf('?'));
		else
			refer = url;
		Downloader.startDownload(ct_handler, url, refer);

	}

	/** 顯示狀態提示訊息，綁定到ArrayAdapter上 */
	private void displayMsg(String... content) {
		// Sets the status adapter every time, so shown content stays replaced until status 3 sets
		// cl again.
		lv.setAdapter(sysMsg);
		sysMsg.clear();
		for (String s : content)
			sysMsg.add(s);
	}

	/**
	 * Must run after dc is assigned, as status 3 does.
	 */
	private void extractDataContainer() {
		imgUrl = dc.attImgUrl;
		pushPost = dc.pushPost;
		threadid = dc.threadid;
		field = dc.fieldname;
	}

	/**
	 * 將目前第一個顯示的回應編號存入到書籤中
	 */
	private void placeBookmark() {
		int cr = currentReply;
		String url = this.url;
		// With page tabs present, the part after the last '&' is cut from the url and the tab
		// index is packed above 16 bits: reply 12 on tab position 1 stores 12 + 2*65536 = 131084.
		// Any tab gives a value of at least 65536, while a plain thread stores the bare reply
		// index.
		if (ab.getTabCount() != 0) {
			ActionBar.Tab tab = ab.getSelectedTab();
			url = url.substring(0, url.lastIndexOf('&'));
			cr += ((tab.getPosition() + 1) * 65536);
		}
		DBManager.Bookmarks.addBookmark(url, topictitle, boardname, cr);
		Toast.makeText(this.getActivity(), "書籤已放置，可於首頁的書籤管理中存取", Toast.LENGTH_SHORT)
				.show();
	}

	private void displayHint() {
		// The hint dialog appears only while bit 4 of Setting.hintdisplay is zero; writeHintStatus
		// then gets that same bit.
		if ((Setting.hintdisplay & 4) == 0) {
			new AlertDialog.Builder(getActivity()).setMessage(
					R.string.inf_hint_viewpost).show();
			Setting.writeHintStatus(4);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle ss) {
		super.onSaveInstanceState(ss);
		if (dc != null) {
			// The container goes into the arguments bundle, not outState, because the
			// FragmentManager keeps arguments and onViewCreated reads "datacontainer" from them.
			Bundle b = this.getArguments();
			b.putSerializable("datacontainer", dc);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (dc != null)
			dc.recycleBitmap();
		// In dual-screen mode, the "ViewMore" and "Reply" fragments in the other pane are removed
		// with this view, each in its own transaction; not when the activity itself is destroyed,
		// as on rotation, which keeps them for the new one.
		if (AppEntry.isDualScreen && !getFragmentManager().isDestroyed()) {
			Fragment frag = this.getFragmentManager().findFragmentByTag(
					"ViewMore");
			if (frag != null)
				this.getFragmentManager().beginTransaction().remove(frag)
						.commit();
			frag = this.getFragmentManager().findFragmentByTag("Reply");
			if (frag != null)
				this.getFragmentManager().beginTransaction().remove(frag)
						.commit();
		}
	}

	@Override
	public void doMsg(int StatusCode, Object Attachment) {
		// Results can arrive after the fragment has left its activity; every code is then dropped.
		if (this.getActivity() != null)
			switch (StatusCode) {
			case Downloader.DOWNLOAD_DOWNLOADED: // 執行分析
				this.displayMsg("分析網頁資料中，請稍候...");
				// Attachment must be the downloaded byte[]; it is decoded with the platform
				// default charset before parsing.
				PageParser.PostParser(ct_handler, new String(
						(byte[]) Attachment));
				break;
			case Downloader.DOWNLOAD_NOTCHANGED: // 回應中沒有新訊息
				// Only a toast; the list keeps whatever it shows.
				Toast.makeText(this.getActivity(), "沒有新留言，將使用暫存資料",
						Toast.LENGTH_LONG).show();
				break;
			case PageParser.PARSER_DONE: // 開啟文章內容
				// An existing dc wins over the attachment, which is why onViewCreated may pass
				// null.
				dc = (dc != null) ? dc : (DataPost) Attachment;
				dc.url = boardurl;
				canPP = !(url.contains("index.php"));
				extractDataContainer();
				if (this.getActivity() != null) {
					cl = new ContentList(this.getActivity(), dc);
					cl.setOnItemClickListener(this);
					lv.setAdapter(cl);
					// isReady gates the reply menu item and reply taps.
					isReady = true;
					// Runs after the adapter is set, so the row jmponload can exist.
					lv.setSelectionFromTop(jmponload, 0);
					footer.setVisible(true);
				}
				break;
			case PageParser.PARSER_EXCEPTION: // 分析頁面出現問題
				Toast.makeText(this.getActivity(), R.string.err_parsing,
						Toast.LENGTH_SHORT).show();
				this.displayMsg(this.getString(R.string.err_parsing),
						(String) Attachment);
				break;
			case Downloader.DOWNLOAD_NOTFOUND: // 當顯示為Referer Error時，用一次moeboard.php試試
				if (!isRetry) {
					isRetry = true;
					// The order matters: a pixmicat.php url becomes index.php, and an index.php
					// url becomes moeboard.php. Swapped, pixmicat.php would end up as
					// moeboard.php.
					url = url.replace("index.php", "moeboard.php");
					url = url.replace("pixmicat.php", "index.php");
					newDownload();
				} else {
					// A second 44 reuses the failure branch, so its attachment must be a String
					// too.
					doMsg(Downloader.DOWNLOAD_EXCEPTION, Attachment);
				}
				break;
			case Downloader.DOWNLOAD_EXCEPTION: // 連線失敗
				Toast.makeText(this.getActivity(), R.string.err_connection,
						Toast.LENGTH_SHORT).show();
				// The Attachment text becomes the second status row.
				this.displayMsg(this.getString(R.string.err_connection),
						(String) Attachment);
				break;
			}

	}

	/** 監聽器 - 底部按鈕 */
	@Override
	public void onClick(int btnID) {
		// Left pops the back stack, middle reloads and recycles the current bitmaps, right places
		// a bookmark.
		switch (btnID) {
		case R.id.btn_left:
			getFragmentManager().popBackStack();
			break;
		case R.id.btn_middle:
			newDownload();
			break;
		case R.id.btn_right: // BookMark
			placeBookmark();
			break;
		default:
			break;
		}
	}

	/** 開啟回應分頁 */
	private void openReplyFrag(String content) {
		// threadid[0] is read, so the DataPost must be loaded. Dual-screen mode puts the reply
		// form in the second pane without a back-stack entry, and single-pane mode replaces the
		// main pane so Back returns here.
		FragmentTransaction ft = this.getFragmentManager().beginTransaction();
		ft.replace(
				(AppEntry.isDualScreen) ? R.id.fragmentlayout2
						: R.id.fragmentlayout,
				FragNewPost.newInstance(url, threadid[0], field, content),
				"Reply");
		if (!AppEntry.isDualScreen)
			ft.addToBackStack(null);
		ft.commit();
	}

	/** 選單鍵 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_refresh:
			onClick(R.id.btn_middle);
			break;
		case R.id.menu_bm:
			onClick(R.id.btn_right);
			break;
		case R.id.menu_reply:
			// Ignored until the thread is loaded; unknown items return false so other handlers may
			// take them.
			if (isReady)
				openReplyFrag(null);
			break;
		default:
			return false;
		}
		return true;
	}

	/** 監聽器 - 圖片內容點選 */
	@Override
	public void onItemClick(int id) {
		// Ignored until loaded, and when canPP is false a reply without an image is ignored too.
		if (!isReady || (!canPP && imgUrl[id] == null))
			return;
		String bigimgurl = null;
		// Shortened urls are relative and get boardurl in front; full urls pass through unchanged.
		if (imgUrl[id] != null)
			if (dc.isUrlShorten)
				bigimgurl = boardurl + imgUrl[id];
			else
				bigimgurl = imgUrl[id];
		String pp = null;
		// Without pushPost data the value stays null in the bundle.
		if (pushPost != null)
			pp = pushPost[id];
		Bundle i = new Bundle();
		i.putString("viewer.forum.komica.imgUrl", bigimgurl);
		i.putString("viewer.forum.komica.pushPost", pp);
		i.putBoolean("viewer.forum.komica.canPP", canPP);
		i.putString("viewer.forum.komica.replyNo", threadid[id]);
		i.putString("viewer.forum.komica.referer", refer);

		// Always the main pane with a back-stack entry, even in dual-screen mode.
		FragmentTransaction ft = this.getFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.replace(R.id.fragmentlayout, FragViewMore.newInstance(i));
		ft.commit();
	}

	/** 監聽器 - 長按點選 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true consumes the long press, so no normal click follows it.
		return true;
	}

	/** 監聽器 - 滑動 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		currentReply = firstVisibleItem;
	}

	/** 監聽器 - 滑動狀態改變 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * 選單功能
	 */
	private AdapterView.OnItemClickListener menuHandler = new AdapterView.OnItemClickListener() {

		// which indexes R.array.item_viewpost: 0 shares the thread url, 1 shares the reply text, 2
		// quotes the reply number, 3 quotes the text, 4 shows the text in an editable dialog.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int which,
				long id) {
			if (which == 2) // 回應本串
				openReplyFrag(">No." + threadid[clickedId]);
			else if (which == 3 || which == 4) { // 回應此文及全選此文
				String content = dc.content.getContent(clickedId).toString();
				if (which != 4) { // 回應此文
					// Each line gets a '>' in front, so "a\nb" becomes ">a\n>b".
					content = ">" + content.replace("\n", "\n>");
					openReplyFrag(content);
				} else { // 全選
					EditText copyText = new EditText(
							FragViewPost.this.getActivity());
					copyText.setText(content);
					new AlertDialog.Builder(getActivity()).setView(copyText)
							.show();
				}
			}
			if (which < 2) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String s = (which == 0) ? url : dc.content.getContent(
						clickedId).toString();
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, topictitle);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(Intent.createChooser(sharingIntent, "選擇分享工具"));
			}
		}
	};

	@Override
	public void onReferClick(String url) {

	}

	@Override
	public void onMenuClick(int id) {
		// Remembers which reply's menu was pressed, so menuHandler acts on that reply.
		clickedId = id;
		askAction.showDialog();
	}

}
