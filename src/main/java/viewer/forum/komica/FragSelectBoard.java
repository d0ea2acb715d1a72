/*
 * Shows the saved board list and opens a board's topic list when one is tapped. It runs in two
 * modes, chosen by the presence of a "sideBar" argument key. As a sidebar it only navigates. As
 * the main screen it also shows cache usage, an options menu, a one-time hint and long-press
 * multi-select deletion of boards through a support action mode. Board names and URLs are read
 * from DBManager.BoardList by position, and refreshAdapter rebuilds the adapter whenever the list
 * changes.
 */
package viewer.forum.komica;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class FragSelectBoard extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	private ListView lv;
	private ActionBar ab;
	private TextView tv_cacheusage;
	private boolean isSidebar;
	private ActionMode modeInstance;
	/**
	 * The list is in multiple-choice mode only while the action mode lives; onDestroyActionMode
	 * clears modeInstance and restores the plain list.
	 */
	private ActionMode.Callback multiSelect=new ActionMode.Callback() {
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			modeInstance=null;
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
			refreshAdapter();
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.addpost, menu);
			// The second item of the shared addpost menu is hidden; only R.id.menu_delete is
			// handled below.
			menu.getItem(1).setVisible(false);
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_delete:
				System.out.println(lv.getCheckedItemIds().length);
				// Checked row ids go straight to removeBoards as longs. Calling finish triggers
				// onDestroyActionMode, which refreshes the adapter as well.
				DBManager.BoardList.removeBoards(lv.getCheckedItemIds());
				modeInstance.finish();
				refreshAdapter();
				break;
			}
			return false;
		}
	};

	public static FragSelectBoard newInstance(Bundle argument) {

		FragSelectBoard frag = new FragSelectBoard();
		// A null argument becomes an empty Bundle, so getArguments is never null later and the
		// "sideBar" key is then absent.
		frag.setArguments((argument == null ? new Bundle() : argument));
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.boardselect, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		lv = (ListView) view.findViewById(R.id.elv_boardlist);
		tv_cacheusage = (TextView) view.findViewById(R.id.tv_cachedusage);
		ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
		// This adapter is replaced by refreshAdapter at the end of the method, which picks the row
		// layout by API level.
		lv.setAdapter(new IndexedArrayAdapter(getActivity(),
				android.R.layout.simple_list_item_1,
				DBManager.BoardList.getNameList()));
		lv.setOnItemClickListener(this);
		// Only the presence of the key matters, not its value.
		isSidebar = getArguments().containsKey("sideBar");
		if (!isSidebar) {
			countUsed();
			setHasOptionsMenu(true);
			ab.setTitle(R.string.app_name);
			displayHint();
			// Long-press multi-select is registered only on the main screen, never in the sidebar.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if(modeInstance==null)
						modeInstance=((ActionBarActivity)getActivity()).startSupportActionMode(multiSelect);
					return false;
				}
			});
		}
		refreshAdapter();
	}
	private void refreshAdapter(){
		// Above API 10, rows use the activated layout so checked rows highlight; older devices use
		// checkbox rows.
		int layoutId=(Build.VERSION.SDK_INT>10)?android.R.layout.simple_list_item_activated_1: android.R.layout.simple_list_item_multiple_choice;
		lv.setAdapter(new IndexedArrayAdapter(getActivity(),layoutId,DBManager.BoardList.getNameList()));
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.entry_menu, menu);
	}

	private void displayHint() {
		// The hint is shown only while bit value 1 of Setting.hintdisplay is clear, and the same
		// value is then written back.
		if ((Setting.hintdisplay & 1) == 0) {
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.inf_hint_selectboard).show();
			Setting.writeHintStatus(1);
		}
	}

	private void countUsed() {
		// With saveOnSD set, the cache size is computed off the UI thread and reported in KB.
		// Otherwise the label says the cache is cleared when the app ends.
		if (Setting.saveOnSD) {
			tv_cacheusage.setText("計算暫存佔用的空間中...");
			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... params) {
					return CacheManager.getCachedSize();
				}

				@Override
				protected void onPostExecute(Integer result) {
					tv_cacheusage.setText("你有" + result + "KB的暫存檔在記憶卡中");
				}
			};
			task.execute();
		} else {
			tv_cacheusage.setText("應用結束後暫存檔將被全數清除");
		}
	}

	private void emptyCache() {
		AsyncTask<Integer, Integer, Void> async = new AsyncTask<Integer, Integer, Void>() {
			@Override
			protected Void doInBackground(Integer... params) {
				File[] files = FilePathHelper.cachedir.listFiles();
				int total = files.length;
				// Progress is reported in tenths. With 25 files, percentAdd is 2, so updates fire
				// after files 2, 4 and so on up to 20, where mod reaches 10 (100%) and the cap
				// stops further calls. With fewer than 10 files, percentAdd is 0, so only the
				// initial 0% is published.
				int percentAdd = total / 10;
				int i = 0, mod = 0;
				publishProgress(mod);
				for (File file : files) {
					file.delete();
					i++;
					// report progress in steps of 10%, at most 100%
					if (percentAdd != 0 && i % percentAdd == 0 && mod < 10)
						publishProgress(++mod);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				tv_cacheusage.setText("清理暫存檔中 - " + (values[0] * 10) + "%");
			}

			@Override
			protected void onPostExecute(Void result) {
				// After deletion, a toast confirms it while the fragment is attached, and countUsed
				// recomputes the usage label.
				if (getActivity() != null)
					Toast.makeText(getActivity(), "暫存清空完畢!", Toast.LENGTH_LONG)
							.show();
				countUsed();
			}
		};
		async.execute(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment f = null;
		int layoutID = R.id.fragmentlayout;
		// Actions that open a fragment break out to the shared transaction below; the others
		// return directly. In dual-screen mode those fragments go into fragmentlayout2 instead of
		// the main container.
		switch (item.getItemId()) {
			case R.id.addExtBoard:
				addExternalBoard();
				return true;
			case R.id.config:
				// Request code 50 is matched in onActivityResult when the settings screen returns.
				startActivityForResult(new Intent("viewer.forum.komica.Setting"), 50);
				return true;
			case R.id.bookmark:
				f = FragBookmark.newInstance(null);
				if (AppEntry.isDualScreen)
					layoutID = R.id.fragmentlayout2;
				break;
			case R.id.emptycache:
				emptyCache();
				return true;
			case R.id.k2:
				f = FragAllBoard.newInstance(1);
				if (AppEntry.isDualScreen)
					layoutID = R.id.fragmentlayout2;
				break;
			case R.id.other:
				f = FragAllBoard.newInstance(0);
				if (AppEntry.isDualScreen)
					layoutID = R.id.fragmentlayout2;
				break;
			default:
				return false;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.replace(layoutID, f);
		ft.commit();
		return true;
	}

	/**
	 * Builds the dialog body in code: an intro line, then name and URL fields stacked vertically.
	 * OK adds the board with the entered text as typed and refreshes the list; closing the dialog
	 * any other way adds nothing.
	 */
	private void addExternalBoard() {
		TextView intro = new TextView(getActivity());
		intro.setText(R.string.info_addExtBoard);
		final EditText nameField = new EditText(getActivity());
		nameField.setHint(R.string.txt_boardName);
		final EditText urlField = new EditText(getActivity());
		urlField.setHint(R.string.txt_boardUrl);
		LinearLayout container = new LinearLayout(getActivity());
		container.setOrientation(LinearLayout.VERTICAL);
		container.addView(intro);
		container.addView(nameField);
		container.addView(urlField);
		new AlertDialog.Builder(getActivity()).setView(container)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DBManager.BoardList.addBoard(nameField.getText()
								.toString(), urlField.getText().toString());
						refreshAdapter();
					}
				}).show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Taps navigate only outside action mode; during it they toggle checks instead.
		if(modeInstance==null){
		if(AppEntry.isDualScreen){
			// In dual-screen mode, an existing topic list, found by the tag set below, is removed
			// and a back stack entry is popped before the new one is opened.
			Fragment f=getFragmentManager().findFragmentByTag("TopicList");
			if(f!=null){
				getFragmentManager().beginTransaction().remove(f).commit();
				getFragmentManager().popBackStack();
			}
		}
		// The position indexes both the URL array and the name array, so both must stay in the
		// same order as the rows the adapter shows.
		final String url = DBManager.BoardList.getUrlList()[position];
		String name = DBManager.BoardList.getNameList()[position];
		// The view count is bumped by URL before navigation.
		DBManager.BoardList.increaseViewCount(url);
		Bundle topicArgu = new Bundle();
		topicArgu.putString("url", url);
		topicArgu.putString("title", name);
		if (isSidebar)// Current in the sidebar
			getFragmentManager().popBackStack();// Clear the right side content
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		// The "TopicList" tag lets the next tap find and remove this fragment in dual-screen mode.
		ft.replace(R.id.fragmentlayout, FragTopicList.newInstance(topicArgu),"TopicList");
		ft.commit();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// refresh the activity on return
		if (requestCode == 50) {
			// Any return from request 50 finishes the activity and relaunches it with its original
			// intent, whatever the result code.
			Intent i = getActivity().getIntent();
			getActivity().finish();
			startActivity(i);
		}
	}

}
