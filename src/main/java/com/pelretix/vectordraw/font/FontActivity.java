/*
 * Shows a picker with a Favourites tab and a Fonts tab and hands the tapped font back to whoever
 * opened it. `start` packs the caller's `AppTag` and request code into the intent, and
 * `setupContent` reads them back from saved state or extras. It then builds a name-sorted
 * `FontList` and calls `setupTabs`; this runs on a worker behind a spinner if the font manager is
 * still loading, and directly otherwise. A tap in either tab calls `deliverResult` and finishes.
 * `refreshFonts` rescans the fonts folder and swaps in a new list, and favourites are saved when
 * the screen pauses.
 */
package com.pelretix.vectordraw.font;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.cache2.LoadingDialog;
import com.pelretix.vectordraw.cache2.LoadingTask;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.view.ItemAdapter;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.ScrollDialogBuilder;
import com.pelretix.vectordraw.tabs.Tab;
import com.pelretix.vectordraw.tabs.TabHost;

import java.io.File;

public class FontActivity extends AppActivity
{
	/**
	 * Null when neither saved state nor intent extras carry a "Request" entry; in that case item
	 * taps return false and the screen stays open.
	 */
	private AppTag request = null;
	private int requestCode = 0;

	private FontList fontList = null;
	private ItemAdapter fontsAdapter = null;
	private ItemAdapter favouritesAdapter = null;

	public FontActivity()
	{
		super("FontActivity");
	}

	/**
	 * The request and code go under the "Request" prefix, the same key that `setupContent` and
	 * `saveExtraState` use with `AppTag`.
	 */
	public static void start(final FragmentActivity activity, final AppTag request, final int requestCode, final FontEntry selection)
	{
		final Intent intent = new Intent(activity, FontActivity.class);
		final Bundle args = new Bundle();
		request.putRequestCode("Request", requestCode, args);
		intent.putExtras(args);
		activity.startActivity(intent);
	}

	private void setupTabs()
	{
		final TabHost tabs = new TabHost(this);
		tabs.addTab("Favourites", new Tab.TabListener() {
			// Favourite count seen when the list was last built; `onTabSelected` compares it with
			// the current count to decide between a full refresh and a scroll restore.
			private int lastCount = -1;
			private ItemAdapter.ScrollState scrollState = null;

			@Override
			public void onTabAttached(final Tab tab)
			{
				lastCount = App.getFontManager().getFontCount();
				// Every call reads the font manager live instead of a snapshot, so positions
				// follow the manager's current contents.
				favouritesAdapter = new ItemAdapter(FontActivity.this) {
					@Override
					public int getCount()
					{
						return App.getFontManager().getFontCount();
					}

					@Override
					public Object getItem(int position)
					{
						return App.getFontManager().getFont(position);
					}

					public FontEntry getItemAt(int position)
					{
						return App.getFontManager().getFont(position);
					}

					@Override
					public View createView(final Context c, final int position)
					{
						FontEntry entry=getItemAt(position);
						return new FontPreview(c, position, entry);
					}

					@Override
					public boolean reuse(final View convertView, final Context c, final int position)
					{
						// A recycled row is kept only if it is a `FontPreview` and `rebind`
						// accepts it; otherwise the adapter falls back to `createView`.
						return (convertView instanceof FontPreview) && ((FontPreview)convertView).rebind(c, position, getItemAt(position));
					}

					@Override
					public void onItemSelected(final int position)
					{
					}

					@Override
					public void onRefresh()
					{
					}
				};
				favouritesAdapter.setOnItemClickListener(new ItemAdapter.ItemClickListener() {
					@Override
					public boolean onItemClick(final int index, final Object entry)
					{
						// The picked entry goes to the requester under the stored request code
						// before the activity closes; returning false leaves the click unhandled.
						if(request != null && entry != null && (entry instanceof FontEntry))
						{
							request.deliverResult(requestCode, (FontEntry)entry);
							finish();
							return true;
						}
						return false;
					}
					@Override
					public boolean onItemLongClick(int index, Object item)
					{
						return false;
					}
				});
				tab.getView().addView(favouritesAdapter.getView());
			}

			@Override
			public void onTabDeselected(final Tab tab)
			{
				scrollState = favouritesAdapter.saveScrollState(scrollState);
			}

			@Override
			public void onTabSelected(final Tab tab)
			{
				final int count = App.getFontManager().getFontCount();
				// If the count changed while the tab was away, the list is rebuilt and the old
				// scroll position is not restored, because positions have shifted. Example: 3
				// favourites at attach, the user stars one on the Fonts tab, so 4 != 3 triggers
				// `notifyDataChanged` and `lastCount` becomes 4.
				if(lastCount != count)
				{
					favouritesAdapter.notifyDataChanged();
					favouritesAdapter.getView().requestLayout();
					lastCount = count;
				}
				else
					favouritesAdapter.restoreScrollState(scrollState);
			}
		});
		tabs.addTab("Fonts", new Tab.TabListener() {
			private ItemAdapter.ScrollState scrollState = null;

			@Override
			public void onTabAttached(final Tab tab)
			{
				fontsAdapter = new ItemAdapter(FontActivity.this) {
					@Override
					public int getCount()
					{
						// Reports an empty list while `fontList` is null, so the adapter never
						// indexes a missing list.
						return fontList == null ? 0 : fontList.getCount();
					}

					@Override
					public Object getItem(int position)
					{
						return fontList == null ? null : fontList.getEntry(position);
					}

					public FontEntry getItemAt(int position)
					{
						return fontList == null ? null : fontList.getEntry(position);
					}

					@Override
					public View createView(final Context context, final int position)
					{
						FontEntry entry = getItemAt(position);
						// Only this tab passes a favourite flag, which gives each row a star
						// button; Favourites rows use the constructor without one.
						return new FontPreview(context, position, entry, App.getFontManager().isFavourite(entry));
					}

					@Override
					public boolean reuse(final View view, final Context context, final int position)
					{
						return (view instanceof FontPreview) && ((FontPreview)view).rebind(context, position, getItemAt(position));
					}

					@Override
					public void onItemSelected(final int position)
					{
					}

					@Override
					public void onRefresh()
					{
					}
				};
				fontsAdapter.setOnItemClickListener(new ItemAdapter.ItemClickListener() {
					@Override
					public boolean onItemClick(final int index, final Object item)
					{
						if(request != null && item != null && (item instanceof FontEntry))
						{
							request.deliverResult(requestCode, (FontEntry)item);
							finish();
							return true;
						}
						return false;
					}
					@Override
					public boolean onItemLongClick(int index, Object item)
					{
						return false;
					}
				});
				// The Fonts tab has no count check, so switching back only restores the saved
				// scroll position.
				tab.getView().addView(fontsAdapter.getView());
			}

			@Override
			public void onTabDeselected(final Tab tab)
			{
				scrollState = fontsAdapter.saveScrollState(scrollState);
			}

			@Override
			public void onTabSelected(final Tab tab)
			{
				fontsAdapter.restoreScrollState(scrollState);
			}
		});

		// Sizes are read once here and captured by the info indicator drawn below.
		final float handleSize=Sizes.getHandleSize();
		final float smallLinewidth=Sizes.getThickLineWidth();
		final float bigLinewidth=Sizes.getBoldLineWidth();
		final float defaultOpacity=Sizes.getDefaultOpacity();
		tabs.addItem(new ActionItem(0, "External Fonts") {
			@Override
			public void perform()
			{
				final ScrollDialogBuilder dialog = new ScrollDialogBuilder(FontActivity.this);

				dialog.addLabel("External Fonts");

				final File fontsDir = AppStorage.getFontsDir();
				// Shows the real fonts directory, or a fixed fallback text when `getFontsDir`
				// returns null.
				dialog.addTitle("Place your fonts in the folder '" + (fontsDir != null ? fontsDir.toString() : "IvyDraw\\Fonts") + "'" +
						"\nAndroid supports the use of OpenType (.otf) or TrueType fonts (.ttf)" +
						"\nTap 'Refresh' below to scan for changes and update the list of fonts.", 18);
				final ItemListLayout list = new ItemListLayout(FontActivity.this, false);
				list.addTextItem("Refresh");
				list.addTextItem("Close");
				list.setListener(new ItemListLayout.OnItemActionListener() {
					@Override
					public boolean onItemClick(final ItemListLayout.Item item)
					{
						// Item 0 is "Refresh" and item 1 is "Close"; both dismiss the dialog, and
						// only Refresh starts a rescan.
						if(item.getIndex()==0)
						{
							refreshFonts();
						}
						dialog.dismiss();
						return true;
					}
				});
				dialog.addFullWidth(list);
				dialog.createDialog(false).show();
			}
		}, new Indicator(handleSize, smallLinewidth, bigLinewidth) {
			@Override
			public void draw(final ShapeDrawer drawer)
			{
				// The info icon is sized as the indicator extent scaled by the default opacity
				// factor.
				drawer.drawInfo(getExtent()*defaultOpacity);
			}
		});

		// With no favourites the picker opens on the Fonts tab (index 1) rather than on an empty
		// list.
		if(App.getFontManager().getFontCount() == 0)
			tabs.setCurrentTab(1);

		setContentView(tabs);
	}

	@Override
	public void setupContent(final Bundle state)
	{
		// Must run before any content is set, and `setContentView` happens later inside
		// `setupTabs`.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Intent intent = getIntent();
		Bundle args = state;
		// Saved state takes precedence over the intent, so a recreated activity keeps its request
		// even if the extras differ.
		if(args == null)
		{
			if(intent != null)
			{
				args = intent.getExtras();
				if(args != null)
				{
					request = AppTag.fromBundle("Request", args);
					requestCode = AppTag.getRequestCode("Request", args);
				}
			}
		}
		else
		{
			request = AppTag.fromBundle("Request", state);
			requestCode = AppTag.getRequestCode("Request", state);
		}

		// When the manager has not finished loading, FontList is built on the worker. Tabs are set up
		// only in onComplete, once fontList exists.
		if(!App.getFontManager().isLoaded())
		{
			new LoadingTask("FontActivity") {
				@Override
				public void onPrepare()
				{
				}

				@Override
				public void runInBackground()
				{
					fontList = new FontList();
				}

				@Override
				public void onComplete()
				{
					setupTabs();
				}

				@Override
				public void onCancelled()
				{
				}
			}.start(new LoadingDialog(LoadingDialog.DialogStyle.Spinner, "Loading Fonts, please wait...", 0, 0, false));
		}
		else
		{
			// The manager is already loaded, so the list is built and the tabs set up
			// synchronously on this thread.
			fontList = new FontList();
			setupTabs();
		}
	}

	@Override
	protected void pauseContent()
	{
		super.pauseContent();
		// The stars toggled on this screen are written when it goes away.
		App.getFontManager().saveFavourites();
	}

	@Override
	protected void saveExtraState(final Bundle state)
	{
		super.saveExtraState(state);
		// Written back under the same prefix that `setupContent` reads on recreation; nothing is
		// written when there is no request.
		if(request != null)
			request.putRequestCode("Request", requestCode, state);

	}

	public void refreshFonts()
	{
		// Without storage permission no scan runs and no dialog appears.
		if(!AppStorage.hasStoragePermission())
			return;
		new LoadingTask("RefreshFonts") {
			// Set on the worker thread and read in onComplete. volatile makes the write visible
			// there.
			volatile boolean refreshed = false;

			@Override
			public void onPrepare()
			{
			}

			@Override
			public void runInBackground()
			{
				refreshed = App.getFontManager().refreshFonts();
			}

			@Override
			public void onComplete()
			{
				// Nothing changes unless the manager reports a change. A new sorted `FontList`
				// then replaces the old one, and each adapter is notified; an adapter is still
				// null if its tab's `onTabAttached` has not run.
				if(refreshed)
				{
					fontList = new FontList();
					if(fontsAdapter != null)
						fontsAdapter.notifyDataChanged();
					if(favouritesAdapter!=null)
						favouritesAdapter.notifyDataChanged();
				}
			}

			@Override
			public void onCancelled()
			{
			}
		}.start(new LoadingDialog(LoadingDialog.DialogStyle.Spinner, "Scanning Fonts, please wait...", 0, 0, false));
	}

}
