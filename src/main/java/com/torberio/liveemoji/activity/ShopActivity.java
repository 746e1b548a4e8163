/*
 * Shows a three-column grid of emoji packs fetched from the server, marks the ones already
 * installed on the device, and downloads and installs a pack when it is tapped. fetchShopList
 * replaces emojiList after each successful response, and populateAdapter then merges in local
 * install state and builds a new adapter. Taps are routed by each item's integer status.
 * downloadEmoji writes the pack's zip into the emoji directory and hands it to installEmoji, which
 * registers it and sets RESULT_OK. Status 3 is set while a download runs, 2 after a failed
 * download, 1 after a failed install or before a re-download, and 0 once installed.
 */
package com.torberio.liveemoji.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.ixvonix.lib.OnLoadMoreListener;
import com.ixvonix.lib.OnRefreshListener;
import com.ixvonix.lib.ApiRequest;
import com.ixvonix.lib.ApiResponse;
import com.ixvonix.lib.AllEmojiRequest;
import com.ixvonix.lib.AllEmojiResponse;
import com.ixvonix.lib.AppConfig;
import com.ixvonix.lib.BaseActivity;
import com.ixvonix.lib.CdnConfig;
import com.ixvonix.lib.DeleteAlertDialog;
import com.ixvonix.lib.DownloadManager;
import com.ixvonix.lib.EffectRegistry;
import com.ixvonix.lib.EventLogger;
import com.ixvonix.lib.ShopAdapter;
import com.ixvonix.lib.StoragePaths;
import com.torberio.liveemoji.R;
import com.torberio.liveemoji.model.EmojiShellInfo;
import com.torberio.liveemoji.view.SwipeToLoadLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShopActivity extends BaseActivity implements OnLoadMoreListener, OnRefreshListener, ShopAdapter.OnItemClickListener{

    private RecyclerView recyclerView;
    private SwipeToLoadLayout swipeLayout;
    private View popRootView;

    private List<EmojiShellInfo> emojiList;
    private ShopAdapter adapter;

    /**
     * Holds the item that the re-download dialog acts on; -1 means none. The dialog is built only
     * once, so its callback reads this field instead of capturing a position.
     */
    private int selectedPosition = -1;
    /**
     * Created lazily on the first tap of an installed item and reused after that.
     */
    private DeleteAlertDialog redownloadDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        initViews();
        loadData();
    }

    private void initViews() {
        popRootView = findViewById(R.id.layout_pop_root);

        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        swipeLayout = (SwipeToLoadLayout) findViewById(R.id.shop_swipe);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadMoreListener(this);

        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void loadData() {
        // emojiList stays null until the first successful response, so populateAdapter treats it
        // as empty until then.
        emojiList = null;
        fetchShopList();
    }

    private void fetchShopList() {
        new AllEmojiRequest().execute(new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse rsp) {
                // Stopping the refresh indicator before any result check ends the pull gesture on
                // every outcome, including failures.
                swipeLayout.setRefreshing(false);
                // There are two failure levels: a nonzero code shows rsp.message, and a nonzero
                // status shows response.reason. Either message is skipped when empty, and on both
                // paths the old list and adapter stay on screen.
                if (rsp.code == 0) {
                    AllEmojiResponse response = (AllEmojiResponse) rsp;
                    if (response.status == 0) {
                        // Each successful response makes a fresh list, so pack states from the
                        // previous fetch are dropped and then rebuilt from local data.
                        emojiList =  new ArrayList<>();
                        emojiList.addAll(response.emojis);
                        populateAdapter();
                    } else {
                        if (!TextUtils.isEmpty(response.reason)) {
                            Toast.makeText(ShopActivity.this, response.reason, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(rsp.message)) {
                        Toast.makeText(ShopActivity.this, rsp.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void populateAdapter() {
        // With a missing or empty list this drops the adapter, whose items emojiList no longer
        // holds, and returns.
        if (emojiList == null || emojiList.size() == 0) {
            recyclerView.setAdapter(null);
            return;
        }

        // An installed pack is matched by id against every server entry. Only the first match is
        // set to status 0, because of the break. The cost is local count times server count.
        List<EmojiShellInfo> list = EffectRegistry.queryShellInfos(this);
        for (EmojiShellInfo localInfo : list) {
            for (EmojiShellInfo cdnInfo : emojiList) {
                if (cdnInfo.getmEmojiId() == localInfo.getmEmojiId()
                        && localInfo.getmStatus() == 0) {
                    cdnInfo.setmStatus(0);
                    break;
                }
            }
        }

        // A new adapter is built on every population instead of updating the old one.
        adapter = new ShopAdapter(this, emojiList);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onLoadMore() {
        // There is no paging here, so the load-more indicator is stopped at once.
        swipeLayout.setLoadingMore(false);
    }

    @Override
    public void onRefresh() {
        fetchShopList();
    }

    private void downloadEmoji(final EmojiShellInfo info, final int position) {
        // A null file means the resource key is not a zip. The tap then ends with an error toast,
        // and the item's status is left as it was.
        final File targetFile = prepareDownloadFile(info);
        if (targetFile == null) {
            Toast.makeText(this, R.string.error_downloading_emojis, Toast.LENGTH_SHORT).show();
            return;
        }

        // Status 3 with zero progress is set before the request starts, so the cell shows a
        // download in progress right away. A later tap on it hits the switch's default and is
        // ignored.
        info.setmStatus(3);
        info.setmDownloadProgress(0);
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }

        DownloadManager dm = new DownloadManager();
        String downloadUrl = CdnConfig.cdnUrl(info.getmResourceKey());
        dm.download(downloadUrl, targetFile.getAbsolutePath(), new DownloadManager.DownloadListener() {
            @Override
            public void onProgress(int p) {
                info.setmDownloadProgress(p);
                if (adapter != null) {
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onComplete(int result, int code) {
                // Only result 0 counts as success. Any other result marks the item 2 so that a
                // later tap retries the download.
                if (result == 0) {
                    installEmoji(info, targetFile, position);
                } else {
                    info.setmStatus(2);
                    if (adapter != null) {
                        adapter.notifyItemChanged(position);
                    }

                    Toast.makeText(ShopActivity.this, R.string.error_downloading_emojis, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Only keys ending in ".zip" get a target, for example "a.zip" becomes the emoji directory
     * plus separator plus "a.zip". Any existing file at that path is deleted so the download
     * starts from an empty file.
     */
    private File prepareDownloadFile(EmojiShellInfo shellInfo) {
        File targetFile = null;
        String resourceKey = shellInfo.getmResourceKey();

        if (resourceKey.endsWith(".zip")) {
            targetFile = new File(StoragePaths.getEmojiDir() + File.separator + resourceKey);
            if (targetFile.exists()) {
                targetFile.delete();
            }
        }
        return targetFile;
    }

    private void installEmoji(final EmojiShellInfo info, final File file, final int position) {
        // The new flag and status 0 are set before saveDownloaded runs, so the object it receives
        // already reads as installed. On failure, status drops to 1 so a tap downloads again, but
        // the new flag stays set.
        info.setmIsNew(true);
        info.setmStatus(0);
        boolean result = EffectRegistry.saveDownloaded(this, info, file);
        if (!result) {
            info.setmStatus(1);
            Toast.makeText(this, R.string.error_setup_emoji, Toast.LENGTH_SHORT).show();
        } else {
            // RESULT_OK tells the caller that at least one pack was installed. Nothing here resets
            // it to another result.
            setResultOk();
        }
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    private void setResultOk() {
        setResult(RESULT_OK);
    }

    @Override
    public void onItemClick(int position) {
        EmojiShellInfo info = emojiList.get(position);
        // Every tap is logged, including taps that the version check then refuses.
        EventLogger.logEvent(this, null, "online_emoji_click", String.valueOf(info.getmEmojiId()));

        // Items whose support version code is above the app's own (25) are refused with an upgrade
        // warning before anything else happens.
        if (info.getmSupportVersionCode() > AppConfig.versionCode) {
            Toast.makeText(this, R.string.upgrade_warning, Toast.LENGTH_SHORT).show();
            return;
        }
        // Status 0 asks before downloading again. Statuses 1 and 2 download at once.
        switch (info.getmStatus()) {
            case 0:
                selectedPosition = position;
                if (redownloadDialog == null) {
                    redownloadDialog = new DeleteAlertDialog.DialogBuilder(this, findViewById(android.R.id.content))
                            .content(getString(R.string.emoji_redownload_warning))
                            .setCallback(new DeleteAlertDialog.DialogCallback() {
                        @Override public void onPositive() {
                            if (selectedPosition != -1) {
                                EmojiShellInfo info = emojiList.get(selectedPosition);
                                // Status 1 is set first, and downloadEmoji then changes it to 3.
                                // If the key is not a zip, the status stays at 1.
                                info.setmStatus(1);
                                downloadEmoji(info, selectedPosition);
                            }
                        }
                        @Override public void onNegative() {}
                        @Override public void onDismiss() {}
                            }).build();
                }
                redownloadDialog.show();
                break;
            case 1:
                downloadEmoji(info, position);
                break;
            case 2:
                downloadEmoji(info, position);
                break;
            // Status 3 (a download in progress) and any other value are ignored.
            default:
                break;
        }
    }
}
