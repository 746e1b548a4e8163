/*
 * Turns the rows of the emoji_shell table into effect objects and keeps the table and the files in
 * step. loadEffects reads every row through queryShellInfos and builds each effect with
 * createEffect. It keeps an effect only if its files exist; otherwise removeEffect deletes the
 * effect's files and its row, so loading can change the database. saveDownloaded is the write
 * path: it unpacks a downloaded zip under the storage base directory and inserts the row that a
 * later loadEffects reads. One integer id ties together a row, a concrete effect class and that
 * class's asset directory.
 */
package com.ixvonix.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torberio.liveemoji.model.EmojiContract;
import com.torberio.liveemoji.model.EmojiDbHelper;
import com.torberio.liveemoji.model.EmojiShellInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EffectRegistry {

    public static List<BaseEffect> loadEffects(Context context) {
        // Rows come back newest id first, and the returned list keeps that order after its leading
        // entry.
        List<EmojiShellInfo> emojiShellInfos = EffectRegistry.queryShellInfos(context);
        List<BaseEffect> effects = new ArrayList<>();
        // The two literals differ, so this test is true and a NoneEffect heads the list.
        if (!"emoji.msqrd.egg.snow.livemoji".equals("com.torberio.liveemoji")) {
            effects.add(new NoneEffect());
        }
        for (EmojiShellInfo shellInfo : emojiShellInfos) {
            // createEffect returns null for an id outside 0..54; such a row is removed like one
            // whose files are missing.
            BaseEffect effect = createEffect(shellInfo.getmEmojiId());
            // Effects whose files are missing are removed from the database
            if (effect != null && effect.hasFiles()) {
                // Row data is attached only to the effects that are kept.
                effect.setShellInfo(shellInfo);
                effects.add(effect);
            } else {
                // The deletion changes only the database and the files; the loop goes on over the
                // list that was already read into memory.
                removeEffect(context, shellInfo.getmEmojiId());
            }
        }
        return effects;
    }

    public static List<EmojiShellInfo> queryShellInfos(Context context) {
        List<EmojiShellInfo> list = new ArrayList<>();
        // A fresh helper opens the database on each call, and it is closed below after the cursor.
        SQLiteDatabase db = new EmojiDbHelper(context).getReadableDatabase();
        // All rows, with no filter, sorted by _id descending; an empty table gives an empty list.
        Cursor cursor = db.query("emoji_shell", EmojiContract.projection, null, null, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            EmojiShellInfo info = new EmojiShellInfo();
            // Columns are read by position 0 to 6, so the order of EmojiContract.projection must
            // match these reads.
            info.setmEmojiId(cursor.getInt(0));
            info.setmSupportVersionCode(cursor.getInt(1));
            info.setmSupportVersionName(cursor.getString(2));
            info.setmResourceKey(cursor.getString(3));
            info.setmPreviewUrl(cursor.getString(4));
            info.setmStatus(cursor.getInt(5));
            // Stored as an integer; any non-zero value reads as new.
            info.setmIsNew(cursor.getInt(6) != 0);
            list.add(info);
        }
        // The cursor is closed before its database.
        cursor.close();
        db.close();
        return list;
    }

    /**
     * Unpacks the downloaded pack (a zip) into the packs folder, then inserts the row with status 0
     * and returns true; source null only writes the row. After a failed unpack nothing is written
     * and false is returned.
     */
    public static boolean saveDownloaded(Context context, EmojiShellInfo info, File source) {
        // With a null source, short-circuit evaluation skips the unzip, so only the row is
        // written.
        if (source == null || FileUtils.unzip(source.getAbsolutePath(), StoragePaths.getBaseDir())) {
            info.setmStatus(0);
            EmojiDbHelper.insert(new EmojiDbHelper(context).getWritableDatabase(), info);
            return true;
        }
        return false;
    }

    public static void removeEffect(Context context, int effectType) {
        // The effect object is built only to reach deleteFiles; the effects shown here use static
        // paths there, so no init is needed.
        BaseEffect effect = createEffect(effectType);
        if (effect != null) {
            effect.deleteFiles();
        }
        // The row is deleted even when effectType maps to no class, and this is how loadEffects
        // drops rows with unknown ids.
        EmojiDbHelper.delete(new EmojiDbHelper(context).getWritableDatabase(), effectType);
    }

    /**
     * Returns a new instance on every call, not yet initialised.
     */
    public static BaseEffect createEffect(int effectType) {
        switch (effectType) {
            case 0:
                return new DisgorgeEffect();
            case 1:
                return new ClownEffect();
            case 2:
                return new EmojiEffect();
            case 3:
                return new GlassesEffect();
            case 4:
                return new WackyfaceEffect();
            case 5:
                return new PigEffect();
            case 6:
                return new MonkeyEffect();
            case 7:
                return new AngelEffect();
            case 8:
                return new AngerAirEffect();
            case 9:
                return new AngerEffect();
            case 10:
                return new BeardCapEffect();
            case 11:
                return new BlinkEffect();
            case 12:
                return new BrokenHeartEffect();
            case 13:
                return new BubblesEffect();
            case 14:
                return new CatEarEffect();
            case 15:
                return new CrazyTalkEffect();
            case 16:
                return new CuteEffect();
            case 17:
                return new DizzyEffect();
            case 18:
                return new DogEffect();
            case 19:
                return new DroolingEffect();
            case 20:
                return new FacepalmEffect();
            case 21:
                return new FallingHeartEffect();
            case 22:
                return new FearEffect();
            case 23:
                return new FireEffect();
            case 24:
                return new FireworksEffect();
            case 25:
                return new FistEffect();
            case 26:
                return new FlyBuzzEffect();
            case 27:
                return new FullOfSweatEffect();
            case 28:
                return new HeartEffect();
            case 29:
                return new HornEffect();
            case 30:
                return new KissEffect();
            case 31:
                return new MoneyEffect();
            case 32:
                return new NoseEffect();
            case 33:
                return new PinocchioEffect();
            case 34:
                return new PoopEffect();
            case 35:
                return new RabbitEffect();
            case 36:
                return new ShockingEffect();
            case 37:
                return new ShuaiEffect();
            case 38:
                return new ShyEffect();
            case 39:
                return new SnoozeEffect();
            case 40:
                return new SparkleEffect();
            case 41:
                return new SurpriseEffect();
            case 42:
                return new SweatEffect();
            case 43:
                return new TearsEffect();
            case 44:
                return new ThumbsUpEffect();
            case 45:
                return new WaterfallEffect();
            case 46:
                return new BombEffect();
            case 47:
                return new FrogEffect();
            case 48:
                return new RockEffect();
            case 49:
                return new MuscleEffect();
            case 50:
                return new SmokeEffect();
            case 51:
                return new WormEffect();
            case 52:
                return new CatMusicEffect();
            case 53:
                return new KoalaEffect();
            case 54:
                return new BeerEffect();
            default:
                return null;
        }
    }

}
