/*
 * Binds a Data container's parallel arrays (title, threadid, author, date, thumbnail urls) to
 * recycled list rows, and draws each row's body through a SpannableHandler built from the
 * container's text. The constructor wires the handler's callbacks: plain links open an external
 * viewer, and reply references look the quoted row up in replyPos and show it in a dialog. getView
 * reuses rows built by makeNewView and starts an AsyncDL for any thumbnail not yet cached. AsyncDL
 * decodes into the same Bitmap array the container holds. Clicks go through onClick to an optional
 * OnItemClickListener, except the one click that follows a link tap.
 */
package viewer.forum.komica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ContentList extends ArrayAdapter<Spanned> implements View.OnClickListener {
	/**
	 * Parallel arrays indexed by list position; getCount uses title's length, so the others must
	 * be at least that long, and thumburl is null when thumbnails are switched off.
	 */
	private String[] title, threadid, author, date, thumburl;
	/**
	 * Same array as container.thumb; decoded thumbnails are stored here per position and reused
	 * while not recycled.
	 */
	private Bitmap[] cached;
	private AlertDialog quote;
	private Context context;
	private SpannableHandler processor;
	private String referer;
	/**
	 * Set by the link and reference handlers so that the next onClick, fired by the same tap on
	 * the row views, is ignored once instead of also opening the row.
	 */
	private boolean clickedLink = false;
	private OnItemClickListener itemClickListener;
	/**
	 * Kept as the row's plain tag so getView need not look up child views again.
	 */
	private class ViewContainer{
		public TextView title,content,date;
		public ImageView image,menu;
	}
	public static int refresh_resourceId;
	public ContentList(Context context, final Data container) {
		super(context, R.layout.contentlistview);
		quote = new AlertDialog.Builder(context).create();
		this.context = context;
		this.title = container.title;
		// The handler is told whether the container is a DataTopicList, and is then stored back on
		// the container so both share one instance.
		this.processor = new SpannableHandler(container.getContent(), container instanceof DataTopicList);
		container.content = this.processor;
		processor.setLinkHandler(new SpannableHandler.LinkHandler() {
			@Override
			public void handleClick(String url) {
				try{
					clickedLink=true;
					// ACTION_VIEW lets any installed app take the url; when none can, the
					// exception is swallowed and the tap does nothing.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}catch(ActivityNotFoundException e){
				}
			}
		});
		processor.setReferHandler(new SpannableHandler.LinkHandler() {
			@Override
			public void handleClick(String url) {
				clickedLink=true;
				// replyPos keys are threadid hashCodes, so a reference to 12345 finds the row
				// whose threadid is "12345"; an id missing from the map yields SparseIntArray's
				// default 0, the first row.
				String pos = TextUtils.extractNum(url);
				if(!pos.equals("0")){
					int i=container.replyPos.get(pos.hashCode());
					quote.setTitle("留言" + url);
					quote.setMessage(processor.getContent(i));
					quote.show();
				}
			}
		});
		this.threadid = container.threadid;
		// With thumbnails off, thumburl stays null and getView hides every image.
		this.thumburl = Setting.showthumbnail?container.thumbUrl:null;
		// A fresh array sized to the row count replaces any earlier one on the container, so
		// Data.recycleBitmap releases what this adapter decoded.
		container.thumb = new Bitmap[title.length];
		this.author = container.author;
		this.date = container.date;
		this.cached = container.thumb;
		// The board url serves both as the download referer and as the base for relative thumbnail
		// paths.
		this.referer = container.url;
	}
	@Override
	public int getCount() {
		return title.length;
	}
	/**
	 * Tags every clickable child with the position, so onClick and AsyncDL can tell which row a
	 * recycled view currently shows, then fills the text, the date line and the thumbnail.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout ll;
		if(convertView!=null)
			ll=(RelativeLayout)convertView;
		else
			ll=makeNewView();
		ViewContainer con = (ViewContainer) ll.getTag();
		TextView v_title=con.title;
		TextView v_content=con.content;
		ImageView i_attimg=con.image;
		ImageView i_menuflow = con.menu;
		TextView v_date=con.date;
		
		// The root's plain tag already holds the ViewContainer, so the position goes under a keyed
		// tag.
		ll.setTag(R.id.listposition, position);
		v_content.setTag(position);
		v_title.setTag(position);
		i_attimg.setTag(position);
		i_menuflow.setTag(position);
		
		// Cleared first so a recycled row never shows the previous position's text while the
		// handler fills it.
		v_content.setText("");
		processor.getContent(position, v_content);
		v_title.setText(title[position] + " - No." + threadid[position]);
		
	
		v_date.setText("on "+date[position]+" by "+author[position]);
		// This only hides the line: a row whose date was toggled visible by the detail button is
		// hidden again when rebound.
		if(!Setting.defaultShowDetail)
			v_date.setVisibility(View.GONE);
		
		if(thumburl!=null && thumburl[position]!=null){
			boolean doDownload = true;
			i_attimg.setVisibility(View.VISIBLE);
			// The url value "error" shows the alert icon without any download.
			if(thumburl[position].equals("error")){
				i_attimg.setImageResource(android.R.drawable.ic_dialog_alert);
			}else{
				
				// Data.recycleBitmap may recycle cached bitmaps on another thread; a recycled one
				// is treated as missing and downloaded again.
				if(cached[position]!=null){
					if(!cached[position].isRecycled()){
						i_attimg.setImageBitmap(cached[position]);
						setImgViewSize(cached[position], i_attimg);
						doDownload = false;
					}
				}
				if(doDownload){
					// relative thumbnail paths are resolved against the board url
					boolean addHttp= !thumburl[position].contains("http://") && !thumburl[position].contains("https://");
					// For example, a referer ending in "/b/" and the path "src/1.jpg" give a url
					// ending in "/b/src/1.jpg". The refresh icon stays until AsyncDL reports back.
					new AsyncDL(i_attimg, addHttp?referer + thumburl[position]:thumburl[position]);
					i_attimg.setImageResource(AppEntry.refreshIcon);
				}
			}
		}else
			i_attimg.setVisibility(View.GONE);
	
		return ll;
	}
	/**
	 * Inflates a row and attaches every listener once per view, so getView only rebinds data; the
	 * context must be an Activity for its inflater.
	 */
	private RelativeLayout makeNewView(){
		RelativeLayout ll=(RelativeLayout)((Activity)context).getLayoutInflater().inflate(R.layout.contentlistview, null);
		ViewContainer vc=new ViewContainer();
		vc.title=(TextView)ll.findViewById(R.id.tv_title);
		
		vc.content=(TextView)ll.findViewById(R.id.tv_content);
		vc.image=(ImageView)ll.findViewById(R.id.iv_image);
		vc.menu=(ImageView)ll.findViewById(R.id.iv_overflow);
		vc.date=(TextView)ll.findViewById(R.id.tv_date);
		ll.setTag(vc);
		ll.setOnClickListener(this);
		ImageView detailBtn = (ImageView)ll.findViewById(R.id.iv_detail);
		// When details start hidden, the detail button toggles this row's date line; otherwise the
		// button is hidden and the date is always shown.
		if(!Setting.defaultShowDetail){
			detailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vc.date.setVisibility(vc.date.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
				}
			});
		}else{
			detailBtn.setVisibility(View.GONE);
			vc.date.setVisibility(View.VISIBLE);
		}
		
		vc.content.setTextSize(TypedValue.COMPLEX_UNIT_SP,Setting.textsize);
		vc.content.setOnClickListener(this);
		// Makes spans in the text clickable; the content's own click listener still fires on those
		// taps, which is what clickedLink filters out.
		vc.content.setMovementMethod(LinkMovementMethod.getInstance());
		vc.title.setOnClickListener(this);
		vc.title.setTextSize(TypedValue.COMPLEX_UNIT_SP,Setting.textsize);
		vc.title.setSelected(true);
		vc.image.setOnClickListener(this);
		vc.menu.setOnClickListener(this);
		return ll;
	}
	
	/**
	 * Scales the bitmap's pixel size by screen density and, if that is wider than the screen,
	 * shrinks both sides to fit. For example, density 2 and a 400x300 bitmap give 800x600; on a
	 * 720-pixel screen h becomes 600/(800/720)=540 and w 720.
	 */
	private void setImgViewSize(Bitmap bmp, ImageView iv){
		if(bmp!=null){
			int w = (int)(bmp.getWidth() * AppEntry.density),h = (int)(bmp.getHeight() * AppEntry.density);
			if(w > AppEntry.screenW){
				h/= ((float)w/(float) AppEntry.screenW);
				w= AppEntry.screenW;
			}
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.width = w;
			lp.height =h;
		}
	}
	
	/**
	 * Downloads one thumbnail for the position tagged on its ImageView at construction; because
	 * rows are recycled, each result compares the view's current tag with that position before
	 * drawing.
	 */
	private class AsyncDL implements Msger.MsgerCallBack{
		private ImageView imageView;
		private int pos;
		private Msger msg;
		public AsyncDL(ImageView imageView, String url){
			this.imageView=imageView;
			// Captured now, since by the time the download ends the view may show another
			// position.
			this.pos=(Integer)imageView.getTag();
			msg=new Msger(this);
			Downloader.startDownloadImg(msg, url, referer);
		}
		@Override
		public void doMsg(int StatusCode, Object Attachment) {
			if(imageView==null)
				return;
			switch(StatusCode){
			case Downloader.DOWNLOAD_EXCEPTION:
			case Downloader.DOWNLOAD_NOTFOUND:
				// A different tag means the view was rebound, and the icon would land on an
				// unrelated row.
				if(((Integer)imageView.getTag())==pos)
				imageView.setImageResource(android.R.drawable.ic_dialog_alert);
				break;
			case Downloader.DOWNLOAD_DOWNLOADED:{
				// image bytes received, decode them off the UI thread
				final byte[] img=(byte[]) Attachment;
				new Thread(new Runnable(){
					@Override
					public void run() {
						try{
							// The bitmap goes into the shared cache before messaging back, so case
							// 7 reads it from cached[pos]; any decode error, out of memory
							// included, is reported as DOWNLOAD_EXCEPTION.
							cached[pos] = BitmapFactory.decodeByteArray(img, 0, img.length);
							msg.run(7);
						}catch(Throwable e){
							msg.run(Downloader.DOWNLOAD_EXCEPTION, null);
						}
					}
				}).start();
				break;}
			// Posted by the decode thread above once cached[pos] is filled.
			case 7:
				// bitmap decoded; only show it if the view still belongs to this position
				if(((Integer)imageView.getTag())==pos){
					imageView.setImageBitmap(cached[pos]);
					setImgViewSize(cached[pos], imageView);
				}
				break;
			}
			
		}
		
	}
	public void setOnItemClickListener(OnItemClickListener l){
		itemClickListener=l;
	}
	public static interface OnItemClickListener{
		public void onMenuClick(int pos);
		public void onItemClick(int pos);
		public void onReferClick(String url);
	}
	/**
	 * The row root, title, content, image and overflow icon all land here; the root carries its
	 * position under R.id.listposition and the children in their plain tag. The overflow icon
	 * calls onMenuClick and every other view calls onItemClick.
	 */
	@Override
	public void onClick(View v) {
		if(clickedLink){
			clickedLink=false;
		}else if(itemClickListener!=null){
			int id;
			if(v instanceof RelativeLayout)
				id = (Integer)v.getTag(R.id.listposition);
			else
				id=(Integer)v.getTag();
			if(v.getId()==R.id.iv_overflow)
				itemClickListener.onMenuClick(id);
			else 
				itemClickListener.onItemClick(id);
		}
	}
	
}
