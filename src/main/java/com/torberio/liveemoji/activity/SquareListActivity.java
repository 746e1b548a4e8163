/*
 * Shows a two-column grid of works from a paged server feed, and opens VideoPlayerActivity on a
 * tap. loadWorks fetches the first page and builds a new adapter. loadMoreWorks asks for the items
 * after the current ones and appends them to the same list. hasMore, taken from the latest
 * response, decides whether a load-more gesture sends a request. A failed first load swaps the
 * grid for an error panel with a retry button.
 */
package com.torberio.liveemoji.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvonix.lib.OnLoadMoreListener;
import com.ixvonix.lib.OnRefreshListener;
import com.ixvonix.lib.ApiRequest;
import com.ixvonix.lib.ApiResponse;
import com.ixvonix.lib.BaseActivity;
import com.ixvonix.lib.EventLogger;
import com.ixvonix.lib.HotWorksRequest;
import com.ixvonix.lib.HotWorksResponse;
import com.ixvonix.lib.LoadingIndicator;
import com.ixvonix.lib.SquareAdapter;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.model.WorkInfo;
import com.torberio.liveemoji.view.SwipeToLoadLayout;

import java.util.ArrayList;
import java.util.List;

public class SquareListActivity extends BaseActivity implements View.OnClickListener, OnLoadMoreListener, OnRefreshListener,
        SquareAdapter.OnItemClickListener{

    private SwipeToLoadLayout swipeLayout;
    private SquareAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout networkErrorLayout;
    private View galleryButton;
    private View retryButton;
    private View backButton;
    private View networkErrorIcon;

    private List<WorkInfo> workList;
    /**
     * Copied from each successful response. It stays false after reset until the first page
     * arrives.
     */
    private boolean hasMore;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square);

        initViews();
        reset();
    }

    private void initViews() {
        recyclerView = (RecyclerView)findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        networkErrorLayout = (LinearLayout)findViewById(R.id.network_error);

        galleryButton = findViewById(R.id.iv_actionbar_right1);
        galleryButton.setOnClickListener(this);
        retryButton = findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(this);
        backButton = findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);

        networkErrorIcon = findViewById(R.id.iv_network_error);
        ((AnimationDrawable)networkErrorIcon.getBackground()).start();

        swipeLayout = (SwipeToLoadLayout)findViewById(R.id.swipeToLoadLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);
    }

    private void reset() {
        workList = null;
        hasMore = false;
        loadWorks();
    }

    private void loadWorks() {
        // The blocking loading indicator is shown only before any list exists. Refreshes rely on
        // the swipe layout's own indicator.
        if (workList == null) {
            LoadingIndicator.show(this);
        }

        // Offset 0 with no last-item id asks for the first page. Success replaces the whole list.
        new HotWorksRequest(0, null).execute(new ApiRequest.ResponseCallback() {

            @Override
            public void onResponse(ApiResponse rsp) {
                LoadingIndicator.hide();
                swipeLayout.setRefreshing(false);
                if (rsp.code == 0) {
                    HotWorksResponse response = (HotWorksResponse)rsp;
                    if (response.status == 0) {
                        workList = new ArrayList<>();
                        workList.addAll(response.works);
                        hasMore = response.hasMore;
                        showWorks();
                    } else {
                        // The reason is shown even when empty, unlike the transport message below.
                        Toast.makeText(SquareListActivity.this, response.reason, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!TextUtils.isEmpty(rsp.message)) {
                        Toast.makeText(SquareListActivity.this, rsp.message, Toast.LENGTH_SHORT).show();
                    }
                    // network error
                    setErrorVisible(true);
                }
            }
        });
    }

    private void loadMoreWorks() {
        // Asks for items after those already held, using the count as the offset and the last
        // item's id. For example, 20 items ending with id 57 send (20, "57"). It expects workList
        // to hold at least one item.
        new HotWorksRequest(workList.size(), String.valueOf(workList.get(workList.size() - 1).getmId())).execute(new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse rsp) {
                LoadingIndicator.hide();
                swipeLayout.setLoadingMore(false);
                if (rsp.code == 0) {
                    HotWorksResponse response = (HotWorksResponse)rsp;
                    if (response.status == 0) {
                        // Appending to the list the adapter already holds means
                        // notifyDataSetChanged is enough to show the new items.
                        workList.addAll(response.works);
                        hasMore = response.hasMore;
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(SquareListActivity.this, response.reason, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!TextUtils.isEmpty(rsp.message)) {
                        Toast.makeText(SquareListActivity.this, rsp.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void showWorks() {
        // Hides any error panel left from an earlier failed load before showing the grid.
        setErrorVisible(false);
        adapter = new SquareAdapter(this, workList);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void setErrorVisible(boolean visible) {
        // The error panel and the grid are always shown opposite to each other.
        networkErrorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        loadWorks();
    }

    @Override
    public void onLoadMore() {
        if (hasMore) {
            loadMoreWorks();
        } else {
            swipeLayout.setLoadingMore(false);
        }
    }

    @Override
    public void onItemClick(int position) {
        EventLogger.logSimpleEvent(this, "play_online_works");
        WorkInfo workInfo = workList.get(position);
        // The work's URL goes in as the intent data. The author's avatar, nickname and image go in
        // as string extras under fixed keys.
        Intent intent = new Intent(this, VideoPlayerActivity.class).setData(Uri.parse(workInfo.getmUrl()));
        intent.putExtra(VideoPlayerActivity.EXTRA_LAUNCH_TYPE, VideoPlayerActivity.LAUNCH_TYPE_COMMUNITY);
        intent.putExtra("avatar_url", workInfo.getmAuthorAvatarUrl());
        intent.putExtra("nick_name", workInfo.getmAuthorNickname());
        intent.putExtra("img_url",workInfo.getmSmallImgUrl());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_actionbar_right1:
                EventLogger.logSimpleEvent(this, "gallery_open");
                startActivity(new Intent(this, GalleryActivity.class));
                break;
            case R.id.btn_retry:
                // Retry calls loadWorks rather than reset, so any list already loaded is kept
                // until a response replaces it.
                loadWorks();
                break;
            case R.id.ib_back:
                finish();
                break;
        }
    }

}
