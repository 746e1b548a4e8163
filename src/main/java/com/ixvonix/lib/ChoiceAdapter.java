/*
 * Shows a MaterialDialog's items as rows with a radio button or a checkbox. Each row's holder
 * sends clicks and long clicks, with the position and item text, to the adapter's
 * ItemActionListener; until setListener is called, clicks do nothing. Binding reads the dialog
 * builder for the selection, disabled indices, colors, font and view ids. For END or START
 * alignment it can swap the row's two children so the control sits on the requested side in
 * left-to-right or right-to-left layouts.
 */
package com.ixvonix.lib;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torberio.liveemoji.R;

class ChoiceAdapter extends RecyclerView.Adapter {

    static interface ItemActionListener {
        /**
         * For long presses the return value becomes the result of onLongClick, so true consumes
         * the press; for plain clicks it is ignored.
         */
        boolean onItemAction(MaterialDialog dialog, View view, int position, CharSequence text, boolean longPress);
    }

    static class ChoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ChoiceAdapter adapter;
        final CompoundButton checkable;
        final TextView titleView;

        ChoiceViewHolder(View itemLayoutView, ChoiceAdapter adapter) {
            super(itemLayoutView);
            checkable = (CompoundButton) itemLayoutView.findViewById(R.id.md_control);
            titleView = (TextView) itemLayoutView.findViewById(R.id.md_title);
            this.adapter = adapter;
            itemLayoutView.setOnClickListener(this);
            // Long presses are only listened for when the builder has a long-press callback.
            if (adapter.dialog.builder.itemsLongCallback != null) {
                itemLayoutView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // A holder with no adapter position is skipped; the text stays null when the builder
            // has no items or the position is past the end of the list.
            if (adapter.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                CharSequence text = null;
                if (adapter.dialog.builder.items != null && getAdapterPosition() < adapter.dialog.builder.items.size()) {
                    text = adapter.dialog.builder.items.get(getAdapterPosition());
                }
                adapter.listener.onItemAction(adapter.dialog, view, getAdapterPosition(), text, false);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (adapter.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                CharSequence text = null;
                if (adapter.dialog.builder.items != null && getAdapterPosition() < adapter.dialog.builder.items.size()) {
                    text = adapter.dialog.builder.items.get(getAdapterPosition());
                }
                return adapter.listener.onItemAction(adapter.dialog, view, getAdapterPosition(), text, true);
            }
            return false;
        }
    }

    private final MaterialDialog dialog;
    private final
    @LayoutRes
    int itemLayoutRes;
    /**
     * Read from the builder once in the constructor; later builder changes are not picked up.
     */
    private final Gravity alignment;
    private ItemActionListener listener;

    ChoiceAdapter(MaterialDialog dialog, @LayoutRes int itemLayoutRes) {
        this.dialog = dialog;
        this.itemLayoutRes = itemLayoutRes;
        this.alignment = dialog.builder.itemsGravity;
    }

    void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
        DialogUtils.setBackgroundCompat(view, dialog.getListSelector());
        return new ChoiceViewHolder(view, this);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChoiceViewHolder vh = (ChoiceViewHolder) holder;
        View itemView = vh.itemView;
        // Disabled rows are drawn at 40% of the item color's alpha, and the disabled row view gets
        // no click events.
        boolean disabled = DialogUtils.isIn(position, dialog.builder.disabledIndices);
        int color = disabled ? DialogUtils.adjustAlpha(dialog.builder.itemColor, 0.4f) : dialog.builder.itemColor;
        vh.itemView.setEnabled(!disabled);
        // The cast depends on the list type: a SINGLE layout must hold a RadioButton and a MULTI
        // layout a CheckBox; other types leave the control untouched.
        switch (dialog.listType) {
            case SINGLE:
                RadioButton rb = (RadioButton) vh.checkable;
                //noinspection ResourceType
                boolean selected = dialog.builder.selectedIndex == position;
                // A choice widget color, when set, overrides the general widget color.
                if (dialog.builder.choiceWidgetColor != null) {
                    TintHelper.setTint(rb, dialog.builder.choiceWidgetColor);
                } else {
                    TintHelper.setTint(rb, dialog.builder.widgetColor);
                }
                rb.setChecked(selected);
                rb.setEnabled(!disabled);
                break;
            case MULTI:
                CheckBox cb = (CheckBox) vh.checkable;
                //noinspection ResourceType
                boolean checked = dialog.selectedIndicesList.contains(position);
                if (dialog.builder.choiceWidgetColor != null) {
                    TintHelper.setTint(cb, dialog.builder.choiceWidgetColor);
                } else {
                    TintHelper.setTint(cb, dialog.builder.widgetColor);
                }
                cb.setChecked(checked);
                cb.setEnabled(!disabled);
                break;
        }
        // Items are non-null here, because getItemCount returns 0 when they are null.
        vh.titleView.setText(dialog.builder.items.get(position));
        vh.titleView.setTextColor(color);
        dialog.setTypeface(vh.titleView, dialog.builder.regularFont);
        applyLayoutGravity((ViewGroup) itemView);
        // Positions past the id array get NO_ID; with no id array the view's id is not set.
        if (dialog.builder.itemIds != null) {
            if (position < dialog.builder.itemIds.length) {
                itemView.setId(dialog.builder.itemIds[position]);
            } else {
                itemView.setId(View.NO_ID);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup viewGroup = (ViewGroup) itemView;
            // With exactly two children, the first CompoundButton found gets a null background.
            if (viewGroup.getChildCount() == 2) {
                if (viewGroup.getChildAt(0) instanceof CompoundButton) {
                    viewGroup.getChildAt(0).setBackground(null);
                } else if (viewGroup.getChildAt(1) instanceof CompoundButton) {
                    viewGroup.getChildAt(1).setBackground(null);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null item list shows as an empty list.
        return dialog.builder.items != null ? dialog.builder.items.size() : 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void applyLayoutGravity(ViewGroup layout) {
        ((LinearLayout) layout).setGravity(alignment.getGravity() | android.view.Gravity.CENTER_VERTICAL);
        TextView lblTitle;
        CompoundButton compoundButton;
        // Both children are removed and added again in swapped order, with the title's left and
        // right padding exchanged so its spacing faces the control; END in left-to-right and START
        // in right-to-left are the cases that move the control.
        if (layout.getChildCount() == 2) {
            if (alignment == Gravity.END && !isRtlLayout() &&
                    layout.getChildAt(0) instanceof CompoundButton) {
                compoundButton = (CompoundButton) layout.getChildAt(0);
                layout.removeView(compoundButton);
                lblTitle = (TextView) layout.getChildAt(0);
                layout.removeView(lblTitle);
                lblTitle.setPadding(
                        lblTitle.getPaddingRight(), lblTitle.getPaddingTop(),
                        lblTitle.getPaddingLeft(), lblTitle.getPaddingBottom());
                layout.addView(lblTitle);
                layout.addView(compoundButton);
            } else if (alignment == Gravity.START && isRtlLayout() &&
                    layout.getChildAt(1) instanceof CompoundButton) {
                compoundButton = (CompoundButton) layout.getChildAt(1);
                layout.removeView(compoundButton);
                lblTitle = (TextView) layout.getChildAt(0);
                layout.removeView(lblTitle);
                lblTitle.setPadding(
                        lblTitle.getPaddingRight(), lblTitle.getPaddingTop(),
                        lblTitle.getPaddingLeft(), lblTitle.getPaddingBottom());
                layout.addView(compoundButton);
                layout.addView(lblTitle);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isRtlLayout() {
        // Before API 17 there is no layout direction, so the layout counts as left-to-right.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return false;
        //noinspection RedundantIfStatement
        if (dialog.getBuilder().getContext().getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            return true;
        return false;
    }
}
