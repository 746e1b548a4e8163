/*
 * Builds, once at class load, the list of effect packs shipped in the assets. There is one
 * EmojiShellInfo per folder name, marked installed (status 0), with an empty preview URL and the
 * new flag left false.
 */
package com.torberio.liveemoji.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The effect packs that ship with the app (their files are in the assets, see FileUtils.prepare):
 * every effect id of EffectRegistry.createEffect, with the key of the pack's zip.
 */
public class InAppEmojis {

    /**
     * Pack folder per emoji id.
     */
    private static final String[] FOLDERS = {"disgorge", "clown", "emoji", "glass", "wackyface", "pig",
            "monkey", "angel", "angeryair", "anger", "beardcap", "boxhead", "brokenheart", "bubbles", "cat",
            "crazy_talk", "cute", "dizzy", "dog", "droolingface", "facepalm", "fallingheart", "fear", "fire",
            "fireworks", "fist", "flybuzz", "fullsweat", "heart", "horn", "kiss", "money", "nose", "pinocchio",
            "poop", "rabbit", "shocking", "shuai", "shy", "snooze", "sparkle", "surprise", "sweat", "tears",
            "thumbs_up", "waterfall", "bomb", "frog", "rock", "muscle", "smoke", "worm", "catmusic", "koala",
            "bear"};

    public static final List<EmojiShellInfo> EMOJIS;

    static {
        List<EmojiShellInfo> list = new ArrayList<>();
        // The id is the array position: "disgorge" gets 0 and "clown" gets 1 with key "clown.zip".
        // Inserting or reordering names therefore changes the ids of every pack after that point.
        for (int id = 0; id < FOLDERS.length; id++) {
            EmojiShellInfo info = new EmojiShellInfo();
            info.setmEmojiId(id);
            info.setmSupportVersionCode(25);
            info.setmSupportVersionName("2.5");
            info.setmResourceKey(FOLDERS[id] + ".zip");
            info.setmPreviewUrl("");
            info.setmStatus(0);
            list.add(info);
        }
        // The list cannot be added to or removed from, but the EmojiShellInfo objects in it are
        // shared and still change through their setters.
        EMOJIS = Collections.unmodifiableList(list);
    }
}
