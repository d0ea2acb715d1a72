/*
 * Lists saved bookmarks from DBManager.Bookmarks and opens the chosen one in a post viewer
 * fragment pushed onto the back stack. A long press starts a support action mode that switches the
 * list to multiple choice so checked bookmarks can be deleted. modeInstance records whether that
 * mode is active, and plain taps are ignored while it is. updateList builds a fresh adapter from
 * the database each time, so it runs after view creation, after deletion and when the action mode
 * ends.
 */
package viewer.forum.komica;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class FragBookmark extends Fragment implements
		AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
	private ListView lv;
	/*Multichoose utility*/
	private ActionMode modeInstance;
	/**
	 * The list is in multiple-choice mode only between onCreateActionMode and onDestroyActionMode;
	 * the latter also clears modeInstance so the next long press can start a new mode.
	 */
	private ActionMode.Callback callback=new ActionMode.Callback() {
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			modeInstance=null;
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
			updateList();
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.addpost, menu);
			// Hides the second item of the shared addpost menu; only R.id.menu_delete is acted on
			// below.
			menu.getItem(1).setVisible(false);
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()){
			case R.id.menu_delete:
				// Checked ids are narrowed from long to int to match removeBookmarks. Calling
				// finish then runs onDestroyActionMode, which resets the choice mode and reloads
				// the list as well.
				long[] idxList=lv.getCheckedItemIds();
				Integer[] idList=new Integer[idxList.length];
				int index=0;
				for(long idx:idxList)
					idList[index++]=(int) idx;
				DBManager.Bookmarks.removeBookmarks(idList);
				modeInstance.finish();
				updateList();
				break;
			}
			return false;
		}
	};

	public static FragBookmark newInstance(Bundle argument) {

		FragBookmark frag = new FragBookmark();
		frag.setArguments((argument == null ? new Bundle() : argument));
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.bookmark, null);
		initElement(v);
		return v;
	}

	/**
	 * UI initialization
	 * @param v
	 */
	private void initElement(View v) {
		lv=(ListView) v.findViewById(R.id.gv);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		updateList();
		displayHint();
	}
	/**
	 * Update cache bookmark list from db bookmarks
	 */
	private void updateList(){
		// Devices above API 10 get the activated row layout, which highlights checked rows; older
		// ones get the checkbox row layout.
		int layerId=(Build.VERSION.SDK_INT>10)?android.R.layout.simple_list_item_activated_1: android.R.layout.simple_list_item_multiple_choice;
		IndexedArrayAdapter bookmarkList=new IndexedArrayAdapter(getActivity(),layerId);
		String[] bookmarks=DBManager.Bookmarks.getBookmarks();
		// With no bookmarks, a single placeholder row is shown and the list is disabled, so that
		// row cannot be tapped or long-pressed.
		if(bookmarks.length==0){
			bookmarkList.add(Html.fromHtml("你沒有記下任何書籤"));
			lv.setEnabled(false);
		}else{
			for(String bm:bookmarks)
				bookmarkList.add(Html.fromHtml(bm));
		}
		lv.setAdapter(bookmarkList);
	}
	private void displayHint(){
		// The hint shows once: bit 0x20 of Setting.hintdisplay is tested, and the same value, 32,
		// is then passed to writeHintStatus.
		if((Setting.hintdisplay&0x20)==0){
			new AlertDialog.Builder(getActivity()).setMessage(R.string.inf_hint_bookmark).show();
			Setting.writeHintStatus(32);
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if(modeInstance==null)
			modeInstance=((ActionBarActivity)getActivity()).startSupportActionMode(callback);
		return false;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps navigate only outside action mode; inside it they just toggle the row's checked
		// state.
		if(modeInstance==null){
		lv.setItemChecked(-1, true);
		DBManager.Bookmarks.Bookmark bookmarkObj = DBManager.Bookmarks
				.getBookmarkIdx(position);
		int replyNo = bookmarkObj.replyPosition;
		Fragment f = null;
		Bundle argument = new Bundle();
		argument.putString("url", bookmarkObj.url);
		argument.putString("boardname", bookmarkObj.boardName);
		argument.putString("topictitle", bookmarkObj.postTitle);
		argument.putInt("jumpto", replyNo);
		// A replyPosition below 65535 is a plain reply number for a single-page post. Larger
		// values pack a page in the high 16 bits and the reply in the low 16 bits. For example,
		// 196613 is (3 << 16) | 5, giving page 3 - 1 = 2 and reply 5.
		if (replyNo < 65535)// If not multi pages post
			f = FragViewPost.newInstance(argument);
		else {
			int page = (replyNo >> 16) - 1;// extract page number
			replyNo = replyNo & 0xFFFF;// extract reply number
			f = FragViewPostPages.newInstance(bookmarkObj.url,bookmarkObj.boardName, bookmarkObj.postTitle, replyNo, page);
			// URLs that do not contain SpecialBoard.keyword[6] use "page_num" as the paging
			// parameter.
			if (!bookmarkObj.url.contains(SpecialBoard.keyword[6]))
				((FragViewPostPages) f).pageParameter = "page_num";
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.replace(R.id.fragmentlayout, f);
		ft.commit();
		}
	}

}
