/*
 * Serializable holder for one parsed page: parallel arrays indexed by row, plus transient runtime
 * state (reply lookup, thumbnails, content handler) that is rebuilt rather than stored.
 * Deserialization rebuilds replyPos, while thumb and content are filled in by ContentList.
 */
package viewer.forum.komica;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Data implements Serializable{
	private static final long serialVersionUID = 4295728030540927574L;
	public boolean isUrlShorten=true;
	public String[] threadid,title,author,date,thumbUrl,originText;
	public String boardname, url;
	public transient SparseIntArray replyPos;
	public transient Bitmap[] thumb;
	public transient SpannableHandler content;
	public PostData.FieldName fieldname;
	/**
	 * Maps each threadid's hashCode to its row so that a reference number finds its row in one
	 * lookup; threadid must be non-null.
	 */
	public void initReplyPos(){
		replyPos=new SparseIntArray();
		int i=0;
		for(String acid:threadid){
			replyPos.put(acid.hashCode(), i++);
		}
	}
	public String[] getContent(){
		return originText;
	}
	/**
	 * Recycles on a background thread and nulls each slot; ContentList checks isRecycled, so rows
	 * drawn meanwhile download again.
	 */
	public void recycleBitmap(){
		if(thumb!=null){
			new Thread(new Runnable(){
				@Override
				public void run() {
					if(thumb!=null){
						for(int i=0;i<thumb.length;i++){
							if(thumb[i]!=null){
								thumb[i].recycle();
								thumb[i]=null;
							}
						}
						thumb=null;
					}
				}
			}).start();
		}
	}
	private void writeObject(ObjectOutputStream stream) throws IOException {
		try {
	    	stream.defaultWriteObject();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	throw e;
	    }
	}
	/**
	 * Runs after the default fields are read, because replyPos is transient.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
	    try {
	        stream.defaultReadObject();
	    } catch (Exception e) {
	        e.printStackTrace();
	        throw e;
	    }
	    initReplyPos();
	}
}
