/*
 * Shows EmojiShellInfo items as RecyclerView cells. Each cell has a Picasso-loaded preview and
 * either a download tag or a percentage text, chosen by the item's status. The list is held by
 * reference, so caller changes appear once the adapter is notified. Taps on a preview pass the
 * holder's current adapter position to the listener that was set before the holders were created.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.model.EmojiShellInfo;

import java.util.List;

public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopViewHolder> {
    private Context context;
    private List<EmojiShellInfo> items;
    private LayoutInflater inflater;
    private OnItemClickListener listener;

    public ShopAdapter(Context context, List<EmojiShellInfo> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.layout_shop_item, parent, false);
        // Each holder captures the listener when it is created. Calling setListener later does not
        // reach holders that already exist.
        return new ShopViewHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(ShopViewHolder holder, int position) {
        EmojiShellInfo item = items.get(position);
        // Status 0 hides both views, 1 and 2 show the download tag, and 3 shows progress, so 45
        // displays "45%". Any other status leaves both views as they were, which on a recycled
        // holder means the previous item's state.
        switch (item.getmStatus()) {
            case 0:
                holder.progress.setVisibility(View.GONE);
                holder.downloadTag.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
                holder.progress.setVisibility(View.GONE);
                holder.downloadTag.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.progress.setVisibility(View.VISIBLE);
                holder.downloadTag.setVisibility(View.GONE);
                holder.progress.setText(item.getmDownloadProgress() + "%");
                break;
        }
        // The placeholder shows while Picasso loads. Picasso cancels an earlier request into the
        // same reused ImageView.
        Picasso.with(context)
                .load(Uri.parse(items.get(position).getmPreviewUrl()))
                .placeholder(R.mipmap.bg_square_loading)
                .into(holder.preview);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    static class ShopViewHolder extends RecyclerView.ViewHolder {
        ImageView preview;
        View downloadTag;
        TextView progress;

        public ShopViewHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            preview = (ImageView) itemView.findViewById(R.id.iv_shop_perview);
            progress = (TextView) itemView.findViewById(R.id.tv_emoji_progress);
            downloadTag = itemView.findViewById(R.id.iv_download_tag);

            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reads the position at tap time. It is NO_POSITION (-1) if the item was
                        // removed and layout has not yet caught up.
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
