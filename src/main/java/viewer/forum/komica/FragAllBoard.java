/*
 * Shows the forum's board index as an expandable list and lets the user open a board or add one to
 * the home list. onCreateView picks the index url by the "theme" argument and either reuses lists
 * already parsed or downloads the page. doMsg passes the downloaded bytes to PageParser, and on
 * PARSER_DONE fills catalog, boardname and urllist and sets the adapter. A child click opens
 * FragTopicList for that board. A long click decodes the row tag into group and item and shows a
 * dialog whose OK adds the board through DBManager. item also holds the scroll position restored
 * after parsing.
 */
package viewer.forum.komica;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.lang.reflect.Array;

public class FragAllBoard extends Fragment implements Msger.MsgerCallBack,
ExpandableListView.OnChildClickListener,DialogInterface.OnClickListener,AdapterView.OnItemLongClickListener {
	private Msger mgr=new Msger(this);
	private String[] boardUrl,catalog;private String[][] boardname,urllist;
	private ExpandableListView elv;
	private String url;
	private ExpandList el;private int group;
	private int item;
	private AlertDialog dialog;
	private ActionBar ab;
	
	/**
	 * theme indexes boardUrl; 0 is titled the K島 index, any other value K2.
	 */
	public static FragAllBoard newInstance(int theme){
		FragAllBoard frag=new FragAllBoard();
		
		Bundle argument=new Bundle();
		argument.putInt("theme", theme);
		frag.setArguments(argument);
		return frag;
	}
	public void onSaveInstanceState(Bundle b){
		super.onSaveInstanceState(b);
		b.putStringArray("boardUrl", boardUrl);
	}
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
		//Instance State
		boardUrl=SpecialBoard.indexUrl;
		// Saved state is read only when SpecialBoard.indexUrl is null.
		if((savedInstanceState!=null)&&(boardUrl==null))
			boardUrl=savedInstanceState.getStringArray("boardUrl");
		//View
		View v=inflater.inflate(R.layout.allboard,null);
		elv=(ExpandableListView)v.findViewById(R.id.elv);
		elv.setOnChildClickListener(this);
		elv.setOnItemLongClickListener(this);
		//ActionBar
		ab=((ActionBarActivity)getActivity()).getSupportActionBar();
		int theme=getArguments().getInt("theme");
		url=boardUrl[theme];
		ab.setTitle((theme==0)?"K島索引":"K2索引");
		//Load board list
		displayHint();
		// urllist is already set when this same instance rebuilds its view, such as on return from
		// the back stack, so the parsed lists are reused without a new download.
		if(urllist!=null)
			doMsg(PageParser.PARSER_DONE,null);
		else{
			Downloader.startDownload(mgr, url);
			Toast.makeText(getActivity(),R.string.ifo_downloading,Toast.LENGTH_SHORT).show();
		}
		//Alert
		dialog=new AlertDialog.Builder(getActivity()).setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, this).create();
		return v;
	}
	private void displayHint(){
		// 16 passed to writeHintStatus equals the 0x10 bit tested here.
		if((Setting.hintdisplay&0x10)==0){
			new AlertDialog.Builder(getActivity()).setMessage(R.string.inf_hint_allboard).show();
			Setting.writeHintStatus(16);
		}
	}
	public void doMsg(int StatusCode, Object Attachment) {
		switch(StatusCode){
		case Downloader.DOWNLOAD_DOWNLOADED:
			// Bytes are decoded with the platform default charset.
			PageParser.BoardListParser(mgr, new String((byte[]) Attachment));
			break;
		case PageParser.PARSER_DONE:
			//parsed board list: catalog, board names, board urls
			if(Attachment!=null){
				// Attachment is an array read by index through reflection: 0 is the catalog, 1 the
				// board names, 2 the board urls.
				catalog=(String[])Array.get(Attachment, 0);
				boardname=(String[][])Array.get(Attachment,1);
				urllist=(String[][])Array.get(Attachment,2);
			}
			if(el==null)el=new ExpandList(getActivity(),catalog,boardname);
			if(elv.getAdapter()==null)
				elv.setAdapter(el);
			// item was set to the first visible row in onChildClick, so returning to the list
			// restores the scroll position.
			elv.setSelection(item);
			break;
		case Downloader.DOWNLOAD_EXCEPTION:
			Toast.makeText(getActivity(), "你並未連上網絡，請檢查網絡連線再試！", Toast.LENGTH_LONG).show();
			break;
		}
	}
	public void onClick(DialogInterface dialog, int which) {
		// Only the OK button acts; boards whose url contains "twocat" are refused.
		if(which==DialogInterface.BUTTON_POSITIVE)
			if(urllist[group][item].contains("twocat")){
				Toast.makeText(getActivity(),R.string.inf_2cat_cannotadd,Toast.LENGTH_LONG).show();
				return;
			}else{
				DBManager.BoardList.addBoard(boardname[group][item], urllist[group][item]);
				Toast.makeText(getActivity(),R.string.inf_addboard,Toast.LENGTH_SHORT).show();
			}
	}
	public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
		item=elv.getFirstVisiblePosition();
		// chk_redirect may supply a url from the board name. Otherwise the listed url is used, and
		// one containing keyword[5] is rebuilt on host keyword[6] with the part after '~'.
		String url=SpecialBoard.chk_redirect(boardname[groupPosition][childPosition]);
		if(url==null){
			url=urllist[groupPosition][childPosition];
			if(url.contains(SpecialBoard.keyword[5]))
				url="http://"+SpecialBoard.keyword[6]+"/"+url.substring(url.indexOf('~')+1);
		}

		// In dual-screen mode, any existing topic list is removed and its back-stack entry popped,
		// so topic lists do not pile up.
		if(AppEntry.isDualScreen){
			Fragment f=getFragmentManager().findFragmentByTag("TopicList");
			if(f!=null){
				getFragmentManager().beginTransaction().remove(f).commit();
				getFragmentManager().popBackStack();
			}
		}
		
		Bundle topicArgu=new Bundle();
		topicArgu.putString("url", url);
		topicArgu.putString("title",boardname[groupPosition][childPosition]);
		FragmentTransaction ft=getFragmentManager().beginTransaction();
		ft.replace(R.id.fragmentlayout, FragTopicList.newInstance(topicArgu),"TopicList");
		ft.addToBackStack(null);
		ft.commit();
		return false;
	}
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only child rows get a tag, so a long press on a group row opens no dialog. Example: tag
		// 131077 gives group 2, item 5.
		Long pos=(Long)view.getTag();
		if(pos!=null){
			group=(int)(pos>>16);
			item=(int)(pos&0xffff);
			dialog.setMessage("確定要將\n"+boardname[group][item]+"\n加入到首頁嗎?");
			dialog.show();
		}
		
		// Returning false leaves the long press unconsumed.
		return false;
	}
}
