/*
 * Loads the board list that SpecialBoard's lookups depend on: redirects for renamed boards,
 * subboard links, keywords, index URLs and PHP file names. init starts a ListProcessor, which
 * parses a cached or bundled copy on a background thread while it downloads the current list. If
 * the download returns new data, that copy is parsed on another thread and replaces the static
 * tables, and a dialog then lists the new redirects and subboards. The chk_ lookups read the
 * tables, keyed by String.hashCode of a board name or URL, so they return null or nothing useful
 * until a parse has filled them.
 */
package viewer.forum.komica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SpecialBoard
{
    private static String[] ipAddr, hostname;
    private static SparseArray<String> indexFilename;
    /**
     * Keyed by the hashCode of the board name, so two names with equal hash codes share one entry.
     */
    private static SparseArray<String> redirect; //board name, new url
    private static SparseArray<String[][]> subboards;
    public static SparseArray<String> specialPhpName;
    public static String[] indexUrl, keyword;
    static Context context;

    public static String chk_redirect(String name)
    {
        // Returns the new URL stored for this board name, or null if the name has no redirect.
        return redirect.get(name.hashCode());
    }

    public static String chk_indexFilename(String url)
    {
        return indexFilename != null ? indexFilename.get(url.hashCode()) : null;
    }

    public static String[] chk_hostname(String url)
    {
        // hostname and ipAddr are parallel arrays; the first hostname that occurs anywhere in url
        // returns the address at the same index together with that hostname.
        if (hostname != null)
        {
            int i = 0;
            for (String hn : hostname)
            {
                if (url.contains(hn))
                    return new String[]{ipAddr[i], hn};
                i++;
            }
        }
        return null;
    }

    public static String chk_subboard(String name)
    {
        if (subboards != null)
        {
            // Each pair is {id, text} from parseList, so the text becomes the href and the id the
            // label: {"A", "/a/"} gives "<a href=/a/>A</a>".
            String[][] tmp = subboards.get(name.hashCode());
            if (tmp != null)
            {
                StringBuilder sb = new StringBuilder();
                for (String[] s : tmp)
                    if (s != null)
                    sb.append("<a href=").append(s[1]).append(">").append(s[0]).append("</a>");
                return sb.toString();
            }
        }
        return null;
    }

    public static void init(Context context, Msger msg)
    {
        // The context is kept statically for the toast and dialog, and case 200 below casts it to
        // Activity, so an Activity must be passed.
        SpecialBoard.context = context;
        new ListProcessor(msg);
    }


    static class ListProcessor
    {
        private Msger callback;
        /**
         * isNewList is cleared when the server reports the list unchanged, which blocks both
         * parsing and the dialog; isReadingLocal is cleared once downloaded data arrives, so only
         * the downloaded parse can show the dialog.
         */
        boolean isNewList = true, isReadingLocal = true;

        public ListProcessor(Msger msg)
        {
            System.out.println("ListProcessor");
            callback = msg;
            // The local read and the download run at the same time; both parses replace the same
            // static tables, so the last one to finish wins.
            new Thread(readLocal).start();
            Downloader.startDownload(mainThreadMsg, "http://listhost.example/p/blog-page.html");
        }

        final Msger mainThreadMsg = new Msger(new Msger.MsgerCallBack()
        {
            @Override
            public void doMsg(int msgID, Object data)
            {
                switch (msgID)
                {
                    case Downloader.DOWNLOAD_DOWNLOADED:
                        if (isNewList)
                        {
                            System.out.println("List is updated, read the new list");
                            isReadingLocal = false;
                            final InputStream fileInput = new ByteArrayInputStream((byte[]) data);
                            // Parsing runs off this callback, and the summary is sent back as
                            // message 200 unless an unchanged result has since cleared isNewList.
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    StringBuilder sb = parseList(fileInput);
                                    if (isNewList)
                                        mainThreadMsg.run(200, sb);
                                }
                            }).start();
                        }
                        break;
                    case 200:
                        // Shows the summary only for a downloaded list and only while the Activity
                        // is still open.
                        if (!isReadingLocal && isNewList && !((Activity) context).isFinishing())
                            new AlertDialog.Builder(context)
                                    .setMessage((StringBuilder) data)
                                    .setTitle("轉向及子板更新")
                                    .show();
                        break;
                    case 999:
                        exceptionHandle();
                        break;
                    case Downloader.DOWNLOAD_NOTCHANGED:
                        isNewList = false;
                        break;
                }
            }
        });

        private Runnable readLocal = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    System.out.println("Try read cached list");
                    // Prefers the cached download of the list and falls back to the copy bundled
                    // as a raw resource; any failure is ignored here.
                    InputStream fileInput = CacheManager.getCacheVersion("http://listhost.example/p/blog-page.html");
                    if (fileInput == null)
                    {
                        System.out.println("No cached version, trying locallist");
                        fileInput = context.getResources().openRawResource(R.raw.locallist);
                    }
                    parseList(fileInput);
                    fileInput.close();
                }
                catch (Exception e)
                {
                }
            }
        };

        /**
         * Expects a div#listblock holding div#redirect, div#subboard, div#keyword, div#indexUrl
         * and div#specialPhpFileName. If any of them is missing, first() returns null and the
         * exception path sends message 999. On success the outside callback gets 200 for each
         * parse, local or downloaded, and the returned summary lists only entries marked "new" or
         * with a "name" attribute.
         */
        final StringBuilder parseList(InputStream fileInput)
        {
            StringBuilder sb = new StringBuilder();
            try
            {
                Element listBox = Jsoup.parse(fileInput, "utf8", "").select("div#listblock").first();


                // The static maps are replaced before they are filled, so lookups made during a
                // parse see the new, partly filled maps.
                SparseArray<String> redlist = redirect = new SparseArray<>();
                SparseArray<String[][]> sublist = subboards = new SparseArray<>();

                sb.append("新討論板轉向：\n");
                Elements redirect = listBox.select("div#redirect").first().children();
                for (Element e : redirect)
                {
                    redlist.append(e.id().hashCode(), e.text());
                    if (e.hasAttr("new"))
                    {
                        sb.append('-');
                        sb.append(e.id());
                        sb.append('\n');
                    }
                }


                sb.append("新子板:\n");
                Elements subboards = listBox.select("div#subboard").first().children();
                for (Element e : subboards)
                {
                    if (e.hasAttr("name"))
                    {
                        sb.append('-');
                        sb.append(e.attr("name"));
                        sb.append('\n');
                    }
                    // Every nested span becomes one {id, text} pair, which chk_subboard later
                    // turns into an anchor.
                    Elements span = e.select("span > span");
                    String[][] sub = new String[span.size()][];
                    int i = 0;
                    for (Element c : span)
                        sub[i++] = new String[]{c.id(), c.text()};
                    sublist.append(e.id().hashCode(), sub);
                }


                Elements keyword = listBox.select("div#keyword").first().children();
                int i = 0;
                SpecialBoard.keyword = new String[keyword.size()];
                for (Element e : keyword)
                    SpecialBoard.keyword[i++] = e.text();
                // The counter is shared with the indexUrl loop, so it is reset before that loop.
                i = 0;


                Elements indexUrl = listBox.select("div#indexUrl").first().children();
                SpecialBoard.indexUrl = new String[indexUrl.size()];
                for (Element e : indexUrl)
                    SpecialBoard.indexUrl[i++] = e.text();
                indexFilename = new SparseArray<>();
                indexFilename.append("http://2cat.or.tl/~kirur/orz//".hashCode(), "index2.htm");
                indexFilename.append("http://2cat.or.tl/~kirur/img2//".hashCode(), "index2.htm");

                // The hostname and address tables are fixed here rather than read from the list,
                // one pair in each array.
                SpecialBoard.hostname = new String[]{"no_99.mykomica.org"};
                SpecialBoard.ipAddr = new String[]{"108.170.20.10"};

                Elements phpName = listBox.select("div#specialPhpFileName").first().children();
                specialPhpName = new SparseArray<>();
                for (Element e : phpName)
                {
                    specialPhpName.append(e.attr("name").hashCode(), e.text());
                }
                callback.run(200);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Message 999 shows the error toast through exceptionHandle.
                mainThreadMsg.run(999);
            }
            return sb;
        }

        final void exceptionHandle()
        {
            System.out.println("Exception!");
            Toast.makeText(context, R.string.err_no_special_list, Toast.LENGTH_SHORT).show();
        }
    }

}
