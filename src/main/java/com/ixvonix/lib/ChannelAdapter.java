/*
 * RecyclerView adapter that shows one icon per resolved activity in a caller-supplied list,
 * loading each icon from the package manager when a row is bound. Taps on an icon are reported to
 * a ChannelListener as the holder's adapter position. The listener is handed to each holder when
 * it is created, so setListener must be called before the list creates its holders for taps to be
 * reported.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torberio.liveemoji.R;

import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Held by reference, not copied; getItemCount and bindHolder read it live.
     */
    private List<ResolveInfo> channels;
    private ChannelListener listener;
    private Context context;

    public ChannelAdapter(Context context, List<ResolveInfo> channels) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.channels = channels;
    }

    public ChannelHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.layout_channel_item, parent, false);
        // The listener current at this moment is captured; a later setListener does not reach
        // holders already made.
        return new ChannelHolder(itemView, listener);
    }

    public void bindHolder(final ChannelHolder holder, final int position) {
        ResolveInfo info = channels.get(position);
        Drawable drawable = info.loadIcon(context.getPackageManager());
        holder.icon.setImageDrawable(drawable);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns ChannelHolder.
        bindHolder((ChannelHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    static class ChannelHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        public ChannelHolder(View itemView, final ChannelListener listener) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_channel);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reports the item's position at click time rather than the position it
                        // had when bound.
                        listener.onChannelClick(getAdapterPosition());
                    }
                }
            });
        }

    }

    public interface ChannelListener {
        void onChannelClick(int position);
    }
}
