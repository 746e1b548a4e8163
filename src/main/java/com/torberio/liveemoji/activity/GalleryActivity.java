/*
 * Shows locally saved gallery files in a two-column grid, marks which ones match uploaded works,
 * and lets the user play or delete them. onCreate builds the views and lists files through
 * refreshGallery, which creates the adapter only when files exist. Each onResume requests the
 * user's works from the server and hands them to that adapter. A click opens VideoPlayerActivity
 * on the file at that index; a long click records the index and opens a shared delete dialog,
 * which removes the file and lists the folder again.
 */
package com.torberio.liveemoji.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixvonix.lib.ApiRequest;
import com.ixvonix.lib.ApiResponse;
import com.ixvonix.lib.BaseActivity;
import com.ixvonix.lib.DeleteAlertDialog;
import com.ixvonix.lib.DeviceInfo;
import com.ixvonix.lib.EventLogger;
import com.ixvonix.lib.FileHasher;
import com.ixvonix.lib.GalleryAdapter;
import com.ixvonix.lib.UserWorksRequest;
import com.ixvonix.lib.UserWorksResponse;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.model.WorkInfo;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class GalleryActivity extends BaseActivity implements View.OnClickListener, GalleryAdapter.GalleryItemListener {

    /**
     * The array last returned by FileHasher.listGalleryFiles; adapter indexes point into it, so it
     * is replaced in step with setFiles.
     */
    private File[] files;

    private GalleryAdapter galleryAdapter;
    private RecyclerView galleryRecycler;
    private View backButton;
    private View galleryLayout;

    private DeleteAlertDialog deleteDialog;
    /**
     * Index of the last long-pressed item, read by the delete dialog's callbacks.
     */
    private int selectedIndex;
    private List<WorkInfo> workInfos;
    private boolean dirty;
    /**
     * True while a works request is in flight, so repeated onResume calls do not start overlapping
     * requests.
     */
    private boolean loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setupStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        initViews();
        resetState();
    }

    private void setupStatusBar() {
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.basic_black));
        }
    }

    private void initViews() {
        galleryLayout = findViewById(R.id.layout_gallery);
        backButton = findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);

        galleryRecycler = (RecyclerView) findViewById(R.id.recycler_gallery);
        galleryRecycler.setLayoutManager(new GridLayoutManager(this, 2));
    }

    private void resetState() {
        selectedIndex = 0;
        dirty = false;
        loading = false;
        refreshGallery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadWorks();
    }

    private void loadWorks() {
        String uid = DeviceInfo.getUid();
        // Without a uid nothing is requested, and the adapter keeps whatever works it had before.
        if (uid == null || loading) {
            return;
        }
        loading = true;
        UserWorksRequest req = new UserWorksRequest(uid);
        req.execute(new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse rsp) {
                // Cleared before any check, so a failed response still lets the next onResume try
                // again.
                loading = false;
                // Both the transport code and the response's own status must be 0 before the list
                // is used.
                if (rsp.code != 0) {
                    return;
                }

                UserWorksResponse response = (UserWorksResponse) rsp;
                if (response.status != 0) {
                    return;
                }

                // The list is created once and refilled in place on later responses.
                if (workInfos == null) {
                    workInfos = new Vector<>();
                }
                workInfos.clear();
                workInfos.addAll(response.worksList);
                // the adapter only exists when there are local files
                if (galleryAdapter != null) {
                    galleryAdapter.setItems(workInfos);
                    galleryAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void refreshGallery() {
        files = FileHasher.listGalleryFiles();
        // With no files the grid is hidden and no adapter is built, so works loaded later are kept
        // only in workInfos.
        if (null == files || files.length <= 0) {
            galleryRecycler.setVisibility(View.GONE);
            return;
        }

        if (null == galleryAdapter) {
            galleryAdapter = new GalleryAdapter(this, files);
            galleryAdapter.setListener(this);
            galleryRecycler.setAdapter(galleryAdapter);
        } else {
            galleryAdapter.setFiles(files);
            galleryAdapter.notifyDataSetChanged();
        }
    }

    private void deleteSelectedFile() {
        // Bounds check against the current array, which may have shrunk since the long press.
        if (selectedIndex >= 0 && selectedIndex < files.length) {
            File file = files[selectedIndex];
            if (file.exists()) {
                FileHasher.deleteMediaFile(getContentResolver(), file);
            }
            // Listing again rebuilds files, so indexes after the deleted item shift down by one.
            refreshGallery();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(int index) {
        EventLogger.logSimpleEvent(this, "gallery_select");
        Intent intent = new Intent(this, VideoPlayerActivity.class).setData(
                Uri.parse("file://" + files[index].toString()));
        intent.putExtra(VideoPlayerActivity.EXTRA_LAUNCH_TYPE, VideoPlayerActivity.LAUNCH_TYPE_LOCAL_GALLERY);
        // A non-null adapter item at this index marks the video as already uploaded.
        if (galleryAdapter.getItem(index) != null) {
            intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_UPLOAD_STATUS, true);
        }
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(int index) {
        selectedIndex = index;
        // The dialog is built once and reused; its callbacks read selectedIndex when they fire, so
        // each long press acts on its own index.
        if (null == deleteDialog) {
            deleteDialog = new DeleteAlertDialog.DialogBuilder(this, galleryLayout)
                    .content(getString(R.string.delete_warning))
                    .buttonTexts("YES", "NO")
                    .setCallback(new DeleteAlertDialog.DialogCallback() {
                        @Override
                        public void onPositive() {
                            deleteSelectedFile();
                        }

                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onDismiss() {
                            // Redraws the long-pressed item when the dialog is dismissed.
                            galleryAdapter.notifyItemChanged(selectedIndex);
                        }
                    }).build();
        }
        deleteDialog.show();
    }
}
