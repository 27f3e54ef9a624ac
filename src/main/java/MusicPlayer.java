import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Singleton MIDI player. Only one Player is held at a time, and failures are silently ignored.
 */
public class MusicPlayer {

    public static MusicPlayer getInstance(GameCanvas canvas) {
        if (instance == null)
            instance = new MusicPlayer(canvas);
        return instance;
    }

    /**
     * Unknown indices leave the path empty, so loading fails and the existing player is kept.
     */
    public void playBgm(int index) {
        String s = "";
        switch (index) {
            case 0: // '\0'
                s = "/mainmenu.mid"; // main
                break;

            case 1: // '\001'
                s = "/fight.mid"; // battle
                break;

            case 2: // '\002'
                s = "/mainmenu.mid";
                break;
        }
        player = loadPlayer(s);
        if (player != null) {
            player.setLoopCount(-1);
            try {
                player.realize();
                player.prefetch();
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Loads a new player only when none exists, otherwise it returns the current one. So playBgm
     * does not switch tracks once a player is loaded.
     */
    Player loadPlayer(String s) {
        Player mplayer = null;
        InputStream is = null;
        if (player == null)
            try {
                is = host.midlet.getClass().getResourceAsStream(s);
                mplayer = Manager.createPlayer(is, "audio/midi");
                is.close();
            } catch (Exception e) {
                closeStream(is);
                return mplayer;
            }
        else {
            mplayer = player;
        }
        return mplayer;
    }

    public MusicPlayer(GameCanvas canvas) {
        player = null;
        currentTrack = -1;
        host = canvas;
    }

    public void setVolume(int i) {
        if (player != null) {
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            // getControl may return null on devices without volume control. That would throw here.
            volumeControl.setLevel(i);
        }
    }

    public void play() {
        if (player != null)
            try {
                player.start();
            } catch (MediaException e) {
            }
    }

    public void stop() {
        if (player != null)
            try {
                player.stop();
            } catch (MediaException e) {
            }
    }

    /**
     * Does nothing while GameScreen.musicVolume is 0. It reloads only when the track changes or none
     * was played yet. -1 means resume the current track, defaulting to 1 the first time.
     */
    public void playTrack(int i) {
        if (GameScreen.musicVolume == 0)
            return;
        InputStream is = null;
        try {
            if (i != -1 && i != currentTrack || currentTrack == -1) {
                if (player != null) {
                    player.stop();
                    player.close();
                    player = null;
                }
                if (i != -1)
                    currentTrack = i;
                else
                    i = currentTrack = 1;
                String s = "";
                switch (i) {
                    case 0: // '\0'
                        s = "/01.mid";
                        break;

                    case 1: // '\001'
                        s = "/01.mid";
                        break;

                    case 2: // '\002'
                        s = "/02.mid";
                        break;
                }
                // An unknown track number leaves s empty. The exception is then swallowed and no
                // player is left, as the previous one is already closed and cleared.
                is = host.midlet.getClass().getResourceAsStream(s);
                player = Manager.createPlayer(is, "audio/midi");
                if (player != null) {
                    player.setLoopCount(-1);
                    player.realize();
                    player.prefetch();
                }
                is.close();
                player.start();
            } else {
                player.start();
            }
        } catch (Exception e) {
            closeStream(is);
        }
    }

    static void closeStream(InputStream is) {
        try {
            if (is != null)
                is.close();
        } catch (Exception e) {
        }
    }

    void release() {
    }

    static MusicPlayer instance = null;
    GameCanvas host;
    Player player;
    int currentTrack;

}
