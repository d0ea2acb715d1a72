/*
 * String helpers turn raw forum HTML into what the reader displays. They find form field names,
 * count and extract links, pull the first number out of a string, wrap bare URLs in anchors, and
 * replace embedded YouTube players with links or plain URLs. Most of them locate substrings
 * through the trim overloads, which return the text between a head marker and a tail marker.
 */
package viewer.forum.komica;

import android.text.Html;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Text {

	/**
	 * Takes the name attributes of the first four elements whose id starts with "f", in document
	 * order. A null form gives null, and fewer than four matches make input.get throw.
	 */
	public static PostData.FieldName getFieldName(Element form){
		if(form==null) return null;
		
		Elements input = form.select("*[id^=f]");
		String[] names = new String[4];
		for(int i =0; i<names.length; i++){
			names[i]=input.get(i).attr("name");
			System.out.println(names[i]);
		}
		return new PostData.FieldName(names);
	}
	
	public static int countString(String str, String match){
		int count = 0 ,last =0;
		while((last=str.indexOf(match, last)+1)!=0)count++;
		return count;
	}
	
	/**
	 * Returns the first run of digits, so "No.12345 x" gives "12345". With no digit, or a null
	 * argument, it returns "0".
	 */
	public static String extractNum(String hr){
		int idx = 0, len = 0;
		int begin=0,end=0;
		boolean f_end=true;
		try{
			len = hr.length();
			while(idx<len){
				char x = hr.charAt(idx);
				if(x>='0' && x<='9'){
					if(f_end){
						begin=idx;
						f_end=false;
					}
				}else{
					if(!f_end){
						end=idx;
						break;
					}
				}
				idx++;
			}
			// no digit found at all
			if(f_end){
				throw new Exception();
			}else{
				// end stays 0 when the digit run reaches the end of the string, because it is set
				// only on a following non-digit. A real break always sets it to at least 1.
				if(end==0){
					end = len;
				}
			}
			hr = hr.substring(begin,end);
		}catch(Exception e){
			System.out.println("Argument can't be parsed as integer :"+hr);
			return "0";
		}
		return hr;
	}
	
	public static String removeUrlFilename(String url){
		if(!url.contains(".htm"))return url;
		int filename = url.lastIndexOf("/")+1;
		// A URL with no slash is returned whole.
		if(filename==0)return url;
		return url.substring(0,filename);
	}
	
	
	public static Data extractAllLink(String rawpage){
		String linkHead = "<a href=";
		String linkfoot = "</a>";
		int linkStart = -1,linkEnd=0;
		int lastLinkEnd = 0;
		// The arrays are sized by the count of link heads. If a later link has no closing tag, the
		// loop stops and the remaining entries stay null.
		int linkcount = countString(rawpage,linkHead);
		String val[] = new String[linkcount];
		String text[] = new String[linkcount];
		int idx = 0;
		while((linkStart=rawpage.indexOf(linkHead, lastLinkEnd))!=-1){
			linkEnd = rawpage.indexOf(linkfoot, linkStart);
			if(linkEnd==-1)break;
			lastLinkEnd = linkEnd;
			// The tag ends at "</a" without the final ">", so trim(tag, ">", "</a") picks up the
			// link text after the opening tag's ">".
			String tag = rawpage.substring(linkStart,linkEnd+3);

			String url = trim(tag, linkHead, ">");
			if(url.contains(" ")){
				// Keeps only the href value and drops any attributes that follow it.
				url = url.split(" ")[0];
			}
			String hypertxt = trim(tag, ">", "</a");
			
			url = removeUrlFilename(url);
			
			val[idx] = url;
			text[idx] = Html.fromHtml(hypertxt).toString();
			idx++;
		}
		Data d = new Data();
		d.title = text;
		d.thumbUrl = val;
		return d;
	}
	
	public static String processUrl(String content){
		if(content==null){
			content="";
		}else if(!(content.contains("href=http")||content.contains("href=\"http"))){
			int pos = 0,end=0;
			while(end<=content.length()){
				pos = content.indexOf("http",end);
				if(pos==-1)pos = content.indexOf("https",end);
				if(pos==-1)break;
				end = content.indexOf("<br",pos);
				if(end==-1)end = content.length();
				if(end!=-1){
					try{
						String link = content.substring(pos,end);
						if(link.contains(":/")){
							String headstr = content.substring(0, pos);
							String tailstr = content.substring(end);

							int domainend = link.indexOf("/",link.indexOf("/")+2);
							if(domainend==-1)domainend=link.length();
							String domain = link.substring(link.indexOf("/")+2,domainend);
							content = headstr+"<a href="+link+">"+domain+"</a>"+tailstr;
						}
					}catch(Exception e){
						break;
					}
				}
			}
			return content;
		}
		return content;
	}
	
	public static String processYTinQuote(String data){
		StringBuilder content = new StringBuilder();
		// An object embed keeps the quote text before the script, the whole object tag and the
		// text after it. An AttachPlayer script becomes a "YouTube" anchor whose URL has "\/"
		// unescaped, followed by the post text. Any other input gives "".
		if(data.contains("<object")){
			content.append(trim(data,"<div class=quote>","<script"));
			content.append(trim(data,"<object","</object>",true));
			content.append(trim(data,"</object></div>","</div>"));
		}else if(data.contains("AttachPlayer.init_player")){
			content.append("<a href=");
			content.append(trim(data,"url:",",res_id").replace("\\/","/")).append(">YouTube</a><br />");
			if(data.contains("class=pushpost")){
			 content.append(trim(data,"</script>","<div class="));
			}else{
			 content.append(trim(data,"</script>","</div>"));
			}
		}
		return content.toString();
	}
	
	/**
	 * Replaces embedded players with plain URLs. The two script-based branches call this method
	 * again on the rewritten text, so further embeds are handled in the next call. On an
	 * exception, the content as rewritten so far is returned.
	 */
	public static String processYoutube(String content){
		try{
			if(content.contains("<object")){
				int start = content.indexOf("<object");
				int end = content.indexOf("</object>")+9;
				
				// indexOf finds "lue=ht", and adding 4 skips "lue=", so the URL starts at its "ht"
				// and runs to "></param>".
				int linkStart = content.indexOf("lue=ht")+4;
				int linkEnd = content.indexOf("></param>",linkStart);
				String url = "<br/>"+content.substring(linkStart,linkEnd)+"<br/>";
				System.out.println(url);
				String head = content.substring(0, start);
				String tail = content.substring(end);
				content = head+url+tail;
			}else if(content.contains("ytclick")){
				int start = content.indexOf("<a href=javascript:ytc");
				int end = content.indexOf("</a>",start)+4;
				
				String tag = content.substring(start,end);
				
				// The video id is the first argument of the ytclick call, up to its comma.
				int vidStart = tag.indexOf("click(")+6;
				int vidEnd = tag.indexOf(",",vidStart);
				String url = "<br/>http://www.youtube.com/watch?v="+tag.substring(vidStart,vidEnd)+"<br/>";
					
				String head = content.substring(0, start);
				String tail = content.substring(end);
				content = head+url+tail;
				
				content = processYoutube(content);
				
			}else if(content.contains("load_youtube")){
				int start = content.indexOf("<div class=video>");
				int end = content.indexOf("</div>",start)+6;
				
				int linkStart = content.indexOf("load_youtube(",start)+13;
				int linkEnd = content.indexOf(",event",linkStart);
				String url = content.substring(linkStart,linkEnd);
				System.out.println(url);
				String head = content.substring(0, start);
				String tail = content.substring(end);
				content = head+url+tail;

				content = processYoutube(content);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return content;
	}
	
	public static String trim(String text, String head, String tail, boolean reserveHT){
		return trim(text, head, tail, 0, reserveHT);
	}
	public static String trim(String text, String head, String tail){
		return trim(text, head, tail, 0,false);
	}
	public static String trim(String text, String head, String tail, int offset){
		return trim(text, head, tail, offset,false);
	}
	/**
	 * Returns the text between the first head at or after offset and the first tail after that
	 * head; reserveHT keeps both markers. For example, "a<b>c</b>" with "<b>" and "</b>" gives
	 * "c", or "<b>c</b>" with reserveHT. If substring fails on the computed indices, the markers
	 * and indices are printed and "" is returned.
	 */
	public static String trim(String text, String head, String tail, int offset,boolean reserveHT){
		int start = 0, index = 0, end=0;
		index = offset;
		start = text.indexOf(head,index);
		index = start+head.length();
		end = text.indexOf(tail,index);
		try{
			if(reserveHT){
				end+=tail.length();
			}else{
				start+=head.length();
			}
			return text.substring(start,end);
		}catch(Exception e){
			System.out.println("Head :"+head);
			System.out.println("Tail :"+tail);
			System.out.println("Head Index: "+start);
			System.out.println("Tail Index: "+end);
			return "";
		}
	}
}
