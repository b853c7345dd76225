/*
 * Plays sound clips on a low-priority background thread, keeping up to four prepared players in a
 * round-robin cache. play finds or creates the player for a sound index and raises a flag; the
 * thread polls every 10 ms and starts that clip. release stops the current clip, ends the loop,
 * closes the cached players and joins the thread.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
    private Player[]      players;
    /**
     * Entry i is the sound index held by players[i]; it is only read where that player exists.
     */
    private int[]         soundPlaying;
    private String[]      soundFilenames;
    private Thread        thread;
    private Player        cur = null;
    /**
     * The next cache entry to overwrite, cycling 0 to 3, so a fifth distinct sound replaces the
     * first.
     */
    private int           slot;
    private boolean       play;
    private boolean       running;
    private Player        clip;
    private int           loopCount = 1;
    private static final int  MAX_SOUNDS  = 4;

    public SoundPlayer(String[] filenames) {
        slot           = 0;
        soundFilenames = filenames;
        players        = new Player [MAX_SOUNDS];
        soundPlaying   = new int    [MAX_SOUNDS];
        running        = true;
        thread         = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private Player createClip(String filename) {
        Player tmp           = null;
        final String mediaTypes[]  = new String[]{"audio/midi", "audio/amr", "audio/x-wav", "audio/mmf" };
        final String extensions[] = new String[]{".mid",".amr",".wav",".mmf" };

        // Tries each format's extension in turn and keeps the first player that prefetches and
        // realizes; failed attempts are closed.
        for (int i=0; (tmp==null && i<mediaTypes.length); i++) {
            try {
                tmp = Manager.createPlayer(getClass().getResourceAsStream(filename + extensions[i]), mediaTypes[i]);
                tmp.prefetch();
                tmp.realize();
            } catch (Exception e) {
                if (tmp!=null) tmp.close();
                tmp = null;
            }
        }
        return tmp;
    }

    public final void release() {
        stopCurrent();
        running = false;
        for (int i=0; i<MAX_SOUNDS; i++) {
            if (players[i]!=null) players[i].close();
        }
        players = null;
        soundPlaying = null;
        try {thread.join();} catch (Exception e) {}
        thread = null;
    }

    private Player createSound(int index) {
        // The scan stops at the first empty entry because entries fill in order from 0.
        for (int i=0; (i<MAX_SOUNDS && players[i]!=null); i++) {
            if (soundPlaying[i] == index) return players[i];
        }

        Player player = createClip(soundFilenames[index]);

        if (player != null) {
            // The evicted player is stopped and closed before its entry is reused.
            stopPlayer(players[slot]);
            if (players[slot]!=null) players[slot].close();
            players[slot] = player;
            soundPlaying[slot] = index;
            if (++slot==MAX_SOUNDS) slot = 0;
        }
        return player;
    }

    private void startPlayer(Player p) {
        try {
            p.setLoopCount(loopCount);
            p.start();
            cur = p;
        } catch (MediaException e) {
            cur = p;
            stopCurrent();
        }
    }

    public static boolean soundEnabled = false;

    public final void play(int index, int loopCount) {
        if (soundEnabled && index >= 0) {
            clip = createSound(index);
            // Asking for the clip that is already playing does nothing, so it is not restarted.
            if (cur!=null && cur.getState()==Player.STARTED && cur==clip) return;
            if (clip!= null) {
                this.loopCount = loopCount;
                play = true;
            }
        }
    }

    public final void run() {
        while (running) {
            if (play) {
                // The flag is cleared before starting, so a request made during the start is kept
                // for the next pass.
                play = false;
                startPlayer(clip);
            }
            Thread.yield();
            try {Thread.sleep(10);} catch (InterruptedException ie) {}
        }
    }

    public final void setThreadPriority(String priority) {
        int priorityInt = 0;
        if (priority.equals("NORM_PRIORITY")) {
            priorityInt = Thread.NORM_PRIORITY;
        } else if (priority.equals("MIN_PRIORITY")) {
            priorityInt = Thread.MIN_PRIORITY;
        } else if (priority.equals("MAX_PRIORITY")) {
            priorityInt = Thread.MAX_PRIORITY;
        } else {
            // Unknown priority names leave the thread unchanged.
            return;
        }
        thread.setPriority(priorityInt);
    }

    public final void stopCurrent() {
        stopPlayer(cur);
        cur = null;
    }

    private static void stopPlayer(Player p) {
        // Only a started player is stopped; others are left as they are.
        if (p!=null && (p.getState() == Player.STARTED)) {
            try {
                p.stop();
            } catch (MediaException ex) {}
        }
    }
}
