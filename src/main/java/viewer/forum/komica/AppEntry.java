/*
 * Entry activity that shows a loading fragment, starts the app's helpers on a worker thread, then
 * swaps in the board list once SpecialBoard reports code 200. StartUpManager applies the theme and
 * layout on the UI thread, while its run method initialises Downloader, FilePathHelper,
 * CacheManager, DBManager and SpecialBoard and records screen metrics in static fields that other
 * classes read. If the swap throws, the messenger is kept in unhandledSetup and replayed in
 * onResumeFragments. A second thread shows an ad and hides it after about thirty seconds, and back
 * and home pop the fragment back stack before finishing the activity.
 */
package viewer.forum.komica;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class AppEntry extends ActionBarActivity{
	/**
	 * True when the layout has a second fragment container; set in startup.
	 */
	public static boolean isDualScreen=false;
	/**
	 * Filled by the startup thread after syncWork, so they stay at 0 and 1.0 until that work is
	 * done.
	 */
	public static int screenW=0,screenH=0;
	public static float density=1.0f;
	public static int refreshIcon;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the previous handler so the usual crash handling still runs after the stack trace
		// is printed.
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
				handler.uncaughtException(thread,ex);
			}
		});
		// With saved state the activity is being recreated, and the code 200 handler then only
		// removes the loading fragment without adding new ones.
		new StartUpManager(savedInstanceState!=null,this);
	}
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		MenuItem mi=menu.add(R.string.btn_reportProblem);
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example/issues/new"));
				startActivity(i);
				return false;
			}
		});
		return true;
	}	
	/**
	 * Installed versionCode, or 0 if the package lookup fails.
	 */
	private int getAppVersion(){
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return 0;
	}

	/** Setup's messenger when its code 200 could not be handled yet. */
	private Msger unhandledSetup;
	/**
	 * Replays code 200 once if its earlier handling threw, then clears it so it is not repeated.
	 */
	@Override protected void onResumeFragments() {
		super.onResumeFragments();
		if (unhandledSetup!=null) unhandledSetup.run(200);
		unhandledSetup=null;
	}
	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override public void onDestroy() {
		super.onDestroy();
		DBManager.closeDB();
		// Only the app's internal cache directory is emptied; the directory itself stays.
		emptyCache(getCacheDir());
		FilePathHelper.init(this);
	}
	private void emptyCache(File dir) {
		for (File f:dir.listFiles()){
			// Contents go first so each subdirectory is empty when it is deleted.
			if (f.isDirectory()) emptyCache(f);
			f.delete();
		}
	}
	private class StartUpManager implements Runnable{
		private boolean recreateView;
		private Context context;
		public StartUpManager(){
			System.out.println("Empty StartUp Manager Constructor");
			context=getApplicationContext();
			recreateView=false;
			startup();
		}
		public StartUpManager(boolean b,Context aContext){
			recreateView=b;
			context=aContext;
			startup();
		}
		private void startup() {
			Setting.setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(context));
			// Setting receives the preferences before themeType is read here.
			setTheme(Setting.themeType?R.style.KomicaReaderDark:R.style.KomicaReaderLight);
			setContentView(R.layout.entrylayout);
			// Must follow setContentView, since it checks the inflated layout for the second
			// container.
			isDualScreen=findViewById(R.id.fragmentlayout2)!=null;
			final Fragment frag=new LoadingFragment();
			// Added to the back stack so that the popBackStack in the code 200 handler removes
			// exactly this loading fragment.
			getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragmentlayout, frag).commit();
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			(new Thread(this)).start();
			(new Thread(new HideAd())).start();
			System.out.println("Startup Manager - All thread started");
		}
		@Override public void run() {
			// Android requires a Looper on a thread before a Handler can be created on it; loop is
			// never called, so nothing is dispatched here.
			Looper.prepare();
			syncWork();
			final DisplayMetrics dm=getResources().getDisplayMetrics();
			screenW=dm.widthPixels;
			screenH=dm.heightPixels;
			density=dm.density;
		}
		private void syncWork() {
			// FilePathHelper must run before CacheManager, whose init copies
			// FilePathHelper.cachedir.
			Downloader.init();
			FilePathHelper.init(context);
			CacheManager.init(context);
			DBManager.init(context);
			SpecialBoard.init(context,specialBoardMsger);
			final TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.ic_refresh});
			// Resolves the refresh icon from the current theme, falling back to the dark icon.
			refreshIcon=a.getResourceId(0, R.drawable.dark_ic_action_refresh);
			a.recycle();
		}
		/**
		 * Field initialisers run before the constructor body, so this messenger exists by the time
		 * syncWork hands it to SpecialBoard.
		 */
		private Msger specialBoardMsger=new Msger(new Msger.MsgerCallBack() {
			@Override public void doMsg(int message, Object attachment) {
				
				// Code 200 is the only message acted on. Anything thrown while handling it, such as
				// a fragment change after the activity saved its state, is printed and the message
				// is handled again when the activity resumes.
				if (message==200) try {
					// Shows the update notes once per newer versionCode, then records that
					// version.
					if (Setting.version<getAppVersion()){
						new AlertDialog.Builder(context).setMessage(R.string.txt_recentUpdate).setTitle(R.string.inf_recentUpdate).show();
						Setting.updateVersion(getAppVersion());
					}
					getSupportFragmentManager().popBackStack();
					if (!recreateView){
						final FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
						ft.addToBackStack(null);
						ft.replace(R.id.fragmentlayout, FragSelectBoard.newInstance(null));
						if (isDualScreen) ft.replace(R.id.fragmentlayout2,FragBookmark.newInstance(null));
						ft.commit();
					}
				}catch (Throwable e) {
					e.printStackTrace();
					unhandledSetup=specialBoardMsger;
				}
			}
		});
	}
	/**
	 * The loading screen. The support library only takes a fragment that is a public static class.
	 */
	public static class LoadingFragment extends Fragment{public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.loading, null);
		}
	}
	private class HideAd implements Runnable{
		private AdView adView;
		private long initTime=0;
		private Runnable hideAd=new Runnable() { @Override public void run() {
			adView.destroy();
			adView.setVisibility(View.GONE);
		}};

		public void run() {
			// Posted to the UI thread, which also runs hideAd later in posting order, so adView is
			// set before it is destroyed.
			runOnUiThread(showAd);
			initTime=System.currentTimeMillis();
			
			while (true){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt only restarts the wait, so the ad stays for the full thirty
					// seconds.
					continue;
				}
				if (System.currentTimeMillis()-initTime>1000*30) break;
			}
			runOnUiThread(hideAd);
		}
		private Runnable showAd=new Runnable() { @Override public void run() {
			adView = (AdView)findViewById(R.id.ad);
			AdRequest adRequest=new AdRequest.Builder().build();
			adView.loadAd(adRequest);		
		}};
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b=false;
		if (item.getItemId()==android.R.id.home){
			finishOrPop();
			b=true;
		}
		return b;
	}
	/**
	 * Back is routed through finishOrPop, the same path as the action bar home button.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK) finishOrPop();
		return false;
	}
	private void finishOrPop() {
		// The bottom entry is never popped, because that would leave an empty container; the
		// activity finishes instead.
		if (getSupportFragmentManager().getBackStackEntryCount()>1) getSupportFragmentManager().popBackStack();
		else finish();
	}
}
