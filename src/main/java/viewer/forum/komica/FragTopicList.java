/*
 * Shows one forum board's topic list in a ListView. A page of the board is downloaded and handed
 * to PageParser, and the results come back through doMsg via the Msger handler. doMsg moves
 * between states: download progress, parse success, sub-board links, a retry on not-found, and
 * errors. Each state swaps the list adapter, sets the isDone, isFailed and isRetrying flags, and
 * records the code in status. The footer buttons, the action-bar page list and the refresh item
 * change page and call newDownload, which starts the cycle again. Tapping a topic opens a post
 * fragment whose address comes from phpURL, which extractData sets after parsing.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class FragTopicList extends Fragment implements Msger.MsgerCallBack,
        ContentList.OnItemClickListener, FooterControl.OnButtonClickListener,
        AdapterView.OnItemClickListener, ActionBar.OnNavigationListener {
    // ==========Widget
    private ListView lv;
    private EditText bn;
    private FooterControl footer;
    private ActionBar ab;
    private ArrayAdapter<String> pageNum;
    private DialogMenu topicMenu;
    // ==========Datas
    private DataTopicList dc;
    private ArrayAdapter<String> sysMsg;
    private Msger ts_handler = new Msger(this);
    /**
     * isDone becomes true once a download ends, whether it worked or failed, and the menu and page
     * navigation wait for it. isExiting tells onDestroyView whether to clear the page list and
     * empty the second pane; saving state and opening a topic set it to false.
     */
    private boolean isRetrying, isDone, isRedirected, isFailed,isSidebar, isExiting;
    private String url, boardname, phpURL, pageParameter;
    private String[] threadid, subboardUrl, subboardTitle;
    private PostData.FieldName fieldname;
    private int boardType = DataTopicList.BOARD_TYPE_2CAT;
    /**
     * lastSelected is the scroll position restored after parsing; selectedTopic is the topic index
     * picked by long-press, read by the dialog menu listener.
     */
    private int page = 0, lastSelected, selectedTopic;
    /**
     * Last code handled by doMsg; list clicks only do something while it is PARSER_HAS_SUBBOARD.
     */
    private int status;

    // ==========Listeners
    private DialogInterface.OnClickListener addhp = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                DBManager.BoardList.addBoard(bn.getText().toString(), url);
                Toast.makeText(getActivity(), R.string.inf_addboard,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    public static FragTopicList newInstance(Bundle argument) {
        FragTopicList frag = new FragTopicList();
        frag.setArguments(argument);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.topiclist, null);
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.topliclist_menu, menu);
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        Bundle arg = getArguments();
        lv = (ListView) v.findViewById(R.id.lv_topiclist);
        // A sidebar instance gets no hint and no footer, and onItemClick pops the back stack
        // before it opens a topic.
        isSidebar = arg.containsKey("sideBar");
        if (!isSidebar) {
        	new Bundle().putBoolean("sideBar", true);
            displayHint();
            footer = new FooterControl(getActivity(), page, this);
            lv.addFooterView(footer.getView());
        }
        lv.setOnItemClickListener(this);
        sysMsg = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, new ArrayList<String>());
        ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
        // The page adapter is created once per fragment instance and kept across view recreation;
        // doMsg refills it after each download.
        if (pageNum == null) {
            pageNum = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, new ArrayList<String>());
            ab.setListNavigationCallbacks(pageNum, this);
        }
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Restores data stored by onSaveInstanceState. Each key is removed once read, so a later
        // onViewCreated restores again only if a new save stored it.
        if (arg.containsKey("dc")) {
            dc = (DataTopicList) arg.getSerializable("dc");
            lastSelected = arg.getInt("lastSelected");
            page = arg.getInt("page");
            arg.remove("dc");
            arg.remove("lastSelected");
            arg.remove("page");
        }
        boardname = arg.getString("title");
        url = arg.getString("url");
        topicMenu = new DialogMenu(R.array.item_topicList, getActivity());
        // Long-press menu: item 0 opens the topic normally. Item 1 forces the paged viewer by
        // setting boardtype to 2CAT (table boards get a toast instead), then puts the old type
        // back, because onItemClick reads dc.boardtype to pick the fragment. Example: a DIV board
        // is switched to 2CAT, FragViewPostPages opens, and the board returns to DIV.
        topicMenu.setListClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                switch (position) {
                case 0:
                    FragTopicList.this.onItemClick(selectedTopic);
                    break;
                case 1:
                    int originalBoardType = dc.boardtype;
                    if (originalBoardType != DataTopicList.BOARD_TYPE_TABLE) {
                        dc.boardtype = DataTopicList.BOARD_TYPE_2CAT;
                    } else {
                        Toast.makeText(getActivity(), "此討論版不支援分頁；將以全串模式打開",
                                Toast.LENGTH_SHORT).show();
                    }
                    FragTopicList.this.onItemClick(selectedTopic);
                    dc.boardtype = originalBoardType;
                    break;
                }
            }
        });
        // With restored data the handler is run with PARSER_DONE and no download; doMsg keeps the
        // existing dc because it only takes the attachment when dc is null.
        if (dc != null) {
            if (footer != null)
                footer.getView().setVisibility(View.VISIBLE);
            // Both paths mark the view as leaving by default; only a save or opening a topic
            // clears this.
            isExiting = true;
            ts_handler.run(PageParser.PARSER_DONE);
        } else {
            isExiting = true;
            newDownload();
        }
    }

    /**
     * Resets scroll and retry state and shows the downloading message. Earlier parsed data is
     * recycled and dropped only when the previous download had finished.
     */
    private void newDownload() {
        lastSelected = 0;
        if (footer != null)
            footer.setVisible(false);
        displayMsg(getString(R.string.ifo_downloading));
        if (isDone && dc != null) {
            dc.recycleBitmap();
            dc = null;
        }
        isDone = false;
        isRetrying = false;
        String spec = SpecialBoard.chk_subboard(url);
        // A sub-board page known to SpecialBoard skips the network: its String goes straight to
        // DOWNLOAD_DOWNLOADED, which treats it as a list of links.
        if (spec != null) {
            doMsg(Downloader.DOWNLOAD_DOWNLOADED, spec);
        } else {
            String zeropage = null;
            // The special index filename is used only for page 0.
            if (page == 0) {
                zeropage = SpecialBoard.chk_indexFilename(url);
            }
            // Boards matching keyword[6] take the page as a query parameter
            if (url.contains(SpecialBoard.keyword[6]) && boardType == DataTopicList.BOARD_TYPE_2CAT) {
                Downloader.startDownload(
                        ts_handler,
                        url + "?" + SpecialBoard.keyword[3] + "=" + page,
                        url);
            } else {
                // Default address: url plus index.htm for page 0, or plus the page number and
                // .htm, so page 3 gives url followed by 3.htm.
                Downloader
                        .startDownload(
                                ts_handler,
                                new StringBuilder(url).append(
                                        (zeropage == null) ? ((page == 0) ? "index"
                                                : page) + ".htm" : zeropage)
                                        .toString());
            }
        }
    }

    /**
     * Points the list at the message adapter and replaces its contents with the given lines, one
     * row each, so the error cases show a heading and a detail line.
     */
    private void displayMsg(String... msg) {
        if (lv.getAdapter() != sysMsg) {
            lv.setAdapter(sysMsg);
        }
        sysMsg.clear();
        for (String s : msg)
            sysMsg.add(s);
    }

    /**
     * Copies the parsed fields into the fragment and stores url in dc so a saved copy carries it.
     * It then picks the post script: a per-board name found by the url's hash, or otherwise a name
     * by board type, where 2CAT uses url itself. A DIV board gives url plus pixmicat.php, and
     * posts are then opened at phpURL plus ?res= and the thread id.
     */
    private void extractData() {
        dc.url = url;
        threadid = dc.threadid;
        fieldname = dc.fieldname;
        boardType = dc.boardtype;
        System.out.println(url);
        String phpName = SpecialBoard.specialPhpName.get(url.hashCode());
        if (phpName == null) {
            switch (boardType) {
            case DataTopicList.BOARD_TYPE_DIV:
                phpName = "pixmicat.php";
                break;
            case DataTopicList.BOARD_TYPE_TABLE:
                phpName = "index.php";
                break;
            case DataTopicList.BOARD_TYPE_2CAT:
                phpName = "";
                break;
            }
        } 
        phpURL = new StringBuilder(url).append(phpName).toString();
    }
    private void displayHint() {
        // Bit 2 of Setting.hintdisplay marks this hint as shown; writeHintStatus(2) records it
        // after the dialog.
        if ((Setting.hintdisplay & 2) == 0) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.inf_hint_topiclist).show();
            Setting.writeHintStatus(2);
        }
    }

    @Override
    public void doMsg(int StatusCode, Object Attachment) {
    	// Messages can arrive after the fragment has left its activity, and every case below needs
    	// the activity.
    	if (getActivity()==null){
    		return;
    	}
        switch (StatusCode) {

        case Downloader.DOWNLOAD_STARTED:
            displayMsg(getString(R.string.ifo_downloading));
            break;
        case Downloader.DOWNLOAD_DOWNLOADED:
            // A String attachment only comes from newDownload's sub-board shortcut; its links are
            // handed on as a sub-board list.
            if (Attachment instanceof String) {
                Data linkdata = TextUtils.extractAllLink((String) Attachment);
                doMsg(PageParser.PARSER_HAS_SUBBOARD, linkdata);
                return;
            }
            displayMsg("分析網頁資料中，請稍候...");

            // The parser reports back through ts_handler with PARSER_DONE or PARSER_EXCEPTION.
            PageParser.TopicListParser(ts_handler,
                    new String((byte[]) Attachment));
            ab.setSelectedNavigationItem(page);
            // The page list is rebuilt with ten entries, positions 0 to 9, which
            // onNavigationItemSelected uses directly as page numbers.
            pageNum.clear();
            for (int i = 0; i < 10; i++) {
                pageNum.add("第" + i + "頁");
            }
            break;

        case PageParser.PARSER_DONE:
            isRetrying = false;
            isDone = true;
            // Keeps restored data when present; only a fresh download takes the parser's result.
            dc = (dc == null) ? (DataTopicList) Attachment : dc;
            extractData();
            // DIV boards page their threads with page_num; onItemClick passes this to
            // FragViewPostPages.
            if (dc.boardtype == DataTopicList.BOARD_TYPE_DIV)
                pageParameter = "page_num";
            ContentList cl = new ContentList(getActivity(), dc);
            cl.setOnItemClickListener(this);
            lv.setAdapter(cl);
            if (footer != null)
                footer.setVisible(true);
            lv.setSelection(lastSelected);
            // isRedirected is set when a sub-board was chosen; the toast shows once and the flag
            // is cleared.
            if (isRedirected) {
                Toast.makeText(getActivity(), R.string.inf_plzaddtohomepage,
                        Toast.LENGTH_SHORT).show();
                isRedirected = false;
            }
            ab.setTitle(boardname);
            break;
        case Downloader.DOWNLOAD_NOTFOUND:
            // Only one retry: a second not-found while retrying becomes DOWNLOAD_EXCEPTION, and
            // that inner call sets status.
            if (isRetrying) {
                doMsg(Downloader.DOWNLOAD_EXCEPTION, Attachment);
                return;
            }
            isRetrying = true;
            // The retry tries another address: page 0 gives url plus index.html; page n gives url
            // plus pixmicat.php?page_num=n.
            if (page != 0) {
                Downloader.startDownload(ts_handler, url + "pixmicat.php"
                        + "?page_num=" + page);
            } else {
                Downloader.startDownload(ts_handler, url
                        + "index.html");
            }

            break;
        case Downloader.DOWNLOAD_EXCEPTION:
            displayMsg(getString(R.string.err_connection), ((String) Attachment));
            isDone = true;
            isFailed = true;
            break;
        case PageParser.PARSER_EXCEPTION:
            displayMsg(getString(R.string.err_parsing), ((String) Attachment));
            isDone = true;
            isFailed = true;
            break;
        case Downloader.DOWNLOAD_NOTCHANGED:
            Toast.makeText(getActivity(), "沒有新留言，將使用暫存資料", Toast.LENGTH_SHORT)
                    .show();
            break;

        // Shows the sub-board titles under a notice row at position 0, which is why the list click
        // handler subtracts one. Setting isFailed blocks new-post and add-to-home.
        case PageParser.PARSER_HAS_SUBBOARD:
            Data linkData = (Data) Attachment;
            subboardUrl = linkData.thumbUrl;
            subboardTitle = linkData.title;
            displayMsg(subboardTitle);
            sysMsg.insert(getResources().getString(R.string.inf_notboard), 0);
            isDone = true;
            isFailed = true;
            break;
        case Downloader.DOWNLOAD_OFFLINE_MODE:
            Toast.makeText(getActivity(), R.string.inf_offlinemode,
                    Toast.LENGTH_LONG).show();
            break;
        // Unknown codes leave status unchanged.
        default:
            return;
        }
        status = StatusCode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A save means the view is being recreated, not left, so onDestroyView must keep the page
        // list and the second pane.
        isExiting = false;
        if (dc != null) {
            // Writes into the arguments bundle, which survives recreation and which onViewCreated
            // reads back.
            Bundle b = getArguments();
            b.putString("url", url);
            b.putSerializable("dc", dc);
            b.putInt("lastSelected", lastSelected);
            b.putInt("page", page);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Bitmaps of the parsed data are released each time the view is destroyed.
        if (dc != null)
            dc.recycleBitmap();
        // Only when leaving: empties the page list and, in dual-screen layout, replaces the second
        // pane with an empty Fragment.
        if (isExiting) {
            pageNum.clear();
            if (AppEntry.isDualScreen)
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentlayout2, new Fragment()).commit();
        }
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Menu actions wait until a download has finished. New post and add-to-home also need it
        // to have worked; otherwise false is returned so the item is not handled here.
        if (isDone) {
            switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh reuses the middle footer button's action.
                onClick(R.id.btn_middle);
                break;
            case R.id.menu_newpost:
                if (!isFailed) {
                    getFragmentManager()
                            .beginTransaction()
                            .addToBackStack(null)
                            .replace(
                                    R.id.fragmentlayout,
                                    FragNewPost.newInstance(phpURL, null,
                                            fieldname)).commit();
                } else {
                    return handled;
                }
                break;
            case R.id.menu_addtohp:
                if (!isFailed) {
                    bn = new EditText(getActivity());
                    bn.setText(boardname);
                    new AlertDialog.Builder(getActivity())
                            .setMessage("確定要將之加入到首頁嗎?")
                            .setView(bn)
                            .setPositiveButton(android.R.string.ok, addhp)
                            .setNegativeButton(android.R.string.cancel, addhp)
                            .show();
                } else {
                    return handled;
                }
                break;
            default:
                return handled;
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(int btnID) {
        // Left goes back, right moves to the next page and downloads it, middle reloads the
        // current page.
        switch (btnID) {
        case R.id.btn_left:
            getFragmentManager().popBackStack();
            break;
        case R.id.btn_right:
            page++;
            newDownload();
            break;
        case R.id.btn_middle:
            newDownload();
            break;
        }
    }

    @Override
    public void onItemClick(int id) {
        // Remembers the scroll position for when this list is shown again. isExiting is cleared so
        // destroying this view keeps the page list and the second pane.
        lastSelected = lv.getFirstVisiblePosition();
        isExiting = false;
        // id indexes both threadid and dc.title. The title drops everything up to the last ']', so
        // a title like [tag]Hello becomes Hello; without ']' lastIndexOf gives -1 and the whole
        // title is kept.
        String posturl = phpURL + "?res=" + threadid[id];
        String topictitle = dc.title[id]
                .substring(dc.title[id].lastIndexOf("]") + 1);

        // A post opened earlier is removed and its back-stack entry popped, so the new post
        // replaces it instead of stacking.
        Fragment f = getFragmentManager().findFragmentByTag("Post");
        if (f != null) {
            getFragmentManager().beginTransaction().disallowAddToBackStack()
                    .remove(f).commit();
            getFragmentManager().popBackStack();
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        int layoutid = (AppEntry.isDualScreen) ? R.id.fragmentlayout2
                : R.id.fragmentlayout;
        Bundle viewPostArgu = new Bundle();
        viewPostArgu.putString("boardname", boardname);
        viewPostArgu.putString("topictitle", topictitle);
        viewPostArgu.putInt("jumpto", 0);
        viewPostArgu.putString("sb_TopicListUrl", url);
        viewPostArgu.putInt("sb_TopicListPage", page);
        if(isSidebar){
        	getFragmentManager().popBackStack();
        }
		// 2CAT boards open the paged viewer; other types open FragViewPost with page_num=all to
		// load the whole thread in one page. viewPostArgu is only used by that second path.
		if (dc.boardtype == DataTopicList.BOARD_TYPE_2CAT) {
            FragViewPostPages frag = (FragViewPostPages) FragViewPostPages
                    .newInstance(posturl, -1, boardname, topictitle);
            if (pageParameter != null) {
                frag.pageParameter = pageParameter;
            } 
            ft.replace(layoutid, frag, "Post");
        } else {
            viewPostArgu.putString("url", posturl + "&page_num=all");
            ft.replace(layoutid, FragViewPost.newInstance(viewPostArgu), "Post");
        }
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks only count after a sub-board list was shown. Position 0 is the notice row, so the
        // index is decremented: clicking position 2 loads subboardUrl[1]. The new url and title go
        // back into the arguments so a recreated view loads the sub-board.
        switch (status) {
        case PageParser.PARSER_HAS_SUBBOARD:
            if ((--position) == -1) {
                return;
            } else {
                getArguments().putString("url", url = subboardUrl[position]);
                getArguments().putString("title",
                        boardname = subboardTitle[position]);
                isFailed = false;
                isRetrying = false;
                isRedirected = true;
                newDownload();
            }
            break;
        }
    }

    @Override
    public void onReferClick(String url) {
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        System.out.println("isFailed? " + isFailed);
        // Page changes wait for a finished download and are ignored while a sub-board redirect is
        // pending; itemPosition is the page number.
        if (isDone && !isRedirected) {
            page = itemPosition;
            newDownload();
            return true;
        }
        return false;
    }

    @Override
    public void onMenuClick(int id) {
        // Called on long-press from ContentList; the stored index is read when a dialog item is
        // chosen.
        selectedTopic = id;
        topicMenu.showDialog();
    }
}
