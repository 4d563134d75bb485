/*
 * Static holder for a SoundPool with four preloaded effects. loadSounds must run before any play
 * method, because until then soundPool is null. Each play method checks Prefs.isSoundOn and plays
 * its effect once at full volume. The state value is only stored and returned; loadSounds resets
 * it to 0.
 */
package ru.dalrovel.ghost.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import ru.tecel.fancontrol.R;

public class SoundMgr
{
    private static SoundPool soundPool;
    private static int engineStartId;
    private static int engineStopId;
    private static int protectionOnId;
    private static int protectionOffId;

    private static int state;

    public static int engineStartType = 1;
    public static int engineStopType = 2;
    public static int protectionOnType = 3;
    public static int protectionOffType = 4;

    public static int getState()
    {
        return state;
    }

    public static void loadSounds(Context context)
    {
        state = 0;
        // Allows up to 10 simultaneous streams on the music stream. SoundPool.load is
        // asynchronous, so a play issued before loading finishes may stay silent.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        engineStartId = soundPool.load(context, R.raw.engine_start, 1);
        engineStopId = soundPool.load(context, R.raw.engine_stop, 1);
        protectionOnId = soundPool.load(context, R.raw.protection_on, 1);
        protectionOffId = soundPool.load(context, R.raw.protection_off, 1);
    }

    public static void playEngineStart()
    {
        // Arguments are left and right volume 1.0, priority 1, loop 0 (play once) and normal rate
        // 1.0. The other play methods use the same settings.
        if (Prefs.isSoundOn())
            soundPool.play(engineStartId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    public static void playEngineStop()
    {
        if (Prefs.isSoundOn())
            soundPool.play(engineStopId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    public static void playProtectionOff()
    {
        if (Prefs.isSoundOn())
            soundPool.play(protectionOffId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    public static void playProtectionOn()
    {
        if (Prefs.isSoundOn())
            soundPool.play(protectionOnId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    public static void setState(int state)
    {
        SoundMgr.state = state;
    }
}
