/*
 * Wraps a vertical RecyclerView so a subclass supplies only the data and the row views. The
 * subclass implements getCount, getItem and createHolder, and may override getItemId and
 * getItemViewType. The inner ItemAdapter turns each adapter position into an item through getItem
 * and passes it to these hooks. After changing the data it reads, the subclass reports the change
 * through the protected notify methods.
 */
package com.pelretix.vectordraw.lists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class ItemList<Item> {
    private RecyclerView recycler;
    private ItemAdapter adapter;

    /**
     * reverse is passed to LinearLayoutManager as reverseLayout, so items are laid out from the
     * end. stableIds is meant to go with a getItemId override that returns a distinct id per item.
     */
    public ItemList(Context context, boolean reverse, boolean stableIds) {
        recycler = new RecyclerView(context);

        recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, reverse));
        adapter = new ItemAdapter();
        adapter.setHasStableIds(stableIds);
        recycler.setAdapter(adapter);
    }

    public abstract int getCount();
    public abstract Item getItem(int position);

    /**
     * The default returns RecyclerView.NO_ID for every item.
     */
    public long getItemId(Item item){
        return RecyclerView.NO_ID;
    }

    /**
     * The default puts every item in view type 0, so createHolder receives 0 unless this is
     * overridden.
     */
    public int getItemViewType(Item item){
        return 0;
    }

    /**
     * Returns the RecyclerView itself; the caller must add it to a layout for the list to appear.
     */
    public View getView(){
        return recycler;
    }

    protected void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    protected void notifyItemInserted(int position){
        adapter.notifyItemInserted(position);
    }

    protected void notifyItemRemoved(int position){
        adapter.notifyItemRemoved(position);
    }

    protected void notifyItemRangeChanged(int startPosition, int itemCount){
        adapter.notifyItemRangeChanged(startPosition, itemCount);
    }

    protected void notifyItemChanged (int position) {
        adapter.notifyItemChanged(position);
    }

    protected void notifyItemMoved(int fromPosition, int toPosition) {
        adapter.notifyItemMoved(fromPosition, toPosition);
    }

    public abstract ItemHolder createHolder(ViewGroup parent, int viewType);


    protected void scrollTo(int position){
        recycler.scrollToPosition(position);
    }

    /**
     * Inner (non-static) so that every callback can reach the enclosing list's abstract methods.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        @Override
        public int getItemCount () {
            return getCount();
        }

        @Override
        public long getItemId(int position) {
            return ItemList.this.getItemId(getItem(position));
        }

        @Override
        public int getItemViewType(int position) {
            return ItemList.this.getItemViewType(getItem(position));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.setItem(getItem(position));
        }

        /**
         * The int parameter is the view type that getItemViewType returned for the row being
         * created.
         */
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup group, int order){
            return createHolder(group, order);
        }
    }

    /**
     * bindItem reads the current item through getItem(), which setItem fills just before calling
     * it.
     */
    public abstract class ItemHolder extends RecyclerView.ViewHolder {

        private Object item = null;

        public ItemHolder(View itemView){
            super(itemView);
        }

        /**
         * The item is stored before bindItem runs, so bindItem always sees the new item.
         */
        public void setItem(Object item){
            this.item = item;
            bindItem();
        }

        public Object getItem(){
            return item;
        }

        public abstract void bindItem();
    }
}
