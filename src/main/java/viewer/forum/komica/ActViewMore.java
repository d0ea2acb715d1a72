/*
 * Shows a post's image and its push-post text in a swipeable pager, which closes when the user
 * swipes onto a narrow empty page at either edge. onCreate reads the intent extras into fields
 * before building the Pager, because the Pager's constructor and index mapping depend on them. A
 * share dialog, opened from the action bar, sends the image file, its URL or the push-post text to
 * another app. Sharing the image renames its cached file, and onDestroy renames it back.
 */
package viewer.forum.komica;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

public class ActViewMore extends ActionBarActivity
{
	/**
	 * newFile and originFile stay null until the image is first shared. After that they hold the
	 * renamed cache file and its former path, so later shares reuse the file and onDestroy can
	 * restore it.
	 */
	private File newFile, originFile;
	private Pager pager;
	private String referer, imgUrl, pushPost, replyNo;
	private boolean hasImg, canPP;
	private AlertDialog share;
	private AdapterView.OnItemClickListener sharemenu = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			try {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);

				// Positions follow R.array.item_viewmore: 1 shares the image file, 0 shares the
				// image URL as text, and any other position shares the push-post text.
				if (pos == 1) {
					sharingIntent.setType("image/*");
					if(newFile==null) {
						String url = pager.getMivUrl();
						File oldFile = new File(CacheManager.getCachedPath(url));
						// The cached file is renamed to "file" plus the URL's extension, so
						// ".../pic.jpg" gives "file.jpg" and the receiving app gets a name with a
						// type. A URL with no dot makes substring(-1) throw, which ends in the
						// toast below.
						newFile = new File(FilePathHelper.cachedir, "file" + url.substring(url.lastIndexOf('.')));
						originFile = new File(oldFile.getAbsolutePath());
						oldFile.renameTo(newFile);
					}
					sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(newFile));
				} else {
					sharingIntent.setType("text/plain");

					if (pos == 0) {
						String textitem = pager.getMivUrl();
						sharingIntent.putExtra(Intent.EXTRA_TEXT, textitem);
					} else {
						String pp = Html.fromHtml(pushPost).toString();
						sharingIntent.putExtra(Intent.EXTRA_TEXT, pp);
					}
				}
				startActivity(Intent.createChooser(sharingIntent, "選擇分享工具"));
			} catch (Exception e) {
				Toast.makeText(ActViewMore.this, "沒相應的東西可供分享!", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} finally {
				// The dialog is dismissed whether sharing started or failed.
				share.dismiss();
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView so that the inflated views use it.
		int theme = Setting.themeType ? R.style.KomicaReaderDark : R.style.KomicaReaderLight;
		setTheme(theme);
		setContentView(R.layout.newviewmore);
		ViewPager vp = (ViewPager) findViewById(R.id.pager);
		initShareMenu();
		
        Intent intent = getIntent();
        imgUrl = intent.getStringExtra("viewer.forum.komica.imgUrl");
        hasImg = imgUrl!=null;
        pushPost = intent.getStringExtra("viewer.forum.komica.pushPost");
        replyNo = intent.getStringExtra("viewer.forum.komica.replyNo");
        referer  = intent.getStringExtra("viewer.forum.komica.referer");
        canPP = intent.getBooleanExtra("viewer.forum.komica.canPP",false);

		// Pager is built only after the extras are read, since its constructor and actualIndex use
		// imgUrl, pushPost, replyNo, referer, canPP and hasImg.
		pager = new Pager(vp);
		vp.setAdapter(pager);
		// startIdx picks the first content page. With an image, alone or with a push post, it is
		// page 1, which shows frags[1]. With only a push post it is page 0, which actualIndex
		// shifts to frags[2].
		int startIdx = (canPP^hasImg) ? (hasImg ? 1 : 0) : (hasImg ? 1 : 2);
		vp.setCurrentItem(startIdx);
        displayHint();
	}

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(newFile!=null){
            newFile.renameTo(originFile);
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.viewmore_menu,menu);
		return true;
	}
	
	private void initShareMenu(){
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,getResources().getStringArray(R.array.item_viewmore));
		ListView lv = new ListView(this);
		lv.setOnItemClickListener(sharemenu);
		lv.setAdapter(adapter);
		share = new AlertDialog.Builder(this)
        	.setView(lv)
        	.setTitle("請選擇動作")
        	.create();
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_share){
			share.show();
			return true;
		}
		return false;
	}

    /**
     * Bit 8 of Setting.hintdisplay marks this hint as seen, so the dialog shows only while that
     * bit is clear. Any exception here only skips the hint.
     */
    private void displayHint(){
        try {
            int unit = Setting.hintdisplay;
            if ((unit & 8) == 0) {
                new AlertDialog.Builder(ActViewMore.this)
                        .setMessage(R.string.inf_hint_viewmore).show();
                Setting.writeHintStatus(8);
            }
        }catch(Exception e){

        }
    }

	/**
	 * frags holds four pages in a fixed order: an empty edge page, the image, the push post, and
	 * another empty edge page. getCount shows all four only when both the image and the push post
	 * exist; otherwise it shows two, and actualIndex maps pager positions onto frags.
	 */
	private class Pager extends FragmentStatePagerAdapter{
		private ViewPager pager;
		private Fragment [] frags;
		private int lastIdx;
		private boolean firstTime;

		public Pager(ViewPager pager) {
			super(getSupportFragmentManager());
			lastIdx = -1;
			firstTime =true;
			this.pager = pager;
			hasImg = imgUrl!=null;
			frags = new Fragment[4];
			frags[0] = new Fragment();
			frags[1] = FragSwipeViewImage.newInstance(imgUrl);
			frags[2] = FragSwipeViewPushPost.newInstance(pushPost,replyNo,referer);
			frags[3] = new Fragment();
		}

		/**
		 * Edge pages take a quarter of the width, so they show as a strip beside the content page.
		 */
		@Override public float getPageWidth(int position){
			position = actualIndex(position);
			if(position==0 || position==3){
				return 0.25f;
			}else{
				return 1.0f;
			}
		}

		/**
		 * The first call only clears firstTime. On later calls, when the mapped page changes, the
		 * image view is visible only while its page is current. Landing on an edge page (0 or 3)
		 * finishes the activity.
		 */
		@Override
		public void finishUpdate(ViewGroup container){
			super.finishUpdate(container);
			int curItem=actualIndex(pager.getCurrentItem());
			if(!firstTime && lastIdx!=curItem){
				lastIdx=curItem;
				((FragSwipeViewImage) frags[1]).setImageViewVisible(curItem==1);
				if(curItem==0 || curItem==3){ //first or last fragment
					finish();
				}
			}else{
				firstTime = false;
			}
		}

		/**
		 * Shifts by two only when there is a push post but no image, so positions 0 and 1 show
		 * frags[2] and frags[3]. In the other cases, positions map to frags directly.
		 */
		private int actualIndex(int index){
			if((canPP^hasImg) && !(hasImg)){
				index+=2;
			}
			return index;
		}

		@Override
		public Fragment getItem(int position) {
			position = actualIndex(position);

			return frags[position];
		}

		@Override
		public int getCount() {
			// Both parts give four pages; otherwise two are shown, the content page plus one edge
			// page.
			return ((canPP&&hasImg)?4:2);
		}

		public String getMivUrl(){
			return ((FragSwipeViewImage)frags[1]).getMiv().getUrl();
		}
	}
}
