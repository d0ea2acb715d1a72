/*
 * Turns each HTML post string into styled text whose links run app callbacks instead of opening a
 * browser. Posts are converted lazily, one index at a time, and each result is kept in processed,
 * so later requests reuse it. The two LinkHandler callbacks must be set before a link is tapped:
 * clickReaction sends any link without "http" to the refer handler and all other links to the link
 * handler.
 */
package viewer.forum.komica;

import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * use to process the link in the post
 */
public class SpannableHandler
{
    /**
     * Converted posts, parallel to cachedContent; a null slot means that index has not been
     * converted yet.
     */
    private SpannableStringBuilder[] processed;
    private String[] cachedContent;

    public SpannableStringBuilder[] builder;
    private LinkHandler refer;
    private LinkHandler link;
    private boolean isTopicList;

    public SpannableHandler(String[] content, boolean isTopicList)
    {
        processed = new SpannableStringBuilder[content.length];
        this.isTopicList = isTopicList;
        cachedContent = content;
    }

    public SpannableStringBuilder getContent(final int index)
    {
        // Converts on the calling thread the first time and caches the result, so later calls for
        // this index return the same builder.
        if (processed[index] == null)
            processed[index] = convertText(cachedContent[index]);
        return processed[index];
    }

    public void getContent(final int index, final TextView textview)
    {
        if (processed[index] == null)
        {
            new AsyncTask<Void, Void, SpannableStringBuilder>()
            {
                @Override
                protected SpannableStringBuilder doInBackground(Void... params)
                {
                    return processed[index] = convertText(cachedContent[index]);
                }

                @Override
                protected void onPostExecute(SpannableStringBuilder result)
                {
                    // The TextView may have been reused for another post while converting, so text
                    // is set only if its tag still equals this index; the cached result is still
                    // stored for later calls.
                    if (Integer.valueOf(index).equals(textview.getTag()))
                        textview.setText(result);
                }
            }.execute();
        }
        else
            textview.setText(processed[index]);
    }


    private SpannableStringBuilder convertText(String str)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder(Html.fromHtml(str));
        // In the topic list, text longer than Setting.postcut is cut to that length; a postcut of
        // 50 leaves the text whole.
        if (isTopicList && (Setting.postcut != 50) && (ssb.length() > Setting.postcut))
            ssb = (SpannableStringBuilder) ssb.subSequence(0, Setting.postcut);
        URLSpan[] urls = ssb.getSpans(0, str.length(), URLSpan.class);
        // Each URLSpan from Html.fromHtml is swapped for a ClickableSpan over the same range, so a
        // tap calls clickReaction with the original URL.
        for (URLSpan span : urls)
        {
            final String linkUrl = span.getURL();
            ClickableSpan handleclick = new ClickableSpan()
            {
                @Override
                public void onClick(View widget)
                {
                    clickReaction(linkUrl);
                }
            };
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            ssb.removeSpan(span);
            ssb.setSpan(handleclick, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    private void clickReaction(String url)
    {
        if (!url.contains("http"))
            refer.handleClick(url);
        else
            link.handleClick(url);
    }


    public void setReferHandler(LinkHandler handler)
    {
        refer = handler;
    }

    public void setLinkHandler(LinkHandler handler)
    {
        link = handler;
    }

    public interface LinkHandler
    {
        public void handleClick(String url);
    }

}
