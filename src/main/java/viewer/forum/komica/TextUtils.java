/*
 * String helpers that pull values out of a board's raw HTML and rewrite it: form field names, post
 * numbers, links, bare URLs and YouTube embeds. Most methods work by index searches and substring,
 * and they return a fallback such as "0", "" or the unchanged input instead of throwing.
 * processUrl writes anchors as <a href=url>text</a> without quotes, the same shape that
 * extractAllLink's pattern reads back. The trim overloads all go to the five-argument form.
 */
package viewer.forum.komica;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TextUtils
{
    private static Pattern extractNumRegex = Pattern.compile("(\\d+)");
    private static Pattern extractLinkRegex = Pattern.compile("<a href=(.*?)>(.*?)</a>");

    public static PostData.FieldName getFieldName(Element form)
    {
        if (form != null)
        {
            // Takes the name attribute of the first four elements whose id starts with "f", in
            // document order; a form with fewer than four throws.
            Elements em = form.select("*[id^=f]");
            String[] arg = new String[4];
            for (int i = 0; i < 4; i++)
                arg[i] = em.get(i).attr("name");
            return new PostData.FieldName(arg);
        }
        else return null;
    }

    public static int countString(String src, String substr)
    {
        int count = 0, idx = 0;
        // The search resumes one character past each match, so overlaps count: countString("aaa",
        // "aa") is 2.
        while ((idx = src.indexOf(substr, idx) + 1) != 0)
            ++count;
        return count;
    }


    public static String extractNum(String text)
    {
        try
        {
            Matcher matcher = extractNumRegex.matcher(text);
            if (matcher.find())
                return matcher.group(1);
        }
        catch (Exception e)
        {
        }
        return "0";
    }

    public static String removeUrlFilename(String url)
    {
        if (url.contains(".htm"))
        {
            int lastslash = url.lastIndexOf("/") + 1;
            if (lastslash != 0)
                url = url.substring(0, lastslash);
        }
        return url;
    }

    public static Data extractAllLink(String rawpage)
    {
        // The arrays are sized by counting "<a href=" first; slots past the number of pattern
        // matches stay null, and the URLs are stored in thumbUrl.
        int linkcount = countString(rawpage, "<a href=");
        String[] val = new String[linkcount];
        String[] text = new String[linkcount];
        int count = 0;

        Matcher matcher = extractLinkRegex.matcher(rawpage);
        while (matcher.find())
        {
            val[count] = removeUrlFilename(matcher.group(1));
            text[count++] = matcher.group(2);
        }
        Data d = new Data();
        d.title = text;
        d.thumbUrl = val;
        return d;
    }


    public static String processUrl(String content)
    {
        if (content == null)
            content = "";
        else
            //not already processed
            if (!content.contains("href=http") && !content.contains("href=\"http"))
            {
                StringBuilder builder = new StringBuilder();
                int findIdx = 0, end = 0;
                while (findIdx <= content.length())
                {
                    int pos = content.indexOf("http", findIdx);
                    if (pos == -1)
                        pos = content.indexOf("https", findIdx);
                    if (pos != -1)
                    {
                        if ((end = content.indexOf("<br", pos)) == -1)
                            end = content.length();
                        if (end != -1)
                            try
                            {
                                String url = content.substring(pos, end);
                                if (url.contains(" "))
                                {
                                    url = url.split(" ")[0];
                                    end = pos + url.length();
                                }
                                // Text that has "http" but no ":/" is copied through without a
                                // link, and the scan goes on after it.
                                if (url.contains(":/"))
                                {
                                    String headstr = content.substring(findIdx, pos);
                                    builder.append(headstr)
                                            .append("<a href=")
                                            .append(url)
                                            .append('>')
                                            .append(url)
                                            .append("</a>");
                                }
                                else
                                    builder.append(content, findIdx, end);
                            }
                            catch (Exception e)
                            {
                                // Any substring failure gives back the input without changes.
                                return content;
                            }
                        findIdx = end;
                    }
                    else
                    {
                        builder.append(content.substring(end));
                        content = builder.toString();
                        break;
                    }
                }
            }
        return content;
    }

    public static String processYTinQuote(String data)
    {
        StringBuilder content = new StringBuilder();
        // An <object> embed keeps the quote text before the script, the whole object element and
        // the text after it; the player form builds a YouTube anchor from the url value, replacing
        // each escaped "\/" with "/".
        if (data.contains("<object"))
        {
            content.append(trim(data, "<div class=quote>", "<script"));
            content.append(trim(data, "<object", "</object>", true));
            content.append(trim(data, "</object></div>", "</div>"));
        }
        else if (data.contains("AttachPlayer.init_player"))
        {
            content.append("<a href=")
                    .append(trim(data, "url:", ",res_id").replace("\\/", "/")).append(">YouTube</a><br />");
            if (data.contains("class=pushpost"))
                content.append(trim(data, "</script>", "<div class="));
            else
                content.append(trim(data, "</script>", "</div>"));
        }
        return content.toString();
    }

    public static String processYoutube(String content)
    {
        try
        {
            if (content.contains("<object"))
            {
                int start = content.indexOf("<object");
                int end = content.indexOf("</object>") + 9;
                // Adding 4 skips "lue=", so the link starts at "ht" and ends before "></param>".
                int linkStart = content.indexOf("lue=ht") + 4;
                int linkEnd = content.indexOf("></param>", linkStart);
                String url = "<br/>" + content.substring(linkStart, linkEnd) + "<br/>";
                String head = content.substring(0, start);
                String tail = content.substring(end);
                content = head + url + tail;
            }
            else if (content.contains("ytclick"))
            {
                int start = content.indexOf("<a href=javascript:ytc");
                int end = content.indexOf("</a>", start) + 4;
                String tag = content.substring(start, end);
                int vidStart = tag.indexOf("click(") + 6;
                int vidEnd = tag.indexOf(",", vidStart);
                // The video id is the first argument of the click call, the text between "click("
                // and the next comma.
                String vid = "<br/>http://www.youtube.com/watch?v=" + tag.substring(vidStart, vidEnd) + "<br/>";
                String head = content.substring(0, start);
                String tail = content.substring(end);
                content = head + vid + tail;
                // Each branch but the <object> branch recurses, so every later ytclick or
                // load_youtube embed is replaced too. An exception leaves content as of its last
                // completed replacement.
                content = processYoutube(content);
            }
            else if (content.contains("load_youtube"))
            {
                int start = content.indexOf("<div class=video>");
                int end = content.indexOf("</div>", start) + 6;
                int linkStart = content.indexOf("load_youtube(", start) + 13;
                int linkEnd = content.indexOf(",event", linkStart);
                String url = content.substring(linkStart, linkEnd);
                String head = content.substring(0, start);
                String tail = content.substring(end);
                content = head + url + tail;
                content = processYoutube(content);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return content;
    }


    public static String trim(String text, String head, String tail, boolean reserveHT)
    {
        return trim(text, head, tail, 0, reserveHT);
    }

    public static String trim(String text, String head, String tail)
    {
        return trim(text, head, tail, 0, false);
    }

    public static String trim(String text, String head, String tail, int start)
    {
        return trim(text, head, tail, start, false);
    }

    /**
     * The tail is searched only after the head, and reserveHT keeps both markers: trim("a[b]c",
     * "[", "]") gives "b", or "[b]" with reserveHT. If the substring throws, for example because
     * the tail is missing, the result is "".
     */
    public static String trim(String text, String head, String tail, int start, boolean reserveHT)
    {
        int headIndex = text.indexOf(head, start);
        int tailIndex = text.indexOf(tail, head.length() + headIndex);
        String s = "";
        try
        {
            s = text.substring(reserveHT ? headIndex : headIndex + head.length(),
                    reserveHT ? tailIndex + tail.length() : tailIndex);
        }
        catch (Exception e)
        {
        }
        return s;
    }
}
