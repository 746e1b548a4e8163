/*
 * Tests how EffectRegistry keeps effect packs. Rows are written with saveDownloaded, listed with
 * queryShellInfos, turned into effects by loadEffects and removed with removeEffect. Every test
 * starts on emptied storage. loadEffects also prunes: it drops rows whose files are missing or
 * whose id has no effect class, and it always puts NoneEffect first.
 */
package com.ixvonix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.torberio.liveemoji.model.EmojiShellInfo;
import com.torberio.liveemoji.model.InAppEmojis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EffectRegistryTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Faces.emptyStorage();
    }

    /**
     * A row with only an id and a resource key set.
     */
    private static EmojiShellInfo info(int emojiId) {
        EmojiShellInfo info = new EmojiShellInfo();
        info.setmEmojiId(emojiId);
        info.setmResourceKey("pack" + emojiId + ".zip");
        return info;
    }

    /** The first run's install, as CameraFragment's EmojiLoader does it. */
    @Test
    public void builtInPacksLoadNewestFirstAfterNone() throws Exception {
        // FileUtils.prepare runs before the rows are saved, as the first run does, so the saved
        // built-in rows load.
        FileUtils.prepare(context);
        for (EmojiShellInfo info : InAppEmojis.EMOJIS) {
            EffectRegistry.saveDownloaded(context, info, null);
        }
        List<BaseEffect> effects = EffectRegistry.loadEffects(context);
        // There are 56 effects: None plus one per built-in pack, ordered by id descending.
        // Position i holds id 55 - i, so position 1 is id 54 and position 55 is id 0. Each
        // effect's class is the one createEffect gives for that id.
        assertEquals(56, effects.size());
        assertTrue(effects.get(0) instanceof NoneEffect);
        for (int i = 1; i < effects.size(); i++) {
            assertEquals(55 - i, effects.get(i).getShellInfo().getmEmojiId());
            assertEquals(EffectRegistry.createEffect(55 - i).getClass(), effects.get(i).getClass());
        }
    }

    @Test
    public void rowsWithoutFilesOrWithAnUnknownIdAreRemoved() {
        // Neither row has files on this empty storage, and id 99 has no effect class. Loading
        // therefore deletes both rows and leaves only None.
        EffectRegistry.saveDownloaded(context, info(7), null);
        EffectRegistry.saveDownloaded(context, info(99), null);
        assertEquals(2, EffectRegistry.queryShellInfos(context).size());

        List<BaseEffect> effects = EffectRegistry.loadEffects(context);
        assertEquals(1, effects.size());
        assertTrue(effects.get(0) instanceof NoneEffect);
        assertTrue(EffectRegistry.queryShellInfos(context).isEmpty());
    }

    /** A shop download: the zip holds the effect's folder; saving again replaces the row. */
    @Test
    public void zippedPackInstallsAndDeletes() throws Exception {
        File zip = new File(context.getCacheDir(), "angel.zip");
        // The zip holds 24 entries inside an angel folder, named halo_00000 through halo_00023.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < 24; i++) {
                out.putNextEntry(new ZipEntry("angel/halo_000" + (i < 10 ? "0" + i : i) + ".png"));
                out.write(new byte[]{1, 2, 3});
            }
        }
        EmojiShellInfo info = info(7);
        info.setmIsNew(true);
        // Saving with the zip unpacks it and returns true. Saving the same id again with no zip
        // replaces the row, so one row remains and its new flag reads false.
        assertTrue(EffectRegistry.saveDownloaded(context, info, zip));
        info.setmIsNew(false);
        assertTrue(EffectRegistry.saveDownloaded(context, info, null));
        List<EmojiShellInfo> rows = EffectRegistry.queryShellInfos(context);
        assertEquals(1, rows.size());
        assertFalse(rows.get(0).ismIsNew());

        List<BaseEffect> effects = EffectRegistry.loadEffects(context);
        assertEquals(2, effects.size());
        // Id 7 loads as AngelEffect, after None.
        assertTrue(effects.get(1) instanceof AngelEffect);

        File folder = new File(StoragePaths.getBaseDir(), "angel");
        assertTrue(folder.isDirectory());
        // Removing id 7 deletes the unpacked folder along with the row, leaving only None to load.
        EffectRegistry.removeEffect(context, 7);
        assertFalse(folder.exists());
        assertEquals(1, EffectRegistry.loadEffects(context).size());
    }

    @Test
    public void aBrokenDownloadIsNotSaved() {
        // A zip path that does not exist makes saveDownloaded return false and store nothing.
        assertFalse(EffectRegistry.saveDownloaded(context, info(7), new File(context.getCacheDir(), "missing.zip")));
        assertTrue(EffectRegistry.queryShellInfos(context).isEmpty());
    }
}
