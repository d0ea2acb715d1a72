package viewer.forum.komica;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class Parser2cat {

	/** The rawpage. */
	// Komica2 的討論串解析器
	private String rawpage;
	private Msger msg;
	private String[] author, threadid, content, thumburl, title, pushpost, bigimgurl,date;
	private int[] replyCount;
	private StringBuilder sbtitle;

	/**
	 * Instantiates a new parser2cat.
	 * 
	 * @param rawpage
	 *            the rawpage
	 * @param type
	 *            the type
	 */
	public Parser2cat(String rawpage, int type, Msger msg) {
		this.rawpage = rawpage;
		this.msg = msg;

		if (type == 0) {
			topicListParser();
		} else {
			postParser();
		}
	}

	/**
	 * Inits the array.
	 * 
	 * @param size
	 *            the size
	 */
	private void initArray(int size) {
		content = new String[size];
		threadid = new String[size];
		thumburl = new String[size];
		title = new String[size];
		pushpost = new String[size];
		bigimgurl = new String[size];
		replyCount = new int[size];
		author=new String[size];
		date=new String[size];
	}

	/**
	 * Topic list parser.
	 */
	private void topicListParser() {
		Document d = Jsoup.parse(rawpage);
		// 先把 script 拿掉
		d.select("script").remove();
		// 列出所有討論串首篇與有回應連結的 div.reply
		Elements post = d
				.select("div.reply:has(a.qlink:contains(回應)), div[class*=threadpost]");
		// 若 post 長度為 0，便是此板不支援或已到最後一頁
		if (post.size() == 0) {
			throw new RuntimeException(
					"\n1.此板並未為本應用所支援\n2.你已經到達此板的最後一頁");
		}

		int size = post.size();
		initArray(size);
		Element quote;
		Elements ele;
		Element tmpyex;
		int idx = 0;
		String tmptitle;
		int replyNo;
		for (Element e : post) {
			sbtitle = new StringBuilder();
			threadid[idx] = TextUtils.extractNum(e.id());
			youTubeLink(e, idx);
			getImages(e, idx);
			tmptitle = e.select("span.title").first().text();
			quote = e.select("div.quote").first();
			quote.select("div.push_area").remove();
			content[idx] = quote.html();
			ele = e.select("span[class=warn_txt2]");
			replyNo = 0;
			// 訂出被省略的回應數
			if (ele.size() != 0)
				for (Element ee : ele)
					replyNo += Integer.parseInt(TextUtils.extractNum(ee.text()));

			tmpyex = e.nextElementSibling();
			// 訂出 hr 前一共有幾個 reply
			while (tmpyex != null && !tmpyex.tagName().equals("hr")
					&& tmpyex.className().equals("reply")) {
				replyNo++;
				tmpyex = tmpyex.nextElementSibling();
			}
			getDateId(e, idx);
			replyCount[idx] = replyNo;
			// 把回應數顯示在 title 前面
			title[idx] = sbtitle.append("[").append(replyNo).append("R]")
					.append(tmptitle).toString();
			sbtitle = new StringBuilder();
			content[idx++] = quote.html();
		}
		DataTopicList dtl = PageParser.packTL(content, thumburl, title,
				threadid, date, author);
		dtl.replyCount = replyCount;
		dtl.boardtype=DataTopicList.BOARD_TYPE_2CAT;
		msg.run(PageParser.PARSER_DONE, dtl);
	}

	/**
	 * Post parser.
	 */
	private void postParser() {
		Document doc = Jsoup.parse(rawpage);
		// 拿掉 script
		doc.select("script").remove();
		// 取得所有 div.reply 和 div.threadpost
		Elements post = doc.select("div.reply:not([mylink]), div.threadpost");
		int totalpost = post.size();
		initArray(totalpost);
		Element quote;
		Element cpushpost;
		int idx = 0;
		String tmptitle;
		for (Element e : post) {
			sbtitle = new StringBuilder();
			tmptitle = e.select("span.title").first().text();
			threadid[idx] = TextUtils.extractNum(e.id());
			youTubeLink(e, idx);
			getImages(e, idx);
			quote = e.select("div.quote").first();
			cpushpost = e.select("div.quote>div.push_area").first();

			if (cpushpost != null) {
				pushpost[idx] = cpushpost.html();
				sbtitle.append("[");
				sbtitle.append(
						TextUtils.countString(pushpost[idx], "<br") + 1)
						.append("推]");
				cpushpost.remove();
			}
			getDateId(e, idx);
			content[idx] = quote != null ? quote.html() : null;
			title[idx++] = sbtitle.append(tmptitle).toString();
		}
		DataPost dt = PageParser.packDP(title, content, thumburl, bigimgurl,
				pushpost, threadid, date, author);
		msg.run(PageParser.PARSER_DONE, dt);
	}

	/**
	 * Gets the date and name.
	 * 
	 * @param post
	 *            the post
	 * @param idx
	 *            the idx
	 */
	private void getDateId(Element post, int idx) {
		try {
			Element name = post.select("span.name").first();
			author[idx] = name.text();
			Element nobr = post.select("nobr").first();
			if (!nobr.toString().contains("returnvalue"))
				date[idx] = TextUtils.trim(post.select("nobr").first().text(), "[", "]");
			else 
				date[idx] = name.nextSibling().outerHtml();
		} catch (Exception e) {
		}
	}

	/**
	 * You tube link.
	 * 
	 * @param post
	 *            the post
	 * @param idx
	 *            this is the index number
	 */
	private void youTubeLink(Element post, int idx) {
		extractMovie1(post, idx);
	}

	/**
	 * Extract movie1.
	 * 
	 * @param post
	 *            the post
	 * @param idx
	 *            the idx
	 */
	private boolean extractMovie1(Element post, int idx) {
		Elements movie = post.select("div.video");
		String yturl;
		if (movie.size() != 0)
			for (Element e : movie) {
				yturl = TextUtils.trim(e.toString(), "load_movie(", ",");
				Element ytlink = new Element(Tag.valueOf("a"),post.baseUri());
				ytlink.attr("href", yturl);
				ytlink.text("Video link");
				e.after(ytlink);
				e.remove();
			}
		return movie.size() != 0;
	}

	private void getImages(Element post, int idx) {
		Element imgTag = post.select("a.imglink>img.img").first();
		if (imgTag!=null) {
			thumburl[idx] = "http://2nyan.org/" + imgTag.attr("src");
			bigimgurl[idx] = "http://2nyan.org/"
					+ imgTag.parent().attr("href");
			sbtitle.append("[附圖]");
		}
	}
}
