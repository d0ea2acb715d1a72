/*
 * Shows one image, given by a URL argument, in a custom image view, and lets the user copy that
 * image's cached file into a save directory. newInstance stores the URL, and onViewCreated reads
 * it back to build the MyImageView and wire the save button. markDestroy and setImageViewVisible
 * act on that view only while it exists. Saving runs on an AsyncTask: the file copy happens in the
 * background and the result toast appears on the main thread.
 */
package viewer.forum.komica;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FragSwipeViewImage extends Fragment{
	//layout="@layout/swipe_image"
	private MyImageView miv;
	private boolean isDestroyed = false;
	/**
	 * Stores the URL in the arguments bundle so it survives fragment recreation; onViewCreated
	 * reads it back under the same "imgUrl" key.
	 */
	public static Fragment newInstance(String imgUrl) {
		Fragment frag = new FragSwipeViewImage();
		Bundle bd = new Bundle();
		bd.putString("imgUrl", imgUrl);
		frag.setArguments(bd);
		return frag;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isDestroyed", isDestroyed);
	}

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup vg, Bundle bd) {
		// Inflated without attaching to vg; the image view itself is added to the layout later, in
		// onViewCreated.
		return inf.inflate(R.layout.swipe_image, null);
	}

	@Override
	public void onViewCreated(View v,Bundle savedInstanceState){
		String imgUrl = getArguments().getString("imgUrl");
		// With no URL, the save button gets no listener and miv stays null, so markDestroy and
		// setImageViewVisible do nothing.
		if (imgUrl != null){
			
			LinearLayout ll = (LinearLayout)v.findViewById(R.id.imagearea);
			miv = new MyImageView(getActivity(), imgUrl);
			ImageButton save = (ImageButton)v.findViewById(R.id.savebtn);
			save.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					saveImg();
				}
				
			});
			ll.addView(miv);
		}
	}
	
	/**
	 * Recycles the image view and drops the reference, so after this getMiv returns null.
	 */
	public void markDestroy() {
		isDestroyed = true;
		if (miv != null) {
			miv.recycle();
			miv = null;
		}
	}
	
	public void setImageViewVisible(boolean value) {
		if (miv != null)
			miv.isDrawing(value);
	}
	
	public MyImageView getMiv() {return miv;}
	
	private void saveImg(){
		if(!Setting.saveOnSD){Toast.makeText(getActivity(), "你的手機上必須裝有記憶卡才能轉存圖片!", Toast.LENGTH_SHORT).show();}
		else{
			Toast.makeText(getActivity(), "轉存圖片中，請稍候...", Toast.LENGTH_SHORT).show();
			AsyncTask<Void, Void, Boolean> saveImgTask = new AsyncTask<Void, Void, Boolean>(){
				private Throwable exception;
				private File path;
				@Override
				protected Boolean doInBackground(Void... params) {
					try{
						String url = getMiv().getUrl();
						// The name is the hex hash of the URL plus everything from its last dot,
						// so a URL ending "a.jpg" keeps ".jpg". The same URL always gives the same
						// name, so saving it again overwrites the file; a URL with no dot makes
						// substring throw, which counts as a failure.
						String picturename = Integer.toHexString(url.hashCode()) + url.substring(url.lastIndexOf('.'));
						path = new File(FilePathHelper.savedir,picturename);								
						// The bytes come from the cached copy rather than a new download, and
						// try-with-resources closes both streams even if the copy fails.
						try (FileOutputStream fos = new FileOutputStream(path);
								FileInputStream fis = CacheManager.getCacheVersion(url)) {
							byte[] buff = new byte[1024];
							int c;
							while((c = fis.read(buff)) != -1)fos.write(buff, 0, c);
						}
						return true;	
					}catch (Throwable e){exception = e;}
					return false;
				}
				
				@Override
			     protected void onPostExecute(Boolean result) {
			         if (result){
			        	Toast.makeText(getActivity(), "圖片成功被儲存於：\n" + path, Toast.LENGTH_SHORT).show();
			         }
			         else{
			        	 exception.printStackTrace();
			        	 Toast.makeText(getActivity(), "圖片儲存失敗！", Toast.LENGTH_SHORT).show();;
			         }
			     }				
			};
			saveImgTask.execute();
		}
	}
}
