/*
 * Parses forum HTML on a new thread and reports the result through a Msger callback as PARSER_DONE
 * or PARSER_EXCEPTION. Three static entry points pick a mode: 0 for a thread list, 1 for a
 * thread's posts, 2 for the board directory. Quotes are stripped from the page first, and for
 * modes 0 and 1 also caret and newline, so the string searches match unquoted attribute values.
 * run then hands pages to Parser2cat or ParserDIV by marker text, or parses table-layout pages
 * here and packs the arrays with packTL or packDP. findMaxPageNum is a separate helper that reads
 * the highest page link.
 */
package viewer.forum.komica;

import android.text.Html;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class PageParser implements Runnable {

    public static final int PARSER_HAS_SUBBOARD = 221;
    /**
     * Codes passed to Msger.run along with the parsed data or an error text.
     */
    public static final int PARSER_DONE = 3;
    public static final int PARSER_EXCEPTION = 5;


    /**
     * Set by startParsing before the thread starts; each entry point creates a new PageParser.
     */
    private int processtype = -1;
    private Msger mgr;
    private String rawpage;

    public static void TopicListParser(Msger callback, String raw) {
        new PageParser().startParsing(0, callback, raw);
    }

    public static void PostParser(Msger callback, CharSequence raw) {
        new PageParser().startParsing(1, callback, raw);
    }

    public static void BoardListParser(Msger callback, String raw) {
        new PageParser().startParsing(2, callback, raw);
    }

    /**
     * The board list keeps newlines because boardListParser splits on CRLF.
     */
    private void startParsing(int processType, Msger callback, CharSequence data) {
        processtype = processType;
        mgr = callback;
        if (processType != 2) {
            rawpage = data.toString().replaceAll("['\"^\\n]", "");
        } else {
            rawpage = data.toString().replaceAll("['\"]", "");
        }
        new Thread(this).start();
    }

    @Override
    public void run() {
        // Any Exception or Error from parsing, such as a substring or index failure on a missing
        // marker, becomes a PARSER_EXCEPTION message with its text.
        try {
            if (processtype == 2) {
                boardListParser();
            } else if (rawpage.contains("location.host==2cat.tw") ||
                    rawpage.contains("location.host==2nyan.org")) {
                // These pages go to Parser2cat with the same mode and callback.
                new Parser2cat(rawpage, processtype, mgr);
            } else if (rawpage.contains("class=threadpost")) {
                new ParserDIV(rawpage, processtype, mgr);
            } else {
                rawpage = rawpage.replaceAll("789922", "77FF00");
                if (processtype == 0) {
                    topicListParseTable();
                } else {
                    postParserTable();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mgr.run(PARSER_EXCEPTION, "Debug:\n" + e.toString());
        } catch (Error e) {
            mgr.run(PARSER_EXCEPTION, "Debug:\n" + e.toString());
        }
    }

    /**
     * Splits a table-layout board page into one chunk per thread and pulls title, thumbnail, body,
     * reply count, date, author and id from each chunk with marker-based TextUtils.trim calls.
     */
    private void topicListParseTable() {
        String data = rawpage;
        if (!data.contains("<form action=")) {
            throw new RuntimeException("也許你所點選的項目並非討論板");
        }

        // 留下table主題区
        if (data.indexOf("題名一") != -1) {
            // Index 1 keeps the text after the first table-and-rule pair; index 2 keeps the text
            // after the second form tag.
            data = data.split("</table><hr>")[1];
        } else {
            data = data.split("<form action=")[2];
        }

        // 把每個討論串分割為String[]
        String[] rawData;
        int gridIndex = data.indexOf("<div class=grid");
        if (gridIndex != -1) { // 移除前面的html
            // Skipping 3 characters past the first grid div breaks that match, so the split does
            // not produce an empty leading piece and element 0 is the first thread.
            data = data.substring(gridIndex + 3);
            rawData = data.split("<div class=grid");
        } else {
            rawData = data.split("<hr");
        }

        // With <hr splitting, the piece after the last rule is not a thread and is left out: 11
        // pieces give 10 threads.
        int count = rawData.length + (gridIndex == -1 ? -1 : 0);
        String[] content = new String[count]; // 內文
        String[] threadid = new String[count]; // ID
        String[] imglist = new String[count]; // 縮圖連結
        String[] titlelist = new String[count]; // 標題
        String[] author = new String[count]; // 作者
        String[] date = new String[count];

        for (int i = 0; i < count; i++) {
            String raw = rawData[i];

            // 標題
            String tmptitle;
            if (raw.indexOf("<span class=Ctitle><b>") != -1) {
                tmptitle = TextUtils.trim(raw, "<span class=Ctitle><b>", "</b></span>");
            } else {
                tmptitle = TextUtils.trim(raw, "<font color=#cc1105 size=+1><b>", "</b></font>");
            }

            StringBuilder title = new StringBuilder(); // 最後的修整標題
            // 縮圖
            if (raw.contains("：<a href")) {
                imglist[i] = TextUtils.trim(raw, "<img src=", " border");
                title.append("[附圖]");
            }

            // 內文
            String text = TextUtils.trim(raw, "<blockquote>", "</block");

            // 取回應數
            int reply = 0;
            if (raw.contains("#707070>")) {
                // The omitted-reply note is read from this font; its number is added to the
                // visible count below.
                String omitted = TextUtils.trim(raw, "#707070>", "</font>");
                reply += Integer.valueOf(TextUtils.extractNum(omitted));
            }

            // 日期、姓名
            raw = TextUtils.trim(raw, "<font color=#117743", "<a class=del");

            // Date segment split on spaces: index 1 is the date and index 2 the ID appended to the
            // author, so fewer than three parts throw and run reports it.
            String[] dateId = TextUtils.trim(raw, "</font>", " No.").split(" ");
            // 姓名(ID) 日期
            // 姓名(ID) 日期星期
            // ID(姓名) 日期星期
            date[i] = dateId[1];
            author[i] = TextUtils.trim(raw, "<b>", "</b>") + "(" + dateId[2] + ")";

            // 算回應數
            reply += TextUtils.countString(rawData[i], "<blockquote>") - 1;
            title.append('[').append(reply).append("R]").append(tmptitle);

            // 存入array list
            titlelist[i] = title.toString();
            // Reads the untrimmed chunk, since raw was narrowed to the author segment above.
            threadid[i] = TextUtils.trim(rawData[i], "res=", ">");
            content[i] = TextUtils.processUrl(text);
        }

        // process complete, pack data and return
        DataTopicList dtl = packTL(content, imglist, titlelist, threadid, date, author);
        dtl.boardtype = DataTopicList.BOARD_TYPE_TABLE;
        mgr.run(PARSER_DONE, dtl);
    }

    /**
     * Splits a thread page on each border-0 table, so element 0 is the opening post and the rest
     * are replies, filling parallel arrays by the same index.
     */
    private void postParserTable() {
        // 移除上頁下頁,並準備接下來分割
        rawpage = TextUtils.trim(rawpage, "<form action=index.php", "<br clear=left><hr");
        // 留主樓和回復文,並開始分割
        String[] reply = rawpage.split("<table border=0>");
        int count = reply.length;
        // 準備接下來要打包的資料
        String[] title = new String[count];
        String[] content = new String[count];
        String[] imglist = new String[count];
        String[] bigimgurl = new String[count];
        String[] threadid = new String[count];
        String[] author = new String[count];
        String[] date = new String[count];

        for (int i = 0; i < count; i++) {
            String data = reply[i];
            title[i] = TextUtils.trim(data, "size=+1><b>", "</b>");
            content[i] = TextUtils.processUrl(TextUtils.trim(data, "<blockquote>", "</blockquote>"));
            threadid[i] = TextUtils.trim(data, " No.", " ");

            // 取帖子內容
            int hasImg = data.indexOf("<img src");
            if (hasImg != -1) {
                title[i] = "[附圖]" + title[i];
                // 找尋Img標籤的<a href
                int urlStart = data.lastIndexOf("<a href=", hasImg);
                imglist[i] = TextUtils.trim(data, "<img src=", " border");
                bigimgurl[i] = TextUtils.trim(data, "<a href=", " target", urlStart);
            }

            // 日期、姓名
            String authorText = TextUtils.trim(data, "<font color=#117743", "<a class=del");
            String[] dateId = TextUtils.trim(authorText, "</font>", " No.").split(" ");
            date[i] = dateId[1];
            author[i] = TextUtils.trim(authorText, "<b>", "</b>") + "(" + dateId[2] + ")";
        }

        // return data
        DataPost dp = packDP(title, content, imglist, bigimgurl, null, threadid, date, author);
        mgr.run(PARSER_DONE, dp);
    }

    /**
     * Cuts the directory down to the part between the Komica heading and the script tag, blanks
     * comment lines, then takes each line holding <b> as a category name and groups the following
     * links until a <br> line.
     */
    private void boardListParser() {
        rawpage = TextUtils.trim(rawpage, "<h3>Komica</h3>", "text/javascript");
        // 自動移除註解
        String[] s = rawpage.split("\r\n");
        boolean skip = false; // 跳過註解
        for (int i = 0; i < s.length; i++) {
            // After a comment opens without closing, every later line is blanked until one
            // starting with -->, which is kept; a one-line comment is blanked at once.
            if (skip) {
                if (!s[i].startsWith("-->")) {
                    s[i] = "";
                    continue;
                } else {
                    skip = false;
                }
            }
            if (s[i].startsWith("<!--") && !s[i].endsWith("-->")) {
                skip = true;
            } else if (s[i].startsWith("<!--") && s[i].endsWith("-->")) {
                s[i] = "";
            }
        }
        // 分類
        ArrayList<String> cata = new ArrayList<>();
        for (String ss : s) {
            if (ss.contains("<b>")) {
                cata.add(TextUtils.trim(ss, "<b>", "</b>"));
            }
        }
        // With no categories this returns the given one-element array holding null.
        String[] catalog = cata.toArray(new String[1]);
        // 版名、連結
        String[][] boardname = new String[cata.size()][];
        String[][] urllist = new String[cata.size()][];

        // temp
        ArrayList<String> als = new ArrayList<>();
        ArrayList<String> alsurl = new ArrayList<>();
        int count = 0; // catalog count
        for (String ss : s) {
            if (ss.startsWith("<a href=")) {
                String url = TextUtils.removeUrlFilename(TextUtils.trim(ss, "<a href=", ">"));
                alsurl.add(url);
                String bn = TextUtils.trim(ss, ">", "</a>");
                // Names holding tags are run through Html.fromHtml to get plain text.
                if (bn.contains("<")) {
                    bn = Html.fromHtml(bn).toString();
                }
                als.add(bn);
            }
            // Each <br> line closes the current group; groups beyond the category count are
            // dropped, and links after the last <br> are not stored.
            if (ss.equals("<br>")) {
                if (count < cata.size()) {
                    boardname[count] = als.toArray(new String[1]);
                    urllist[count] = alsurl.toArray(new String[1]);
                    als.clear();
                    alsurl.clear();
                    count++;
                }
            }
        }

        // return
        mgr.run(PARSER_DONE, new Object[] { catalog, boardname, urllist });
    }

    // **********打包程序**********

    public static DataTopicList packTL(String[] textStub, String[] thumburl, String[] title,
            String[] threadid, String[] date, String[] author) {
        // 设置值
        DataTopicList dtl = new DataTopicList();
        dtl.thumbUrl = thumburl;
        dtl.title = title;
        dtl.threadid = threadid;

        // Null entries are skipped; one absolute thumbnail is enough, otherwise the DataTopicList
        // default stays.
        for (String s : thumburl) {
            if (s != null && (s.contains("http:") || s.contains("https:"))) {// 找到則縮圖
                dtl.isUrlShorten = false;
                break;
            }
        }

        int idx = 0; // process url and return to parser
        // Writes back into the caller's array, so textStub itself ends up holding the processed
        // text.
        for (String s : textStub) {
            textStub[idx++] = TextUtils.processUrl(s);
        }
        dtl.originText = textStub;
        dtl.author = author;
        dtl.date = date;
        return dtl;
    }

    /**
     * Same packing as packTL for a thread, adding attImgUrl and pushPost; initReplyPos is called
     * once originText is set, and the content array is processed in place.
     */
    public static DataPost packDP(String[] titles, String[] content, String[] thumbUrl,
            String[] attImgUrl, String[] pushPost, String[] threadid,
            String[] date, String[] author) {
        // 设置值
        DataPost dp = new DataPost(); // dp = datapost
        dp.title = titles;
        dp.thumbUrl = thumbUrl;
        dp.attImgUrl = attImgUrl;
        dp.pushPost = pushPost;
        dp.threadid = threadid;

        for (String s : thumbUrl) {
            if (s != null && (s.contains("http:") || s.contains("https:"))) {// 找到則縮圖
                dp.isUrlShorten = false;
                break;
            }
        }
        int idx = 0; // process url and return to parser
        for (String s : content) {
            content[idx++] = TextUtils.processUrl(s);
        }
        dp.originText = content;
        dp.initReplyPos();
        dp.author = author;
        dp.date = date;
        return dp;
    }

    /**
     * Parses only from 200 characters before the last page_switch, takes the last page link whose
     * text is a number, and returns it plus one: links 0, 1, 2 and a non-numeric link give 3. No
     * links, or none numeric, give 1.
     */
    public static int findMaxPageNum(String source) {
        // Math.max keeps the start at 0 when the marker is missing or near the start, since
        // lastIndexOf -1 would give -201.
        int psStart = Math.max(0, source.lastIndexOf("page_switch") - 200);
        Elements pageLink = Jsoup.parse(source.substring(psStart)).select(
                "#page_switch A, .page_switch A, .page_switch .link");
        if (pageLink.size() != 0) { // has page links
            int maxPageNum = 0;
            for (int i = pageLink.size() - 1; i >= 0; i--) {
                try {
                    maxPageNum = Integer.parseInt(pageLink.get(i).text());
                    break; // find the last numeric link and break
                } catch (NumberFormatException e) {
                }
            }
            return maxPageNum + 1;
        } else
            return 1; // only 1 page
    }
}
