/*
 * Drives an upload and a download through the app's network code against the local test server
 * from ServerTestBase, which supplies call, server, app and await. The upload test registers a
 * user, writes a random clip and uploads it. It then checks the stored object, the listener's
 * states and progress, and that the new work appears in both the hot list and the user's own list.
 * The download test serves one emoji pack and checks the progress and the file contents, then
 * checks the failure report for a pack that does not exist.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends ServerTestBase {

    @Test
    public void anUploadGoesToS3ThenIsPublishedAndListed() throws Exception {
        RegisterResponse user = (RegisterResponse) call(new SocialRegisterRequest(5, "open-2", "Bo", null));
        // The upload is made for the current uid, so the work belongs to the registered user whose
        // nickname the hot list later returns.
        DeviceInfo.setUid(user.uid);
        byte[] data = randomBytes(150000);
        File video = new File(app.getCacheDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(video);
        out.write(data);
        out.close();

        // Filled from the upload listener; both lists are final because the anonymous listener
        // captures them.
        final List<Long> progress = new ArrayList<>();
        final List<TransferState> states = new ArrayList<>();
        // The listener records every state and byte count; onError is empty, so a failure shows
        // only through the response.
        UploadWorksRequest request = new UploadWorksRequest(video.getPath(), null, null, new UploadTask.UploadListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                states.add(state);
            }

            @Override
            public void onProgress(int id, long bytesCurrent, long bytesTotal) {
                progress.add(bytesCurrent);
            }

            @Override
            public void onError(int id, Exception ex) {
            }
        });
        // The listener lists are checked right after call returns, so the upload's callbacks have
        // run by then.
        UploadWorksResponse response = (UploadWorksResponse) call(request);
        assertEquals(0, response.code);
        assertEquals(0, response.status);
        // The returned URL is the CDN base followed by the object key, so cutting the base off
        // leaves the key the server stored: one under video/ that begins with LiveEmoji_ and ends
        // with .mp4.
        String key = response.url.substring(server.getCdnBaseUrl().length());
        assertTrue(key, key.startsWith("video/LiveEmoji_") && key.endsWith(".mp4"));
        // Compares the bytes read back from the bucket with the bytes written, proving that all
        // 150000 bytes arrived intact.
        assertArrayEquals(data, server.getObject(CdnConfig.BUCKET_NAME, key));
        assertTrue(states.contains(TransferState.COMPLETED));
        // The last progress callback must report the full size, 150000 bytes.
        assertEquals(Long.valueOf(data.length), progress.get(progress.size() - 1));

        HotWorksResponse hot = (HotWorksResponse) call(new HotWorksRequest(0, null));
        assertEquals(1, hot.works.size());
        assertEquals(response.id, hot.works.get(0).getmId());
        // The work's unique key is FileHasher's hash of the same local file.
        assertEquals(FileHasher.computeHash(video), hot.works.get(0).getmUniqueKey());
        assertEquals("Bo", hot.works.get(0).getmAuthorNickname());

        UserWorksResponse mine = (UserWorksResponse) call(new UserWorksRequest(user.uid));
        assertEquals(1, mine.worksList.size());
        assertEquals(response.url, mine.worksList.get(0).getmUrl());
    }

    @Test
    public void aDownloadReportsProgressAndWritesTheFile() throws Exception {
        byte[] zip = randomBytes(20000);
        server.addEmojiPack(3, zip, 25);
        File dst = new File(app.getCacheDir(), "emoji_3.zip");
        final List<Integer> progress = new ArrayList<>();
        // download returns only after onComplete, so result holds the final status and HTTP code.
        final int[] result = download(CdnConfig.cdnUrl("emoji_3.zip"), dst, progress);
        assertEquals(0, result[0]);
        assertEquals(200, result[1]);
        // The last progress report must be 100 percent.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertArrayEquals(zip, Files.readAllBytes(dst.toPath()));

        // No pack 4 was added, so the server answers 404 and the listener reports status -1; the
        // progress list is shared with the first download and is not checked again.
        int[] missing = download(CdnConfig.cdnUrl("emoji_4.zip"), new File(app.getCacheDir(), "emoji_4.zip"), progress);
        assertEquals(-1, missing[0]);
        assertEquals(404, missing[1]);
    }

    private int[] download(String url, File dst, final List<Integer> progress) {
        // Integer.MIN_VALUE in slot 0 marks that onComplete has not run yet; slot 1 receives the
        // HTTP code.
        final int[] result = {Integer.MIN_VALUE, 0};
        new DownloadManager().download(url, dst.getPath(), new DownloadManager.DownloadListener() {
            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }

            @Override
            public void onComplete(int status, int httpCode) {
                result[0] = status;
                result[1] = httpCode;
            }
        });
        // Waits until onComplete has stored a status, then returns the status and the HTTP code.
        await(() -> result[0] != Integer.MIN_VALUE);
        return result;
    }

    private static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeding with size makes the bytes repeatable: the same size always yields the same data.
        new Random(size).nextBytes(data);
        return data;
    }
}
