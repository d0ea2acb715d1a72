/*
 * Splits one thread into pages shown as ActionBar tabs, each tab owning a FragViewPost for its
 * page url. The page count comes either from a reply count at 30 replies per tab or, when -1 is
 * given, from downloading the page and asking PageParser for the highest page number. The tab
 * listener swaps page fragments in one holder under the tag "Pages". isExit is cleared on save and
 * set again on resume and view creation; it decides whether a destroyed view also detaches the
 * page fragment and drops the tabs.
 */
package viewer.forum.komica;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class FragViewPostPages extends Fragment implements Msger.MsgerCallBack{

	/**
	 * Stays -1 until the download path fills it.
	 */
	private int totalPage = -1;
	private int totalR;
	private int jumpTo = 0;
	private int jumpToPage = 0;
	private String url;
	private String title;
	private String boardname;
	private Msger msg = new Msger (this);
	private PageManager pm;
	private ActionBar ab;
	private boolean isRetry;
	private boolean isExit = true;
	private boolean exited =false;
	/**
	 * Query key appended as "&key=page" to build each page url.
	 */
	public String pageParameter = SpecialBoard.keyword[3];
	
	
	/**
	 * Passes -1 as the total so onViewCreated takes the download path; replyPage picks the first
	 * tab.
	 */
	public static Fragment newInstance(String url,String boardname,String topictitle,int replyNo,int replyPage){
		Fragment f = FragViewPostPages.newInstance(url, -1, boardname,topictitle);
		Bundle b = f.getArguments();
		b.putInt("replyNo", replyNo);
		b.putInt("replyPage", replyPage);
		return f;
	}
	
	public static Fragment newInstance(String url, int totalReply,String boardname, String topictitle){
		Fragment frag = new FragViewPostPages();
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putInt("totalR", totalReply);
		b.putString("boardname", boardname);
		b.putString("title", topictitle);
		frag.setArguments(b);
		return frag;
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		isExit = true;
		exited = false;
		return inflater.inflate(R.layout.viewpostpage, null);
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState){
		Bundle b = this.getArguments();
		url = b.getString("url");
		title = b.getString("title");
		boardname = b.getString("boardname");
		ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
		ab.setTitle(title);
		ab.removeAllTabs();
		totalR = b.getInt("totalR");
		// A PageManager that already exists is reused so its lastTab survives coming back to this
		// fragment.
		if(totalR != -1 || totalPage !=-1){
			if(pm == null)
				pm = new PageManager();
			// Adding tabs can fire onTabSelected and overwrite lastTab, so it is read first.
			int last = pm.lastTab;
			pm.addToActionBar();
			pm.selectTab(last);
		}else {
			Toast.makeText(getActivity(), R.string.ifo_downloading, Toast.LENGTH_LONG).show();
			jumpTo = b.getInt("replyNo");
			jumpToPage = b.getInt("replyPage");
			// The Referer is the url up to '?', so the url must contain '?'.
			String refer = url.substring(0,url.indexOf('?'));
			Downloader.startDownload(msg, url, refer);
		}
	}
	
	@Override
	public void onDestroyView (){
		super.onDestroyView();
		this.ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Skipped after onSaveInstanceState; the tab bar leaves standard navigation mode either
		// way.
		if(isExit){
			FragmentTransaction ft = removeFragment(null);
			if(ft!=null)
				ft.commit();
			ab.removeAllTabs();
			exited = true;
		}
	}
	
	/**
	 * Detaches the "Pages" fragment within the given transaction or a new one; returns null when
	 * nothing is found and none was given.
	 */
	private FragmentTransaction removeFragment(FragmentTransaction ft){
		Fragment f = getFragmentManager().findFragmentByTag("Pages");
		if(f != null){
			if(ft == null)
				ft = getFragmentManager().beginTransaction();
			ft.detach(f);
		}
		return ft;
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		isExit = false;
	}
	

	@Override
	public void doMsg(int StatusCode, Object Attachment) {
		// Results arriving after a real exit are ignored.
		if(!exited){
		switch(StatusCode){
		case Downloader.DOWNLOAD_DOWNLOADED:
			// findMaxPageNum already gives the page count: a highest page of 4 gives 5 tabs.
			totalPage = PageParser.findMaxPageNum(new String((byte[])Attachment));
			System.out.println(totalPage);
			pm = new PageManager ();
			pm.addToActionBar();
			break;

		case Downloader.DOWNLOAD_EXCEPTION:
			AlertDialog.Builder msg2 = new AlertDialog.Builder (this.getActivity()).setMessage("網絡發生問題導致，此討論串無法被載入！");
			msg2.show();
			break;
		case Downloader.DOWNLOAD_NOTFOUND: // 當顯示為Referer Error時，用一次index.php試試
			if (!isRetry) {
				isRetry = true;
				String refer = url.substring(0, url.indexOf('?'));
				url = url.replace("pixmicat.php", "index.php");
				// The retry asks for page jumpToPage, and a success comes back as code 2.
				Downloader.startDownload(msg, url + "&" + pageParameter + "=" + jumpToPage, refer);
			} else {
				this.doMsg(Downloader.DOWNLOAD_EXCEPTION, Attachment);
				break;
			}
		}}
	};
	
	@Override 
	public void onResume (){
		super.onResume();
		isExit = true;
	}
	
	/**
	 * Builds one tab per page; it needs ab, url, and either totalR or totalPage set first. With
	 * totalR 65, 65/30+1 gives 3 tabs.
	 */
	private class PageManager {
		private ActionBar.Tab[] tabs; // get all tabs
		private int lastTab = 0;
		
		public PageManager (){
			if(totalR != -1)
				tabs = new ActionBar.Tab[(totalR/30)+1];
			else
				tabs = new ActionBar.Tab[totalPage];
			lastTab = jumpToPage;
			for(int i = 0; i < tabs.length; i++){
				ActionBar.Tab t = ab.newTab();
				TabEvent te = new TabEvent(i,url);
				t.setTabListener(te);
				// Labels use the 0-based page index.
				t.setText("第"+ i + "頁");
				tabs[i] = t;
			}
		}
		
		public void selectTab(int num){
			ab.selectTab(tabs[num]);
		}

		public void addToActionBar(){
			for(ActionBar.Tab t:tabs)
				ab.addTab(t);
			// lastTab starts at jumpToPage, so the tab count must exceed it.
			ab.selectTab(tabs[lastTab]);
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}

		
		private class TabEvent implements ActionBar.TabListener {

			private String url;
			private int page;
			private boolean isAttached = false;
			private Fragment frag;
			/**
			 * The page url and its FragViewPost are built once here, so reselecting a tab reuses
			 * the same fragment.
			 */
			public TabEvent (int page,String rurl) {
				this.page = page;
				url = rurl+"&"+ FragViewPostPages.this.pageParameter + "="
						+ page;
				int replyNo = 0;
				if (page == FragViewPostPages.this.jumpToPage)
					replyNo = FragViewPostPages.this.jumpTo;
				final Bundle argument = new Bundle();
				argument.putString("url", url);
				argument.putString("boardname", FragViewPostPages.this.boardname);
				argument.putString("topictitle", FragViewPostPages.this.title);
				argument.putInt("jumpto", replyNo);
				frag = FragViewPost.newInstance(argument);
			}
			
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Detaches the current page inside the transaction the ActionBar supplies.
				removeFragment(ft);
				if (!isAttached) {
					// The first selection adds the fragment under "Pages"; later ones only
					// re-attach it, keeping its arguments and saved DataPost.
					ft.add(R.id.fragholder,frag, "Pages");
					isAttached = true;
				} else
					ft.attach(frag);
				// Kept so the same tab can be selected when the tabs are added again.
				lastTab = tab.getPosition();
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
			
		}
		
		
		
	}

}
