package viewer.forum.komica;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class ParserDIV {

	/** The rawpage. */
	private String rawpage;
	private Msger msg;
	private String[] author, threadid, content, thumburl, title, pushpost,
			bigimgurl, date;
	private int[] replyCount;
	private StringBuilder sbtitle;

	public ParserDIV(String rawpage, int type, Msger msg) {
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
		author = new String[size];
		date = new String[size];
		replyCount = new int[size];
	}

	private PostData.FieldName readField(Document d) {
		Element table = d.select("table#postform_tbl").first();
		return TextUtils.getFieldName(table);
	}

	/**
	 * Topic list parser.
	 */
	private void topicListParser() {
		Document d = Jsoup.parse(rawpage);

		// 列出所有 div.grid，沒有的話改找 div.threadpost
		Elements grid = d.select("div[class=grid]");
		Elements post = grid.size() != 0 ? grid : d
				.select("div[class=threadpost]");
		// 若 post 長度為 0，便是此板不支援或已到最後一頁
		int total = post.size();
		if (total == 0)
			throw new RuntimeException("\n1.此板並未為本應用所支援\n2.你已經到達此板的最後一頁");

		initArray(total);
		Elements ele;
		Element tmpyex;
		Element quote;
		int idx = 0;
		String tmptitle;
		int replyNo;
		for (Element e : post) {
			sbtitle = new StringBuilder();
			e.select("div[class=pushpost]").remove();

			threadid[idx] = TextUtils.extractNum(e.id());
			tmptitle = e.select("span[class=title]").get(0).text();
			youTubeLink(e, idx);
			getImages(e, idx);
			getDateAndName(e, idx);

			quote = e.select(".quote").first();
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

			// 把回應數顯示在 title 前面
			title[idx] = sbtitle.append("[").append(replyNo).append("R]")
					.append(tmptitle).toString();
			replyCount[idx] = replyNo;
			content[idx++] = quote != null ? quote.html() : "無內文";
		}
		DataTopicList dtl = PageParser.packTL(content, thumburl, title,
				threadid, date, author);
		dtl.fieldname = readField(d);
		dtl.replyCount = replyCount;
		dtl.boardtype = DataTopicList.BOARD_TYPE_DIV;
		msg.run(PageParser.PARSER_DONE, dtl);
	}

	/**
	 * Post parser.
	 */
	private void postParser() {
		// 只保留討論串區塊
		rawpage = TextUtils.trim(rawpage, "<div id=threads>", "<div id=footer>");
		Document doc = Jsoup.parse(rawpage);

		// 取得所有 div.reply 和 div.threadpost
		Elements post = doc.select("div.threadpost,div.reply");
		int totalpost = post.size();
		initArray(totalpost);
		Element quote;
		Element cpushpost;
		int idx = 0;
		String tmptitle;
		for (Element e : post) {
			sbtitle = new StringBuilder();
			tmptitle = e.select("span.title").first().text();
			youTubeLink(e, idx);
			getImages(e, idx);
			getDateAndName(e, idx);
			threadid[idx] = TextUtils.extractNum(e.attr("id"));

			quote = e.select(".quote").first();
			cpushpost = e.select(".pushpost").first();

			if (cpushpost != null) {
				pushpost[idx] = cpushpost.html();
				sbtitle.append("[");
				sbtitle.append(
						TextUtils.countString(pushpost[idx], "<br") + 1)
						.append("推]");
				cpushpost.remove();
			}
			content[idx] = quote != null ? quote.html() : "無內文";
			title[idx++] = sbtitle.append(tmptitle).toString();
			sbtitle = new StringBuilder();
		}
		DataPost dt = PageParser.packDP(title, content, thumburl, bigimgurl,
				pushpost, threadid, author, date);
		dt.fieldname = readField(doc);
		dt.author = author;
		dt.date = date;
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
	private void getDateAndName(Element post, int idx) {
		try {
			Element autr = post.select("span.name").first();
			if (autr != null)
				author[idx] = autr.text();
			Element time = post.select("time").first();
			if (time != null) {
				Element trip = post.select("span.trip_id").first();
				author[idx] = author[idx] + "(" + trip.text() + ")";
				date[idx] = time.text();
			} else {
				String[] dateid = autr.nextSibling().toString().split(" ");
				date[idx] = dateid[1];
				author[idx] = author[idx] + "(" + dateid[2] + ")";
			}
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
		if (!extractMovie1(post, idx))
			if (!extractMovie2(post, idx))
				if (!extractMovie3(post, idx))
					if (!extractMovie4(post, idx))
						extractMovie5(post, idx);
	}

	/**
	 * Extract movie5.
	 * 
	 * @param post
	 *            the post
	 * @param idx
	 *            the idx
	 * @return true, if successful
	 */
	private boolean extractMovie5(Element post, int idx) {
		Element movie = post.select("a>span.ytplayer").first();
		String thumb, yturl;
		if (movie != null) {
			thumb = TextUtils.trim(movie.attr("style"), "url(", ");");
			yturl = TextUtils.trim(movie.parent().attr("href"), "ytclick(", ",");
			thumburl[idx] = thumb;
			post.select("div.quote").append(
					"<a href='http://www.youtube.com/watch?v=" + yturl + "'>Video Link</a>");
			movie.nextElementSibling().remove();
			movie.remove();
		}
		return movie != null;
	}

	/**
	 * Extract movie4.
	 * 
	 * @param post
	 *            the post
	 * @param idx
	 *            the idx
	 * @return true, if successful
	 */
	private boolean extractMovie4(Element post, int idx) {
		Element movie = post.select("div.quote>object").first();
		String yturl;
		if (movie != null) {
			yturl = movie.select("object>param[name=movie]").attr("value");
			Element ytlink = post.select(".quote").first().appendElement("a");
			ytlink.attr("href", yturl);
			ytlink.text("Video link");
			System.out.println(ytlink);
			movie.remove();
		}
		return movie != null;
	}

	/**
	 * Extract movie3.
	 * 
	 * @param post
	 *            the post
	 * @param idx
	 *            the idx
	 * @return true, if successful
	 */
	private boolean extractMovie3(Element post, int idx) {
		Element movie = post.select("div.quote>div.res_container").first();
		if (movie != null) {
			Element script = movie.nextElementSibling();
			String videoid = TextUtils.trim(script.data(), "res_id:", "}");
			Element href = post.select(".quote").first().appendElement("a");
			href.attr("href", "http://www.youtube.com/watch?v=" + videoid);
			href.text("Video Link");
			thumburl[idx] = "http://img.youtube.com/vi/" + videoid + "/0.jpg";
			bigimgurl[idx] = thumburl[idx];
			movie.remove();
			script.remove();
		}
		return movie != null;
	}

	/**
	 * Extract movie2.
	 * 
	 * @param post
	 *            the post
	 * @param idx
	 *            the idx
	 * @return true, if successful
	 */
	private boolean extractMovie2(Element post, int idx) {
		Element movie = post.select("a[rel=prettyPhoto]").first();

		if (movie != null) {
			Element href = post.select(".quote").first().appendElement("a");
			href.attr("href", movie.attr("href"));
			href.text("Video Link");
			thumburl[idx] = movie.select("img").attr("data-original");
			bigimgurl[idx] = thumburl[idx];
			movie.remove();
		}
		return movie != null;
	}

	/**
	 * Extract movie1.
	 * 
	 * @param post
	 *            the post
	 * @param idx
	 *            the idx
	 * @return true, if successful
	 */
	private boolean extractMovie1(Element post, int idx) {
		Elements movie = post.select(".movie_td");
		String yturl;
		if (movie.size() != 0) {
			for (Element em : movie) {
				yturl = em.select("object>param[name=movie]").attr("value");
				Element ytlink = new Element(Tag.valueOf("a"),em.baseUri());
				ytlink.attr("href", yturl);
				ytlink.text("Video Link");
				thumburl[idx] = "http://img.youtube.com/vi"
						+ yturl.substring(yturl.lastIndexOf('/')) + "/0.jpg";
				bigimgurl[idx] = thumburl[idx];
				em.after(ytlink);
			}
			movie.remove();
			post.select(".quote > div,.quote > script").remove();
		}
		return movie.size() != 0;
	}

	private void getImages(Element post, int idx) {
		if (thumburl[idx] == null) {
			Element img = post.select("a>img[style]").first();
			if (img != null) {
				String imgurl = img.attr("data-original");
				thumburl[idx] = imgurl.equals("") ? img.attr("src") : imgurl;
				bigimgurl[idx] = img.parent().attr("href");
				sbtitle.append("[附圖]");
			}
		}
	}
}
