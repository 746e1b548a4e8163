/*
 * Shows WorkInfo items as RecyclerView cells, each loading the item's small image URL into a
 * preview with Picasso and showing a placeholder meanwhile. The adapter holds the caller's list by
 * reference and counts a null list as empty. Tapping a preview passes the holder's current adapter
 * position to the listener.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.model.WorkInfo;

import java.util.List;

public class SquareAdapter extends RecyclerView.Adapter<SquareAdapter.SquareViewHolder> {
    private Context context;
    private List<WorkInfo> items;
    private final LayoutInflater inflater;
    private OnItemClickListener listener;

    public SquareAdapter(Context context, List<WorkInfo> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public SquareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.layout_square_item, parent, false);
        // Each holder keeps the listener it was created with. setListener must run before holders
        // are created for their taps to be reported.
        return new SquareViewHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(SquareViewHolder holder, int position) {
        Picasso.with(context)
                .load(Uri.parse(items.get(position).getmSmallImgUrl()))
                .placeholder(R.mipmap.bg_square_loading)
                .into(holder.preview);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void setListener(SquareAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    static class SquareViewHolder extends RecyclerView.ViewHolder {
        ImageView preview;

        public SquareViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            preview = (ImageView) itemView.findViewById(R.id.iv_square_perview);

            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Uses the position at tap time. It is NO_POSITION (-1) when the item is
                        // gone and layout has not caught up.
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }


}
