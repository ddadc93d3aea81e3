/*
 * Plays the notify.ogg asset through a static SoundPool that allows five streams at once.
 * initialize must run before playIncomingSound, which uses the pool without a null check.
 */
package com.garvilio.skychat.skychatapp.util;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

public class SoundPlayer {

    private static SoundPool mPool;
    private static int mNoiseId;

    public static void initialize(AssetManager assets) throws IOException {
        mPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        // Get and store sound resources
        AssetFileDescriptor afd =
                assets.openFd("notify.ogg");
        // SoundPool loads asynchronously, so a play call right after initialize may stay silent
        // until loading finishes.
        mNoiseId = mPool.load(afd, 1);
        afd.close();
    }

    public static void playIncomingSound() {

        mPool.play(mNoiseId, 1.0f, 1.0f, 1, 0, 1.0f);
    }
}
