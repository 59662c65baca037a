/*
 * Plays one animation from a FrameSource by moving a frame position forward, or back when
 * reversed, once a per-frame tick count runs out. Ticks come from the counts array when it has a
 * nonzero entry for the frame, and from the source otherwise. A zero entry makes step pass over
 * that frame. step draws when given a Graphics and then advances, advance draws to
 * DataReader.screenGraphics, and peekNext runs step without drawing and restores position and
 * tick. Past the last frame, loopTo picks the restart frame, and a negative loopTo ends the
 * animation with -1.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationCursor {
    int index;
    FrameSource source;
    int position;
    private int savedPosition;
    boolean ended;
    /**
     * Per-frame tick counts indexed by frame; zero skips the frame, and frames past the array's
     * end use the source's duration.
     */
    byte[] counts;
    boolean frozen;
    /**
     * Frame to jump to after running off the end; negative ends playback instead.
     */
    private int loopTo;
    private int tick;
    private boolean reverse;

    public AnimationCursor(FrameSource frameSource, int anim, int loop) {
        this.init(frameSource, anim, loop, false);
    }

    public final void reset(FrameSource frameSource, int anim, int loop) {
        this.init(frameSource, anim, loop, false);
    }

    private void init(FrameSource frameSource, int anim, int loop, boolean unused) {
        this.source = frameSource;
        this.loopTo = loop;
        this.tick = 0;
        this.index = anim;
        this.reverse = false;
        this.frozen = false;
        this.position = 0;
        // -2 means loop back to the last frame
        if (this.loopTo == -2) {
            this.loopTo = this.source.getAnimLength(this.index) - 1;
        }
        this.ended = false;
        this.savedPosition = this.position;
    }

    public final int peekNext() {
        int savedPos = this.position;
        int savedTick = this.tick;
        int next = this.step(null, 0, 0);
        this.position = savedPos;
        this.tick = savedTick;
        return next;
    }

    public final void paint(Graphics graphics, int x, int y) {
        this.source.drawAnim(graphics, this.index, this.frozen ? this.savedPosition : this.position, x, y);
    }

    public final int advance(int x, int y) {
        return this.step(DataReader.screenGraphics, x, y);
    }

    public final int step(Graphics graphics, int x, int y) {
        try {
            int count;
            int frames;
            int dir = 1;
            if (this.frozen) {
                count = 0;
            } else {
                if (this.reverse) {
                    dir = -1;
                }
                count = 0;
                // skip frames whose explicit tick count is zero
                while (this.counts != null && this.position < this.counts.length && (count = this.counts[this.position]) == 0) {
                    this.position += dir;
                    this.tick = 0;
                }
                // Zero here means no explicit count was found, including when position ran past
                // the counts array.
                if (count == 0) {
                    count = this.source.getAnimFrameDuration(this.index, this.position);
                }
            }
            if (graphics != null) {
                this.source.drawAnim(graphics, this.index, this.frozen ? this.savedPosition : this.position, x, y);
            }
            if (this.frozen) {
                return this.position;
            }
            // Keeps the frame just drawn so paint shows it while frozen.
            this.savedPosition = this.position;
            this.tick++;
            // With a count of 3, tick reaches 1, 2, 3 over three calls, and only the third call
            // moves position, passing over any zero-count frames after it.
            if (this.tick >= count) {
                do {
                    this.position += dir;
                    this.tick = 0;
                } while (this.counts != null && this.position < this.counts.length && this.counts[this.position] == 0);
            }
            frames = this.source.getAnimLength(this.index);
            // With 4 frames and loopTo 1, position 4 becomes 1; with loopTo -1, position falls
            // back to 3, ended is set and -1 is returned.
            if ((!this.reverse && this.position >= frames) || (this.reverse && this.position < 0)) {
                this.tick = 0;
                if (this.loopTo < 0) {
                    this.position--;
                    this.ended = true;
                    return -1;
                }
                this.position = this.loopTo;
            }
            return this.position;
        } catch (Exception ex) {
            // A failure in the source also yields -1, but ended is left unchanged.
            return -1;
        }
    }

    /**
     * With fromStart, target is a number of steps replayed from the first frame, or the last when
     * reversed, so tick counts and skipped frames apply; otherwise -1 means the last frame and any
     * other value is a frame index.
     */
    public final void seek(int target, boolean fromStart) {
        this.tick = 0;
        this.ended = false;
        if (fromStart) {
            this.position = 0;
            if (this.reverse) {
                this.position = this.source.getAnimLength(this.index) - 1;
            }
            for (int k = 0; k < target; k++) {
                this.step(null, 0, 0);
            }
        } else if (target == -1) {
            this.position = this.source.getAnimLength(this.index) - 1;
        } else {
            this.position = target;
        }
        this.savedPosition = this.position;
    }

    /**
     * Sums the ticks of frames 0 through frame inclusive, with zero counts adding nothing; counts
     * {2,0,3} and frame 2 give 5.
     */
    public final int ticksThrough(int frame) {
        int frames = this.source.getAnimLength(this.index);
        if (frame >= frames) {
            return -1;
        }
        int end = frame + 1;
        // A frame of -1 sums all frames, giving the full length in ticks.
        if (frame == -1) {
            end = frames;
        }
        int total = 0;
        for (int k = 0; k < end; k++) {
            if (this.counts != null && k < this.counts.length) {
                total += this.counts[k];
            } else {
                total += this.source.getAnimFrameDuration(this.index, k);
            }
        }
        return total;
    }
}
