/*
 * Shows a post's image and its text in two child fragments placed in the same container, showing
 * one and hiding the other. Arguments are read in onCreateView before Pager is built, because
 * Pager reads imgUrl. Pager adds the children only once and finds them by tag after recreation.
 * Menus let the user switch panels, share the image, its URL or the text, or open an image search.
 * Sharing the image renames its cached file to a name with its extension, and onDestroy renames it
 * back.
 */
package viewer.forum.komica;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;

public class FragViewMore extends Fragment {
	private Pager pager;
	private File originFile;
	private File newFile;
	private Context context;
	private boolean canPP, hasImg;
	private DialogMenu shareMenu, searchMenu;
	private String imgUrl, pushPost, replyNo, referer;

	private class Pager {
		private FragSwipeViewImage viewImg;
		private FragSwipeViewPushPost viewPush;
		private boolean isShowingImg = false, firstTime = true;

		public Pager() {
			hasImg = imgUrl != null;
			viewImg = (FragSwipeViewImage) getChildFragmentManager()
					.findFragmentByTag("viewImg");
			// Child fragments survive recreation in the child manager, so they are looked up by
			// tag and only created and added when viewImg is absent.
			if (viewImg != null) {
				viewPush = (FragSwipeViewPushPost) getChildFragmentManager()
						.findFragmentByTag("viewPush");
			} else {
				viewImg = (FragSwipeViewImage) FragSwipeViewImage
						.newInstance(imgUrl);
				viewPush = (FragSwipeViewPushPost) FragSwipeViewPushPost
						.newInstance(pushPost, replyNo, referer);
				FragmentTransaction transaction = getChildFragmentManager()
						.beginTransaction();
				transaction.add(R.id.pager, viewImg, "viewImg");
				transaction.add(R.id.pager, viewPush, "viewPush");
				transaction.commit();
			}

			// firstTime forces the first transaction even when the request matches the initial
			// isShowingImg of false, so the push panel is really shown and the image hidden.
			switchPanel(hasImg);
			firstTime = false;
		}

		public void switchPanel(boolean showImg) {
			// A request for the image panel is ignored when the post has no image.
			if (!hasImg && showImg)
				return;
			if (showImg != isShowingImg || firstTime) {
				FragmentTransaction transaction = getChildFragmentManager()
						.beginTransaction();
				transaction.show((showImg) ? viewImg : viewPush);
				transaction.hide((showImg) ? viewPush : viewImg);
				transaction.commit();
				isShowingImg = showImg;
			}
		}

		public String getMivUrl() {
			return viewImg.getMiv().getUrl();
		}

		public void cleanUp() {
			if (hasImg)
				viewImg.markDestroy();
		}
	}

	private AdapterView.OnItemClickListener searchImgMenu = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Each service entry is a URL prefix with the image URL appended, and it is opened in
			// a browser view.
			String[] service = getResources().getStringArray(
					R.array.item_searchImgUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(service[position]
					+ imgUrl));
			getActivity().startActivity(intent);
		}
	};
	private AdapterView.OnItemClickListener sharemenu = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				// Position 1 shares the image file, position 0 the image URL as text, and any
				// other position the post text stripped of HTML.
				if (position == 1) {
					sharingIntent.setType("image/*");
					// The cached image is renamed only once per fragment, keeping the extension
					// from the last '.' of its URL; if the rename fails newFile stays null and the
					// next share tries again.
					if (newFile == null) {
						String url = pager.getMivUrl();
						File f = new File(CacheManager.getCachedPath(url));
						newFile = new File(FilePathHelper.cachedir, "file"+url.substring(url.lastIndexOf('.')));
						originFile = new File(f.getAbsolutePath());
						if (!f.renameTo(newFile))
							newFile = null;
					}
					sharingIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(newFile));
				} else {
					sharingIntent.setType("text/plain");
					if (position == 0) {
						String url = pager.getMivUrl();
						sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
					} else {
						CharSequence cs = (pushPost.length() != 0) ? Html
								.fromHtml(pushPost) : "";
						sharingIntent.putExtra(Intent.EXTRA_TEXT,
								cs.toString());
					}
				}
				startActivity(Intent.createChooser(sharingIntent, "選擇分享工具"));
			} catch (Exception e) {
				Toast.makeText(context, "沒相應的東西可供分享!", Toast.LENGTH_SHORT)
						.show();
				e.printStackTrace();
			}
		}
	};

	public static Fragment newInstance(Bundle bundle) {
		Fragment frag = new FragViewMore();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View view = inflater.inflate(R.layout.newviewmore, null);
		initDialogMenu();

		Bundle args = getArguments();
		// hasImg is derived here for the menu and bar checks below; Pager sets it again from the
		// same imgUrl.
		hasImg = (imgUrl = args.getString("viewer.forum.komica.imgUrl")) != null;
		pushPost = args.getString("viewer.forum.komica.pushPost");
		replyNo = args.getString("viewer.forum.komica.replyNo");
		referer = args.getString("viewer.forum.komica.referer");
		canPP = args.getBoolean("viewer.forum.komica.canPP", false);
		pager = new Pager();
		// The switch bar is shown only when the setting is on and both panels exist; otherwise the
		// options menu does the switching.
		if (Setting.viewMoreBarPos && hasImg && canPP) {
			View bar = view.findViewById(R.id.menubar);
			bar.setVisibility(View.VISIBLE);
			view.findViewById(R.id.viewMorePush)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pager.switchPanel(false);
						}
					});
			view.findViewById(R.id.viewMoreImg)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pager.switchPanel(true);
						}
					});
		}
		displayHint();
		setHasOptionsMenu(true);
		return view;
	}

	private void initDialogMenu() {
		shareMenu = new DialogMenu(R.array.item_viewmore, context);
		shareMenu.setListClickListener(sharemenu);
		searchMenu = new DialogMenu(R.array.item_searchImg, context);
		searchMenu.setTitle("請選擇網站");
		searchMenu.setListClickListener(searchImgMenu);
	}

	private void displayHint() {
		try {
			// Bit 8 of Setting.hintdisplay marks this hint as shown, and writeHintStatus(8)
			// records it.
			if ((Setting.hintdisplay & 8) == 0) {
				new AlertDialog.Builder(context)
						.setMessage(R.string.inf_hint_viewmore).show();
				Setting.writeHintStatus(8);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.viewmore_menu, menu);
		// Panel items are hidden when the bar handles switching or the panel they would show
		// cannot be used.
		if (!canPP || Setting.viewMoreBarPos) {
			menu.findItem(R.id.menu_viewPush).setVisible(false);
		}
		if (!hasImg || Setting.viewMoreBarPos) {
			menu.findItem(R.id.menu_viewImg).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.menu_viewImg:
			pager.switchPanel(true);
			break;
		case R.id.menu_viewPush:
			pager.switchPanel(false);
			break;
		case R.id.menu_searchByImg:
			searchMenu.showDialog();
			break;
		case R.id.menu_share:
			shareMenu.showDialog();
			break;
		default:
			return handled;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy");
		// Renames the shared image back to the path CacheManager reported before the share.
		if (newFile != null) {
			newFile.renameTo(originFile);
		}
		pager.cleanUp();
	}
}
