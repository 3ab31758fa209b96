/*
 * Lets the user pick a page size from two tabs and hands the chosen size back through the AppTag
 * request the activity was launched with. The first tab is the user's own list from
 * App.getPageSizeStore, whose entries can be selected, edited, duplicated or deleted. The second
 * is the standard list, whose entries can only be selected or copied into the user's list. Edits
 * go through PageSizeDialog: openEditor records which editor request is open and which list
 * position it edits, and receiveResult applies the returned size to the store and reloads the
 * list. A DialogStateHolder result clears the open request so that another editor may start.
 */
package com.pelretix.vectordraw.pagesize;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.AppActivity;
import com.pelretix.vectordraw.AppSettings;
import com.pelretix.vectordraw.AppTag;
import com.pelretix.vectordraw.BaseDialogFragment;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.dialog.PageSizeDialog;
import com.pelretix.vectordraw.store.ItemList;
import com.pelretix.vectordraw.store.JsonListStore;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.view.TabHostLayout;
import com.pelretix.vectordraw.view.WidgetFactory;

public class PageSizeActivity extends AppActivity {

    private TabHostLayout screen;
    /**
     * Created empty in setupContent. It is reloaded from the store after every change to the
     * user's sizes, including copies made from the standard tab.
     */
    private PageListView pageList = null;
    private AppTag request = null;
    /**
     * Stays -1 when the activity was started without a request bundle.
     */
    private int requestCode = -1;
    /**
     * Code of the editor dialog that is currently open (300, 301 or 302), or -1 when none is open.
     * openEditor refuses to open another editor while this is set.
     */
    private int currentRequest = -1;
    /**
     * List position being edited for request 301, otherwise -1. receiveResult replaces the entry
     * at this position.
     */
    private int originalPosition = -1;

    public PageSizeActivity() {
        super("PageSizeActivity");
    }

    public static void launch(FragmentActivity fragmentActivity, AppTag appTag, int requestCode) {
        Intent intent = new Intent(fragmentActivity, PageSizeActivity.class);
        Bundle bundle = new Bundle();
        if (appTag != null) {
            // The request goes into a nested bundle under "Bundle", which is where setupContent
            // looks for it on first start.
            appTag.putRequestCode("Request", requestCode, bundle);
        }
        intent.putExtra("Bundle", bundle);
        fragmentActivity.startActivity(intent);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        // Requested before setContentView at the end of this method, because Android accepts
        // window features only before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = this.getIntent();
        Bundle args = intent.getExtras();
        // Saved state takes priority over the intent, so a restarted activity keeps the editor
        // request and position that were in progress instead of resetting them.
        if (savedInstanceState != null) {
            this.request = AppTag.fromBundle("Request", savedInstanceState);
            this.requestCode = AppTag.getRequestCode("Request", savedInstanceState);
            this.currentRequest = savedInstanceState.getInt("CurrentRequest", -1);
            this.originalPosition = savedInstanceState.getInt("OriginalPosition", -1);
        } else if (args != null) {
            Bundle bundle = args.getBundle("Bundle");
            if (bundle != null) {
                this.request = AppTag.fromBundle("Request", bundle);
                this.requestCode = AppTag.getRequestCode("Request", bundle);
                this.currentRequest = -1;
                this.originalPosition = -1;
            }
        }
        this.screen = new TabHostLayout(this);
        // Built with no items and no listener. The first tab fills in both when it is attached.
        this.pageList = new PageListView(this, null, null);

        this.screen.addTab(Labels.message(Labels.Message.MySizes), new TabHostLayout.TabListener() {
            @Override
            public void onTabAttached(TabHostLayout.Tab tab) {
                pageList.setListener(new PageListView.PageListener() {
                    @Override
                    public boolean onPageClick(final PageSize pageSize, int position) {
                        // A plain tap selects the size, which ends the activity only when there is
                        // a request to deliver it to.
                        returnResult(pageSize);
                        return true;
                    }

                    @Override
                    public boolean onPageLongClick(final PageSize pageSize, int position) {
                        // A long press opens a menu whose item indexes 0 to 3 follow the order of
                        // the addTextItem calls below: Select, Edit, Duplicate, Delete.
                        ItemListLayout ilv = new ItemListLayout(PageSizeActivity.this);
                        final DialogBuilder builder = new DialogBuilder(PageSizeActivity.this);
                        builder.addLabel(pageSize.getKey());
                        builder.addViewWidth(ilv, DisplayUtil.dpToPixels(300.0f));
                        ilv.setListener(new ItemListLayout.OnItemActionListener() {
                            @Override
                            public boolean onItemClick(ItemListLayout.Item item) {
                                // The menu is closed for every choice before acting, including
                                // Delete, which then opens a confirmation dialog of its own.
                                builder.dismiss();
                                switch (item.getIndex()) {
                                    case 0:
                                        returnResult(pageSize);
                                        break;
                                    case 1:
                                        openEditor(PageSizeDialog.Mode.EDIT, pageSize, position);
                                        break;
                                    case 2:
                                        openEditor(PageSizeDialog.Mode.DUPLICATE, pageSize, position);
                                        break;
                                    case 3:
                                        final DialogBuilder deleteBuilder = new DialogBuilder(PageSizeActivity.this);
                                        deleteBuilder.addLabel(Labels.word(Labels.Word.Delete) + "?");
                                        deleteBuilder.addFullWidth(new PageListView.PageItemView(PageSizeActivity.this, -1, pageSize));
                                        deleteBuilder.addDivider();
                                        // Without settings, the default order is used: Delete
                                        // first, then Cancel.
                                        boolean reverse = false;
                                        ItemListLayout ilv = new ItemListLayout(PageSizeActivity.this, false);
                                        AppSettings s = App.getSettings();
                                        if (s != null) {
                                            reverse = s.isOkCancelSwap();
                                        }
                                        // the settings decide whether Cancel or Delete comes first
                                        final boolean flipRows = reverse;
                                        if (flipRows) {
                                            ilv.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
                                            ilv.addTextItem(Labels.wordWithCase(Labels.Word.Delete, Labels.Capitalisation.CapitalFirst));
                                        } else {
                                            ilv.addTextItem(Labels.wordWithCase(Labels.Word.Delete, Labels.Capitalisation.CapitalFirst));
                                            ilv.addTextItem(Labels.wordWithCase(Labels.Word.Cancel, Labels.Capitalisation.CapitalFirst));
                                        }
                                        deleteBuilder.addFullWidth(ilv);
                                        ilv.setListener(new ItemListLayout.OnItemActionListener() {
                                            @Override
                                            public boolean onItemClick(ItemListLayout.Item item) {
                                                // Cancel sits at index 1 normally and at index 0
                                                // when the rows are flipped, and Delete takes the
                                                // other index. For example, with flipRows false,
                                                // index 0 deletes and index 1 only closes the
                                                // dialog.
                                                if (item.getIndex() == (!flipRows ? 1 : 0)) {
                                                    deleteBuilder.dismiss();
                                                    return true;
                                                } else if (item.getIndex() != (flipRows ? 1 : 0)) {
                                                    // Any index other than the two rows is not handled
                                                    // and reports false.
                                                    return false;
                                                } else {
                                                    // If the store refuses the removal, the dialog stays
                                                    // open. On success the list is reloaded from the
                                                    // store so that it matches what was removed.
                                                    if (App.getPageSizeStore().remove(pageSize)) {
                                                        pageList.setPageSource(App.getPageSizeStore().getPageSizes());
                                                        deleteBuilder.dismiss();
                                                    }
                                                    return true;
                                                }
                                            }
                                        });
                                        deleteBuilder.show();
                                        break;
                                }
                                return true;
                            }
                        });
                        ilv.addTextItem(Labels.wordWithCase(Labels.Word.Select, Labels.Capitalisation.CapitalFirst));
                        ilv.addTextItem(Labels.wordWithCase(Labels.Word.Edit, Labels.Capitalisation.CapitalFirst));
                        ilv.addTextItem(Labels.wordWithCase(Labels.Word.Duplicate, Labels.Capitalisation.CapitalFirst));
                        ilv.addTextItem(Labels.wordWithCase(Labels.Word.Delete, Labels.Capitalisation.CapitalFirst));
                        builder.show();
                        return true;
                    }
                });
                // With no store the list stays empty, though the New button is still offered.
                PageSizeStore store = App.getPageSizeStore();
                if (store != null) {
                    pageList.setPageSource(store.getPageSizes());
                }
                ListView list = pageList.getListView();
                LinearLayout content = new LinearLayout(PageSizeActivity.this);
                content.setOrientation(LinearLayout.VERTICAL);
                Button button = WidgetFactory.createTextButton(PageSizeActivity.this, "New page size");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openEditor(PageSizeDialog.Mode.NEW, null, -1);
                    }
                });
                content.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                WidgetFactory.addDivider(content, 2);
                // A height of zero with weight 1 lets the list take all the space left below the
                // button and the divider.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                layoutParams.weight = 1.0f;
                content.addView(list, layoutParams);
                tab.getContent().addView(content);
            }
        });
        this.screen.addTab(Labels.wordWithCase(Labels.Word.Standard, Labels.Capitalisation.CapitalFirst),
                new TabHostLayout.TabListener() {
                    @Override
                    public void onTabAttached(final TabHostLayout.Tab tab) {
                        ItemList<PageSize> items = App.getStandardSizeStore().getPageSizes();
                        // Without standard sizes this tab is left with no content.
                        if (items == null) return;
                        ListView listView = new PageListView(PageSizeActivity.this, items,
                                new PageListView.PageListener() {

                                    @Override
                                    public boolean onPageClick(final PageSize pageSize, int position) {
                                        returnResult(pageSize);
                                        return true;
                                    }

                                    @Override
                                    public boolean onPageLongClick(final PageSize pageSize, int position) {
                                        ItemListLayout ilv = new ItemListLayout(PageSizeActivity.this);
                                        final DialogBuilder builder = new DialogBuilder(PageSizeActivity.this);
                                        builder.addLabel(pageSize.getKey());
                                        builder.addViewWidth(ilv, DisplayUtil.dpToPixels(300.0f));
                                        ilv.setListener(new ItemListLayout.OnItemActionListener() {
                                            @Override
                                            public boolean onItemClick(ItemListLayout.Item item) {
                                                // Index 0 selects and index 1 copies the size into
                                                // the user's store, in the order the items are added
                                                // below.
                                                switch (item.getIndex()) {
                                                    case 0:
                                                        returnResult(pageSize);
                                                        break;
                                                    case 1:
                                                        JsonListStore pageStore = App.getPageSizeStore();
                                                        // A missing store or a refused add shows an error.
                                                        // On success the My Sizes list is reloaded so the
                                                        // copy shows there at once.
                                                        if (pageStore == null || !pageStore.add(pageSize)) {
                                                            String msg = "Error, couldn't copy";
                                                            Labels.plain(msg);
                                                            App.showMessage(msg, false);
                                                            break;
                                                        } else {
                                                            App.showMessage(pageSize.getKey() + " added to 'My Sizes'", false);
                                                            pageList.setPageSource(App.getPageSizeStore().getPageSizes());
                                                            break;
                                                        }
                                                }
                                                // Unlike the My Sizes menu, this one is closed after
                                                // the action, whatever item was chosen.
                                                builder.dismiss();
                                                return true;
                                            }
                                        });
                                        ilv.addTextItem(Labels.wordWithCase(Labels.Word.Select, Labels.Capitalisation.CapitalFirst));
                                        ilv.addTextItem(Labels.message(Labels.Message.CopyToMySizes));
                                        builder.show();
                                        return true;
                                    }

                                }).getListView();
                        tab.getContent().addView(listView);
                    }
                });
        this.setContentView(this.screen);
    }

    @Override
    protected void pauseContent() {
        super.pauseContent();
        // The user's sizes are written when the screen that edits them goes away.
        PageSizeStore pageStore = App.getPageSizeStore();
        // Skipped without a message when there is no store.
        if (pageStore != null) {
            pageStore.save();
        }
    }

    @Override
    protected void saveExtraState(Bundle outState) {
        super.saveExtraState(outState);
        // currentRequest and originalPosition are kept as well, so a restart while an editor is
        // open still knows where that editor's result belongs.
        if (this.request != null) {
            this.request.putRequestCode("Request", this.requestCode, outState);
        }
        outState.putInt("CurrentRequest", this.currentRequest);
        outState.putInt("OriginalPosition", this.originalPosition);
    }

    void returnResult(PageSize item) {
        // Without a request, nothing is delivered and the activity stays open.
        if (this.request != null) {
            this.request.deliverResult(this.requestCode, item);
            finish();
        }
    }

    public void openEditor(PageSizeDialog.Mode mode, PageSize item, int offset) {
        // Only one editor runs at a time. While a request is open, further calls are ignored until
        // receiveResult sees the dialog's DialogStateHolder and resets the field.
        if (this.currentRequest != -1) {
            return;
        }
        if (mode == PageSizeDialog.Mode.NEW) {
            this.currentRequest = 300;
            this.originalPosition = -1;
            // A new size starts at 0 by 0 with an empty name, which isValidPageSize rejects, so
            // the user must enter a name and both sides before it is stored.
            PageSizeDialog.show(getActivityRequest(), 300, PageSizeDialog.Mode.NEW, PageSize.ofPoints(0.0f, 0.0f), false);
        } else if (mode == PageSizeDialog.Mode.EDIT) {
            this.currentRequest = 301;
            // The offset is remembered so that the edited size replaces that entry instead of
            // being added.
            this.originalPosition = offset;
            PageSizeDialog.show(getActivityRequest(), 301, PageSizeDialog.Mode.EDIT, item, false);
        } else if (mode == PageSizeDialog.Mode.DUPLICATE) {
            this.currentRequest = 302;
            this.originalPosition = -1;
            // The duplicate keeps both sides and takes the name followed by a space and the
            // lower-case word for copy. Its position stays -1 because the result is appended.
            PageSizeDialog.show(getActivityRequest(), 302, PageSizeDialog.Mode.DUPLICATE,
                    new PageSize(item, item.getKey() + " " + Labels.wordWithCase(Labels.Word.Copy, Labels.Capitalisation.Small)), false);
        }
    }

    @Override
    public void receiveResult(int requestCode, Object value) {
        super.receiveResult(requestCode, value);
        if (value instanceof PageSizeDialog.Arguments) {
            PageSize pageSize = ((PageSizeDialog.Arguments) value).newSize;
            // A result that carries no size changes nothing.
            if (pageSize == null) {
                return;
            }
            JsonListStore<PageSize> store = App.getPageSizeStore();
            if (store == null) {
                App.showMessage(Labels.word(Labels.Word.Error).toString(), false);
                return;
            }
            // 300 = new, 301 = edit, 302 = duplicate
            if (requestCode != 300 && requestCode != 302) {
                // Codes other than the three editor requests return quietly. An invalid edit
                // returns after isValidPageSize has shown the reason.
                if (requestCode != 301 || !PageSizeStore.isValidPageSize(pageSize, true)) {
                    return;
                }
                // Replaces the entry at originalPosition. If the store refuses, control falls
                // through to the error message below.
                if (store.set(pageSize, this.originalPosition)) {
                    PageListView pageListView = this.pageList;
                    if (pageListView == null) {
                        return;
                    }
                    pageListView.setPageSource(App.getPageSizeStore().getPageSizes());
                    return;
                }
            } else {
                // New and duplicated sizes are validated the same way, and both are appended to
                // the end of the list.
                if (!PageSizeStore.isValidPageSize(pageSize, true)) {
                    return;
                }
                if (store.add(pageSize)) {
                    PageListView pageListView2 = this.pageList;
                    if (pageListView2 == null) {
                        return;
                    }
                    pageListView2.setPageSource(App.getPageSizeStore().getPageSizes());
                    return;
                }
            }
            // Reached only when the store refused the set or the add.
            App.showMessage(Labels.word(Labels.Word.Error).toString(), false);
        } else if (value instanceof BaseDialogFragment.DialogStateHolder) {
            // The dialog's state holder marks the editor as closed, which frees openEditor for the
            // next request.
            this.currentRequest = -1;
        }
    }
}
