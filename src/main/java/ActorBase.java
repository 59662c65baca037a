/**
 * The body of the ball and of the players: position, velocity, gravity and spin, the bounce,
 * trajectory prediction and the ball solvers used by AiPlayer's strike, and the projection into
 * screenPos. World units are mm and velocities mm/s: x runs across the court (centre 9085), y is
 * the height and z the depth (net at 18300). One update() is one 100 ms frame.
 */
class ActorBase {

    // Milliseconds of one frame; the player code counts 10 frames per second.
    private static final int FRAME_MS = 100;
    // Base gravity in mm/s^2. gravity and spin are added to it, so the vertical acceleration is
    // gravity + spin - 10000 (the apex formula in GameScreen.onPowerShot and AiPlayer.strike).
    private static final int BASE_GRAVITY = 10000;
    private static final int UNSET = -118850;
    // Percent of the vertical speed kept by a bounce, and of the ground speed kept by a bounce
    // or by one frame of rolling.
    private static final int BOUNCE = 70;
    private static final int FRICTION = 80;
    private static final int NET_Z = 18300;

    static AnimationCursor trail;
    static boolean helperActive;
    static int markCount;
    // Ball marks of the last ten bounces as (x, z, tick); drawn on clay by drawBallMarks.
    private static int[][] marks = new int[10][3];
    private static int[] point = new int[2];
    private static int[] solveAim = new int[3];
    private static int[] solveOut = new int[3];

    GameScreen listener;
    // 0 human, 1 AI.
    int control;
    // 0 player, 6 ball.
    int type;
    int posX;
    int posY;
    int posZ;
    int velX;
    int velY;
    int velZ;
    int accelX;
    int accelZ;
    int gravity;
    int spin;
    int prevY;
    int prevZ;
    int[] screenPos = new int[2];
    // Rows 0-4 sample the flight up to the first bounce (row 4 is the landing point), rows 5-8 the
    // flight from there to the second bounce: [i][0] = x, [i][1] = z, -118850 when unknown.
    int[][] trajectory = new int[9][2];
    int bounceCount;
    // State of the target marker: 0 none, 1 normal, 2 high ball, 3 the receiver has swung.
    int markState;
    int markX = UNSET;
    int markZ = UNSET;
    // 100 once the ball is in play after a swing.
    int status;
    int hitType;
    int speed;
    int speedClass;
    // Milliseconds since the last hit or launch.
    int elapsed;
    int startX;
    int startZ;
    int stamina;

    ActorBase(GameScreen listener, int type) {
        this(listener, 0, 0, 0, type);
    }

    /**
     * reach and height are the player's lateral reach and contact height in mm (AiPlayer passes
     * 4000 and 1000), size its sprite height in pixels (48); none of them moves the body.
     */
    ActorBase(GameScreen listener, int reach, int height, int size, int type) {
        this.listener = listener;
        this.type = type;
        this.clearTrajectory();
    }

    static int magnitude(long x, long y, long z, int precision) {
        return DataReader.sqrt(x * x + y * y + z * z, precision);
    }

    // The last place set is also where AiPlayer.resetPosition puts a tutorial player back.
    void setX(int x) {
        this.posX = x;
        this.startX = x;
    }

    void setZ(int z) {
        this.posZ = z;
        this.startZ = z;
    }

    /**
     * Ball reset when it is struck. AiPlayer.strike calls it after each hit (GameScreen again
     * after the serve), so the flight is kept: only the count of bounces and the time restart.
     */
    void launch() {
        this.prevY = this.posY;
        this.prevZ = this.posZ;
        this.bounceCount = 0;
        this.elapsed = 0;
    }

    /** Puts the body at rest at pos = {x, height, depth}, which also becomes its start point. */
    void launch(int[] pos, Object unusedA, Object unusedB) {
        this.posX = pos[0];
        this.posY = pos[1];
        this.posZ = pos[2];
        this.prevY = this.posY;
        this.prevZ = this.posZ;
        this.startX = this.posX;
        this.startZ = this.posZ;
        this.velX = 0;
        this.velY = 0;
        this.velZ = 0;
        this.bounceCount = 0;
        this.elapsed = 0;
    }

    void setSpin(int value) {
        // AiPlayer's spin is a percent of base gravity: 32 (slice) floats, -20 (topspin) dives.
        this.spin = value * BASE_GRAVITY / 100;
    }

    void setStatus(int value) {
        this.status = value;
    }

    void setTarget(int x, int z, int mode) {
        this.markX = x;
        this.markZ = z;
        this.markState = x == UNSET ? 0 : mode;
        if (trail == null) {
            trail = new AnimationCursor(GameScreen.spriteSheet, 50, 0);
        }
    }

    // Hooks for AiPlayer: collision flags (0x4/0x8 past the x limits, 0x10/0x20 past the z
    // limits of the court area) and the player's own limits, both after each move.
    void onOutOfBounds(int flags, int x, int y, int z) {
    }

    void clampPosition() {
    }

    void animate() {
    }

    /** One frame of motion. A ball bounce is reported to listener.onBounce after the move. */
    void update() {
        this.prevY = this.posY;
        this.prevZ = this.posZ;
        if (this.elapsed == 0) {
            // A new flight starts after each hit or launch.
            this.bounceCount = 0;
        }
        this.elapsed += FRAME_MS;
        boolean bounced = false;
        int bounceX = 0;
        int bounceZ = 0;
        if (this.type != 6) {
            this.move(FRAME_MS, 0);
        } else if (this.posY <= 0 && this.velY <= 0) {
            // On the ground the ball rolls and slows down.
            this.posY = 0;
            this.velY = 0;
            this.move(FRAME_MS, 0);
            this.velX = this.velX * FRICTION / 100;
            this.velZ = this.velZ * FRICTION / 100;
            if (Math.abs(this.velX) + Math.abs(this.velZ) < 200) {
                this.velX = 0;
                this.velZ = 0;
            }
        } else {
            int ay = this.gravity + this.spin - BASE_GRAVITY;
            int t = timeToGround(this.posY, this.velY, ay);
            if (t <= FRAME_MS) {
                this.move(t, ay);
                this.posY = 0;
                bounced = true;
                bounceX = this.posX;
                bounceZ = this.posZ;
                this.bounce();
                this.move(FRAME_MS - t, this.gravity + this.spin - BASE_GRAVITY);
                if (this.posY < 0) {
                    this.posY = 0;
                }
            } else {
                this.move(FRAME_MS, ay);
            }
        }
        if (this == GameScreen.ballActor) {
            GameScreen.checkNet();
        }
        int flags = 0;
        if (this.posX < 0) {
            flags |= 0x4;
        } else if (this.posX > 18170) {
            flags |= 0x8;
        }
        if (this.posZ < 0) {
            flags |= 0x10;
        } else if (this.posZ > 36600) {
            flags |= 0x20;
        }
        if (flags != 0) {
            this.onOutOfBounds(flags, this.posX, this.posY, this.posZ);
        }
        this.clampPosition();
        if (bounced) {
            int slot = markCount % marks.length;
            marks[slot][0] = bounceX;
            marks[slot][1] = bounceZ;
            marks[slot][2] = GameScreen.tick;
            markCount++;
            this.listener.onBounce(this, bounceX, 0, bounceZ);
        }
    }

    /** Frame while the match is paused: nothing moves and no net crossing is seen. */
    void updatePaused() {
        this.prevY = this.posY;
        this.prevZ = this.posZ;
    }

    // Moves for t ms at constant acceleration (accelX, ay, accelZ).
    private void move(int t, int ay) {
        long tt = (long) t * t;
        this.posX += (int) (((long) this.velX * t * 2000 + this.accelX * tt) / 2000000);
        this.posY += (int) (((long) this.velY * t * 2000 + ay * tt) / 2000000);
        this.posZ += (int) (((long) this.velZ * t * 2000 + this.accelZ * tt) / 2000000);
        this.velX += this.accelX * t / 1000;
        this.velY += ay * t / 1000;
        this.velZ += this.accelZ * t / 1000;
    }

    // The ground takes part of the speed and all the spin; a slow rebound dies.
    private void bounce() {
        this.bounceCount++;
        this.velY = -this.velY * BOUNCE / 100;
        this.velX = this.velX * FRICTION / 100;
        this.velZ = this.velZ * FRICTION / 100;
        this.gravity = 0;
        this.spin = 0;
        if (this.velY < 1000) {
            this.velY = 0;
        }
    }

    // Milliseconds until a flight from height y with vertical speed vy meets the ground.
    private static int timeToGround(int y, int vy, int ay) {
        if (ay >= 0) {
            return Integer.MAX_VALUE;
        }
        long disc = (long) vy * vy - 2L * ay * y;
        return (int) ((vy + DataReader.sqrt(disc < 0 ? 0 : disc, 30)) * 1000L / -ay);
    }

    private void clearTrajectory() {
        for (int i = 0; i < this.trajectory.length; i++) {
            this.trajectory[i][0] = UNSET;
            this.trajectory[i][1] = UNSET;
        }
    }

    /** Fills trajectory from the current position and velocity. */
    void predict() {
        this.clearTrajectory();
        int ay = this.gravity + this.spin - BASE_GRAVITY;
        if (ay >= 0 || this.posY <= 0 && this.velY <= 0) {
            return;
        }
        int t1 = timeToGround(this.posY, this.velY, ay);
        for (int i = 0; i <= 4; i++) {
            int t = t1 * i / 4;
            this.trajectory[i][0] = this.posX + at(this.velX, this.accelX, t);
            this.trajectory[i][1] = this.posZ + at(this.velZ, this.accelZ, t);
        }
        int x1 = this.trajectory[4][0];
        int z1 = this.trajectory[4][1];
        // After the bounce: the same loss as bounce(), with spin spent.
        int vx = (this.velX + this.accelX * t1 / 1000) * FRICTION / 100;
        int vz = (this.velZ + this.accelZ * t1 / 1000) * FRICTION / 100;
        int vy = -(this.velY + ay * t1 / 1000) * BOUNCE / 100;
        int t2 = vy < 1000 ? 0 : timeToGround(0, vy, -BASE_GRAVITY);
        for (int i = 5; i < this.trajectory.length; i++) {
            int t = t2 * (i - 4) / 4;
            this.trajectory[i][0] = x1 + at(vx, this.accelX, t);
            this.trajectory[i][1] = z1 + at(vz, this.accelZ, t);
        }
    }

    // Distance covered in t ms from speed v with acceleration a.
    private static int at(int v, int a, int t) {
        return (int) (((long) v * t * 2000 + (long) a * t * t) / 2000000);
    }

    /** x of the flight at depth z (the ground track is a straight line). */
    int xAtZ(int z) {
        if (this.velZ == 0) {
            return this.posX;
        }
        return this.posX + (int) ((long) (z - this.posZ) * this.velX / this.velZ);
    }

    /** Frames until the ball reaches depth z, slower past the bounce; -1 if it never does. */
    int framesToZ(int z) {
        if (this.velZ == 0) {
            return -1;
        }
        long t = (long) (z - this.posZ) * 1000 / this.velZ;
        if (t < 0) {
            return -1;
        }
        int ay = this.gravity + this.spin - BASE_GRAVITY;
        if (ay < 0 && (this.posY > 0 || this.velY > 0)) {
            int t1 = timeToGround(this.posY, this.velY, ay);
            int vz = this.velZ * FRICTION / 100;
            if (t > t1 && vz != 0) {
                t = t1 + (long) (z - this.posZ - at(this.velZ, 0, t1)) * 1000 / vz;
            }
        }
        return (int) (t / FRAME_MS);
    }

    /** Previews the contact at depth z, frames ahead: a shown marker moves to the contact point. */
    void predictHit(int z, int frames) {
        if (this.markX != UNSET) {
            this.markX = this.xAtZ(z);
            this.markZ = z;
        }
    }

    // Velocity that takes the ball from its position to aim = {x, height, depth} in t ms.
    private void velocityFor(int[] out, int[] aim, int t) {
        int ay = this.gravity + this.spin - BASE_GRAVITY;
        out[0] = (int) ((long) (aim[0] - this.posX) * 1000 / t - (long) this.accelX * t / 2000);
        out[1] = (int) ((long) (aim[1] - this.posY) * 1000 / t - (long) ay * t / 2000);
        out[2] = (int) ((long) (aim[2] - this.posZ) * 1000 / t - (long) this.accelZ * t / 2000);
    }

    // Height of the flight out (t ms to aim) over the net, or MAX_VALUE when it does not cross.
    private int netHeight(int[] out, int[] aim, int t) {
        if ((this.posZ - NET_Z > 0) == (aim[2] - NET_Z > 0) || aim[2] == this.posZ) {
            return Integer.MAX_VALUE;
        }
        int tn = (int) ((long) t * (NET_Z - this.posZ) / (aim[2] - this.posZ));
        return this.posY + at(out[1], this.gravity + this.spin - BASE_GRAVITY, tn);
    }

    /**
     * Solves the launch velocity to aim = {x, height, depth}: the fastest flight not above speed
     * that passes the net at least clearance high (0: no net test). out gets {vx, vy, vz, time in
     * ms}. Returns the time, or -1 with the slowest such flight in out when none fits the speed.
     */
    int solveVelocity(int[] out, int[] aim, int speed, int clearance) {
        long limit = (long) speed * speed;
        long best = Long.MAX_VALUE;
        int bestT = -1;
        long slowest = Long.MAX_VALUE;
        int slowestT = 4000;
        for (int t = 100; t <= 4000; t += 10) {
            this.velocityFor(out, aim, t);
            long v2 = (long) out[0] * out[0] + (long) out[1] * out[1] + (long) out[2] * out[2];
            if (v2 < slowest) {
                slowest = v2;
                slowestT = t;
            }
            if (clearance == 0 || this.netHeight(out, aim, t) >= clearance) {
                if (v2 <= limit) {
                    out[3] = t;
                    return t;
                }
                if (v2 < best) {
                    best = v2;
                    bestT = t;
                }
            }
        }
        if (bestT < 0) {
            bestT = slowestT;
        }
        this.velocityFor(out, aim, bestT);
        out[3] = bestT;
        return -1;
    }

    /**
     * Solves the flight to aim whose apex is at the given height. out gets {vx, vy, vz, time}.
     * Returns the time, or -1 when the flight does not pass the net clearance high.
     */
    int solveVelocityAtHeight(int[] out, int height, int[] aim, int clearance) {
        int g = BASE_GRAVITY - this.gravity - this.spin;
        if (height < this.posY) {
            height = this.posY;
        }
        int vy = DataReader.sqrt(2L * g * (height - this.posY), 30);
        int t = (int) ((vy + DataReader.sqrt((long) vy * vy + 2L * g * (this.posY - aim[1]), 30)) * 1000L / g);
        if (t < 10) {
            t = 10;
        }
        this.velocityFor(out, aim, t);
        out[3] = t;
        if (clearance != 0 && this.netHeight(out, aim, t) < clearance) {
            return -1;
        }
        return t;
    }

    /** Landing point {x, depth} of a flight with velocity v = {vx, vy, vz} from here. */
    void predictLanding(int[] out, int[] v) {
        int t = timeToGround(this.posY, v[1], this.gravity + this.spin - BASE_GRAVITY);
        if (t == Integer.MAX_VALUE) {
            t = 0;
        }
        out[0] = this.posX + at(v[0], this.accelX, t);
        out[1] = this.posZ + at(v[2], this.accelZ, t);
    }

    /**
     * Sends the ball to land at path = {x, depth, ...} in time ms, keeping the solved flight time.
     * Returns the time, or -1 when no time is left.
     */
    int aimLandingAt(int[] path, int time) {
        if (time <= 0) {
            return -1;
        }
        solveAim[0] = path[0];
        solveAim[1] = 0;
        solveAim[2] = path[1];
        this.velocityFor(solveOut, solveAim, time);
        this.velX = solveOut[0];
        this.velY = solveOut[1];
        this.velZ = solveOut[2];
        return time;
    }

    /** Projects the body into screenPos, then lets the subclass draw it. */
    void paint() {
        GameScreen.projectToScreen(this.screenPos, this.posX, this.posY, this.posZ);
        this.animate();
    }

    /** Draws the ball's shadow on the ground. */
    void drawShadow() {
        GameScreen.projectToScreen(point, this.posX, 0, this.posZ);
        DataReader.screenGraphics.setColor(0x303030);
        DataReader.screenGraphics.fillArc(point[0] - 3, point[1] - 1, 6, 3, 0, 360);
    }

    /** Draws the mark of the ball's last bounce for a second after it. */
    void drawBounceMark() {
        if (this.bounceCount > 0 && markCount > 0) {
            int[] mark = marks[(markCount - 1) % marks.length];
            if (GameScreen.tick - mark[2] < 10) {
                GameScreen.projectToScreen(point, mark[0], 0, mark[1]);
                GameScreen.spriteSheet.drawAnim(DataReader.screenGraphics, 50, 0, point[0], point[1]);
            }
        }
    }

    /** Draws the ball itself, once it sorts before the next body on screen. */
    void drawBall() {
        GameScreen.projectToScreen(this.screenPos, this.posX, this.posY, this.posZ);
        GameScreen.spriteSheet.drawAnim(DataReader.screenGraphics, 49, 0, this.screenPos[0], this.screenPos[1]);
    }

    /** Draws the target marker set by setTarget (or moved by predictHit). */
    void drawMarker() {
        if (this.markX != UNSET && trail != null) {
            GameScreen.projectToScreen(point, this.markX, 0, this.markZ);
            trail.advance(point[0], point[1]);
        }
    }

    /** Ball marks stay on clay courts. */
    static void drawBallMarks() {
        int surface = GameScreen.courtType == 3 ? 0 : GameScreen.courtType;
        if (surface == 0) {
            int count = markCount < marks.length ? markCount : marks.length;
            for (int i = 0; i < count; i++) {
                GameScreen.projectToScreen(point, marks[i][0], 0, marks[i][1]);
                GameScreen.spriteSheet.drawAnim(DataReader.screenGraphics, 50, 0, point[0], point[1]);
            }
        }
    }

    static void clearBallMarks() {
        markCount = 0;
    }

    /** The tutorial's practice ball is in flight until stopHelper. */
    static void launchHelper() {
        helperActive = true;
    }

    static void stopHelper() {
        helperActive = false;
    }
}
