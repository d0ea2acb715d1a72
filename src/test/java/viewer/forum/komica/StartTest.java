package viewer.forum.komica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.ads.AdView;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/** Jobs 1 (start), 2 (report a problem), 3 (board list) and 22 (back and up). */
public class StartTest extends AppTestBase {
	@Test
	public void startShowsLoadingThenTheDefaultBoardsAndTheUpdateNoteOnce() {
		controller = Robolectric.buildActivity(AppEntry.class).create();
		activity = controller.get();
		activity.getSupportFragmentManager().executePendingTransactions();
		assertTrue(current() instanceof AppEntry.LoadingFragment);
		controller.start().postCreate(null).resume().visible();
		waitFor(() -> current() instanceof FragSelectBoard);
		assertEquals(Arrays.asList("wow", "動作遊戲", "超常現象", "流言終結", "猜謎", "絕望", "笑話"), rows(R.id.elv_boardlist));
		assertTrue(dialogMessages().contains(string(R.string.txt_recentUpdate)));
		assertEquals(View.VISIBLE, ((AdView) activity.findViewById(R.id.ad)).getVisibility());
		assertFalse(AppEntry.isDualScreen);

		controller.pause().stop().destroy();
		int shown = Collections.frequency(dialogMessages(), string(R.string.txt_recentUpdate));
		start();
		assertEquals(shown, Collections.frequency(dialogMessages(), string(R.string.txt_recentUpdate)));
	}

	@Test
	public void setupFinishedInTheBackgroundShowsTheBoardsOnReturn() {
		controller = Robolectric.buildActivity(AppEntry.class).create().start().postCreate(null).resume();
		activity = controller.get();
		controller.pause().saveInstanceState(new android.os.Bundle()).stop();
		waitFor(() -> dialogMessages().contains(string(R.string.txt_recentUpdate)));
		assertTrue(current() instanceof AppEntry.LoadingFragment);
		controller.restart().start().resume();
		waitFor(() -> current() instanceof FragSelectBoard);
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsBookmarksBesideTheBoards() {
		start();
		assertTrue(AppEntry.isDualScreen);
		waitFor(() -> otherPane() instanceof FragBookmark);
	}

	@Test
	public void reportProblemOpensTheTracker() {
		start();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(string(R.string.btn_reportProblem), menu.getItem(0).getTitle().toString());
		((org.robolectric.fakes.RoboMenuItem) menu.getItem(0)).click();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://tracker.example/issues/new", intent.getDataString());
	}

	@Test
	public void boardListSortsByViewsShowsCacheUsageAndTheHintOnce() {
		start();
		assertEquals(1, Collections.frequency(dialogMessages(), string(R.string.inf_hint_selectboard)));
		TextView usage = (TextView) activity.findViewById(R.id.tv_cachedusage);
		waitFor(() -> usage.getText().toString().matches("你有\\d+KB的暫存檔在記憶卡中"));

		tap(R.id.elv_boardlist, 4);
		waitFor(() -> current() instanceof FragTopicList);
		back();
		waitFor(() -> current() instanceof FragSelectBoard);
		assertEquals("猜謎", rows(R.id.elv_boardlist).get(0));
		assertEquals(1, Collections.frequency(dialogMessages(), string(R.string.inf_hint_selectboard)));
	}

	@Test
	public void backPopsOneScreenAndClosesFromTheFirst() {
		start();
		tap(R.id.elv_boardlist, 0);
		waitFor(() -> current() instanceof FragTopicList);
		menu(android.R.id.home);
		waitFor(() -> current() instanceof FragSelectBoard);
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}
}
