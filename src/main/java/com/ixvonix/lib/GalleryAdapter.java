/*
 * Binds an array of local files to RecyclerView cells. Each cell shows the file's image through
 * ImageLoader, plus an upload marker when a matching WorkInfo exists. A match is found by hashing
 * the file with FileHasher and comparing the hash with each item's unique key. Each file's hash is
 * cached, so later binds reuse it. Clicks and long clicks are passed to an optional
 * GalleryItemListener by position. setFiles and setItems only swap the data; the caller must
 * notify the adapter for the list to redraw.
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
import com.torberio.liveemoji.model.WorkInfo;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {
    private File[] files;
    private ImageLoader imageLoader;
    private final LayoutInflater inflater;
    private GalleryItemListener listener;
    private List<WorkInfo> items;
    /**
     * Maps each File to its hash. It gains one entry per distinct file bound and is never cleared,
     * setFiles included.
     */
    private Map<File, String> hashCache;

    public GalleryAdapter(Context context, File[] files) {
        inflater = LayoutInflater.from(context);
        this.files = files;
        this.imageLoader = new ImageLoader();
        this.hashCache = new HashMap<>();
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_gallery_item, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, final int position) {
        // Both listeners capture the position from this bind, so they report the index this holder
        // was last bound at.
        holder.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        holder.preview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press shrinks the preview to 90% over 200 ms. It stays shrunk until the
                // holder is bound again.
                animateScale(v, 0.9f);
                if (listener != null) {
                    listener.onItemLongClick(position);
                    return true;
                }
                return false;
            }
        });

        // A recycled holder may still be shrunk from an earlier long press. A zero-duration scale
        // back to 1.0 snaps it to full size.
        animateScale(holder.preview, 1.0f);

        File file = files[position];
       imageLoader.displayImage(file.getPath(), holder.preview);

        // On the first bind of a file, this reads and hashes the whole file on the thread doing
        // the binding.
        WorkInfo item = getItem(position);
        if (item != null) {
            holder.uploadStatus.setImageResource(R.mipmap.ic_upload_0);
        } else {
            holder.uploadStatus.setImageDrawable(null);
        }
    }

    /**
     * Returns null when setItems was never called, when no key matches, or when hashing throws.
     * The scan is linear and the first match wins, so duplicate keys resolve to the earliest item.
     */
    public WorkInfo getItem(int position) {
        if (items != null) {
            try {
                File file = files[position];
                String hash = hashCache.get(file);
                if (hash == null) {
                    hash = FileHasher.computeHash(file);
                    hashCache.put(file, hash);
                }
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getmUniqueKey().equals(hash)) {
                        return items.get(i);
                    }
                }
            } catch (NoSuchAlgorithmException | IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return files.length;
    }

    public void setListener(GalleryItemListener listener) {
        this.listener = listener;
    }

    private static void animateScale(View view, float targetScale) {
        ViewPropertyAnimator animator = view.animate();
        // A target of 1.0 applies at once; any other target animates over 200 ms.
        animator.setDuration(targetScale == 1.0f ? 0 : 200);
        animator.scaleX(targetScale);
        animator.scaleY(targetScale);
        animator.start();
    }

    public void setFiles(File[] fileList) {
        this.files = fileList;
    }

    public void setItems(List<WorkInfo> items) {
        // Copies into a new Vector, so later changes to the caller's list do not reach the
        // adapter. A null list throws from addAll.
        this.items = new Vector<>();
        this.items.addAll(items);
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView preview;
        ImageView uploadStatus;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            this.preview = (ImageView) itemView.findViewById(R.id.iv_video_preview);
            this.uploadStatus = (ImageView) itemView.findViewById(R.id.iv_upload_status);
        }
    }

    public interface GalleryItemListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
