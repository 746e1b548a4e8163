/*
 * RecyclerView adapter for a list of BaseEffect masks: each row shows the effect's icon, a
 * selected background for the single selected position, and a dot when the effect's shell info
 * reports it new. Clicks report the bound position to a MaskListener; a long click shrinks the
 * icon, reports a long click and then performs a normal click. setSelectedPosition redraws every
 * row, and each bind resets the icon scale to full size at once.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import com.torberio.liveemoji.R;

import java.util.List;

public class MaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * -1 at start, so no row shows the selected background until setSelectedPosition is called.
     */
    private int selectedPosition;
    private List<BaseEffect> masks;
    private MaskListener listener;
    private int lastSelected;

    public MaskAdapter(Context context, List<BaseEffect> masks) {
        this.masks = masks;
        selectedPosition = -1;
        lastSelected = 0;
        inflater = LayoutInflater.from(context);
    }

    public MaskHolder createHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.layout_mask_item, parent, false);
        return new MaskHolder(itemView, listener);
    }

    public void bindHolder(final MaskHolder holder, final int position) {
        BaseEffect effect = masks.get(position);
        holder.image.setImageResource(effect.getIconRes());
        // Only the row equal to selectedPosition gets the background; setBackground(null) clears
        // it on recycled views that had it.
        if (position == selectedPosition) {
            holder.image.setBackgroundResource(R.drawable.bg_mask_selected);
        } else {
            holder.image.setBackground(null);
        }
        // Check new effect.
        if (effect.getShellInfo() != null && effect.getShellInfo().ismIsNew()) {
            holder.newDot.setVisibility(View.VISIBLE);
        } else {
            holder.newDot.setVisibility(View.GONE);
        }
        // Listeners are set at each bind and capture this bind's position, so a row moved without
        // a rebind reports its old position.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMaskClick(position);
                }
            }
        });
        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Scales to 0.9 over 200 ms; performClick then runs the click listener above, so
                // one long press reports onMaskLongClick and onMaskClick for the same position,
                // and returning true consumes the long click.
                animateScale(v, 0.9f);
                listener.onMaskLongClick(position);
                holder.image.performClick();
                return true;
            }
        });
        // A value of 1.0 gets duration 0, so a view shrunk by a long press snaps back to full size
        // when it is rebound.
        animateScale(holder.image, 1.0f);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MaskHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return masks == null ? 0 : masks.size();
    }

    public void setListener(MaskListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // notifyDataSetChanged rebinds every row, so the old selection loses its background and
        // the new one gains it.
        notifyDataSetChanged();
        lastSelected = selectedPosition;
    }

    private static void animateScale(View view, float value) {
        ViewPropertyAnimator animator = view.animate();
        animator.setDuration(value == 1 ? 0 : 200);
        animator.scaleX(value);
        animator.scaleY(value);
        animator.start();
    }

    public void setMasks(List<BaseEffect> masks) {
        // Only replaces the reference; rows show the new list on the next notify call, such as the
        // one in setSelectedPosition.
        this.masks = masks;
    }

    static class MaskHolder extends RecyclerView.ViewHolder {

        ImageView image;
        View newDot;

        public MaskHolder(View itemView, final MaskListener listener) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_mask_perview);
            newDot = itemView.findViewById(R.id.new_emoji_red_dot);
        }

    }

    public interface MaskListener {
        void onMaskClick(int position);

        void onMaskLongClick(int itemPosition);
    }

}
