/*
 * Fetches a URL on its own thread and reports start, progress, result and failure to a Msger as
 * integer status codes. The static starters fill an AsyncDownload and start its thread. run maps
 * each failure to DOWNLOAD_EXCEPTION or DOWNLOAD_NOTFOUND with a message. download serves cached
 * images directly, may fetch an auth cookie and rewrite the url through chkCookies, then sends a
 * conditional request built from CacheManager's last-modified time and ETag, falling back to the
 * cached copy on a 304 or an IOException. init must fill the cookies table before chkCookies can
 * match any referral.
 */
package viewer.forum.komica;

import android.os.Looper;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.ConnectionClosedException;

public class Downloader{
	/**
	 * Keys are String.hashCode values of referral board urls; chkCookies only checks whether a key
	 * is present.
	 */
	private static SparseArray<String> cookies=new SparseArray<String>();

	public static void startDownload(Msger m,String url){
		AsyncDownload a=new AsyncDownload();
		a.msger=m;a.url=url;
		a.start();
	}
	public static void startDownload(Msger m,String url,String ref){
		AsyncDownload a=new AsyncDownload();
		a.msger=m;a.url=url;a.referral=ref;
		a.start();
	}
	public static void startDownloadImg(Msger m,String url,String ref){
		AsyncDownload a=new AsyncDownload();
		a.msger=m;a.url=url;a.referral=ref;
		a.isImg=true;
		a.start();
	}
	private static class AsyncDownload implements Runnable{
		boolean isImg=false,chked=false;
		long size=0;
		Msger msger;String url,referral,cookie;
		public void start(){new Thread(this).start();}
		public void run(){
			// The IOException subclasses are caught before IOException itself, because Java
			// rejects a catch placed after one for its supertype; Error is caught too, so even
			// those failures reach the Msger.
			try {
				// Gives this worker thread a Looper, which Android requires before a Handler can
				// be created on the thread.
				Looper.prepare();
				download();
			} catch (SocketTimeoutException e) {
				msger.run(DOWNLOAD_EXCEPTION,e.toString()+"\n你或是伺服器的網絡連線太慢，請嘗試：");
			}catch(FileNotFoundException e){msger.run(DOWNLOAD_NOTFOUND,e.toString());
			}catch(UnknownHostException e){msger.run(DOWNLOAD_EXCEPTION,e.toString()+"\n你並未連上網絡，或者此討論版的網址可能已經改變");
			}catch (IOException e) {e.printStackTrace();msger.run(DOWNLOAD_EXCEPTION,e.toString()+"\n出現與IO相關的錯誤!");
			}catch(Exception e){e.printStackTrace();msger.run(DOWNLOAD_EXCEPTION,e.toString()+"\n出現不明的錯誤,請先嘗試重新整理");
			}catch(Error e){msger.run(DOWNLOAD_EXCEPTION,e.toString()+"\n出現嚴重錯誤!");}
		}
		private boolean chkCookies() throws IOException{
			//boards listed in cookies need an auth cookie and are fetched through the boylove path
			if(chked||referral==null||isImg||url.indexOf('?')==-1||cookies.get(referral.hashCode())==null)return false;
			String authurl="http://2nyan.org/~"+referral.substring(referral.indexOf("org/")+4);
			cookie=Downloader.getCookie(authurl);
			// Keeps only the query string of the original url; a url without one is fetched as it is.
			url="http://2nyan.org/boylove/"+url.substring(url.indexOf('?'));
			chked=true;
			// The nested download sends the request with the cookie and the rewritten url;
			// returning true makes the outer download skip its own request.
			download();
			return true;
		}
		private void download()throws IOException{
			msger.run(DOWNLOAD_STARTED);
			InputStream is;
			byte[] buf;
			// A cached image is returned without a network request; size stays 0, so getData sends
			// no progress messages.
			if(isImg&&CacheManager.getCachedPath(url)!=null){
				msger.run(DOWNLOAD_DOWNLOADED,getData(CacheManager.getCacheVersion(url)));
				return;
			}
			if(!chkCookies()){
				String[] hostname=SpecialBoard.chk_hostname(url);
				boolean changeHost=hostname!=null;
				// When chk_hostname returns a pair, the request goes to hostname[0] while the Host
				// header still names hostname[1].
				if(changeHost)url=url.replace(hostname[1], hostname[0]);
				HttpURLConnection ucon=(HttpURLConnection)new URL(url).openConnection();
				ucon.setConnectTimeout(Setting.connectTimeout);
				ucon.setReadTimeout(Setting.connectTimeout);
				ucon.setRequestProperty("User-Agent",UserAgentGenerator.newUserAgent());
				if(changeHost)
					ucon.setRequestProperty("Host", hostname[1]);
				if(referral!=null)
					ucon.setRequestProperty("Referer", referral);
				if(cookie!=null)
					ucon.setRequestProperty("Cookie", cookie);
				// tmp[0] holds the stored last-modified time and tmp[1] the ETag or null; sending
				// them lets the server answer 304.
				Object[] tmp=CacheManager.getLastUpdate(url);
				if(tmp!=null){
					ucon.setIfModifiedSince((Long) tmp[0]);
					if(tmp[1]!=null)ucon.setRequestProperty("If-None-Match", (String) tmp[1]);
				}
				boolean writeCache=true;
				try{
					is=ucon.getInputStream();
					switch(ucon.getResponseCode()){
					case HttpURLConnection.HTTP_OK:
						// getContentLength gives -1 when the length is unknown, so size stays
						// non-positive and no progress is reported.
						size=ucon.getContentLength();
						break;
					case HttpURLConnection.HTTP_NOT_MODIFIED:
						is.close();
						is=CacheManager.getCacheVersion(url);
						msger.run(DOWNLOAD_NOTCHANGED);
						writeCache=false;
						break;
					// getResponseCode returns -1 when the reply is not valid HTTP.
					case -1:
						throw new ConnectionClosedException("發生偶發性的網絡中斷，請嘗試重新整理");
					case HttpURLConnection.HTTP_FORBIDDEN:
					case HttpURLConnection.HTTP_NOT_FOUND:
						throw new FileNotFoundException("找不到網頁；討論版可能暫時失靈:\n"+ucon.getResponseCode()+" \n"+url);
					}
					// With neither ETag nor Last-Modified, a later request would have no validator
					// to send, so the response is not cached.
					if((ucon.getHeaderField("ETag")==null)&&(ucon.getLastModified()==0))
						writeCache=false;
				}catch(IOException e){
					e.printStackTrace();
					writeCache=false;
					// Offline fallback: the cached copy is used and never rewritten; with no
					// cached copy the exception goes on to run.
					is=CacheManager.getCacheVersion(url);
					if(is==null)throw e;
					msger.run(DOWNLOAD_OFFLINE_MODE);
				}
				// After a 304, is is the cached stream, so DOWNLOAD_DOWNLOADED follows
				// DOWNLOAD_NOTCHANGED with the cached bytes.
				buf=getData(is);
				msger.run(DOWNLOAD_DOWNLOADED,buf);
				if(writeCache){
					// Pages are stored with their validators; images are stored without them.
					if(!isImg)
						CacheManager.writeNewCache(url, buf,ucon.getLastModified(),ucon.getHeaderField("ETag"));
					else
						CacheManager.writeImgCache(url, buf);
				}
			}
		}
		/**
		 * Reads in 1024-byte chunks. Example: with size 4096, a first chunk of 1024 bytes sends
		 * 904 with 25.0.
		 */
		private byte[] getData(InputStream is)throws IOException{
			byte[] buf;
			ByteArrayOutputStream bo;
			BufferedInputStream bis=new BufferedInputStream(is);
			int len;float readsize=0;
			bo=new ByteArrayOutputStream();
			buf=new byte[1024];
			try{
				while(true){
					len=bis.read(buf);
					if(len==-1)break;
					bo.write(buf, 0, len);
					//904: progress update, in percent, when the length is known
					if(size>0)msger.run(904,((readsize+=len)/size)*100);
				}
			}finally{
				bo.close();is.close();bis.close();
			}
			return bo.toByteArray();
		}
	}
	public static void init(){
		cookies.append("http://2nyan.org/hanime/".hashCode(),"");
		cookies.append("http://2nyan.org/toy/".hashCode(),"");
		cookies.append("http://2nyan.org/know/".hashCode(),"");
		cookies.append("http://2nyan.org/gifura/".hashCode(),"");
		cookies.append("http://2nyan.org/".hashCode(),"");
		cookies.append("http://2nyan.org/".hashCode(),"");
	}
	/**
	 * Redirects are not followed, so the Set-Cookie header comes from the auth url's own response;
	 * null when that response has none.
	 */
	public static String getCookie(String auth) throws IOException {
		HttpURLConnection ucon=(HttpURLConnection)new URL(auth).openConnection();
		ucon.setInstanceFollowRedirects(false);
		ucon.setConnectTimeout(Setting.connectTimeout);
		ucon.setReadTimeout(Setting.connectTimeout);
		ucon.getInputStream().close();
		return ucon.getHeaderField("Set-Cookie");
	}

	/**
	 * Status codes passed as the first argument of Msger.run; getData also sends 904 for progress.
	 */
	public static final int DOWNLOAD_STARTED=1,DOWNLOAD_DOWNLOADED=2,
	DOWNLOAD_NOTCHANGED=6,DOWNLOAD_EXCEPTION=4,DOWNLOAD_OFFLINE_MODE=706,
	DOWNLOAD_NOTFOUND=44;
}
