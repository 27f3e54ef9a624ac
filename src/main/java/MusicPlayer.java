/*
 * Plays looping MIDI background music through one shared MMAPI Player, with the single MusicPlayer
 * created lazily by getInstance. playTrack stops and closes the old player and builds and starts a
 * new one when the track changes, while playBgm only prepares a player that play() then starts.
 * setVolume, play and stop act only when a player exists, and media errors are swallowed, so
 * callers never see a failure.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {

    /**
     * The canvas is used only on the first call; later calls return the existing instance.
     */
    public static MusicPlayer getInstance(GameCanvas canvas) {
        if (instance == null)
            instance = new MusicPlayer(canvas);
        return instance;
    }

    /**
     * Indexes 0 and 2 load the same file and other values leave the path empty. Because loadPlayer
     * returns an existing player unchanged, this does not switch music once a player is held.
     */
    public void playBgm(int index) {
        String path = "";
        switch (index) {
            case 0:
                path = "/mainmenu.mid"; // main
                break;

            case 1:
                path = "/fight.mid"; // battle
                break;

            case 2:
                path = "/mainmenu.mid";
                break;
        }
        player = loadPlayer(path);
        if (player != null) {
            // A loop count of -1 repeats without end; the player is realized and prefetched here
            // but not started.
            player.setLoopCount(-1);
            try {
                player.realize();
                player.prefetch();
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Opens the resource through the midlet's class and closes the stream once the player is made;
     * on an exception it returns whatever was created, null if createPlayer itself failed.
     */
    Player loadPlayer(String path) {
        Player mplayer = null;
        InputStream is = null;
        if (player == null)
            try {
                is = host.midlet.getClass().getResourceAsStream(path);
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

    public void setVolume(int level) {
        if (player != null) {
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(level);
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
    public void playTrack(int track) {
        if (GameScreen.musicVolume == 0)
            return;
        InputStream is = null;
        try {
            // && binds tighter than ||, so this reloads when a new track is given or nothing has
            // played yet. With currentTrack 2, playTrack(2) and playTrack(-1) just restart the
            // player, while playTrack(1) replaces it.
            if (track != -1 && track != currentTrack || currentTrack == -1) {
                if (player != null) {
                    player.stop();
                    player.close();
                    player = null;
                }
                if (track != -1)
                    currentTrack = track;
                else
                    track = currentTrack = 1;
                String path = "";
                switch (track) {
                    case 0:
                        path = "/01.mid";
                        break;

                    case 1:
                        path = "/01.mid";
                        break;

                    case 2:
                        path = "/02.mid";
                        break;
                }
                // An unknown track number leaves path empty. The exception is then swallowed and no
                // player is left, as the previous one is already closed and cleared.
                is = host.midlet.getClass().getResourceAsStream(path);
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

    /**
     * Closes a stream if one is given and ignores any error from closing.
     */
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
