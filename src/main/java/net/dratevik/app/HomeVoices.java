/*
 * Builds the home screen's recommended-voice shelf. It renders the cached snapshot at once, then
 * requests a refresh and re-renders the same shelf only when the items differ. Each render
 * rebuilds the heading and view-all link, then shows a note when there are no items or two cards
 * per row, followed by a more-voices button.
 */
package net.dratevik.app;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import org.json.JSONArray;

final class HomeVoices
{
	static void attach(MainActivity activity)
	{
		int screen = activity.screen;
		LinearLayout shelf = activity.ui.column();
		activity.body.addView(shelf);
		JSONArray boot = HomeCatalog.current(activity)
			.optJSONArray("items");
		render(activity, shelf, boot);
		String baseline = boot == null ? "" : boot.toString();
		HomeCatalog.refresh(activity, snapshot ->
		{
			// The screen value captured at attach time stops a late refresh from touching the
			// shelf after the activity is destroyed or the screen has changed.
			if(activity.isDestroyed() || activity.screen != screen)
				return;
			JSONArray items = snapshot.optJSONArray("items");
			// Comparing serialized arrays skips a rebuild when the refresh returns the same items
			// as the boot snapshot.
			if(items != null && !items.toString().equals(baseline))
				render(activity, shelf, items);
		});
	}

	private static void render(MainActivity activity, LinearLayout shelf,
	                           JSONArray items)
	{
		NativeUi ui = activity.ui;
		shelf.removeAllViews();
		ui.space(shelf, 22);
		LinearLayout heading = ui.row();
		heading.addView(ui.text("为你推荐", 18, NativeUi.INK, true),
			new LinearLayout.LayoutParams(0, -2, 1));
		TextView more = ui.text("查看全部 ›", 12, NativeUi.ACCENT, false);
		more.setPadding(ui.d(8), ui.d(12), 0, ui.d(12));
		more.setOnClickListener(button -> activity.voices(
			false, false, ""));
		heading.addView(more);
		shelf.addView(heading);
		ui.space(shelf, 8);
		if(items == null || items.length() == 0)
		{
			activity.note(shelf, "暂时没有可推荐的音色");
			return;
		}
		LinearLayout currentRow = null;
		for(int i = 0; i < items.length(); i++)
		{
			if(i % 2 == 0)
			{
				currentRow = ui.row();
				currentRow.setGravity(Gravity.TOP);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					-1, -2);
				lp.bottomMargin = ui.d(12);
				shelf.addView(currentRow, lp);
			}
			StudioCards.voice(activity, currentRow,
				items.optJSONObject(i), i, false);
		}
		// With an odd count, the last row holds one card, so a weighted Space fills the second
		// slot. For example, 5 items give rows of 2, 2 and 1 plus the spacer.
		if(currentRow != null && currentRow.getChildCount() == 1)
			currentRow.addView(new Space(activity),
				new LinearLayout.LayoutParams(0, 1, 1));
		ui.space(shelf, 4);
		TextView all = ui.button("更多音色  →", false, () ->
			activity.voices(false, false, ""));
		all.setTextSize(13);
		all.setContentDescription("更多音色，前往音色页");
		shelf.addView(all);
	}
}
