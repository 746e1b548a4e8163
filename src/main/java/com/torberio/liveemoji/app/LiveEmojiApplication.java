package com.torberio.liveemoji.app;

import android.app.Application;

public class LiveEmojiApplication extends Application {
}
