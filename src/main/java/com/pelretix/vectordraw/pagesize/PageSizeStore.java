/*
 * Keeps the user's page sizes as a JSON-backed list in which each size is an array of name, width
 * and height. createDefaultList supplies the ISO A series in millimetres and common US and Arch
 * sizes in inches. The static checks decide whether a size may be stored and can tell the user the
 * first problem they find.
 */
package com.pelretix.vectordraw.pagesize;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.store.ItemList;
import com.pelretix.vectordraw.store.JsonListStore;
import com.pelretix.vectordraw.units.LengthUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PageSizeStore extends JsonListStore<PageSize> {
    public static File getPaperSizesFile() {
        File dir = AppStorage.getSettingsDir();
        // Returns null when the settings directory is missing or not writable, so callers must
        // cope with having no file.
        if (dir == null || !dir.exists() || !dir.canWrite()) {
            return null;
        }
        return new File(dir, "papersizes.txt");
    }

    public static boolean isValidSize(float width, float height, boolean report) {
        // The sizes are the millimetre values from PageSize, so any side under 1 mm fails. Width
        // is checked first, so a 0 by 0 size shows only the width message.
        if (width < 1.0f) {
            if (report) {
                App.showMessage("Please enter width", false);
            }
            return false;
        } else if (height >= 1.0f) {
            return true;
        } else {
            if (report) {
                App.showMessage("Please enter height", false);
            }
            return false;
        }
    }

    public static boolean isValidPageSize(PageSize size, boolean report) {
        // The name is checked before the sizes, so at most one message is shown.
        if (size.getKey() == null || size.getKey().length() == 0) {
            if (report) {
                App.showMessage("Please enter a name", false);
            }
            return false;
        }
        return isValidSize(size.getWidth(), size.getHeight(), report);
    }

    public PageSizeStore() {
    }

    public PageSizeStore(File file) {
        super(file);
    }

    @Override
    public ItemList<PageSize> createDefaultList() {
        ArrayList<PageSize> list = new ArrayList<>();
        list.add(PageSize.ofMillimetres("A0", 841.0f, 1189.0f));
        list.add(PageSize.ofMillimetres("A1", 594.0f, 841.0f));
        list.add(PageSize.ofMillimetres("A2", 420.0f, 594.0f));
        list.add(PageSize.ofMillimetres("A3", 297.0f, 420.0f));
        list.add(PageSize.ofMillimetres("A4", 210.0f, 297.0f));
        list.add(PageSize.ofMillimetres("A5", 148.0f, 210.0f));
        list.add(PageSize.ofMillimetres("A6", 105.0f, 148.0f));
        list.add(PageSize.ofMillimetres("A7", 74.0f, 105.0f));
        list.add(PageSize.ofMillimetres("A8", 52.0f, 74.0f));
        list.add(PageSize.ofMillimetres("A9", 37.0f, 52.0f));
        list.add(PageSize.ofMillimetres("A10", 26.0f, 37.0f));
        list.add(PageSize.ofInches("Legal", 8.5f, 14.0f));
        list.add(PageSize.ofInches("Executive", 7.0f, 10.0f));
        list.add(PageSize.ofInches("Letter (ANSI A)", 8.5f, 11.0f));
        // Ledger is stored wider than tall, so Orientation.fromDimensions reports it as Landscape,
        // while Tabloid, with the same sides, is Portrait.
        list.add(PageSize.ofInches("Ledger (ANSI B)", 17.0f, 11.0f));
        list.add(PageSize.ofInches("Tabloid (ANSI B)", 11.0f, 17.0f));
        list.add(PageSize.ofInches("ANSI C", 17.0f, 22.0f));
        list.add(PageSize.ofInches("ANSI D", 22.0f, 34.0f));
        list.add(PageSize.ofInches("ANSI E", 34.0f, 44.0f));
        list.add(PageSize.ofInches("Arch A", 9.0f, 12.0f));
        list.add(PageSize.ofInches("Arch B", 12.0f, 18.0f));
        list.add(PageSize.ofInches("Arch C", 18.0f, 24.0f));
        list.add(PageSize.ofInches("Arch D", 24.0f, 36.0f));
        list.add(PageSize.ofInches("Arch E", 36.0f, 48.0f));
        list.add(PageSize.ofInches("Arch E1", 30.0f, 42.0f));
        list.add(PageSize.ofInches("Arch E2", 26.0f, 38.0f));
        list.add(PageSize.ofInches("Arch E3", 27.0f, 39.0f));
        return new ItemList<>(list);
    }

    @Override
    public PageSize fromJson(JSONArray data) throws JSONException {
        String name = data.getString(0);
        // Two layouts are read. Sides stored as strings go through LengthUtil.parseLength. Plain
        // numbers go through the float constructor and so are taken in the default unit from
        // settings.
        if (data.get(1) instanceof String) {
            return new PageSize(name, LengthUtil.parseLength(data.getString(1)), LengthUtil.parseLength(data.getString(2)));
        }
        return new PageSize(name, (float) data.getDouble(1), (float) data.getDouble(2));
    }

    @Override
    public JSONArray toJson(PageSize value) throws JSONException {
        // Always writes the string form from LengthUtil.formatWithUnit, so entries that were read
        // as plain numbers are rewritten that way the next time they are saved.
        JSONArray data = new JSONArray();
        data.put(0, value.getKey());
        data.put(1, LengthUtil.formatWithUnit(value.getWidthPdu()));
        data.put(2, LengthUtil.formatWithUnit(value.getHeightPdu()));
        return data;
    }

    public synchronized ItemList<PageSize> getPageSizes() {
        // Loads on first use, then returns the store's own list object rather than a copy.
        ensureLoaded();
        return this.list;
    }
}
