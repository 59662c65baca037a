/*
 * Runs a tennis match on a pre-drawn court image. loadStep is called repeatedly, building one
 * batch of sprites, players, ball and court art per call, until it returns -1. tick is then called
 * once per frame: it advances the state machine held in state, moves the bodies, reads keys and
 * draws the whole scene back to front. Ball events reach onHit, checkNet and onBounce, which judge
 * landings against the court line tables through classifyLanding and close the point through
 * endPoint and awardPoint; those update gamePoints, setGames and setsWon. Nearly all data is
 * static and shared by every method, and world positions become court-image pixels through project
 * and toScreen, then screen pixels by subtracting the camera offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine {
    static int frameCount;
    /**
     * Indexed [x line index][z line index] by computeCallMarker to choose the callMarker shape for
     * the replay panel when a landing lies within 400 of both an x line and a z line.
     */
    public static byte[][] landingZoneTable;
    /**
     * World z of the five lines across the court, from the far end (6355) to the near end (30185).
     * Index 2, 18300, is the plane that checkNet treats as the net and that onBounce and the
     * doubles code use to split the halves. Indices 1 and 3 bound the service boxes chosen in
     * onHit.
     */
    private static int[] courtLinesZ;
    /**
     * World x of the five lines along the court. Indices 0 and 4 bound doubles rallies, 1 and 3
     * bound singles rallies and serves, and 2 is the line that splits the two service boxes.
     * classifyLanding reads both tables at the indices stored by setBounds.
     */
    private static int[] courtLinesX;
    /**
     * Score words for 0 to 3 points in a normal game. The score overlay indexes it with the point
     * count directly below 3, or uses entry 3 beside the leader's text once both sides have
     * reached 3.
     */
    public static final String[] pointLabels;
    /**
     * Three bytes per court type, which buildCourt reads at court * 3 as friction, bounce and
     * speed.
     */
    static byte[] surfaceTable;
    private static boolean messageUsesFrameClock;
    private static boolean messageWide;
    private static boolean messageCentered;
    private static int lastGameMessage;
    /**
     * Sound ids for the score overlay. queueSounds fills slots 0 and 1, which play when
     * displayTimer passes 30 and 12; slot 2 plays when it reaches 0. -1 means no sound.
     */
    private static int[] pendingSounds;
    private static int pendingSoundIndex;
    private static Animation courtOverlay;
    public static int mode;
    protected static Body[] bodies;
    static Image courtImage;
    static Body ball;
    static Player player;
    /**
     * When non-null at setup, the match resumes with this server: resetMatchRules keeps courtEnd,
     * the intro pan is skipped, and setupMatch clears the field afterwards.
     */
    static Player savedServer;
    protected static boolean doubles;
    public static Sprite[] playerSprites;
    public static Sprite effectsSprite;
    public static Sprite iconSprite;
    static int courtType;
    public static int surfaceBounce;
    public static int surfaceSpeed;
    public static int surfaceFriction;
    static Player opponent;
    private static Player[] players;
    private static int playerCount;
    /**
     * True while the ball in flight heads for the near half (z above 18300). onHit sets it to the
     * side opposite the hitter, but only after it has used the old value to choose the landing
     * bounds.
     */
    static boolean ballToNearSide;
    private static Player partner;
    private static Player opponentPartner;
    private static Player lastPlayerTeamHitter;
    private static Player lastOpponentTeamHitter;
    /**
     * In doubles, 1 makes receiverOf return the other member of the receiving team. It toggles
     * whenever the serving side alternates after a point, and switchServer resets it to 0.
     */
    static int receiverSwap;
    static Player server;
    /**
     * Main mode read by tick. 1 is the intro pan, 2 the wait for the serve, 5 the ball in play and
     * the break after a point, 7 the results and 8 the rematch prompt. 9 is the free serving mode
     * entered through pollCheat(6), 11 a tutorial message and 12 a line-call challenge.
     */
    static int state;
    static Sprite netSprite;
    private static Sprite[] opponentSprites;
    private static Sprite hudSprite;
    private static Sprite officialsSprite;
    private static Sprite portraitSprite;
    static Animation markerAnim;
    private static Animation netAnim;
    private static int nearestLineX;
    private static int nearestLineZ;
    /**
     * Result of classifyLanding for the last judged bounce: 0 inside the bounds, 1 wide of the x
     * bounds but within 1000 of the z bounds, -1 elsewhere. drawReplay draws a different landing
     * mark when it is nonzero.
     */
    private static int landingResult;
    /**
     * Signed distance from the landing to the nearest z bound line. Each hit resets it to -118850,
     * meaning no landing measured yet. Values within 400 drive computeCallMarker and the replay
     * offsets.
     */
    private static int lineDistanceZ;
    private static int lineDistanceX;
    /**
     * Shape drawn in the replay panel. 0 means none, 1 and 2 are set directly by
     * computeCallMarker, and other values come from landingZoneTable. drawReplay clears it 30
     * frames after the point ends.
     */
    private static int callMarker;
    private static int landingVelocityX;
    private static int landingVelocityZ;
    /**
     * Strokes in the current point, serve included. preparePoint zeroes it and onHit increments it
     * after its checks, so a value of 1 inside onHit means the stroke being handled is the return
     * of serve. endPoint treats a value of at most 1 as a serve that never came back.
     */
    static int rallyShots;
    static int shotCounter;
    /**
     * Bits recording why the point ended: 1 net, 2 landing outside the bounds, 4 bounce on the
     * half the ball left, 8 illegal return of serve, 0x10 second bounce; endPoint also tests 0x20.
     * It is zero while the ball is live, and most handlers act only while it is zero.
     */
    static int pointEndFlags;
    private static int pointEndFrame;
    /**
     * Indices into courtLinesX and courtLinesZ that frame the area the current shot must land in.
     * onHit stores them through setBounds for every stroke.
     */
    private static int boundsMinX;
    private static int boundsMaxZ;
    private static int boundsMaxX;
    private static int boundsMinZ;
    private static int landingX;
    private static int landingZ;
    /**
     * Shared buffer for projections and intercept queries. A result must be read before the next
     * call that writes into it.
     */
    private static final int[] scratch;
    private static int gamesPerSet;
    static int bestOfSets;
    static int gameIndex;
    static int setIndex;
    /**
     * 0 on a first serve and 1 after a fault. endPoint raises it on a fault, and resetServe
     * returns it to 0 once a point has been awarded.
     */
    public static int serveAttempt;
    public static boolean matchOver;
    /**
     * Consecutive points won by one team: negative for the player's team, positive for the other.
     * A magnitude above 2 makes awardPoint give the losing team reaction 3.
     */
    private static int pointStreak;
    /**
     * Crowd sound waiting to play once the players' reaction animations are under way: 1 or -1 for
     * the normal sound, 2 for the louder one, 0 for none.
     */
    private static int crowdReaction;
    static String commentText;
    private static int callMessage;
    /**
     * What the score overlay shows after a point: -1 nothing, -2 the point score, 1 the game, set
     * or match message held in gameMessage.
     */
    private static int scoreDisplay;
    private static String gameMessage;
    /**
     * Frames left for the overlay item now showing. The queued sounds fire as it passes 30, 12 and
     * 0.
     */
    private static int displayTimer;
    private static Image partnerCard;
    private static Image playerCard;
    static int rightSoftKey;
    static int leftSoftKey;
    private static boolean skipRequested;
    /**
     * Drives the player flags shown before a serve. It counts up to 5, is negated when the display
     * should end, and counts back toward 0, where the HUD frames are restored. -118850 means the
     * display is off.
     */
    private static int cardTimer;
    private static int cardStartFrame;
    private static int playerReaction;
    private static int opponentReaction;
    /**
     * Stage of the pause between points. 0 means none and 1 sets up the match-end, change-of-ends
     * or reaction scene. 2 waits for those animations, 3 moves on to the next point, 4 is the walk
     * of an interlude, and 5 the walk back after the ends were swapped.
     */
    private static int breakPhase;
    /**
     * Cycles 2, 1, 0 across points. At 0, startInterlude plays the longer walk with an umpire
     * animation and endPoint may cue the umpires; both preparePoint and startInterlude return it
     * to 2 from 0.
     */
    private static int changeoverCountdown;
    private static Animation[] officialAnims;
    private static Body ballBoyLeft;
    private static Body ballBoyRight;
    private static int playerBreakAnim;
    private static int opponentBreakAnim;
    /**
     * Per-team counters, [row][team] with team 0 the player's. Rows 0 and 4 count first and second
     * serves struck. Rows 1 and 5 count those that were returned or won by the server, and rows 3
     * and 7 those won by the server. Rows 2 and 6 count points ended by a second bounce after only
     * the serve, row 8 second faults, and row 9 strokes whose lastShot is 1.
     */
    static int[][] stats;
    /**
     * Which end (1 or 2) the court art is built for. It picks court frames, scoreboard frames,
     * ball boy spots, the fixed camera x and the change-of-ends stand positions.
     */
    static int courtEnd;
    public static boolean changeEnds;
    private static boolean ballVisible;
    /**
     * 0 allows the score and comment overlays. 1 is set while the change-of-ends message plays and
     * 2 once the walk back reaches frame 1; any nonzero value also makes tick run updateMessage.
     */
    private static int overlayMode;
    /**
     * Landing marker position. updatePrediction sets it in world units, then projectMarker
     * replaces both fields with court-image pixels. A markerX of 0 means no marker.
     */
    private static int markerX;
    private static int markerZ;
    static String messageText;
    private static boolean messageWithIcon;
    private static int messageAction;
    /**
     * 0 while the popup is open and reading keys, 1 while it closes after the left soft key, 2
     * while it closes after a confirm key or a timeout.
     */
    private static int messageState;
    private static int messageHeight;
    private static short[] messageLineBreaks;
    private static int messageLineCount;
    private static int messageStartTime;
    private static int messageDuration;
    private static boolean pendingTutorialEnd;
    /**
     * -1 outside the tutorial. Otherwise it holds the text id (43 to 49) of the tutorial step on
     * screen, which also selects that step's soft keys and transitions.
     */
    static int tutorialStep;
    private static int tutorialStepFrame;
    private static int tutorialServeFrame;
    private static int tutorialHint;
    private static int tutorialPoints;
    private static int tutorialHits;
    private static Body tutorialBall;
    private static int[] scoreSounds;
    /**
     * Perspective settings fixed by the constructor: eye distance, scale, and the cosine and sine
     * of the tilt angle taken from MainCanvas.
     */
    private static int projDistance;
    private static int projScale;
    private static long projCos;
    private static long projSin;
    private static boolean cameraFollow;
    private static int cameraHomeX;
    private static int cameraHomeY;
    /**
     * Top-left corner of the 176x220 view into the 270x249 court image, so x stays within 0..94
     * and y within 0..29.
     */
    static int cameraX;
    static int cameraY;
    private static int cameraSpeedY;
    private static int cameraSpeedX;
    private static int cameraTargetX;
    private static int cameraLookX;
    private static int[] projected;
    private static int projLeft;
    private static int projTop;
    private static int projRight;
    private static Animation[] hudAnims;
    private static Animation scoreboardAnim;
    private static int hudAnimIndex;
    private static long hudAnimTime;
    /**
     * Line-call challenges the player may still make. startMatch resets it to 3, and only a lost
     * challenge lowers it.
     */
    static int challengesLeft;
    private static int challengeTimer;
    private static int challengeX;
    private static int challengeZ;
    private static boolean challengeActive;
    private static boolean challengeDone;
    private static boolean challengeWon;
    private static Animation replayAnim;
    private static Sprite replaySprite;
    /**
     * Points per game, stored at set * 26 + game * 2 + team: 3 sets of 13 games each (room for 6-6
     * plus a tiebreak) for 2 teams, 78 bytes in all.
     */
    static byte[] gamePoints;
    static byte[][] setGames;
    /**
     * Sets won per team. Reaching (bestOfSets + 1) / 2 ends the match.
     */
    static byte[] setsWon;

    static {
        int[] panelWidths = {50, 30, 30, 65, 50};
        int[] panelHeights = {104, 61, 30, 30, 85};
        short[] propTable = {176, 0, 18, 2, 87, 88, 194, 50, 2, 0, 177, 0, 18, 2, 522, 260, 195, 50, 2, 0, 178, 0, 18, 2, 233,
                59, 196, 50, 2, 0, 179, 0, 18, 2, 242, 73, 197, 25, 2, 0, 187, 0, 18, 2, 242, 73, 205, 100, 1, 0, 180,
                0, 18, 2, 389, 122, 198, 100, 1, 0, 181, 0, 18, 2, 453, 94, 199, 100, 1, 0, 182, 0, 18, 2, 248, 83, 200,
                100, 1, 0, 183, 0, 18, 2, 265, 90, 201, 100, 1, 0, 184, 0, 18, 2, 257, 67, 202, 100, 1, 0, 185, 0, 18,
                2, 80, 79, 203, 100, 1, 0, 186, 0, 18, 2, 228, 90, 204, 100, 1, 0, 188, 0, 18, 2, 111, 71, 206, 100, 0,
                0, 190, 0, 18, 2, 34, 77, 210, 100, 1, 1, 191, 0, 18, 2, 235, 61, 211, 100, 1, 0, 192, 0, 18, 2, 434,
                163, 212, 100, 0, 0, 290, 0, 16, 0, 301, 73, 207, 100, 0, 0, 291, 0, 16, 0, 56, 35, 207, 100, 0, 0, 292,
                0, 16, 0, 104, 199, 207, 100, 0, 0, 294, 0, 16, 0, 517, 238, 207, 100, 0, 0, 293, 0, 16, 0, 486, 102,
                207, 100, 0, 0, 193, 0, 17, 1, 239, 82, 208, 100, 0, 0};
        short[] propPoints = {251, 77, 499, 244, 45, 83, 239, 82, 223, 83, 299, 101, 258, 84, 115, 235, 231, 54, 312, 50, 260,
                67};
        int[] rangeFirst = {267, 275};
        int[] rangeSecond = {268, 277};
        int[] rangeThird = {269, 279};
        int[] rangeFourth = {270, 281};
        int[] rangeFifth = {271, 283};
        int[] rangeSixth = {272, 284};
        int[] rangeSeventh = {273, 287};
        short[] propPointsExtended = {251, 77, 499, 244, 45, 83, 239, 82, 223, 83, 299, 101, 258, 84, 115, 235, 231, 54, 312, 50, 260,
                67, 249, 67, 327, 53, 258, 81, 260, 76};
        frameCount = 0;
        courtLinesZ = new int[]{6355, 11900, 18300, 24700, 30185};
        courtLinesX = new int[]{3660, 4970, 9085, 13200, 14510};
        pointLabels = new String[]{"0", "15", "30", "40"};
        messageCentered = false;
        scratch = new int[8];
        // Sound per point count for the score call. Only a count of 0 has a sound (13); the others
        // are silent.
        scoreSounds = new int[]{13, -1, -1, -1};
        projected = new int[2];
    }

    /**
     * Fixes the perspective, then projects the two ends of the near baseline (x 3660 and 14510 at
     * z 30185). toScreen uses them to map that line onto screen x 38..226. The projection fields
     * must be set before these project calls, and resetCamera then copies the camera home into the
     * live camera fields.
     */
    public GameEngine(int mode) {
        challengesLeft = 3;
        GameEngine.mode = mode;
        playerCount = 0;
        surfaceBounce = 0;
        surfaceSpeed = 0;
        surfaceFriction = 0;
        cameraFollow = true;
        int scale = 1500;
        int distance = 77600;
        int angle = 171;
        projDistance = distance;
        projScale = scale;
        projCos = MainCanvas.cos(angle);
        projSin = MainCanvas.sin(angle);
        cameraHomeX = 46;
        if (cameraHomeX < 0) {
            cameraHomeX = 0;
        }
        cameraHomeY = 4;
        if (cameraHomeY < 0) {
            cameraHomeY = 0;
        }
        cameraTargetX = cameraHomeX;
        cameraLookX = cameraHomeX;
        project(scratch, 3660, 0, 30185);
        projLeft = scratch[0];
        projTop = scratch[1];
        project(scratch, 14510, 0, 30185);
        projRight = scratch[0];
        resetCamera();
        clearMarker();
        pendingTutorialEnd = false;
        tutorialStep = -1;
        tutorialStepFrame = 0;
        tutorialServeFrame = 0;
        tutorialHint = 0;
        tutorialPoints = 0;
        tutorialHits = 0;
    }

    public GameEngine() {
        // Mode 15 is the one in which checkNet tests the net, resetCourt acts and buildCourt draws
        // the net frame.
        this(15);
    }

    /**
     * Reads the match length from the settings. gamesPerSet is settings[2] + 2 and bestOfSets is 2
     * * settings[3] + 1, so settings[3] = 1 means best of three. A new match, with no saved
     * server, starts at court end 1.
     */
    private static void resetMatchRules() {
        receiverSwap = 0;
        doubles = MainCanvas.isDoubles();
        gamesPerSet = MainCanvas.settings[2] + 2;
        bestOfSets = 2 * MainCanvas.settings[3] + 1;
        if (savedServer == null) {
            courtEnd = 1;
        }
        changeEnds = false;
    }

    /**
     * Places the two ball boys 1000 outside the outer lines (x 2660 and 15510), at z 16000 and
     * 20300; at end 1 the two z values are exchanged.
     */
    private static void placeBallBoys() {
        int leftZ = 16000;
        int rightZ = 20300;
        if (courtEnd == 1) {
            leftZ = 20300;
            rightZ = 16000;
        }
        ballBoyLeft.place(new int[]{2660, 0, leftZ}, null, null);
        ballBoyRight.place(new int[]{15510, 0, rightZ}, null, null);
    }

    /**
     * Drops the match resources: loaded group 2, the shared cache and trail animation, the scene
     * sprite, then every reference cleared by release. It finally trims the sprite cache to 16384.
     */
    public static void unload() {
        MainCanvas.unloadGroup(2);
        Cache.buffer = null;
        if (Cache.anim != null) {
            Cache.anim.sprite = null;
        }
        Cache.anim = null;
        if (Body.trailAnim != null) {
            Body.trailAnim.sprite = null;
        }
        Body.trailAnim = null;
        MainCanvas.sceneSprite = null;
        Cache.table = null;
        release();
        Sprite.trimCache(16384);
    }

    /**
     * Column into stats for the serving team: 0 when the server stands on the same side as the
     * player.
     */
    private static int serverTeamIndex() {
        if (player.nearSide == server.nearSide) {
            return 0;
        }
        return 1;
    }

    /**
     * Starts a point at the moment the server strikes. It counts the serve attempt, passes the
     * serve through onHit to set bounds and direction, predicts the flight, returns the ball to
     * the body list and enters state 5. Any exception is swallowed, so a failure leaves the steps
     * before it applied.
     */
    public void startPoint() {
        try {
            if (doubles) {
                lastPlayerTeamHitter = player;
                lastOpponentTeamHitter = opponent;
            }
            // First and second serve attempts are counted in separate rows.
            if (serveAttempt == 0) {
                stats[0][serverTeamIndex()]++;
            } else {
                stats[4][serverTeamIndex()]++;
            }
            pointEndFrame = 0;
            pointEndFlags = 0;
            server.prepareServe();
            MainCanvas.rumble(0, 24);
            // onHit must come before updatePrediction, because it flips ballToNearSide, which
            // decides whose tracking is reset and whether a marker is placed.
            onHit(server);
            updatePrediction(server);
            ball.reset();
            MainCanvas.addBody(bodies, ball);
            landingX = 0;
            landingZ = 0;
            callMessage = -1;
            scoreDisplay = -1;
            displayTimer = 0;
            state = 5;
            // In the tutorial, each serve counts toward tutorialPoints, and the frame of the first
            // human serve is recorded; endPoint's step 49 check uses the point count.
            if (tutorialStep != -1) {
                tutorialPoints++;
                if (tutorialServeFrame == 0 && server.controller == 1) {
                    tutorialServeFrame = frameCount;
                }
            }
            challengeDone = false;
        } catch (Exception e) {
        }
    }

    /**
     * Tests whether the ball crossed the plane z 18300 since the last frame, inside the net span x
     * 4315..13855. The height at the crossing is interpolated linearly between the previous and
     * current positions: below 950 the ball is stopped (2), below 1000 it only clips the net (1).
     * For example, moving from z 18000 at height 900 to z 18600 at height 800 gives (-300 * 100) /
     * (-600) + 800 = 850, a stop. Heights 1200 to 900 give 1050, and the ball passes.
     */
    public static void checkNet() {
        if (mode == 15) {
            int netHit;
            // Without movement in z there is no crossing, and the interpolation below would divide
            // by prevZ - z = 0.
            if (ball.prevZ != ball.z) {
                int velocityZ = ball.vz;
                int prevZ = ball.prevZ;
                int z = ball.z;
                int x;
                if ((x = ball.x) >= 4315 && x <= 13855
                        && (velocityZ > 0 && prevZ < 18300 && z > 18300 || velocityZ < 0 && prevZ > 18300 && z < 18300)) {
                    int height;
                    netHit = (height = Math.abs((18300 - z) * (ball.prevY - ball.y) / (prevZ - z) + ball.y)) < 950 ? 2
                            : height < 1000 ? 1 : 0;
                } else {
                    netHit = 0;
                }
            } else {
                netHit = 0;
            }
            // A clip and a stop both shake the net and play a scoreboard frame chosen by the court
            // end.
            if (netHit == 2 || netHit == 1) {
                netAnim.play(netSprite, 0, -1);
                scoreboardAnim.play(hudSprite, courtEnd == 1 ? 4 : 5, -1);
                if (netHit == 2) {
                    // A stopped ball is parked 200 short of the net on the side it came from, with
                    // its vertical and depth speed removed and its sideways speed cut to a fifth.
                    if (ball.vz > 0) {
                        ball.setZ(18100);
                    } else {
                        ball.setZ(18500);
                    }
                    ball.vx = ball.vx / 5;
                    ball.vy = 0;
                    ball.vz = 0;
                    // Only the first end reason closes the point. A net hit after the point has
                    // already ended just adds flag 1 and sends the ball boys.
                    if (state == 5) {
                        if (pointEndFlags == 0) {
                            pointEndFlags |= 1;
                            endPoint();
                            return;
                        }
                        pointEndFlags |= 1;
                        sendBallBoys();
                    }
                }
            }
        }
    }

    /**
     * Judges each bounce while a point is live. A bounce on the half the ball left ends the point
     * with flag 4, and a second bounce ends it with flag 0x10. Otherwise, outside the tutorial,
     * the landing is classified against the bounds and either opens a challenge (state 12) or is
     * settled by resolveLanding. Other bodies matter only in the tutorial, where the first bounce
     * of the tutorial ball counts a hit.
     */
    public void onBounce(Body body, int x, int y, int z) {
        if (state == 5 && pointEndFlags == 0) {
            // The near half is z above 18300, so a ball headed there that lands below 18300 never
            // crossed the net.
            if (!ballToNearSide && z > 18300 || ballToNearSide && z < 18300) {
                pointEndFlags |= 4;
                endPoint();
                return;
            }
            if (body.bounces > 1) {
                pointEndFlags |= 0x10;
                endPoint();
                return;
            }
            // A bounce with no horizontal speed is not judged.
            if ((body.vx != 0 || body.vz != 0) && state == 5 && tutorialStep == -1) {
                int result;
                // inCourt is true when classifyLanding returned nonzero, that is, when the landing
                // lay outside the bounds. resolveLanding ends the point when it receives true.
                boolean inCourt = (result = classifyLanding(x, z)) != 0;
                landingResult = result;
                // closeCall needs the landing to be within 200 of the nearest x line or the
                // nearest z line, and also MainCanvas.random(0, 10) to come out at 5 or less.
                boolean closeCall = !(Math.abs(lineDistanceX) > 200 && Math.abs(lineDistanceZ) > 200
                        || MainCanvas.random(0, 10) > 5);
                // A challenge is offered only for a shot toward the other team that was called
                // outside the bounds, with challenges left, outside the tutorial and while screen
                // 40 is active.
                if (closeCall && tutorialStep == -1 && challengesLeft > 0
                        && ballToNearSide != player.nearSide && inCourt && MainCanvas.activeScreen() == 40) {
                    challengeDone = false;
                    challengeX = x;
                    challengeZ = z;
                    // Gives the player 24 frames to start the challenge before tick lets the call
                    // stand.
                    challengeTimer = 24;
                    state = 12;
                    challengeActive = false;
                    challengeWon = false;
                    resetPlayerAnims();
                    stopPlayers();
                    MainCanvas.playSound(-1, false);
                    if (!ballToNearSide && landingResult > 0) {
                        if (nearestLineX != 0 && nearestLineX != 1) {
                            if (nearestLineX == 2) {
                                if (lineDistanceX > 0) {
                                    hudAnims[1].play(hudSprite, 13, -2);
                                } else {
                                    hudAnims[1].play(hudSprite, 13, -2);
                                }
                            } else if (nearestLineX == 3 || nearestLineX == 4) {
                                hudAnims[2].play(hudSprite, 14, -2);
                            }
                        } else {
                            hudAnims[0].play(hudSprite, 12, -2);
                        }
                    }
                    // Saves the landing velocity for the replay, with z forced negative;
                    // drawReplay uses its sign to choose which way the replay ball travels.
                    landingVelocityX = ball.vx;
                    landingVelocityZ = -Math.abs(ball.vz);
                    showSkipKey();
                    return;
                }
                resolveLanding(inCourt, x, z);
            }
            return;
        }
        if (body == tutorialBall && body.bounces == 1) {
            tutorialHits++;
        }
    }

    /**
     * Settles a judged landing. For true (outside the bounds) the point ends with flag 2 and the
     * spot is kept for the floating call text. For false the rally goes on and, for a far-half
     * landing near an x line, a HUD flash starts that tick replaces after 12 frames. Both paths
     * save the landing velocity and the call shape for the replay. challengeDone marks a second
     * pass after a challenge, which skips the sound and HUD flash.
     */
    private static void resolveLanding(boolean inCourt, int x, int z) {
        if (inCourt) {
            if (!challengeDone) {
                MainCanvas.playSound(-1, false);
            }
            pointEndFlags |= 2;
            endPoint();
            if (!challengeDone && !ballToNearSide && landingResult > 0) {
                if (nearestLineX != 0 && nearestLineX != 1) {
                    if (nearestLineX == 2) {
                        if (lineDistanceX > 0) {
                            hudAnims[1].play(hudSprite, 13, -2);
                        } else {
                            hudAnims[1].play(hudSprite, 13, -2);
                        }
                    } else if (nearestLineX == 3 || nearestLineX == 4) {
                        hudAnims[2].play(hudSprite, 14, -2);
                    }
                } else {
                    hudAnims[0].play(hudSprite, 12, -2);
                }
            }
            landingX = x;
            landingZ = z;
        } else {
            if (!ballToNearSide && Math.abs(lineDistanceX) <= 400) {
                if (nearestLineX != 0 && nearestLineX != 1) {
                    if (nearestLineX == 2) {
                        hudAnimIndex = 1;
                    } else if (nearestLineX == 3 || nearestLineX == 4) {
                        hudAnimIndex = 2;
                    }
                } else {
                    hudAnimIndex = 0;
                }
                hudAnims[hudAnimIndex].play(hudSprite, 21 + hudAnimIndex, -2);
                hudAnimTime = frameCount;
            }
            // In tutorial step 47, a landing in the opponent's half counts a hit and moves to step
            // 48. tick then shows it six frames after tutorialStepFrame.
            if (tutorialStep != -1 && tutorialStepFrame == 0) {
                switch (tutorialStep) {
                    case 47:
                        if (ballToNearSide == opponent.nearSide) {
                            tutorialHits++;
                            tutorialStepFrame = frameCount;
                            tutorialStep = 48;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // After a challenge, the x velocity saved when the challenge opened is kept.
        if (!challengeDone) {
            landingVelocityX = ball.vx;
        }
        landingVelocityZ = ball.vz;
        computeCallMarker(x, z);
    }

    private static void setComment(String text) {
        // Commentary is suppressed during the tutorial.
        if (tutorialStep == -1) {
            commentText = text;
        }
    }

    /**
     * Runs after each stroke. It recomputes the flight, resets tracking for the team the ball is
     * heading to, places a landing marker for low shots into the near half, and in doubles records
     * each team's last hitter and decides which of the two receivers chases.
     */
    public void updatePrediction(Player hitter) {
        predictBall();
        if (ballToNearSide == player.nearSide) {
            player.resetTracking();
        } else {
            opponent.resetTracking();
        }
        if (tutorialStep == -1 && ballToNearSide) {
            // Peak height is vy^2 / (2 * (10000 - gravityBase - gravityExtra)) + y. Only shots
            // peaking at or below 4000 get a marker, placed 700 before the z of the second
            // trajectory entry. It is kept only when the player is within 1700 of it and it lies
            // beyond z 19300; otherwise markerX stays 0 and projectMarker does nothing.
            if ((int) ((long) ball.vy * ball.vy / (-(ball.gravityBase + ball.gravityExtra - 10000) << 1) + ball.y) <= 4000
                    && ball.trajectory[1][1] != -118850) {
                markerZ = ball.trajectory[1][1] - 700;
                if (((Body) player).z - markerZ <= 1700) {
                    if (markerZ > 19300) {
                        markerX = ball.xAtZ(markerZ);
                    } else {
                        markerZ = 0;
                    }
                }
            }
            projectMarker();
        }
        if (doubles) {
            if (hitter.nearSide == player.nearSide) {
                lastPlayerTeamHitter = hitter;
            } else {
                lastOpponentTeamHitter = hitter;
            }
            // The receiving pair is the player's team when the ball comes to the player's half,
            // else the other team. front is whichever member is nearer the net, meaning smaller z
            // on the near half and larger z on the far half.
            Player receiver = partner;
            if (ballToNearSide != player.nearSide) {
                receiver = opponentPartner;
            }
            receiver.resetTracking();
            Player first = receiver;
            Player second = partnerOf(receiver);
            Player front = first;
            Player back = second;
            if (first.nearSide && ((Body) first).z > ((Body) second).z || !first.nearSide && ((Body) first).z < ((Body) second).z) {
                front = second;
                back = first;
            }
            // While rallyShots is at most 1, which includes the serve itself, the back player
            // takes the ball.
            if (rallyShots > 1) {
                int frontZ = ((Body) front).z;
                int backZ = ((Body) back).z;
                int ballZ = ball.z;
                int endZ = ball.trajectory[ball.trajectory.length - 1][1];
                // The ball has already passed the front player when it lies beyond them toward
                // their baseline, so the back player must take it.
                if (first.nearSide && frontZ < ballZ || !first.nearSide && frontZ > ballZ) {
                    front.chasing = false;
                } else if (first.nearSide && endZ < backZ || !first.nearSide && endZ > backZ) {
                    int endX = ball.trajectory[ball.trajectory.length - 1][0];
                    int frontDx = front.x - ball.xAtZ(frontZ);
                    int frontDz = 0;
                    if (front.nearSide && endZ < frontZ || !front.nearSide && endZ > frontZ) {
                        frontDx = front.x - endX;
                        frontDz = frontZ - endZ;
                    }
                    int backDx = back.x - endX;
                    int backDz = backZ - endZ;
                    if (frontDx * frontDx + frontDz * frontDz <= backDx * backDx + backDz * backDz) {
                        front.chasing = true;
                    } else {
                        front.chasing = false;
                    }
                } else {
                    // The ball ends behind the back player, so the lateral gaps to where it
                    // crosses each player's depth are compared. Only reach beyond 1200 costs run
                    // frames. Front chases when ballFrames exceeds runFrames by at least 84, since
                    // 84 * 12 / 1000 = 1. Failing that, front chases when its lateral gap per unit
                    // of depth is smaller, compared by cross-multiplying instead of dividing.
                    front.interceptX = ball.xAtZ(frontZ);
                    back.interceptX = ball.xAtZ(backZ);
                    int reach;
                    if ((reach = Math.abs(front.interceptX - front.x) - 1200) < 0) {
                        reach = 0;
                    }
                    int runFrames = reach / Player.runSpeeds[0];
                    int ballFrames;
                    if (((ballFrames = (ballZ - frontZ) / ball.vz) - runFrames) * 12 / 1000 >= 1) {
                        front.chasing = true;
                    } else if (Math.abs(frontZ - ballZ) * Math.abs(back.interceptX - back.x)
                            > Math.abs(backZ - ballZ) * Math.abs(front.interceptX - front.x)) {
                        front.chasing = true;
                    } else {
                        front.chasing = false;
                    }
                }
            } else {
                front.chasing = false;
            }
            // Exactly one of the pair chases.
            back.chasing = !front.chasing;
        }
    }

    /**
     * Handles every stroke, including the serve from startPoint. It counts stat row 9, picks the
     * landing bounds, flips ballToNearSide and clears the previous landing data. On the return of
     * serve it ends the point if the return was illegal or, in doubles, struck by the wrong
     * receiver.
     */
    public void onHit(Player hitter) {
        if (hitter.lastShot == 1) {
            stats[9][hitter.nearSide == player.nearSide ? 0 : 1]++;
        }
        if (state != 5 && (tutorialStep == -1 || hitter.controller != 1)) {
            if (server.nearSide) {
                if (server.deuceSide) {
                    setBounds(1, 1, 2, 2);
                } else {
                    setBounds(2, 1, 3, 2);
                }
            } else if (server.deuceSide) {
                setBounds(2, 2, 3, 3);
            } else {
                setBounds(1, 2, 2, 3);
            }
        } else if (doubles) {
            if (ballToNearSide) {
                setBounds(0, 0, 4, 2);
            } else {
                setBounds(0, 2, 4, 4);
            }
        } else if (ballToNearSide) {
            setBounds(1, 0, 3, 2);
        } else {
            setBounds(1, 2, 3, 4);
        }
        ballToNearSide = !hitter.nearSide;
        // -118850 marks that no landing has been measured for this stroke.
        lineDistanceX = -118850;
        lineDistanceZ = -118850;
        callMarker = 0;
        playerBreakAnim = -1;
        opponentBreakAnim = -1;
        if (rallyShots == 1) {
            if (hitter.illegalHit || doubles && hitter != receiverOf(server)) {
                MainCanvas.playSound(11, false);
                pointEndFlags |= 8;
                endPoint();
            }
            // A return struck from the far half flashes HUD frame 19.
            if (!hitter.nearSide) {
                hudAnims[1].play(hudSprite, 19, -2);
            }
            scoreboardAnim.playRestart(hudSprite, courtEnd == 1 ? 0 : 1, -1, true);
        }
        if (doubles) {
            partnerOf(hitter).follow();
        }
        rallyShots++;
        shotCounter++;
        clearMarker();
    }

    /**
     * Sprite sheet for a team: playerSprites for the player's team, opponentSprites otherwise;
     * index 0..2.
     */
    public static Sprite spritesFor(boolean playerTeam, int index) {
        if (playerTeam) {
            return playerSprites[index];
        }
        return opponentSprites[index];
    }

    /**
     * Returns who must return a serve from hitter: player and opponent face each other, and
     * partner faces opponentPartner. In doubles, receiverSwap = 1 switches to the other member of
     * that team. In singles, a hitter that is neither player nor opponent yields null.
     */
    static Player receiverOf(Player hitter) {
        Player receiver = null;
        if (hitter == player) {
            receiver = opponent;
        } else if (hitter == opponent) {
            receiver = player;
        } else if (doubles) {
            if (hitter == partner) {
                receiver = opponentPartner;
            } else {
                receiver = partner;
            }
        }
        if (doubles && receiverSwap == 1) {
            receiver = partnerOf(receiver);
        }
        return receiver;
    }

    /**
     * Team-mate of member, chosen by comparing its side with the player's side. For player or
     * opponent it returns partner or opponentPartner, which setupMatch creates only for doubles.
     */
    public static Player partnerOf(Player member) {
        if (member.nearSide == player.nearSide) {
            if (member == player) {
                return partner;
            }
            return player;
        }
        if (member == opponent) {
            return opponentPartner;
        }
        return opponent;
    }

    /**
     * Returns the ball boys to rest animations 5 and 6 and to their spots, either when the ends
     * change or when one is in any other animation.
     */
    private static void resetBallBoys() {
        int anim = officialAnims[2].animation;
        if (changeEnds || anim != 5 && anim != 6) {
            officialAnims[2].play(officialsSprite, 5, -2);
            officialAnims[3].play(officialsSprite, 6, -2);
            placeBallBoys();
        }
    }

    /**
     * Toggles courtEnd between 1 and 2 and rebuilds the court image for the new end. It collects
     * garbage before buildCourt and trims the sprite cache to 16384 after it. It also sets the
     * persisted mode flag.
     */
    private static void swapEnds() {
        if (changeEnds) {
            if (courtEnd == 1) {
                courtEnd = 2;
            } else {
                courtEnd = 1;
            }
            MainCanvas.collectGarbage();
            buildCourt(courtType, courtEnd);
            Sprite.trimCache(16384);
            resetBallBoys();
            showScoreboard();
            changeEnds = false;
            updateModeFlag(true);
        }
    }

    /**
     * In mode 15, puts the officials, HUD, scoreboard, players and camera back to rest between
     * points. Except on court type 3, it also repaints the speed as 0 and the clock on the court
     * image.
     */
    private static void resetCourt() {
        if (mode == 15) {
            for (int i = 0; i < 2; i++) {
                officialAnims[i].play(officialsSprite, 0, -2);
            }
            resetBallBoys();
            officialAnims[4].play(officialsSprite, 0, -2);
            resetHudAnims();
            scoreboardAnim.play(hudSprite, courtEnd == 1 ? 2 : 3, -2);
            player.resetPosition();
            opponent.resetPosition();
            if (doubles) {
                partner.resetPosition();
                opponentPartner.resetPosition();
            }
            resetCamera();
            if (courtType != 3) {
                drawSpeed(0);
            }
            if (courtType != 3) {
                drawClock(shotCounter);
            }
        }
    }

    /**
     * Must be called before the side's game count is raised: true means winning this game wins the
     * set. With 6-game sets the side needs 5+ games and a lead of at least one. 5-4 or 6-5
     * qualify, while 5-5 does not and only goes to 6-5; a tiebreak always qualifies. Other set
     * lengths only need gamesPerSet - 1 games.
     */
    private static boolean setWonBy(int side) {
        if (isTiebreak()) {
            return true;
        }
        boolean won = setGames[setIndex][side] >= gamesPerSet - 1;
        if (gamesPerSet == 6) {
            won = won && setGames[setIndex][side] - setGames[setIndex][1 - side] >= 1;
        }
        return won;
    }

    /**
     * Sets up the wait before a serve. It clears input and per-point counters, steps
     * changeoverCountdown, resets the court, picks a pre-serve comment and places server, receiver
     * and any doubles partners, then enters state 2 with the pause soft key. In the tutorial with
     * a human server, the tutorial positions are used and no comment is chosen.
     */
    private static void preparePoint() {
        MainCanvas.releaseKeys();
        MainCanvas.flushInput();
        overlayMode = 0;
        crowdReaction = 0;
        if (changeoverCountdown == 0) {
            changeoverCountdown = 2;
        } else {
            changeoverCountdown--;
        }
        breakPhase = 0;
        rallyShots = 0;
        hudAnimTime = 0L;
        cardTimer = 0;
        resetCourt();
        if (tutorialStep != -1 && server.controller == 1) {
            server.tutorialServe();
            receiverOf(server).tutorialReceive();
        } else {
            // The first serve of a tiebreak at 0-0 gets comment 62.
            if (isTiebreak() && serveAttempt == 0 && gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)] == 0
                    && gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1] == 0) {
                commentText = MainCanvas.text(2, 62);
            } else {
                byte ownPoints = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)];
                byte otherPoints = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1];
                // A lead counts only once either side has 3 points (6 in a tiebreak). For example,
                // 3-1 gives a lead of 2, while 2-1 gives 0 and no comment.
                int threshold = 3;
                if (isTiebreak()) {
                    threshold = 6;
                }
                int lead;
                if ((lead = ownPoints < threshold && otherPoints < threshold ? 0 : ownPoints - otherPoints) != 0) {
                    int comment = -1;
                    // If the leader would take the set with this game, the comment is 21 when that
                    // set would also win the match and 20 otherwise. Failing that, comment 19 is
                    // used when the receiving team leads.
                    if (lead > 0 && setWonBy(0) || lead < 0 && setWonBy(1)) {
                        if (lead > 0 && (bestOfSets + 1) / 2 - setsWon[0] == 1
                                || lead < 0 && (bestOfSets + 1) / 2 - setsWon[1] == 1) {
                            comment = 21;
                        } else {
                            comment = 20;
                        }
                    } else {
                        int side;
                        if ((side = serverSide()) == 0 && lead < 0 || side == 1 && lead > 0) {
                            comment = 19;
                        }
                    }
                    if (comment != -1) {
                        commentText = MainCanvas.text(2, comment);
                    }
                }
            }
            server.takeServePosition(server.deuceSide, 0);
            receiverOf(server).takeReceivePosition(server.deuceSide, 0);
            MainCanvas.rumble(1, 72);
            if (doubles) {
                Player serverPartner;
                (serverPartner = partnerOf(server)).takeServePosition(server.deuceSide, 1);
                receiverOf(serverPartner).takeReceivePosition(server.deuceSide, 1);
            }
            // Starts the 24-frame window during which tick keeps the player flags visible.
            cardStartFrame = frameCount;
        }
        state = 2;
        showPauseKey();
    }

    private static void setBounds(int minX, int minZ, int maxX, int maxZ) {
        boundsMinX = minX;
        boundsMinZ = minZ;
        boundsMaxX = maxX;
        boundsMaxZ = maxZ;
    }

    /**
     * Returns 0 for a landing inside the bounds, 1 for one wide of the x bounds but within 1000 of
     * the z bounds, and -1 otherwise. It also stores the nearest x and z bound lines and signed
     * distances to them. For example, with x bounds 1..3 and z bounds 2..4, x 13300 and z 20000
     * give nearestLineX 3 at +100 and nearestLineZ 2 at +1700. x passes 13200 and z lies within
     * 17300..31185, so the result is 1.
     */
    public static int classifyLanding(int x, int z) {
        int toMinX = x - courtLinesX[boundsMinX];
        int toMaxX = x - courtLinesX[boundsMaxX];
        if (Math.abs(toMinX) < Math.abs(toMaxX)) {
            nearestLineX = boundsMinX;
            lineDistanceX = toMinX;
        } else {
            nearestLineX = boundsMaxX;
            lineDistanceX = toMaxX;
        }
        int toMinZ = z - courtLinesZ[boundsMinZ];
        int toMaxZ = z - courtLinesZ[boundsMaxZ];
        if (Math.abs(toMinZ) < Math.abs(toMaxZ)) {
            nearestLineZ = boundsMinZ;
            lineDistanceZ = toMinZ;
        } else {
            nearestLineZ = boundsMaxZ;
            lineDistanceZ = toMaxZ;
        }
        int result = -1;
        if (x >= courtLinesX[boundsMinX] && x <= courtLinesX[boundsMaxX] && z >= courtLinesZ[boundsMinZ]
                && z <= courtLinesZ[boundsMaxZ]) {
            result = 0;
        } else if ((x < courtLinesX[boundsMinX] || x > courtLinesX[boundsMaxX]) && z >= courtLinesZ[boundsMinZ] - 1000
                && z <= courtLinesZ[boundsMaxZ] + 1000) {
            result = 1;
        }
        return result;
    }

    /**
     * Only 6-game sets have a tiebreak, and only at 6 games all.
     */
    static boolean isTiebreak() {
        if (gamesPerSet == 6 && setGames[setIndex][0] == 6 && setGames[setIndex][1] == 6) {
            return true;
        }
        return false;
    }

    /**
     * Adds points to one side until it has at least 4 and leads by 2, so the real point that
     * follows wins the game. For example, 2-3 becomes 3-3, 4-3 and then 5-3.
     */
    private static void forceGameWin(boolean toPlayer) {
        int side = toPlayer ? 0 : 1;
        while (gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + side]
                - gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + (1 - side)] <= 1
                || gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + side] <= 3) {
            gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + side]++;
        }
    }

    /**
     * Raises one side's sets until it leads, then ends the match.
     */
    private static void forceMatchWin(boolean toPlayer) {
        int side = toPlayer ? 0 : 1;
        while (setsWon[side] <= setsWon[1 - side]) {
            setsWon[side]++;
        }
        matchOver = true;
        commentText = null;
    }

    /**
     * Scores one point for the player's team (true) or the other team; the tutorial scores
     * nothing. Cheats 1 to 4 can override the winner first. It then updates the streak, crowd
     * reaction, serve stats and commentary and adds the point. A won game advances the games, set
     * or match; otherwise only the serve state is reset. The reaction codes chosen here are played
     * by endPoint.
     */
    private static void awardPoint(boolean toPlayer) {
        if (tutorialStep != -1) {
            return;
        }
        if (MainCanvas.isCheatSet(3)) {
            toPlayer = true;
            forceGameWin(true);
            MainCanvas.clearCheat(3);
        }
        if (MainCanvas.isCheatSet(4)) {
            toPlayer = false;
            forceGameWin(false);
            MainCanvas.clearCheat(4);
        }
        if (MainCanvas.isCheatSet(1)) {
            forceMatchWin(true);
            toPlayer = true;
            MainCanvas.clearCheat(1);
        }
        if (MainCanvas.isCheatSet(2)) {
            forceMatchWin(false);
            toPlayer = false;
            MainCanvas.clearCheat(2);
        }
        // Continuing a streak pushes the count further from 0, while a change of winner restarts
        // it at -1 or 1.
        if (toPlayer) {
            crowdReaction = 1;
            if (pointStreak > 0) {
                pointStreak = -1;
            } else {
                pointStreak--;
            }
        } else {
            crowdReaction = -1;
            if (pointStreak < 0) {
                pointStreak = 1;
            } else {
                pointStreak++;
            }
        }
        MainCanvas.playSound(-1, false);
        scoreDisplay = -2;
        // 1 when the point goes to the serving team.
        int serverWon = toPlayer && player.nearSide == server.nearSide || !toPlayer && player.nearSide != server.nearSide ? 1 : 0;
        // Serve stats count points in which the serve was returned or the server won.
        if (rallyShots > 1 || serverWon != 0) {
            if (serveAttempt == 0) {
                stats[1][serverTeamIndex()]++;
                if (serverWon != 0) {
                    stats[3][serverTeamIndex()]++;
                }
            } else {
                stats[5][serverTeamIndex()]++;
                if (serverWon != 0) {
                    stats[7][serverTeamIndex()]++;
                }
            }
        }
        // Commentary for a second-bounce winner by the player; in doubles the player must have
        // been their team's last hitter. Serve style 1 gets comment 30. Otherwise the comment
        // depends on whether the receiver who should have played it stood deep (z beyond 24700 on
        // the near half, below 11900 on the far) and whether the ball speed reached 20000.
        if (toPlayer && (pointEndFlags & 0x10) != 0 && (doubles && lastPlayerTeamHitter == player || !doubles)) {
            if (player.serveStyle == 1) {
                setComment(MainCanvas.text(2, 30));
                crowdReaction = 2;
            } else {
                Player target = opponent;
                if (doubles && opponent.chasing) {
                    target = opponentPartner;
                }
                int comment = -1;
                if (target.nearSide && ((Body) target).z > 24700 || !target.nearSide && ((Body) target).z < 11900) {
                    if (ball.speed >= 20000) {
                        comment = 28;
                        crowdReaction = 2;
                    } else {
                        comment = 29;
                    }
                } else if (ball.speed >= 20000) {
                    comment = 27;
                }
                if (comment >= 0) {
                    setComment(MainCanvas.text(2, comment));
                }
            }
        }
        int side = 0;
        if (!toPlayer) {
            side = 1;
        }
        int winnerReaction = 1;
        int loserReaction = 0;
        // Points for the current game are stored at setIndex * 26 + gameIndex * 2 + side.
        int index = (setIndex << 1) * 13 + (gameIndex << 1) + side;
        byte newScore = (byte) (gamePoints[index] + 1);
        gamePoints[index] = newScore;
        int margin = newScore - gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + (1 - side)];
        boolean tiebreak;
        // A game is won at 4 or more points (7 or more in a tiebreak) with a margin of 2. For
        // example, 4-2 wins, 4-3 does not, and 7-5 wins a tiebreak.
        if ((!(tiebreak = isTiebreak()) && newScore >= 4 || tiebreak && newScore >= 7) && margin >= 2) {
            int winnerText = 11;
            // winnerText is 12 when the player's team leads after this point and 11 otherwise, the
            // same ids drawPlayerCard uses for the two teams.
            if (gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)] > gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1]) {
                winnerText = 12;
            }
            int message = 15;
            if (setWonBy(side)) {
                setGames[setIndex][side]++;
                // (bestOfSets + 1) / 2 - setsWon == 1 means this set is the last one the side
                // needs. In best of three, that is a side already holding one set.
                if ((bestOfSets + 1) / 2 - setsWon[side] == 1) {
                    setsWon[side]++;
                    winnerReaction = 2;
                    matchOver = true;
                    commentText = null;
                    message = 17;
                } else {
                    setsWon[side]++;
                    // nextGame runs before setIndex moves on, so its server switch sees the
                    // finished set's game count; gameIndex is then reset to 0.
                    nextGame();
                    setIndex++;
                    gameIndex = 0;
                    updateModeFlag(true);
                    message = 16;
                }
            } else {
                setGames[setIndex][side]++;
                // Ends change after the 1st, 3rd, 5th and later odd-numbered games of a set.
                // gameIndex still holds the finished game here, so gameIndex + 1 is odd.
                if (((gameIndex + 1 & 1) != 0 || tiebreak) && tutorialStep == -1) {
                    changeEnds = true;
                }
                nextGame();
            }
            scoreDisplay = 1;
            gameMessage = new StringBuffer().append(MainCanvas.text(0, message)).append(" ")
                    .append(MainCanvas.text(0, winnerText)).toString();
            lastGameMessage = message;
        } else {
            resetServe();
        }
        // Long rallies upgrade the winner's reaction to 2. Long rallies or a streak above 2 give
        // the loser reaction 3.
        if (rallyShots > 5) {
            winnerReaction = 2;
        }
        if (rallyShots > 5 || Math.abs(pointStreak) > 2) {
            loserReaction = 3;
        }
        if (toPlayer) {
            playerReaction = winnerReaction;
            opponentReaction = loserReaction;
        } else {
            playerReaction = loserReaction;
            opponentReaction = winnerReaction;
        }
        if (MainCanvas.isCheatSet(3)) {
            forceGameWin(true);
            MainCanvas.clearCheat(3);
        }
        if (MainCanvas.isCheatSet(4)) {
            forceGameWin(false);
            MainCanvas.clearCheat(4);
        }
    }

    /**
     * Starts both ball boys running toward each other (vx +3500 from the left, -3500 from the
     * right) with their fetch animations. Skipped in the tutorial.
     */
    private static void sendBallBoys() {
        if (tutorialStep == -1) {
            officialAnims[3].play(officialsSprite, 8, 2);
            ballBoyRight.vx = -3500;
            officialAnims[2].play(officialsSprite, 7, 2);
            ballBoyLeft.vx = 3500;
        }
    }

    /**
     * Softens a reaction for a team-mate: 1 or 2 become 1, anything else 0.
     */
    private static int teammateReaction(int reaction) {
        if (reaction != 2 && reaction != 1) {
            return 0;
        }
        return 1;
    }

    /**
     * Closes the point. The winner comes from pointEndFlags in a fixed priority: 8, 0x10, 4 and
     * 0x20, then serve faults while rallyShots is at most 1, then 1, 2 or 4. It then starts
     * reaction animations, umpire cues, ball boys and the skip soft key. It relies on rallyShots,
     * ballToNearSide and serveAttempt still holding the values of the point just played.
     */
    private static void endPoint() {
        clearMarker();
        ball.speedClass = 0;
        pointEndFrame = frameCount;
        playerReaction = 0;
        opponentReaction = 0;
        if ((pointEndFlags & 8) != 0) {
            // An illegal return gives the serving team the point under call 17.
            callMessage = 17;
            awardPoint(player.nearSide == server.nearSide);
        } else if ((pointEndFlags & 0x10) != 0) {
            int aceByPlayer = 0;
            // A second bounce on the serve alone is counted in row 2 or 6, and the code notes
            // whether the player served it, for comment 26.
            if (rallyShots == 1) {
                aceByPlayer = server == player ? 1 : 0;
                stats[serveAttempt == 0 ? 2 : 6][serverTeamIndex()]++;
            }
            awardPoint(ballToNearSide != player.nearSide);
            if (aceByPlayer != 0) {
                setComment(MainCanvas.text(2, 26));
                crowdReaction = 2;
            }
        } else if ((pointEndFlags & 4) != 0) {
            awardPoint(ballToNearSide == player.nearSide);
        } else if ((pointEndFlags & 0x20) != 0) {
            awardPoint(ballToNearSide != player.nearSide);
        } else if (rallyShots <= 1) {
            if (serveAttempt++ == 0) {
                callMessage = 17;
            } else {
                stats[8][serverTeamIndex()]++;
                callMessage = 18;
                awardPoint(player.nearSide != server.nearSide);
                crowdReaction = 0;
            }
        } else if ((pointEndFlags & 7) != 0) {
            // Net, outside and own-half landings give the point to the team the ball was heading
            // for, since the last hitter erred; an outside call also shows call 16.
            awardPoint(ballToNearSide == player.nearSide);
            if ((pointEndFlags & 2) != 0) {
                callMessage = 16;
            }
        }
        // In doubles, the player's team reacts through its last hitter when the reaction is 2, or
        // through a randomly chosen member otherwise.
        Player playerSide = player;
        if (doubles) {
            if (lastPlayerTeamHitter != null && playerReaction == 2) {
                playerSide = lastPlayerTeamHitter;
            } else if (MainCanvas.random(0, 100) < 50) {
                playerSide = partner;
            }
        }
        // Winning a singles match gives reaction 19 in a final match and 2 otherwise.
        if (matchOver && setsWon[0] > setsWon[1] && !doubles) {
            if (MainCanvas.isFinalMatch()) {
                playerReaction = 19;
            } else {
                playerReaction = 2;
            }
        }
        Player opponentSide = opponent;
        if (doubles) {
            if (opponentSide != null && opponentReaction == 2) {
                opponentSide = lastOpponentTeamHitter;
            } else if (MainCanvas.random(0, 100) < 50) {
                opponentSide = opponentPartner;
            }
        }
        // Tutorial points get no reactions (-1). In step 49, an opponent serve after a multiple of
        // 4 tutorial points restarts the step's timer so the step is shown again.
        if (tutorialStep != -1) {
            tutorialHint = 0;
            switch (tutorialStep) {
                case 49:
                    if (server == opponent && tutorialPoints % 4 == 0) {
                        tutorialStepFrame = frameCount;
                        tutorialStep = 49;
                    }
                    break;
                default:
                    break;
            }
            playerReaction = -1;
            opponentReaction = -1;
        }
        playerSide.react(playerReaction, 0);
        opponentSide.react(opponentReaction, 0);
        if (doubles) {
            int mateReaction = playerReaction;
            // A team-mate copies a 2 or 3 reaction when random(0, 99) is below 33, roughly one
            // time in three; otherwise teammateReaction softens it.
            if (playerReaction != 2 && playerReaction != 3 || MainCanvas.random(0, 99) >= 33) {
                mateReaction = teammateReaction(playerReaction);
            }
            partnerOf(playerSide).react(mateReaction, 4);
            int opponentMateReaction = opponentReaction;
            if (playerReaction != 2 && playerReaction != 3 || MainCanvas.random(0, 99) >= 33) {
                opponentMateReaction = teammateReaction(opponentReaction);
            }
            partnerOf(opponentSide).react(opponentMateReaction, 4);
        }
        resetHudAnims();
        int leftJudgeAnim = -1;
        int rightJudgeAnim = -1;
        // The umpires get animation 1 when changeoverCountdown is at 0 and the other team serves.
        if (changeoverCountdown == 0 && server.nearSide == opponent.nearSide) {
            leftJudgeAnim = 1;
            rightJudgeAnim = 1;
        }
        if (leftJudgeAnim != -1) {
            officialAnims[0].play(officialsSprite, leftJudgeAnim, -2);
        }
        if (rightJudgeAnim != -1) {
            officialAnims[1].play(officialsSprite, rightJudgeAnim, -2);
        }
        if ((pointEndFlags & 1) != 0) {
            sendBallBoys();
        }
        showSkipKey();
    }

    /**
     * Draws the net at court-image point (134, 115) shifted by the camera. It plays the shake
     * animation while one runs and clears it when draw returns -1; otherwise it draws static frame
     * 1.
     */
    static void drawNetEffect() {
        scratch[0] = 134;
        scratch[1] = 115;
        toView(scratch);
        if (netAnim != null && netAnim.sprite != null) {
            if (netAnim.draw(scratch[0], scratch[1]) == -1) {
                netAnim.play((Sprite) null, 0, 0);
                return;
            }
        } else {
            netSprite.drawFrame(MainCanvas.graphics, 1, scratch[0], scratch[1], 0);
        }
    }

    /**
     * Draws the ball at most once per frame, at the first call where its z is below the given
     * depth. tick calls it between layers of increasing depth, so the ball lands at the right
     * place in the painter order.
     */
    private static void drawBallIfBehind(int ballZ, int depth) {
        if (ballVisible && ballZ < depth) {
            ballVisible = false;
            ball.drawFlight();
        }
    }

    /**
     * Draws one player, drawing the ball first where it should appear behind them. Animations
     * 4..7, or a forced draw, may place the player at fixed image points tied to an official's
     * animation. Returns true when that path was taken, which drawTeam uses to decide whether the
     * team-mate's draw is forced. Nothing is drawn while paused unless drawWhilePaused is set.
     */
    private static boolean drawPlayer(Player shown, boolean force) {
        if (!MainCanvas.drawWhilePaused && MainCanvas.paused) {
            return false;
        }
        int ballZ = ball.z;
        int anim = shown.anim.animation;
        boolean handled = false;
        if (anim >= 4 && anim <= 7 || force) {
            if (shown.nearSide) {
                int judgeAnim;
                // When officialAnims[4] plays animation 2, the near player is drawn at image point
                // x 151 (animation 6) or 212, y 304. Animations 3 and 4 leave the normal draw in
                // place.
                if ((judgeAnim = officialAnims[4].animation) != 4 && judgeAnim != 3) {
                    if (judgeAnim == 2) {
                        scratch[0] = (shown.anim.animation == 6 ? 151 : 212) - cameraX;
                        scratch[1] = 304 - cameraY;
                        drawBallIfBehind(ballZ, 30685);
                        shown.drawAt(scratch[0], scratch[1]);
                    } else {
                        drawBallIfBehind(ballZ, ((Body) shown).z);
                        // During the change-of-ends walk (breakPhase 5, or 2 while ends change),
                        // players are drawn at their standPos image point instead of their
                        // projected position.
                        if (breakPhase != 5 && (breakPhase != 2 || !changeEnds)) {
                            shown.draw();
                        } else {
                            shown.drawAt(shown.standPos[0] - cameraX, shown.standPos[1] - cameraY);
                        }
                    }
                } else {
                    shown.draw();
                }
            } else {
                // For the far half, each of the two far officials (x 52 and 218) may claim the
                // player with animation 2; otherwise the second pass draws the player normally
                // unless already drawn.
                int drawn = 0;
                for (int judge = 0; judge < 2; judge++) {
                    scratch[0] = (judge == 0 ? 52 : 218) - cameraX;
                    scratch[1] = 52 - cameraY;
                    int judgeAnim;
                    if ((judgeAnim = officialAnims[judge].animation) != 4 && judgeAnim != 3) {
                        if (judgeAnim == 2) {
                            drawBallIfBehind(ballZ, 5915);
                            shown.drawAt(scratch[0], scratch[1]);
                            drawn = 1;
                        } else if (judge == 1 && drawn == 0) {
                            drawBallIfBehind(ballZ, ((Body) shown).z);
                            if (breakPhase != 5 && (breakPhase != 2 || !changeEnds)) {
                                shown.draw();
                            } else {
                                shown.drawAt(shown.standPos[0] - cameraX, shown.standPos[1] - cameraY);
                            }
                        }
                    } else {
                        shown.draw();
                        drawn = 1;
                        scratch[0] = shown.screen[0];
                        scratch[1] = shown.screen[1];
                    }
                }
            }
            handled = true;
        } else {
            drawBallIfBehind(ballZ, ((Body) shown).z);
            if (breakPhase != 5 && (breakPhase != 2 || !changeEnds)) {
                shown.draw();
            } else {
                shown.drawAt(shown.standPos[0] - cameraX, shown.standPos[1] - cameraY);
            }
        }
        // While the server is in action 1, an icon floats above each drawn player: 37 pixels up
        // for the player and far-side others, 49 for near-side others. Frame 1 marks the player
        // and frame 0 everyone else.
        if (state == 2 && server.action == 1) {
            int offset = 37 + (shown == player ? 0 : 12);
            if (shown != player && !shown.nearSide) {
                offset = 37;
            }
            MainCanvas.iconSheet.drawFrame(MainCanvas.graphics, 0 + (shown != player ? 0 : 1), shown.screen[0],
                    shown.screen[1] - offset, 0);
        }
        // While cardTimer is positive, a flag is drawn beside each player: to the left by its
        // width plus 10, to the right by 20 when the player's screen x is below 88, and 10 right
        // and 10 lower on the far side.
        if (tutorialStep == -1 && state == 2 && cardTimer > 0) {
            int screenX = shown.screen[0];
            int screenY = shown.screen[1];
            int flag = shown.flagFrame();
            int offsetX = -MainCanvas.flagSprite.frameWidth(flag) - 10;
            int offsetY = -35;
            if (screenX < 88) {
                offsetX = 20;
            }
            if (!shown.nearSide) {
                offsetY += 10;
                offsetX = 10;
            }
            MainCanvas.flagSprite.drawFrame(MainCanvas.graphics, flag, screenX + offsetX, screenY + offsetY, 0);
        }
        return handled;
    }

    /**
     * Draws the players of one half. Nothing is drawn while ends change before a serve, during
     * tutorial step 43, or on the results screens. In doubles, the member with smaller z is drawn
     * first and the second draw is forced when the first took the normal path. Exceptions are
     * swallowed so a failed draw does not stop the frame.
     */
    private static void drawTeam(boolean nearSide) {
        try {
            if (state == 2 && changeEnds || state == 11 && tutorialStep == 43 || state == 7 || state == 8) {
                return;
            }
            Player front;
            if ((front = player).nearSide != nearSide) {
                front = opponent;
            }
            if (doubles) {
                Player mate = partnerOf(front);
                if (((Body) front).z < ((Body) mate).z) {
                    drawPlayer(mate, !drawPlayer(front, false));
                    return;
                }
                drawPlayer(front, !drawPlayer(mate, false));
                return;
            }
            drawPlayer(front, true);
        } catch (Exception e) {
        }
    }

    /**
     * Paints a 196x73 info card into card, creating it when null. It draws a team-coloured
     * background, the player's flag, a label column and the character's height, weight, ranking
     * and country from MainCanvas tables, right-aligned at x 196, with separator lines every 10
     * pixels.
     */
    private static Image drawPlayerCard(Player shown, Image card) {
        Image image = card;
        if (card == null) {
            image = MainCanvas.createImage(196, 73);
        }
        Graphics graphics = image.getGraphics();
        int background = 1613039;
        if (shown != player && shown != partner) {
            background = 12058624;
        }
        MainCanvas.fillRectAlpha(graphics, background, 0, 0, 196, 73, 100);
        Sprite flags = MainCanvas.flagSprite;
        MainCanvas.fillRectAlpha(graphics, 10003877, 1, 1, 30, 34, 100);
        MainCanvas.fillRectAlpha(graphics, 10003877, 32, 1, 164, 71, 100);
        flags.drawFrame(graphics, shown.flagFrame(), 14, 19, 0);
        MainCanvas.smallFont.selectPalette(0);
        MainCanvas.smallFont.drawString(graphics, MainCanvas.text(0, shown == player ? 12 : 11), 16, 41, 17);
        MainCanvas.smallFont.drawString(graphics, MainCanvas.text(2, 38), 33, 4, 0);
        // A career player using the custom character shows the custom flag. The custom character
        // id is 20 or 10, depending on settings[0], as createPlayer sets it.
        flags.drawFrame(graphics, (MainCanvas.careerMode && shown.characterId == (MainCanvas.settings[0] >= 2 ? 20 : 10)
                ? MainCanvas.customFlag : MainCanvas.playerFlags[shown.characterId]) + 22, 114, 3, 0);
        MainCanvas.smallFont.drawString(graphics, MainCanvas.text(2, 39), 33, 14, 0);
        MainCanvas.smallFont.drawString(graphics, MainCanvas.text(2, 40), 33, 24, 0);
        MainCanvas.smallFont.drawString(graphics, MainCanvas.text(2, 41), 33, 34, 0);
        MainCanvas.smallFont.selectPalette(1);
        MainCanvas.smallFont.drawString(graphics, new StringBuffer().append(MainCanvas.playerHeights[shown.characterId])
                .append(MainCanvas.text(0, 28)).toString(), 196, 14, 8);
        MainCanvas.smallFont.drawString(graphics, new StringBuffer().append(MainCanvas.playerWeights[shown.characterId])
                .append(MainCanvas.text(0, 29)).toString(), 196, 24, 8);
        MainCanvas.smallFont.drawString(graphics, String.valueOf(MainCanvas.playerRankings[shown.characterId]), 196, 34, 8);
        MainCanvas.smallFont.drawString(graphics, MainCanvas.playerCountries[shown.characterId], 33, 44, 0);
        MainCanvas.smallFont.selectPalette(0);
        graphics.setColor(6052956);
        for (int row = 0; row < 4; row++) {
            graphics.drawLine(32, (row + 1) * 10, 195, (row + 1) * 10);
        }
        return image;
    }

    /**
     * Draws nine numbered discs for serve targets on the far half: columns at x 6345, 9087 and
     * 11829 and rows at z 7635, 11901 and 16167. Cells are numbered row * 3 + column + 1, so the
     * top-left is 1 and the bottom-right 9. The selected cell takes highlightColor, blinking on 2
     * of every 4 frames when blink is set.
     */
    private static void drawServeGrid(int selected, boolean blink, int highlightColor) {
        int x = 6345;
        for (int column = 0; column < 3; column++) {
            int z = 7635;
            for (int row = 0; row < 3; row++) {
                int cell = row * 3 + column + 1;
                int color = 16755989;
                if (blink && selected == cell && frameCount % 4 <= 1) {
                    color = highlightColor;
                } else if (!blink && selected == cell) {
                    color = highlightColor;
                }
                projectToView(MainCanvas.tmpPoint, x, 0, z);
                MainCanvas.graphics.setColor(color);
                MainCanvas.graphics.fillArc(MainCanvas.tmpPoint[0] - 12, MainCanvas.tmpPoint[1] - 12, 24, 24, 0, 360);
                MainCanvas.smallFont.drawString(MainCanvas.graphics, String.valueOf(row * 3 + column + 1),
                        MainCanvas.tmpPoint[0], MainCanvas.tmpPoint[1], 3);
                z += 4266;
            }
            x += 2742;
        }
    }

    /**
     * Writes a speed as three digits into a 19x9 box on the court image itself, so it stays until
     * redrawn. The long condition is false only on court type 0 or 3, tournament 3 or 4, in career
     * mode or gameMode 6; that alternate art moves the box to (61, 21).
     */
    private static void drawSpeed(int speed) {
        Graphics graphics;
        (graphics = courtImage.getGraphics()).setColor(3226681);
        String value = MainCanvas.formatNumber(speed, 3);
        int x;
        int y;
        if (courtType != 3 && courtType != 0 || MainCanvas.tournamentId != 3 && MainCanvas.tournamentId != 4
                || !MainCanvas.careerMode && MainCanvas.gameMode != 6) {
            if (courtEnd != 2) {
                x = 60;
                y = 16;
            } else {
                x = 61;
                y = 16;
            }
        } else {
            x = 61;
            y = 21;
        }
        graphics.fillRect(x, y, 19, 9);
        MainCanvas.digitFont.drawString(graphics, value, x + 9, y + 5 - 1, 3);
    }

    /**
     * Writes the match clock onto the court image, with each tick counting 10 seconds. For
     * example, 400 ticks make 4000 seconds, giving hours 01 and minutes 4000 / 60 % 60 = 06. Two
     * single pixels at x 199 form the separator.
     */
    private static void drawClock(int ticks) {
        Graphics graphics = courtImage.getGraphics();
        int seconds;
        int minutes = (seconds = ticks * 10) / 60 % 60;
        int hours = seconds / 3600;
        String minuteText = MainCanvas.formatNumber(minutes, 2);
        String hourText = MainCanvas.formatNumber(hours, 2);
        int y;
        if (courtType != 3 && courtType != 0 || MainCanvas.tournamentId != 3 && MainCanvas.tournamentId != 4
                || !MainCanvas.careerMode && MainCanvas.gameMode != 6) {
            y = 20;
        } else {
            y = 32;
        }
        graphics.fillRect(191, y, 19, 7);
        MainCanvas.digitFont.drawString(graphics, hourText, 198, y + 5 - 1, 10);
        MainCanvas.digitFont.drawString(graphics, minuteText, 201, y + 5 - 1, 6);
        graphics.setColor(16221720);
        graphics.drawRect(199, y + 5 - 3, 0, 0);
        graphics.drawRect(199, y + 5, 0, 0);
    }

    private static void drawMarker() {
        // markerZ holds the marker's image y here; once the ball's image y passes it, the marker
        // is cleared, except in the tutorial.
        if (markerX != 0) {
            if (ball.screen[1] + cameraY > markerZ && tutorialStep == -1) {
                clearMarker();
                return;
            }
            markerAnim.draw(markerX - cameraX, markerZ - cameraY);
        }
    }

    private static void clearMarker() {
        markerX = 0;
        markerZ = 0;
    }

    /**
     * Converts the marker from world units to court-image pixels in place and starts its icon
     * animation. After this call, markerX and markerZ no longer hold world coordinates.
     */
    private static void projectMarker() {
        if (markerX != 0) {
            project(scratch, markerX, 0, markerZ);
            toScreen(scratch);
            markerX = scratch[0];
            markerZ = scratch[1];
            markerAnim.play(iconSprite, 47, 0);
        }
    }

    /**
     * True when any player's animation has finished, or when every player is in animation 0. If
     * neither holds and a skip was requested, it makes all animations end and reports idle, which
     * also clears pointEndFrame and the skip request.
     */
    private static boolean animationsIdle() {
        boolean idle = false;
        int busy = 0;
        for (int index = 0; index < playerCount; index++) {
            if (players[index].anim.finished) {
                idle = true;
                break;
            }
            int anim;
            if ((anim = players[index].anim.animation) != 0 && anim != 0) {
                busy = 1;
            }
        }
        if (!idle && !(idle = busy == 0) && skipRequested) {
            for (int index = 0; index < playerCount; index++) {
                players[index].anim.setRepeat(-1, false);
            }
            MainCanvas.releaseKeys();
            idle = true;
            pointEndFrame = 0;
            skipRequested = false;
        }
        return idle;
    }

    private static void stopPlayers() {
        for (int i = 0; i < playerCount; i++) {
            players[i].playAnimation(0, 0);
        }
    }

    /**
     * An interlude is shown only without big reactions (2 or 3), once the game has at least one
     * point, and not after a challenge.
     */
    private static boolean canShowInterlude() {
        boolean show = playerReaction != 2 && playerReaction != 3 && opponentReaction != 2 && opponentReaction != 3;
        byte ownPoints = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)];
        byte otherPoints = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1];
        if (ownPoints == 0 && otherPoints == 0) {
            show = false;
        }
        if (challengeDone) {
            show = false;
        }
        return show;
    }

    private static void showPauseKey() {
        // Outside the tutorial the left soft key is hidden (-1); in the tutorial it shows 27, the
        // id tick uses to leave the tutorial.
        leftSoftKey = tutorialStep == -1 ? -1 : 27;
        rightSoftKey = 31;
    }

    private static void showSkipKey() {
        // Left soft key 8 is the id tick checks to detect a skip request.
        leftSoftKey = tutorialStep == -1 ? 8 : 27;
        rightSoftKey = -1;
    }

    private static void resetPlayerAnims() {
        for (int i = 0; i < playerCount; i++) {
            players[i].resetAnim();
        }
    }

    /**
     * Plays a walk to positions between points when changeoverCountdown is 0 (serve animation 6 or
     * 7 by side, with an umpire animation) or on court type 0 (animation 8). The receiver plays 9
     * or 10 at random. With neither condition it goes straight to preparePoint. breakPhase 4 makes
     * tick wait for the walk before preparing the point.
     */
    private static void startInterlude() {
        int serverAnim = -1;
        int receiverAnim = -1;
        int judgeAnim = -1;
        int judgeIndex = -1;
        Player receiver = receiverOf(server);
        if (changeoverCountdown == 0) {
            serverAnim = 6;
            // Animation 7 is chosen for a near server on the deuce side or a far server on the
            // other side.
            if (server.nearSide && server.deuceSide || !server.nearSide && !server.deuceSide) {
                serverAnim = 7;
            }
            changeoverCountdown = 2;
            judgeAnim = 2;
            if (!server.nearSide) {
                judgeIndex = 1;
                if (server.deuceSide) {
                    judgeIndex = 0;
                }
            } else {
                judgeIndex = 4;
            }
        } else if (courtType == 0) {
            serverAnim = 8;
        }
        if (serverAnim == -1) {
            MainCanvas.playJingle(12, false);
            preparePoint();
            return;
        }
        server.walkToServe(server.deuceSide, 0);
        receiver.walkToReceive(server.deuceSide, 0);
        if (doubles) {
            partnerOf(server).takeServePosition(server.deuceSide, 1);
            partnerOf(receiver).takeReceivePosition(server.deuceSide, 1);
        }
        resetCamera();
        if (serverAnim == -1) {
            serverAnim = 0;
        } else {
            receiverAnim = MainCanvas.random(0, 1) == 0 ? 9 : 10;
        }
        server.playAnimation(serverAnim, 0);
        receiver.playAnimation(receiverAnim, 0);
        if (judgeAnim != -1) {
            officialAnims[judgeIndex].play(officialsSprite, judgeAnim, -2);
        }
        breakPhase = 4;
    }

    /**
     * Creates a player, registers it in the body list and the players array, and applies its
     * stats. players holds 4 entries, so at most four players can be created per match. The custom
     * flag is set when custom players are enabled and the character is the custom one (20 or 10,
     * depending on settings[0]).
     */
    private static Player createPlayer(GameEngine engine, boolean human, boolean nearSide, int index, int character,
                                       int skill, int style) {
        Player created;
        (created = new Player(engine, human, nearSide, index)).look = Player.looks[character];
        created.characterId = character;
        created.skill = skill;
        created.style = style;
        created.scale = 90;
        MainCanvas.addBody(bodies, created);
        players[playerCount++] = created;
        applyPlayerStats(created, -1);
        if (MainCanvas.customPlayerEnabled && character == (MainCanvas.settings[0] >= 2 ? 20 : 10)) {
            created.custom = true;
        }
        return created;
    }

    /**
     * A character of -1 means the target's own character, at the difficulty level in settings[1].
     * A human player other than the partner gets stats and skills built by playerAttributes;
     * everyone else takes the base stats row for the character.
     */
    private static void applyPlayerStats(Player target, int character) {
        int level = 0;
        if (character == -1) {
            character = target.characterId;
            level = MainCanvas.settings[1];
        }
        if (target.controller == 1 && target != partner) {
            target.setStats(playerAttributes(character, level, true));
            target.setSkills(playerAttributes(character, level, false));
            return;
        }
        target.setStats(MainCanvas.baseStats[character]);
    }

    /**
     * Loads palettes for the character sheets of one team: its first character into palette 0, and
     * in doubles its second character into palette 1.
     */
    private static void tintSprites(Sprite[] sprites) {
        int character = MainCanvas.playerCharacter;
        int partnerCharacter = MainCanvas.partnerCharacter;
        if (sprites == opponentSprites) {
            character = MainCanvas.opponentCharacter;
            partnerCharacter = MainCanvas.opponentPartnerCharacter;
        }
        for (int i = 0; i < 3; i++) {
            sprites[i].loadPalette(MainCanvas.paletteFor(character), 0, null);
            if (doubles) {
                sprites[i].setPaletteCount(2);
                sprites[i].loadPalette(MainCanvas.paletteFor(partnerCharacter), 1, null);
            }
        }
    }

    /**
     * Performs one loading step per call and returns progress as a percentage, or -1 when loading
     * is complete. Steps 1 to 18 allocate state, load sheets, build the court, create the ball and
     * players; each step is followed by a garbage collection and a 150 ms sleep. After step 18,
     * either setupMatch starts a match or the tutorial begins at step 43 or 44.
     */
    public static int loadStep() {
        switch (MainCanvas.loadStep) {
            case 1:
                {
                    MainCanvas.beginLoading();
                    if (courtImage == null) {
                        // The court image is 270x249, the size the camera limits in updateCamera
                        // assume.
                        courtImage = Image.createImage(270, 249);
                    }
                    allocate();
                    players = new Player[4];
                    pendingSounds = new int[]{-1, -1, -1};
                    pendingSoundIndex = 0;
                    stats = new int[10][2];
                    MainCanvas.matchesPlayed++;
                    MainCanvas.setFlag(true, 2);
                    // 78 bytes hold 3 sets × 13 games × 2 teams of points.
                    gamePoints = new byte[78];
                    setGames = new byte[3][2];
                    setsWon = new byte[2];
                    opponentSprites = new Sprite[3];
                    ballBoyLeft = new Body(MainCanvas.engine, 8);
                    ballBoyRight = new Body(MainCanvas.engine, 8);
                    placeBallBoys();
                    MainCanvas.addBody(bodies, ballBoyLeft);
                    MainCanvas.addBody(bodies, ballBoyRight);
                    resetMatchRules();
                    MainCanvas.openResource("/st", false);
                    MainCanvas.registerEntries(2, MainCanvas.readEntry(6, false, null), MainCanvas.readEntry(7, false, null));
                    MainCanvas.finishResources();
                    // The label pairs are built only on the first load, because the array then
                    // stays in MainCanvas.
                    if (MainCanvas.labelPairs == null) {
                        (MainCanvas.labelPairs = new String[5][2])[0][0] = MainCanvas.text(2, 87);
                        MainCanvas.labelPairs[0][1] = MainCanvas.text(2, 87);
                        MainCanvas.labelPairs[1][0] = MainCanvas.text(2, 88);
                        MainCanvas.labelPairs[1][1] = MainCanvas.text(2, 88);
                        MainCanvas.labelPairs[2][0] = MainCanvas.text(2, 89);
                        MainCanvas.labelPairs[2][1] = MainCanvas.text(2, 89);
                        MainCanvas.labelPairs[3][0] = MainCanvas.text(2, 90);
                        MainCanvas.labelPairs[3][1] = MainCanvas.text(2, 90);
                        MainCanvas.labelPairs[4][0] = MainCanvas.text(2, 91);
                        MainCanvas.labelPairs[4][1] = MainCanvas.text(2, 91);
                    }
                    break;
                }
            case 2:
                (portraitSprite = MainCanvas.loadSprite("/s9", false, 0, true)).setPaletteCount(2);
                portraitSprite.loadPalette(MainCanvas.paletteFor(MainCanvas.playerCharacter), 0, null);
                portraitSprite.loadPalette(MainCanvas.paletteFor(MainCanvas.opponentCharacter), 1, null);
                if (doubles) {
                    portraitSprite.setPaletteCount(4);
                    portraitSprite.loadPalette(MainCanvas.paletteFor(MainCanvas.partnerCharacter), 2, null);
                    portraitSprite.loadPalette(MainCanvas.paletteFor(MainCanvas.opponentPartnerCharacter), 3, null);
                }
                break;
            case 3:
                {
                    officialsSprite = MainCanvas.loadSpriteLayered("/s0", false, 3, false, 4);
                    int palette;
                    // Palette 3 serves the special venue art and court type 3; other courts use
                    // the court type as palette.
                    if ((MainCanvas.tournamentId != 3 && MainCanvas.tournamentId != 4
                            || !MainCanvas.careerMode && MainCanvas.gameMode != 6) && courtType != 3) {
                        palette = courtType;
                    } else {
                        palette = 3;
                    }
                    officialsSprite.selectPalette(palette);
                    officialAnims = new Animation[5];
                    for (int i = 0; i < officialAnims.length; i++) {
                        officialAnims[i] = new Animation(officialsSprite, 0, -2);
                    }
                    break;
                }
            case 4:
                {
                    hudSprite = MainCanvas.loadSprite(null, false, 4, true);
                    int palette;
                    if ((MainCanvas.tournamentId != 3 && MainCanvas.tournamentId != 4
                            || !MainCanvas.careerMode && MainCanvas.gameMode != 6) && courtType != 3) {
                        palette = courtType;
                    } else {
                        palette = 3;
                    }
                    hudSprite.selectPalette(palette);
                    hudSprite.copyPalette(palette, 0, -1, -1);
                    hudSprite.copyPalette(3, 0, -1, -1);
                    hudSprite.applyPalettes();
                    hudAnims = new Animation[3];
                    for (int i = 0; i < hudAnims.length; i++) {
                        hudAnims[i] = new Animation(hudSprite, i + 18, -2);
                    }
                    scoreboardAnim = new Animation(hudSprite, 0, -2);
                    break;
                }
            case 5:
                // A fresh match builds end 1; a resumed one keeps its saved courtEnd.
                buildCourt(courtType, savedServer == null ? 1 : courtEnd);
                Sprite.trimCache(16384);
                break;
            case 6:
                playerSprites[1] = MainCanvas.loadSprite("/s2", false, MainCanvas.settings[0] >= 2 ? 1 : 0, true);
                break;
            case 7:
                playerSprites[0] = MainCanvas.loadSprite("/s10", false, MainCanvas.settings[0] >= 2 ? 1 : 0, true);
                break;
            case 8:
                opponentSprites[1] = MainCanvas.loadSprite("/s4", false, MainCanvas.settings[0] >= 2 ? 1 : 0, true);
                break;
            case 9:
                opponentSprites[0] = MainCanvas.loadSprite("/s3", false, MainCanvas.settings[0] >= 2 ? 1 : 0, true);
                break;
            case 10:
                playerSprites[2] = MainCanvas.loadSprite("/s5", false, MainCanvas.settings[0] >= 2 ? 1 : 0, true);
                break;
            case 11:
                opponentSprites[2] = MainCanvas.loadSprite("/s7", false, MainCanvas.settings[0] >= 2 ? 1 : 0, true);
                tintSprites(playerSprites);
                tintSprites(opponentSprites);
                MainCanvas.menuImage = null;
                MainCanvas.menuSprite = null;
                break;
            case 12:
                // A persisted mode flag left set is cleared once the match resources load.
                if (MainCanvas.gameMode == 7 && MainCanvas.isFlagSet(5) || MainCanvas.gameMode == 6 && MainCanvas.isFlagSet(7)) {
                    updateModeFlag(false);
                }
                break;
            case 13:
                effectsSprite = MainCanvas.loadSpriteFlagged("/s8", false, 0, false, true);
                player = createPlayer(MainCanvas.engine, true, true, 0, MainCanvas.playerCharacter, -1, -1);
                if (MainCanvas.careerMode) {
                    player.setStats(MainCanvas.careerStats());
                }
                // The opponent first gets stats for character 0; setupMatch applies its real stats
                // again with -1.
                applyPlayerStats(opponent = createPlayer(MainCanvas.engine, false, false, 0, MainCanvas.opponentCharacter,
                        MainCanvas.opponentSkill, MainCanvas.opponentStyle), 0);
                break;
            case 14:
                iconSprite = MainCanvas.loadSpriteFlagged(null, false, 1, false, false);
                break;
            case 15:
                (netSprite = MainCanvas.loadSpriteLayered(null, false, 2, false, 4)).selectPalette(courtType);
                netSprite.copyPalette(courtType, 0, -1, -1);
                netSprite.applyPalettes();
                netAnim = new Animation(null, 0, 0);
                if (MainCanvas.extraSheet == null) {
                    MainCanvas.extraSheet = MainCanvas.loadSpriteShared(null, false, 3, false, 0, false);
                }
                if (MainCanvas.iconSheet == null) {
                    MainCanvas.iconSheet = MainCanvas.loadSpriteShared(null, false, 4, true, 0, false);
                }
                MainCanvas.openResource("/s0", false);
                if (MainCanvas.crowdSprite == null) {
                    MainCanvas.crowdSprite = MainCanvas.loadSpriteLayered(null, false, 1, false, -1);
                }
                break;
            case 16:
                replaySprite = MainCanvas.loadSprite(null, false, 2, true);
                if (replayAnim == null) {
                    replayAnim = new Animation(MainCanvas.iconSheet, 0, 0);
                }
                break;
            case 17:
                switch (courtType == 3 ? 0 : courtType) {
                    case 0:
                        Player.nearLeftBanner = new Animation(iconSprite, 42, 0);
                        Player.nearRightBanner = new Animation(iconSprite, 43, 0);
                        Player.farRightBanner = new Animation(iconSprite, 43, 0);
                        Player.farLeftBanner = new Animation(iconSprite, 42, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                ball = new Body(MainCanvas.engine, 6);
                MainCanvas.finishLoading();
                break;
            default:
                MainCanvas.collectGarbage();
                break;
        }
        if (MainCanvas.loadStep < 34) {
            try {
                System.gc();
                Thread.sleep(150L);
            } catch (Exception e) {}
        }
        // The counter advances after every step, so step 18 leaves it at 19 and ends loading;
        // without setupAfterLoad the caller is left to continue.
        if (++MainCanvas.loadStep > 18 && !MainCanvas.setupAfterLoad) {
            return -1;
        }
        if (MainCanvas.loadStep > 18 && MainCanvas.setupAfterLoad) {
            MainCanvas.loadStrings(2, 69, 80);
            MainCanvas.loadStrings(2, 32, 36);
            // A match starts directly in gameMode 6 or 7 with their flags set, in other modes
            // except 4, 5 and 8, or once more than one match has been played; otherwise the
            // tutorial runs.
            if (MainCanvas.gameMode != 8
                    && (MainCanvas.matchesPlayed > 1 || MainCanvas.gameMode != 4 && MainCanvas.gameMode != 5
                    && (MainCanvas.gameMode != 7 || MainCanvas.isFlagSet(5)) && (MainCanvas.gameMode != 6 || MainCanvas.isFlagSet(7)))) {
                setupMatch();
            } else {
                doubles = false;
                startMatch(opponent);
                if (MainCanvas.gameMode == 8) {
                    // preparePoint resets the soft keys through showPauseKey, so step 44 is
                    // started again afterward to restore the tutorial keys and message.
                    startTutorialStep(44);
                    preparePoint();
                    startTutorialStep(44);
                } else {
                    startTutorialStep(43);
                }
                pauseAnimations();
                state = 11;
            }
            return -1;
        }
        // For example, after step 9 the counter is 10 and the progress is 10 * 100 / 18 = 55.
        return MainCanvas.loadStep * 100 / 18;
    }

    /**
     * Builds five attributes by adding the bonus row for the level to the character's base row,
     * then clamping each to 1..5. For example, base 4 plus bonus 2 gives 5.
     */
    private static byte[] playerAttributes(int character, int level, boolean primary) {
        byte[] values = new byte[5];
        byte[][] base;
        byte[][] bonuses;
        if (primary) {
            base = MainCanvas.baseStats;
            bonuses = MainCanvas.statBonuses;
        } else {
            base = MainCanvas.baseSkills;
            bonuses = MainCanvas.skillBonuses;
        }
        int bonusRow = level;
        for (int i = 0; i < 5; i++) {
            values[i] = (byte) (base[character][i] + bonuses[bonusRow][i]);
            values[i] = (byte) Math.max(1, values[i]);
            values[i] = (byte) Math.min(5, values[i]);
        }
        return values;
    }

    /**
     * Freezes every player, the marker, the officials and the net, which tick reads through
     * player.anim.paused to stop body updates.
     */
    private static void pauseAnimations() {
        for (int i = 0; i < playerCount; i++) {
            players[i].anim.paused = true;
        }
        markerAnim.paused = true;
        for (int i = 0; i < officialAnims.length; i++) {
            officialAnims[i].paused = true;
        }
        netAnim.paused = true;
    }

    private static void resumeAnimations() {
        for (int i = 0; i < playerCount; i++) {
            players[i].anim.paused = false;
        }
        markerAnim.paused = false;
        for (int i = 0; i < officialAnims.length; i++) {
            officialAnims[i].paused = false;
        }
        netAnim.paused = false;
    }

    /**
     * Stores value in persisted flag 7 in gameMode 6 or flag 5 in gameMode 7, the flags loadStep
     * and tick consult for those modes.
     */
    private static void updateModeFlag(boolean value) {
        if (MainCanvas.gameMode == 6) {
            MainCanvas.setFlag(value, 7);
            return;
        }
        if (MainCanvas.gameMode == 7) {
            MainCanvas.setFlag(value, 5);
        }
    }

    /**
     * Resets scores and stats for a new match with firstServer, draws speed 0 and clock 0, and
     * prepares the first point. Outside the tutorial, it shows message 52 with everything frozen.
     * cardTimer is held off with -118850 until finishIntro, and the right soft key shows 1.
     */
    private static void startMatch(Player firstServer) {
        MainCanvas.flushInput();
        showPauseKey();
        for (int i = 0; i < 10; i++) {
            stats[i][0] = 0;
            stats[i][1] = 0;
        }
        changeoverCountdown = 2;
        shotCounter = 0;
        callMarker = 0;
        setIndex = 0;
        gameIndex = 0;
        matchOver = false;
        pointStreak = 0;
        for (int set = 0; set < 3; set++) {
            for (int game = 0; game < 13; game++) {
                gamePoints[(set << 1) * 13 + (game << 1)] = 0;
                gamePoints[(set << 1) * 13 + (game << 1) + 1] = 0;
            }
            setGames[set][0] = 0;
            setGames[set][1] = 0;
        }
        setsWon[0] = 0;
        setsWon[1] = 0;
        server = firstServer;
        ballToNearSide = firstServer.nearSide;
        resetServe();
        if (courtType != 3) {
            drawSpeed(0);
        }
        if (courtType != 3) {
            drawClock(0);
        }
        challengesLeft = 3;
        preparePoint();
        if (tutorialStep == -1) {
            showMessageBox(MainCanvas.text(2, 52), 0, 48, true);
            pauseAnimations();
            cardTimer = -118850;
            rightSoftKey = 1;
            leftSoftKey = -1;
        }
        clearMarker();
    }

    /**
     * Ends the intro: stops the portrait animations, frees the portrait sheet outside the tutorial
     * and reloads each player's sprites, then starts the match with the current server.
     */
    private static void beginMatch() {
        player.anim.play((Sprite) null, 0, -1);
        opponent.anim.play((Sprite) null, 0, -1);
        if (doubles) {
            partner.anim.play((Sprite) null, 0, -1);
            opponentPartner.anim.play((Sprite) null, 0, -1);
        }
        if (tutorialStep == -1) {
            MainCanvas.loadStrings(2, 38, 41);
            portraitSprite = null;
            for (int i = 0; i < playerCount; i++) {
                players[i].reloadSprites();
            }
        }
        clearMarker();
        partnerCard = null;
        playerCard = null;
        startMatch(server);
    }

    /**
     * Returns 4 at once in gameMode 8; otherwise it always returns -1. It finishes the players and
     * rules, leaves the tutorial, and either runs the intro pan (no saved server) or resumes with
     * the saved one. The pan starts the camera at x 94 moving 2 pixels left per frame with follow
     * off, in state 1 with intro music.
     */
    private static int setupMatch() {
        if (MainCanvas.gameMode == 8) {
            return 4;
        }
        applyPlayerStats(opponent, -1);
        resetMatchRules();
        if (doubles) {
            partner = createPlayer(MainCanvas.engine, false, true, 1, MainCanvas.partnerCharacter, MainCanvas.partnerSkill,
                    MainCanvas.partnerStyle);
            opponentPartner = createPlayer(MainCanvas.engine, false, false, 1, MainCanvas.opponentPartnerCharacter,
                    MainCanvas.opponentPartnerSkill, MainCanvas.opponentPartnerStyle);
        }
        markerAnim.play((Sprite) null, 0, 0);
        clearMarker();
        tutorialStep = -1;
        tutorialBall = null;
        MainCanvas.loadStrings(2, 43, 49);
        if (savedServer == null) {
            startMatch(player);
            clearMessage();
            player.anim.play(portraitSprite, MainCanvas.settings[0] >= 2 ? 2 : 0, -1);
            opponent.anim.play(portraitSprite, MainCanvas.settings[0] >= 2 ? 3 : 1, -2);
            if (doubles) {
                partner.anim.play(portraitSprite, MainCanvas.settings[0] >= 2 ? 2 : 0, -1);
                opponentPartner.anim.play(portraitSprite, MainCanvas.settings[0] >= 2 ? 3 : 1, -2);
            }
            showSkipKey();
            cameraFollow = false;
            cameraX = 94;
            cameraY = -1;
            cameraSpeedX = -2;
            cameraSpeedY = 0;
            state = 1;
            MainCanvas.stopMusic();
            MainCanvas.startMusic(15);
        } else {
            server = savedServer;
            beginMatch();
        }
        if (savedServer != null) {
            updateModeFlag(false);
            finishIntro();
        }
        savedServer = null;
        return -1;
    }

    /**
     * Leaves a tutorial pause: resumes animations, restores the pause soft key and switches to
     * newState.
     */
    private static void setState(int newState) {
        resumeAnimations();
        showPauseKey();
        state = newState;
    }

    /**
     * Shows a tutorial step with everything frozen in state 11; a tutorialStepFrame of 0 stops
     * tick from showing it again.
     */
    private static void showTutorialStep(int step) {
        startTutorialStep(step);
        pauseAnimations();
        tutorialStepFrame = 0;
        state = 11;
    }

    /**
     * Shows tutorial text step with its keys. Steps 43 and 49 offer two choices (keys 6 and 5) and
     * never time out. Other steps show keys 27 and 3 and close after 48 frames, except 46, which
     * waits. action -1 lets the left key report 1; action 1 lets a confirm report 2.
     */
    private static void startTutorialStep(int step) {
        int duration = 0;
        switch (step) {
            case 43:
            case 49:
                leftSoftKey = 6;
                rightSoftKey = 5;
                break;
            default:
                leftSoftKey = 27;
                rightSoftKey = 3;
                if (step != 46) {
                    duration = 48;
                }
                break;
        }
        int action = 0;
        if (step == 49) {
            action = -1;
        } else if (step == 45 || step == 46 || step == 48) {
            action = 1;
        }
        showMessage(MainCanvas.text(2, step), action, duration, false, false, true, true);
        messageState = 0;
        tutorialStep = step;
    }

    private static void clearMessage() {
        messageText = null;
        messageDuration = 0;
    }

    /**
     * Lays out a popup message. It wraps the text to 166 pixels (135 with an icon, 179 when wide)
     * and saves the wrapped line data, since Sprite.lineCount and lineBreaks are shared by every
     * wrap call. It also records the start time on the frame counter or MainCanvas.clock. Height
     * is lines * (lineHeight + 1) + 6, at least 18; for example, 2 lines at line height 10 give
     * 28.
     */
    private static void showMessage(String text, int action, int duration, boolean withIcon, boolean wide,
                                    boolean frameClock, boolean centered) {
        messageUsesFrameClock = frameClock;
        messageText = text;
        messageCentered = centered;
        messageAction = action;
        messageWithIcon = withIcon;
        messageWide = wide;
        int width = 166;
        if (withIcon) {
            width = 135;
        }
        if (messageWide) {
            width = 179;
        }
        MainCanvas.textFont.wrapText(text, width);
        messageLineCount = Sprite.lineCount;
        Sprite.lineCount = 0;
        messageLineBreaks = Sprite.lineBreaks;
        if ((messageHeight = messageLineCount * (MainCanvas.textFont.lineHeight() + 1) + 6) < 18) {
            messageHeight = 18;
        }
        messageDuration = duration;
        if (messageUsesFrameClock) {
            messageStartTime = frameCount;
        } else {
            messageStartTime = MainCanvas.clock;
        }
        messageState = 0;
    }

    /**
     * Shows a frame-timed, left-aligned popup that closes on a key or after duration frames.
     */
    private static void showMessageBox(String text, int action, int duration, boolean withIcon) {
        showMessage(text, 0, duration, withIcon, false, true, false);
    }

    /**
     * Draws the open popup and reads its keys, returning 0 while it stays open. It returns 1 or 2
     * on the frame the closing popup finishes, after which the message is cleared. The top is (220
     * - height) / 2 + 20, plus 30 in the intro; for example, height 18 gives 121. Nothing happens
     * while paused.
     */
    private static int updateMessage() {
        if (MainCanvas.paused) {
            return 0;
        }
        int top = (220 - messageHeight >> 1) + 20;
        if (state == 1) {
            top += 30;
        }
        int result = 0;
        if (messageState == 0) {
            if ((tutorialStep != 46 || tutorialBall == null)
                    && MainCanvas.drawPopup(top, messageHeight, 16777215, 7615260, false)) {
                int textX = 5;
                int textWidth = 166;
                MainCanvas.setDrawLayer(2);
                if (messageWithIcon) {
                    int palette = hudSprite.currentPalette();
                    hudSprite.selectPalette(3);
                    hudSprite.drawFrame(MainCanvas.graphics, 0, 5, top - 18, 0);
                    hudSprite.selectPalette(palette);
                    textX = 41;
                    textWidth = 135;
                }
                if (messageWide) {
                    textX = 49;
                    textWidth = 115;
                }
                // Restores the line data saved by showMessage, because other wraps may have
                // overwritten the shared fields.
                Sprite.lineBreaks = messageLineBreaks;
                Sprite.lineCount = messageLineCount;
                MainCanvas.textFont.drawWrapped(MainCanvas.graphics, messageText,
                        messageCentered ? textX + textWidth / 2 : textX,
                        top + 2 + (messageHeight - messageLineCount * MainCanvas.textFont.lineHeight()) / 2,
                        messageCentered ? 1 : 0, textWidth);
                MainCanvas.setDrawLayer(1);
            }
            // Key 0x20000 while a left soft key is shown closes as state 1; action -1 makes that
            // report 1.
            if (leftSoftKey != -1 && (MainCanvas.keysPressed & 0x20000) != 0) {
                if (messageAction == -1) {
                    result = 1;
                }
                messageState = 1;
            } else if ((MainCanvas.keysPressed & (tutorialStep != 43 && tutorialStep != 49
                    ? tutorialStep == 46 ? 262144 : -131073 : 327712)) != 0
                    || messageDuration != 0
                    && (messageUsesFrameClock ? frameCount : MainCanvas.clock) - messageStartTime > messageDuration) {
                if (messageAction == 1 && rightSoftKey != -1) {
                    result = 2;
                }
                messageState = 2;
            }
        } else {
            MainCanvas.drawPopup(top, messageHeight, 16777215, 7615260, true);
            if (MainCanvas.popupClosed) {
                result = messageState;
            }
        }
        if (result != 0) {
            clearMessage();
        }
        return result;
    }

    /**
     * Leaves the opening message: resumes animations, restores the pause key and restarts the flag
     * card window.
     */
    private static void finishIntro() {
        MainCanvas.loadStrings(2, 50, 50);
        resumeAnimations();
        showPauseKey();
        cardTimer = 0;
        cardStartFrame = frameCount;
        clearMessage();
    }

    /**
     * Runs one frame. It moves the camera and bodies, advances the state-specific logic, then
     * draws court, officials, players, ball, net and HUD back to front before the overlays,
     * tutorial checks, skip detection, cheat polling and the challenge prompt. Returns -1
     * normally, a screen or result code when play should leave this screen, and 0 if any exception
     * occurs.
     */
    public int tick() {
        try {
            int result = -1;
            if (state == 5 || state == 2 || state == 1 || state == 7 || state == 9 || state == 12) {
                updateCamera();
            }
            // While the players are frozen, bodies only idle; otherwise they update in the serve
            // wait, play, free serving and challenge states.
            if (!player.anim.paused) {
                if (state == 2 || state == 5 || state == 9 || state == 12) {
                    updateBodies();
                }
            } else {
                for (int i = 0; i < 12; i++) {
                    if (bodies[i] != null) {
                        bodies[i].idle();
                    }
                }
            }
            switch (state) {
                case 1:
                    if (skipRequested) {
                        beginMatch();
                        MainCanvas.releaseKeys();
                        MainCanvas.playSound(3, false);
                        return -1;
                    }
                    break;
                case 2:
                    try {
                        // Before the serve, input moves the player only when no message, change of
                        // ends or comment is showing. A human server uses the serve input instead.
                        if (messageText == null && !changeEnds && commentText == null) {
                            if (opponent.nearSide == ballToNearSide) {
                                player.move(readDirection(), false);
                                break;
                            }
                            if (server == player) {
                                handleServeInput();
                                break;
                            }
                            player.move(readDirection(), false);
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 5:
                    // While the point is live, the player's aim or swing input is handled and the
                    // computer player (or the chosen doubles member) thinks.
                    if (pointEndFlags == 0) {
                        // A sideline flash started in resolveLanding is replaced by the resting
                        // HUD frame 12 frames later.
                        if (hudAnimTime != 0L && frameCount - hudAnimTime >= 12L) {
                            hudAnimTime = 0L;
                            hudAnims[hudAnimIndex].play(hudSprite,
                                    (courtType != 3 && courtType != 0 || MainCanvas.tournamentId != 3 && MainCanvas.tournamentId != 4
                                            || !MainCanvas.careerMode && MainCanvas.gameMode != 6 ? 9 : 6)
                                    + hudAnimIndex, -2);
                        }
                        if (player.action == 6 && (player.phase == 1 || player.phase == 2)) {
                            player.aim(readHitKey());
                        } else if (player.action == 4) {
                            player.swing();
                        } else {
                            player.move(readDirection(), false);
                        }
                        // In doubles on the receiving team, the front member yields when the ball
                        // is already 800 past them. Otherwise the two intercept predictions
                        // decide, falling back to the chase flags from updatePrediction. Only the
                        // member not taking the ball keeps thinking, and only while its phase is
                        // nonzero.
                        if (doubles) {
                            Player front;
                            Player back;
                            if (ballToNearSide == player.nearSide) {
                                if (((Body) player).z < ((Body) partner).z) {
                                    front = player;
                                    back = partner;
                                } else {
                                    front = partner;
                                    back = player;
                                }
                            } else if (((Body) opponent).z > ((Body) opponentPartner).z) {
                                front = opponent;
                                back = opponentPartner;
                            } else {
                                front = opponentPartner;
                                back = opponent;
                            }
                            int ballZ = ball.z;
                            int frontZ = ((Body) front).z;
                            boolean frontTakes;
                            if (front.nearSide && frontZ + 800 < ballZ || !front.nearSide && frontZ - 800 > ballZ) {
                                frontTakes = false;
                            } else if (front.predictIntercept(scratch)) {
                                if (back.predictIntercept(MainCanvas.tmpArray)) {
                                    if (scratch[0] > 2 && scratch[0] > MainCanvas.tmpArray[0]) {
                                        frontTakes = false;
                                    } else {
                                        frontTakes = true;
                                    }
                                } else if (back.phase != 0) {
                                    frontTakes = false;
                                } else {
                                    frontTakes = true;
                                }
                            } else if (front.phase != 0) {
                                frontTakes = true;
                            } else {
                                frontTakes = front.chasing;
                            }
                            // The front member never takes the serve, since rallyShots is at most
                            // 1 then.
                            if (frontTakes && rallyShots <= 1) {
                                frontTakes = false;
                            }
                            if (frontTakes) {
                                front.think();
                                if (back.phase != 0) {
                                    back.think();
                                }
                                break;
                            }
                            back.think();
                            if (front.phase != 0) {
                                front.think();
                            }
                            break;
                        }
                        if (ballToNearSide == player.nearSide) {
                            player.think();
                            break;
                        }
                        // In the tutorial the opponent stops thinking after the first stroke.
                        if (tutorialStep != -1 && rallyShots >= 1) {
                            break;
                        }
                        opponent.think();
                        break;
                    }
                    // After the point, the crowd sound waits until every player shows a sheet [2]
                    // animation past its first frame. Any player on another sheet keeps it
                    // waiting.
                    if (breakPhase == 0) {
                        if (crowdReaction != 0) {
                            int lowestFrame = 100;
                            int index = 0;
                            int ready;
                            while (true) {
                                if (index < playerCount) {
                                    Sprite sprite;
                                    if ((sprite = players[index].anim.sprite) == playerSprites[2] || sprite == opponentSprites[2]) {
                                        int frame = players[index].anim.frame;
                                        if (lowestFrame > frame) {
                                            lowestFrame = frame;
                                        }
                                        index++;
                                        continue;
                                    }
                                } else if (lowestFrame >= 1) {
                                    ready = 1;
                                    break;
                                }
                                ready = 0;
                                break;
                            }
                            if (ready != 0) {
                                if (crowdReaction == 2) {
                                    MainCanvas.playSound(16, false);
                                } else {
                                    MainCanvas.playSound(15, false);
                                }
                                crowdReaction = 0;
                            }
                        }
                        // The break lasts 36 frames, 12 in the tutorial and 58 when a comment
                        // shows or the ball is still a body.
                        int wait = 36;
                        if (tutorialStep != -1) {
                            wait = 12;
                        } else if (commentText != null || MainCanvas.indexOfBody(bodies, ball, 0) >= 0) {
                            wait = 58;
                        }
                        // After a net point, the ball boy on the ball's side starts fetching once
                        // within 2000 of the ball in x.
                        if (tutorialStep == -1 && (pointEndFlags & 1) != 0 && MainCanvas.indexOfBody(bodies, ball, 0) >= 0 && !matchOver) {
                            Body ballBoy = ballBoyLeft;
                            Animation ballBoyAnim = officialAnims[2];
                            int fetchAnim = 9;
                            if (ballToNearSide && courtEnd == 1 || !ballToNearSide && courtEnd == 2) {
                                ballBoy = ballBoyRight;
                                ballBoyAnim = officialAnims[3];
                                fetchAnim = 10;
                            }
                            if (ballBoyAnim.animation != fetchAnim && Math.abs(ballBoy.x - ball.x) < 2000) {
                                ballBoyAnim.play(officialsSprite, fetchAnim, -1);
                            }
                        }
                        // The break ends after the wait (or once the game message clears at match
                        // end, or on skip) and only when animations are idle.
                        if ((!matchOver && frameCount - pointEndFrame >= wait || matchOver && gameMessage == null || skipRequested)
                                && animationsIdle()) {
                            resetBallBoys();
                            commentText = null;
                            if (MainCanvas.indexOfBody(bodies, ball, 0) >= 0) {
                                MainCanvas.removeBody(bodies, ball);
                            }
                            if (matchOver) {
                                MainCanvas.playJingle(12, false);
                                breakPhase = 1;
                                resetCourt();
                            } else {
                                ballToNearSide = server.nearSide;
                                // After any point of a game, except a repeated first-serve fault,
                                // the server changes service side, and in doubles the receiver
                                // pair swaps. In a tiebreak, after every odd total (1, 3, 5...),
                                // the server changes while keeping the side. In doubles, from the
                                // fourth in each block of eight serving turns onward, the partner
                                // serves instead.
                                if (tutorialStep == -1 && serveAttempt == 0 && (gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)] != 0
                                        || gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1] != 0)) {
                                    server.deuceSide = !server.deuceSide;
                                    if (doubles) {
                                        receiverSwap = 1 - receiverSwap;
                                    }
                                    int pointsPlayed;
                                    if (isTiebreak() && ((pointsPlayed = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)]
                                            + gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1]) & 1) == 1) {
                                        Player previousServer = server;
                                        switchServer();
                                        if (doubles) {
                                            pointsPlayed++;
                                            if (pointsPlayed % 8 > 3) {
                                                server = partnerOf(server);
                                            }
                                        }
                                        server.deuceSide = previousServer.deuceSide;
                                        ballToNearSide = server.nearSide;
                                    }
                                }
                                resetHudAnims();
                                // A change of ends, or a pending break animation, starts
                                // breakPhase 1 with the camera fixed at x 0 or 93.
                                if (changeEnds) {
                                    MainCanvas.playJingle(12, false);
                                    breakPhase = 1;
                                    fixCamera(courtEnd == 1 ? 0 : -1, 16);
                                } else if (tutorialStep == -1) {
                                    if (playerBreakAnim >= 0 || opponentBreakAnim >= 0) {
                                        MainCanvas.playJingle(12, false);
                                        breakPhase = 1;
                                        stopPlayers();
                                        fixCamera(courtEnd == 1 ? 0 : -1, 16);
                                    }
                                    if (breakPhase == 0) {
                                        if (canShowInterlude()) {
                                            startInterlude();
                                        } else {
                                            preparePoint();
                                        }
                                    }
                                } else {
                                    preparePoint();
                                }
                            }
                        }
                    }
                    // After the walk back the point is prepared; frame 1 of the player's animation
                    // starts overlay mode 2.
                    if (breakPhase == 5) {
                        if (animationsIdle()) {
                            breakPhase = 3;
                            MainCanvas.playJingle(12, false);
                        }
                        if (player.anim.frame == 1) {
                            overlayMode = 2;
                            cardStartFrame = frameCount;
                        }
                    }
                    // Sets up the break scene once: the match-end celebration at the net, the walk
                    // to the benches on a change of ends, or one break animation near the net.
                    if (breakPhase == 1) {
                        if (matchOver) {
                            int playerEndAnim = setsWon[0] > setsWon[1] ? MainCanvas.isFinalMatch() ? 20 : 24 : 21;
                            int opponentEndAnim = setsWon[0] < setsWon[1] ? MainCanvas.isFinalMatch() ? 20 : 22 : 21;
                            resetPlayerAnims();
                            player.setX(9085);
                            player.setZ(21300);
                            player.playAnimation(playerEndAnim, 0);
                            player.anim.setRepeat(3, true);
                            opponent.setX(9085);
                            opponent.setZ(18300);
                            opponent.playAnimation(opponentEndAnim, 0);
                            opponent.anim.setRepeat(3, true);
                            if (doubles) {
                                partner.setX(10585);
                                partner.setZ(21300);
                                partner.playAnimation(playerEndAnim, 0);
                                opponentPartner.setX(10585);
                                opponentPartner.setZ(18300);
                                opponentPartner.playAnimation(opponentEndAnim, 0);
                            }
                        } else if (changeEnds) {
                            // Each player walks to a stand position on the court image (different
                            // for each end), repeating 3 times. Doubles partners are drawn one z
                            // step apart to fix their draw order.
                            resetPlayerAnims();
                            if (courtEnd == 1) {
                                player.standPos[0] = 67;
                                player.standPos[1] = 163;
                                player.playAnimation(14, 0);
                                opponent.standPos[0] = 50;
                                opponent.standPos[1] = 230;
                                opponent.playAnimation(14, 0);
                            } else {
                                player.standPos[0] = 231;
                                player.standPos[1] = 200;
                                player.playAnimation(16, 0);
                                opponent.standPos[0] = 215;
                                opponent.standPos[1] = 100;
                                opponent.playAnimation(16, 0);
                            }
                            player.anim.setRepeat(3, true);
                            opponent.anim.setRepeat(3, true);
                            if (doubles) {
                                if (courtEnd == 1) {
                                    partner.standPos[0] = 61;
                                    partner.standPos[1] = 173;
                                    partner.playAnimation(14, 0);
                                    opponentPartner.standPos[0] = 54;
                                    opponentPartner.standPos[1] = 220;
                                    opponentPartner.playAnimation(14, 0);
                                } else {
                                    partner.standPos[0] = 236;
                                    partner.standPos[1] = 212;
                                    partner.playAnimation(16, 0);
                                    opponentPartner.standPos[0] = 211;
                                    opponentPartner.standPos[1] = 90;
                                    opponentPartner.playAnimation(16, 0);
                                }
                                ((Body) partner).z = ((Body) player).z + 1;
                                ((Body) opponentPartner).z = ((Body) opponent).z - 1;
                            }
                            MainCanvas.playSound(3, false);
                            overlayMode = 1;
                            cardStartFrame = frameCount;
                            String changeText = MainCanvas.text(2, 22);
                            showMessage(changeText, 0, 36, true, false, false, false);
                        } else if (playerBreakAnim >= 0) {
                            if (courtEnd == 1) {
                                player.setX(4970);
                            } else {
                                player.setX(13200);
                            }
                            player.setZ(19300);
                            player.playAnimation(playerBreakAnim, 0);
                        } else if (opponentBreakAnim >= 0) {
                            if (courtEnd == 1) {
                                opponent.setX(4970);
                            } else {
                                opponent.setX(13200);
                            }
                            opponent.setZ(17300);
                            opponent.playAnimation(opponentBreakAnim, 0);
                        }
                        breakPhase = 2;
                    }
                    // Once the scene is idle, the match end plays final animation 13 before moving
                    // to results; a change of ends swaps the court and starts the walk back; other
                    // breaks go on to the next point.
                    if (breakPhase == 2 && animationsIdle()) {
                        if (matchOver) {
                            // Animation 13 having already played means this is the second pass, so
                            // results open in state 7.
                            if (player.anim.animation == 13) {
                                rightSoftKey = 3;
                                leftSoftKey = -1;
                                resetCourt();
                                state = 7;
                                MainCanvas.stopMusic();
                                if (setsWon[0] > setsWon[1]) {
                                    MainCanvas.playSound(1, false);
                                } else {
                                    MainCanvas.playSound(2, false);
                                }
                            } else {
                                MainCanvas.playSound(15, false);
                                player.playAnimation(13, 0);
                                player.anim.setRepeat(3, true);
                                opponent.playAnimation(13, 0);
                                opponent.anim.setRepeat(3, true);
                                if (doubles) {
                                    partner.playAnimation(13, 0);
                                    opponentPartner.playAnimation(13, 0);
                                }
                            }
                        } else if (changeEnds) {
                            MainCanvas.collectGarbage();
                            swapEnds();
                            MainCanvas.flushInput();
                            if (courtEnd == 1) {
                                player.standPos[0] = 50;
                                player.standPos[1] = 230;
                                player.playAnimation(17, 0);
                                opponent.standPos[0] = 67;
                                opponent.standPos[1] = 163;
                                opponent.playAnimation(17, 0);
                            } else {
                                player.standPos[0] = 215;
                                player.standPos[1] = 100;
                                player.playAnimation(15, 0);
                                opponent.standPos[0] = 231;
                                opponent.standPos[1] = 200;
                                opponent.playAnimation(15, 0);
                            }
                            player.anim.setRepeat(3, true);
                            opponent.anim.setRepeat(3, true);
                            if (doubles) {
                                if (courtEnd == 1) {
                                    partner.standPos[0] = 54;
                                    partner.standPos[1] = 220;
                                    partner.playAnimation(17, 0);
                                    opponentPartner.standPos[0] = 61;
                                    opponentPartner.standPos[1] = 173;
                                    opponentPartner.playAnimation(17, 0);
                                } else {
                                    partner.standPos[0] = 211;
                                    partner.standPos[1] = 90;
                                    partner.playAnimation(15, 0);
                                    opponentPartner.standPos[0] = 236;
                                    opponentPartner.standPos[1] = 212;
                                    opponentPartner.playAnimation(15, 0);
                                }
                                ((Body) partner).z = ((Body) player).z - 1;
                                ((Body) opponentPartner).z = ((Body) opponent).z + 1;
                            }
                            fixCamera(courtEnd == 1 ? 0 : -1, 16);
                            overlayMode = 0;
                            playerReaction = -1;
                            breakPhase = 5;
                        } else {
                            breakPhase = 3;
                            MainCanvas.playJingle(12, false);
                        }
                    }
                    if (breakPhase == 3) {
                        if (!changeEnds && canShowInterlude()) {
                            startInterlude();
                        } else {
                            preparePoint();
                        }
                        overlayMode = 0;
                    }
                    if (breakPhase == 4 && animationsIdle()) {
                        MainCanvas.playJingle(12, false);
                        preparePoint();
                    }
                    break;
                case 7:
                    // On results, key 0x40000 opens the rematch prompt in modes 4, 5 and 8, and
                    // reports the result with code 55 in gameMode 6 or career mode.
                    if ((MainCanvas.keysPressed & 0x40000) != 0) {
                        if (MainCanvas.gameMode != 5 && MainCanvas.gameMode != 4 && MainCanvas.gameMode != 8) {
                            if (MainCanvas.gameMode != 6 && !MainCanvas.careerMode) {
                                break;
                            }
                            MainCanvas.reportResult(setsWon[0], setsWon[1]);
                            result = 55;
                            break;
                        }
                        leftSoftKey = 6;
                        rightSoftKey = 5;
                        state = 8;
                    }
                    break;
                case 8:
                    // In the rematch prompt, key 0x20000 leaves with code 4. Key 0x40000 restarts
                    // at end 1 with the player serving from the deuce side.
                    if ((MainCanvas.keysPressed & 0x20000) != 0) {
                        result = 4;
                        break;
                    }
                    if ((MainCanvas.keysPressed & 0x40000) != 0) {
                        if (courtEnd == 2) {
                            changeEnds = true;
                            swapEnds();
                        }
                        player.deuceSide = true;
                        startMatch(player);
                    }
                    break;
                case 9:
                    {
                        // Free serving: key 0x400 swaps the server and key 0x800 starts a match. A
                        // far-side server's direction is mirrored.
                        if ((MainCanvas.keysPressed & 0x400) != 0) {
                            if (server == player) {
                                server = opponent;
                            } else {
                                server = player;
                            }
                        } else if ((MainCanvas.keysPressed & 0x800) != 0) {
                            startMatch(player);
                            break;
                        }
                        int direction = readDirection();
                        if (!server.nearSide) {
                            direction = MainCanvas.mirrorDirection(direction);
                        }
                        server.move(direction, false);
                        break;
                    }
                case 11:
                    // Tutorial step 46 moves the tutorial ball by hand until its second bounce.
                    if (tutorialStep == 46 && tutorialBall != null && player.serveTarget != -1) {
                        if (tutorialBall.bounces < 2) {
                            tutorialBall.update();
                            break;
                        }
                        Body.stopTutorial();
                        player.serveTarget = -1;
                    }
                    break;
                case 12:
                    // Challenge state: without a challenge, the call stands when the timer runs
                    // out, and the landing is settled as outside.
                    challengeTimer--;
                    if (!challengeActive && MainCanvas.menuDepth == 0) {
                        if (challengeTimer <= 0) {
                            state = 5;
                            challengeDone = true;
                            resolveLanding(true, challengeX, challengeZ);
                        }
                    } else if (challengeActive && player.anim.finished) {
                        challengeDone = true;
                        MainCanvas.playJingle(12, false);
                        state = 5;
                        resetCourt();
                        resolveLanding(!challengeWon, challengeX, challengeZ);
                        player.setZ(22300);
                        challengeActive = false;
                    }
                    // Key 0x20000 skips the challenge animation and prompt.
                    if ((MainCanvas.keysPressed & 0x20000) != 0) {
                        player.anim.finished = true;
                        pointEndFrame = 0;
                        challengeTimer = 0;
                        break;
                    }
                    // Key bit 0 starts the challenge. MainCanvas.random(0, 10) < 6 wins it. A lost
                    // call moves the replay distances to ±360 and a won one to ±33, which
                    // computeCallMarker turns into the replay shape. Only a lost challenge uses
                    // one up.
                    if (!challengeActive && (MainCanvas.keysPressed & 1) != 0) {
                        challengeActive = true;
                        MainCanvas.flushInput();
                        MainCanvas.playJingle(12, false);
                        stopPlayers();
                        fixCamera(courtEnd == 1 ? 0 : -1, 16);
                        int lost;
                        if ((lost = !(challengeWon = MainCanvas.random(0, 10) < 6) ? 1 : 0) != 0) {
                            lineDistanceX = (lineDistanceX >= 0 ? 1 : -1) * 400 * 9 / 10;
                            lineDistanceZ = (lineDistanceZ >= 0 ? 1 : -1) * 400 * 9 / 10;
                        } else {
                            lineDistanceX = (lineDistanceX >= 0 ? 1 : -1) * 400 / 12;
                            lineDistanceZ = (lineDistanceZ >= 0 ? 1 : -1) * 400 / 12;
                        }
                        computeCallMarker(challengeX, challengeZ);
                        int challengeAnim;
                        if ((challengeAnim = ballToNearSide != player.nearSide ? courtEnd == 1 ? 11 : 12 : -1) >= 0) {
                            if (courtEnd == 1) {
                                player.setX(4970);
                            } else {
                                player.setX(13200);
                            }
                            player.setZ(19300);
                            player.playAnimation(challengeAnim, 0);
                            pointEndFrame = frameCount;
                            if (!challengeWon) {
                                challengesLeft--;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Drawing starts here. The pre-drawn court and, after a point, the court overlay come
            // first, then officials and ball boys at the screen positions drawBallBoy stored.
            MainCanvas.graphics.drawImage(courtImage, -cameraX, -cameraY, 0);
            if (pointEndFlags != 0 && state == 5) {
                courtOverlay.drawAt(MainCanvas.graphics, -cameraX, -cameraY);
            }
            int rightJudgeAnim = officialAnims[1].animation;
            int leftBoyAnim = officialAnims[2].animation;
            int rightBoyAnim = officialAnims[3].animation;
            officialAnims[0].draw(52 - cameraX, 52 - cameraY);
            if (rightJudgeAnim != 4 && rightJudgeAnim != 3) {
                officialAnims[1].draw(218 - cameraX, 52 - cameraY);
            }
            if (leftBoyAnim != 7 && leftBoyAnim != 8 && state != 1) {
                officialAnims[2].draw(ballBoyLeft.screen[0], ballBoyLeft.screen[1]);
            }
            if (rightBoyAnim != 7 && rightBoyAnim != 8 && state != 1) {
                officialAnims[3].draw(ballBoyRight.screen[0], ballBoyRight.screen[1]);
            }
            Player.drawAll();
            Body.drawEffects();
            if (state == 5) {
                drawMarker();
            }
            hudAnims[0].draw(-cameraX, -cameraY);
            hudAnims[1].draw(-cameraX, -cameraY);
            hudAnims[2].draw(-cameraX, -cameraY);
            // ballVisible allows drawBallIfBehind for this frame. It is true in play, in a
            // challenge, or in the tutorial after a stroke, while the point is live or the ball is
            // still a body.
            ballVisible = (state == 5 || state == 12 || state == 11 && rallyShots > 0)
                    && (pointEndFlags == 0 || pointEndFlags != 0 && MainCanvas.indexOfBody(bodies, ball, 0) >= 0);
            int ballZ = 0;
            if (ballVisible) {
                ballZ = ball.z;
                ball.drawShadow();
                if (pointEndFlags == 0) {
                    ball.drawBall();
                }
            }
            if (state == 1) {
                // The intro text fires once as the pan passes x 75. For example, with speed -2 the
                // camera goes 76, 74, and only 74 satisfies 74 < 75 and 74 >= 73.
                if (cameraX < 75 && cameraX >= 75 + cameraSpeedX) {
                    String intro = new StringBuffer().append(MainCanvas.text(2, 54)).append(" ").append(opponent.name()).toString();
                    if (doubles) {
                        opponentPartner.anim.play(portraitSprite, MainCanvas.settings[0] >= 2 ? 3 : 1, -1);
                        intro = new StringBuffer().append(intro).append("/").append(opponentPartner.name()).toString();
                    }
                    showMessageBox(new StringBuffer().append(intro).append(".").toString(), 0, 36, true);
                }
                portraitSprite.selectPalette(1);
                opponent.anim.draw(54 - cameraX, 133 - cameraY);
                if (opponent.anim.frame >= 1 && doubles) {
                    portraitSprite.selectPalette(3);
                    opponentPartner.anim.draw(54 - cameraX + 2, 133 - cameraY + 5);
                }
                // The same test at x 37 introduces the player's team and paints the info cards.
                if (cameraX < 37 && cameraX >= 37 + cameraSpeedX) {
                    player.anim.play(portraitSprite, MainCanvas.settings[0] >= 2 ? 2 : 0, -1);
                    String intro = new StringBuffer().append(MainCanvas.text(2, 53)).append(" ").append(player.name()).toString();
                    playerCard = drawPlayerCard(player, playerCard);
                    if (doubles) {
                        partner.anim.play(portraitSprite, MainCanvas.settings[0] >= 2 ? 2 : 0, -1);
                        partnerCard = drawPlayerCard(partner, partnerCard);
                        intro = new StringBuffer().append(intro).append("/").append(partner.name()).toString();
                    }
                    showMessageBox(new StringBuffer().append(intro).append(".").toString(), 0, 36, true);
                }
            } else {
                drawTeam(false);
            }
            drawBallBoy(true);
            drawBallIfBehind(ballZ, 18300);
            drawNetEffect();
            if (scoreboardAnim.draw(-cameraX, -cameraY) == -1) {
                showScoreboard();
            }
            drawBallBoy(false);
            foreground: {
                if (state == 1) {
                    if (cameraX < 37) {
                        int portraitFrame = -1;
                        if (player.anim.sprite != null) {
                            portraitSprite.selectPalette(0);
                            portraitFrame = player.anim.draw(48 - cameraX, 146 - cameraY);
                            if (doubles && player.anim.frame >= 1) {
                                portraitSprite.selectPalette(2);
                                portraitFrame = partner.anim.draw(48 - cameraX + 2, 146 - cameraY + 5);
                            }
                        }
                        // Once the pan reaches x 0 it turns down at 2 pixels per frame. At y 29 it
                        // stops, and when the portrait animation has ended (-1) the match begins.
                        if (cameraX <= 0 && cameraSpeedY == 0) {
                            cameraSpeedX = 0;
                            cameraSpeedY = 2;
                        } else if (cameraY >= 29) {
                            cameraSpeedX = 0;
                            cameraSpeedY = 0;
                            if (portraitFrame == -1) {
                                MainCanvas.releaseKeys();
                                beginMatch();
                                MainCanvas.playSound(3, false);
                                break foreground;
                            }
                        }
                    }
                } else {
                    if (tutorialStep != -1) {
                        // During tutorial step 44, after the first stroke and while the player
                        // aims, a marker is placed at x 13200, z 29185.
                        if (rallyShots > 0 && tutorialStep == 44 && player.action == 6 && player.phase == 0) {
                            if (markerZ == 0) {
                                markerZ = 29185;
                                markerX = 13200;
                                projectMarker();
                            } else {
                                drawMarker();
                            }
                        } else {
                            clearMarker();
                        }
                        // The aim direction 1..8 selects an arrow frame next to the player.
                        if (player.action == 6 && player.phase == 0) {
                            int direction = player.aimDirection;
                            int screenX = player.screen[0];
                            int screenY = player.screen[1];
                            int arrow;
                            switch (direction) {
                                case 1:
                                    arrow = 23;
                                    break;
                                case 2:
                                    arrow = 28;
                                    break;
                                case 3:
                                    arrow = 26;
                                    break;
                                case 4:
                                    arrow = 25;
                                    break;
                                case 5:
                                    arrow = 24;
                                    break;
                                case 6:
                                    arrow = 27;
                                    break;
                                case 7:
                                    arrow = 22;
                                    break;
                                case 8:
                                    arrow = 29;
                                    break;
                                default:
                                    arrow = -1;
                                    break;
                            }
                            MainCanvas.drawArrowHint(screenX, screenY, 0, arrow, -25, -20, -15, false);
                        } else if (pointEndFlags == 0
                                && (player.action == 6 && player.phase != 0 || opponent.nearSide == ballToNearSide && rallyShots > 0 && state == 5)
                                && server == opponent) {
                            // When the opponent serves in the tutorial, the serve grid shows the
                            // chosen cell, blinking once the return has bounced.
                            drawServeGrid(player.serveTarget == -1 ? player.aimCell : player.serveTarget,
                                    rallyShots == 2 && ball.bounces >= 1, 16711680);
                        }
                    }
                    drawTeam(true);
                }
                // Depth 36600 lies beyond every court line, so the ball is drawn last if no
                // earlier layer took it.
                drawBallIfBehind(ballZ, 36600);
                if (tutorialStep != -1) {
                    ball.drawHighlight();
                }
                if (tutorialStep == 46 && tutorialBall != null) {
                    tutorialBall.drawHighlight();
                }
            }
            // Outside the serve wait and play states the overlays are the rematch prompt, the
            // results, or the tutorial messages.
            if (state != 2 && state != 5) {
                if (state == 8) {
                    MainCanvas.graphics.setColor(6052956);
                    MainCanvas.fillRectAlpha(MainCanvas.graphics, 7615260, 20, 78, 136, 60, 70);
                    MainCanvas.fillRectAlpha(MainCanvas.graphics, 7615260, 19, 79, 1, 58, 70);
                    MainCanvas.fillRectAlpha(MainCanvas.graphics, 7615260, 156, 79, 1, 58, 70);
                    String verdict;
                    if (setsWon[0] > setsWon[1]) {
                        verdict = MainCanvas.text(2, 12);
                    } else {
                        verdict = MainCanvas.text(2, 13);
                    }
                    MainCanvas.titleFont.drawString(MainCanvas.graphics, verdict, 88, 83, 1);
                    MainCanvas.textFont.drawOutlined(MainCanvas.graphics, MainCanvas.text(2, 14), 88, 117, 1);
                } else if (state == 7) {
                    MainCanvas.drawResults();
                } else if (state == 11) {
                    // Tutorial steps advance on the popup answer: 1 from the left key, 2 from
                    // confirm.
                    int answer = updateMessage();
                    int next = -1;
                    switch (tutorialStep) {
                        case 43:
                            if (answer == 1) {
                                setupMatch();
                                break;
                            }
                            // Choosing to play from step 43 starts the match but sets
                            // pendingTutorialEnd, so the closing text is shown after the opening
                            // message.
                            if (answer == 2) {
                                pendingTutorialEnd = true;
                                beginMatch();
                                showTutorialStep(44);
                            }
                            break;
                        case 44:
                            if (answer == 2) {
                                if (MainCanvas.gameMode == 8) {
                                    beginMatch();
                                }
                                setState(2);
                            }
                            break;
                        case 45:
                            if (answer == 2) {
                                startTutorialStep(46);
                                tutorialHits = 0;
                            }
                            break;
                        case 46:
                            // Step 46 lets the player aim three practice balls with number keys,
                            // then moves to step 47 once three are done or the tutorial ball is
                            // finished.
                            if (answer != 2 && (tutorialHits < 3 || Body.tutorialDone)) {
                                int key;
                                if ((key = readNumberKey()) != -1 && tutorialHits < 3) {
                                    player.aim(key);
                                    if (tutorialBall == null) {
                                        tutorialBall = new Body(MainCanvas.engine, 6);
                                    }
                                    tutorialBall.x = player.x;
                                    tutorialBall.y = 1000;
                                    tutorialBall.z = ((Body) player).z;
                                    player.tutorialRange = Player.tutorialTargets.length - 1;
                                    player.tutorialMid = player.tutorialRange / 2;
                                    player.tutorialPos = player.tutorialMid;
                                    player.tutorialSpeed = 4;
                                    player.setTutorialBall(tutorialBall);
                                    Body.startTutorial();
                                }
                                break;
                            }
                            startTutorialStep(47);
                            tutorialBall = null;
                            tutorialHits = 0;
                            break;
                        case 47:
                            if (answer == 2) {
                                setState(5);
                            }
                            break;
                        case 48:
                            if (answer == 2) {
                                startTutorialStep(49);
                            }
                            break;
                        case 49:
                            if (answer == 2) {
                                setState(5);
                                break;
                            }
                            if (answer == 1) {
                                next = setupMatch();
                            }
                            break;
                        default:
                            break;
                    }
                    // Key 27 on the left leaves the tutorial for a real match.
                    if (answer == 1 && leftSoftKey == 27) {
                        next = setupMatch();
                    }
                    result = next;
                }
            } else if (overlayMode == 0) {
                scoreOverlay: {
                    // After a point, a line call shows first, then the score or game message, then
                    // the queued sounds.
                    if ((state == 5 || state == 12) && pointEndFlags != 0 && breakPhase == 0) {
                        if (callMessage != -1) {
                            // The call shows for 34 frames when no score follows, or 10 when one
                            // is waiting. Call 16 floats above the landing spot projected from
                            // landingX and landingZ. The score then takes over with 22 frames, or
                            // 48 at match end.
                            if (displayTimer == 0) {
                                if (scoreDisplay == -1) {
                                    displayTimer = 34;
                                } else {
                                    displayTimer = 10;
                                }
                                if (callMessage == 16) {
                                    project(scratch, landingX, 0, landingZ);
                                    toScreen(scratch);
                                    MainCanvas.showFloatingText(MainCanvas.text(2, 16), MainCanvas.titleFont, 4, scratch[0],
                                            scratch[1], displayTimer - 1, 0);
                                }
                            }
                            if (callMessage == 16) {
                                MainCanvas.drawFloatingText();
                            } else {
                                MainCanvas.titleFont.drawString(MainCanvas.graphics, MainCanvas.text(2, callMessage), 88, 110, 3);
                            }
                            if (--displayTimer == 0) {
                                callMessage = -1;
                                if (matchOver) {
                                    displayTimer = 48;
                                } else {
                                    displayTimer = 22;
                                }
                            }
                        } else if (scoreDisplay != -1) {
                            // After a net point, or with a comment showing, the score waits until
                            // 35 frames after the point and then drops the comment.
                            if (!matchOver && ((pointEndFlags & 1) != 0 || commentText != null)) {
                                if (frameCount - pointEndFrame < 35) {
                                    break scoreOverlay;
                                }
                                commentText = null;
                                if (displayTimer == 0) {
                                    displayTimer = 22;
                                }
                            }
                            if (displayTimer == 0) {
                                if (matchOver) {
                                    displayTimer = 48;
                                } else {
                                    displayTimer = 34;
                                }
                            }
                            String rightText = null;
                            String leftText;
                            // The point score is shown server first. In a tiebreak it is numbers;
                            // from 3-3 it is text 23 for equal scores, with ownPoints - 2 appended
                            // beyond 3 (4-4 shows 2), or text 15 beside 40 for the leader; below
                            // that it uses the point labels.
                            if (scoreDisplay == -2) {
                                int side = serverSide();
                                byte ownPoints = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + side];
                                byte otherPoints = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + (1 - side)];
                                if (isTiebreak()) {
                                    leftText = Integer.toString(ownPoints);
                                    rightText = Integer.toString(otherPoints);
                                } else if (ownPoints >= 3 && otherPoints >= 3) {
                                    if (ownPoints == otherPoints) {
                                        if (ownPoints - 3 == 0) {
                                            leftText = MainCanvas.text(2, 23);
                                        } else {
                                            leftText = new StringBuffer().append(MainCanvas.text(2, 23)).append(" ").append(ownPoints - 2)
                                                    .toString();
                                        }
                                        queueSounds(10, -1);
                                    } else if (ownPoints > otherPoints) {
                                        leftText = MainCanvas.text(2, 15);
                                        rightText = pointLabels[3];
                                        queueSounds(9, -1);
                                    } else {
                                        leftText = pointLabels[3];
                                        rightText = MainCanvas.text(2, 15);
                                        queueSounds(9, -1);
                                    }
                                } else {
                                    leftText = pointLabels[ownPoints];
                                    rightText = pointLabels[otherPoints];
                                    if (ownPoints != otherPoints) {
                                        queueSounds(scoreSounds[ownPoints], scoreSounds[otherPoints]);
                                    } else {
                                        queueSounds(scoreSounds[ownPoints], 14);
                                    }
                                }
                            } else {
                                // At match end the message steps through three texts as
                                // displayTimer falls below 24 and 12.
                                if (matchOver) {
                                    if (displayTimer < 12) {
                                        leftText = MainCanvas.text(2, 24);
                                    } else if (displayTimer < 24) {
                                        leftText = MainCanvas.text(0, 16);
                                    } else {
                                        leftText = MainCanvas.text(0, 15);
                                    }
                                } else {
                                    leftText = gameMessage;
                                }
                                if (lastGameMessage == 15) {
                                    queueSounds(12, -1);
                                } else if (lastGameMessage == 16) {
                                    queueSounds(-1, -1);
                                }
                            }
                            if (rightText != null) {
                                leftText = new StringBuffer().append(leftText).append(" : ").append(rightText).toString();
                            }
                            MainCanvas.scorePanel.setAlpha(70);
                            MainCanvas.scorePanel.drawFrame(MainCanvas.graphics, 0, 39, 109, 0);
                            MainCanvas.graphics.setColor(9057544);
                            MainCanvas.graphics.drawLine(39, 127, 135, 127);
                            int centerX = 39 + MainCanvas.scorePanel.frameWidth(0) / 2;
                            MainCanvas.smallFont.drawString(MainCanvas.graphics, leftText, centerX, 116, 3);
                            if (--displayTimer == 0) {
                                gameMessage = null;
                                scoreDisplay = -1;
                                MainCanvas.releaseKeys();
                            }
                        }
                    }
                }
                // Sounds fire as displayTimer passes 30, 12 and 0. A timer that starts at 22 or 10
                // never reaches 30, so slot 0 is skipped.
                if (displayTimer == 30) {
                    pendingSoundIndex = 0;
                    if (pendingSounds[pendingSoundIndex] != -1) {
                        MainCanvas.playSound(pendingSounds[pendingSoundIndex], false);
                    }
                } else if (displayTimer == 12) {
                    pendingSoundIndex = 1;
                    if (pendingSounds[pendingSoundIndex] != -1) {
                        MainCanvas.playSound(pendingSounds[pendingSoundIndex], false);
                    }
                } else if (displayTimer == 0) {
                    pendingSoundIndex = 2;
                    if (pendingSounds[pendingSoundIndex] != -1) {
                        MainCanvas.playSound(pendingSounds[pendingSoundIndex], false);
                    }
                }
                if (displayTimer == 0) {
                    pendingSounds[2] = -1;
                    queueSounds(-1, -1);
                }
                if (tutorialStep == -1) {
                    drawReplay();
                    if (state == 2 && commentText != null) {
                        drawCommentBox();
                    } else if (commentText != null && frameCount - pointEndFrame >= 5 && (frameCount - (pointEndFrame + 5)) % 9 < 6) {
                        if (courtType == 2) {
                            MainCanvas.titleFont.selectPalette(3);
                        } else {
                            MainCanvas.titleFont.selectPalette(0);
                        }
                        MainCanvas.titleFont.drawWrapped(MainCanvas.graphics, commentText, 88, 70, 3, 136);
                        MainCanvas.titleFont.selectPalette(0);
                    }
                    int answer;
                    // Closing the opening message either shows the tutorial's closing text once or
                    // finishes the intro.
                    if (state == 2 && messageText != null && ((answer = updateMessage()) == 1 || answer == 2)) {
                        if (pendingTutorialEnd) {
                            showMessageBox(MainCanvas.text(2, 50), 0, 48, false);
                            pendingTutorialEnd = false;
                        } else {
                            finishIntro();
                        }
                    }
                }
            }
            // Flag card countdown: it counts up to 5 and is negated after 24 frames, once the
            // server leaves action 1, or on any key while running. Counting back to 0 then
            // restores the HUD frames for the serve.
            if (cardTimer != -118850) {
                if (cardTimer < 5) {
                    cardTimer++;
                }
                if (cardTimer > 0 && (frameCount - cardStartFrame >= 24 || server.action != 1
                        || MainCanvas.keysPressed != 0 && !player.anim.paused)) {
                    cardTimer = -cardTimer;
                }
                if (cardTimer == 0) {
                    cardTimer = -118850;
                    partnerCard = null;
                    playerCard = null;
                    Animation leftAnim;
                    Sprite leftSprite;
                    int leftFrame;
                    if (server.nearSide && server.deuceSide) {
                        leftAnim = hudAnims[0];
                        leftSprite = hudSprite;
                        leftFrame = 15;
                    } else {
                        leftAnim = hudAnims[0];
                        leftSprite = hudSprite;
                        leftFrame = courtType != 3 && courtType != 0 || MainCanvas.tournamentId != 3 && MainCanvas.tournamentId != 4
                                || !MainCanvas.careerMode && MainCanvas.gameMode != 6 ? 9 : 6;
                    }
                    leftAnim.play(leftSprite, leftFrame, -2);
                    Animation rightAnim;
                    Sprite rightSprite;
                    int rightFrame;
                    if (server.nearSide && !server.deuceSide) {
                        rightAnim = hudAnims[2];
                        rightSprite = hudSprite;
                        rightFrame = 17;
                    } else {
                        rightAnim = hudAnims[2];
                        rightSprite = hudSprite;
                        rightFrame = courtType != 3 && courtType != 0 || MainCanvas.tournamentId != 3 && MainCanvas.tournamentId != 4
                                || !MainCanvas.careerMode && MainCanvas.gameMode != 6 ? 11 : 8;
                    }
                    rightAnim.play(rightSprite, rightFrame, -2);
                    if (ballToNearSide) {
                        hudAnims[1].play(hudSprite,
                                courtType != 3 && courtType != 0 || MainCanvas.tournamentId != 3 && MainCanvas.tournamentId != 4
                                        || !MainCanvas.careerMode && MainCanvas.gameMode != 6 ? 10 : 7, -2);
                    } else {
                        hudAnims[1].play(hudSprite, 19, -2);
                    }
                    scoreboardAnim.play(hudSprite, courtEnd == 1 ? 0 : 1, -2);
                }
            }
            MainCanvas.updateEffects();
            MainCanvas.drawEffects();
            if (MainCanvas.speedChanged && courtType != 3) {
                drawSpeed(MainCanvas.lastSpeed);
            }
            if (state == 1 && messageText != null || overlayMode != 0) {
                updateMessage();
            }
            MainCanvas.drawSoftKeys(leftSoftKey, rightSoftKey, state == 8 || tutorialStep != -1);
            MainCanvas.drawOverlay();
            // A tutorial step queued with tutorialStepFrame is shown 6 frames later. A ball in
            // state 3 before step 48 shows hint step 45 once.
            if (tutorialStep != -1) {
                if (tutorialStepFrame != 0) {
                    if (frameCount - tutorialStepFrame >= 6) {
                        showTutorialStep(tutorialStep);
                    }
                } else if (ball.state == 3 && tutorialHint == 0 && tutorialStep < 48) {
                    showTutorialStep(45);
                    tutorialServeFrame = -1;
                    tutorialHint++;
                }
                if (state != 11 && leftSoftKey == 27 && (MainCanvas.keysPressed & 0x20000) != 0) {
                    result = setupMatch();
                }
            }
            // Skip is requested with key 0x20000 when a right soft key shows, or any key when none
            // does, but only while the left soft key is 8. In play it also drops queued sounds.
            skipRequested = false;
            if (leftSoftKey == 8 && (rightSoftKey != -1 && (MainCanvas.keysPressed & 0x20000) != 0
                    || rightSoftKey == -1 && MainCanvas.keysPressed != 0)) {
                if (state == 5) {
                    queueSounds(-1, -1);
                    pendingSounds[2] = -1;
                }
                skipRequested = true;
            }
            // Cheats are polled each frame. Cheat 8 applies cheat 3, cheat 6 freezes both players
            // into free serving, and cheat 9 opens menu 1.
            MainCanvas.pollCheat(3);
            MainCanvas.pollCheat(4);
            MainCanvas.pollCheat(1);
            MainCanvas.pollCheat(2);
            MainCanvas.pollCheat(7);
            if (MainCanvas.pollCheat(8)) {
                MainCanvas.applyCheat(3);
            }
            if (MainCanvas.pollCheat(6)) {
                player.react(-1, 0);
                player.move(0, true);
                opponent.react(-1, 0);
                opponent.move(0, true);
                state = 9;
            }
            if (MainCanvas.pollCheat(9)) {
                MainCanvas.openMenu(1);
            }
            // Challenge overlay: a blinking prompt while the choice is open, then from 24 frames
            // into the animation a verdict frame chosen by end and result, with the count of
            // challenges left.
            if (state == 12) {
                if (!challengeActive && challengeTimer > 0) {
                    String prompt = MainCanvas.text(2, 83);
                    MainCanvas.largeFont.wrapText(prompt, 170);
                    int height = Sprite.lineCount * 15;
                    MainCanvas.fillRectAlpha(MainCanvas.graphics, 0, 3, (220 - height) / 2, 170, height, 60);
                    MainCanvas.largeFont.selectPalette(0);
                    if (frameCount % 4 == 0 || frameCount % 4 == 1) {
                        MainCanvas.largeFont.drawOutlined(MainCanvas.graphics, prompt, 88, 110, 3);
                    }
                }
                if (MainCanvas.menuDepth == 0) {
                    drawReplay();
                }
                if (pointEndFrame != 0 && frameCount - pointEndFrame >= 24) {
                    int verdictFrame;
                    if (courtEnd == 1) {
                        if (challengeWon) {
                            verdictFrame = 20;
                        } else {
                            verdictFrame = 19;
                        }
                    } else if (challengeWon) {
                        verdictFrame = 21;
                    } else {
                        verdictFrame = 22;
                    }
                    int palette = hudSprite.currentPalette();
                    hudSprite.selectPalette(3);
                    hudSprite.drawFrame(MainCanvas.graphics, verdictFrame, 0, 0, 0);
                    hudSprite.selectPalette(palette);
                    MainCanvas.fillRectAlpha(MainCanvas.graphics, 0, 3, 117, 170, 15, 60);
                    MainCanvas.largeFont.drawString(MainCanvas.graphics,
                            new StringBuffer().append(MainCanvas.text(2, 84)).append(challengesLeft).append("^0").toString(), 88, 124,
                            3);
                }
            }
            // Key 0x40000 opens menu 0, except on screen 42 or when the key was taken as a skip.
            if ((MainCanvas.keysPressed & 0x40000) != 0 && MainCanvas.activeScreen() != 42 && !skipRequested) {
                MainCanvas.openMenu(0);
            }
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Gives the serve to the other team. In doubles the team member rotates every two games by
     * gameIndex % 4, so games 0 to 4 are served by player, opponent, partner, opponentPartner,
     * then player again. It also resets receiverSwap.
     */
    private static void switchServer() {
        if (server.nearSide == player.nearSide) {
            server = opponent;
        } else {
            server = player;
        }
        if (doubles) {
            receiverSwap = 0;
            int quarter;
            if ((quarter = gameIndex % 4) == 2 || quarter == 3) {
                server = partnerOf(server);
            }
        }
    }

    /**
     * Starts the next game: clears the streak, resets the changeover count, advances gameIndex
     * before switchServer reads it, and serves from the deuce side.
     */
    private static void nextGame() {
        pointStreak = 0;
        changeoverCountdown = 2;
        gameIndex++;
        switchServer();
        server.deuceSide = true;
        resetServe();
    }

    private static void resetServe() {
        serveAttempt = 0;
        Body.resetServeStats();
        Player.resetAll();
    }

    /**
     * Draws the pre-serve comment popup with one blinking icon per point of lead, icon 49 for the
     * player's team and 50 for the other. Icons are 10 pixels apart and centred: a lead of 3
     * starts at (176 - 20) / 2 = 78. Holding cardStartFrame at the current frame keeps the flag
     * countdown from running out meanwhile.
     */
    private static void drawCommentBox() {
        if (displayTimer == 0) {
            displayTimer = 22;
        }
        if (MainCanvas.drawPopup(90, 40, 16777215, 7615260, false)) {
            int lead = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)] - gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1];
            int icon = 49;
            if (lead < 0) {
                icon = 50;
                lead = -lead;
            }
            int offset = 6;
            if (lead == 0) {
                offset = 15;
            }
            MainCanvas.titleFont.drawString(MainCanvas.graphics, commentText, 88, offset + 90, 17);
            int startX = (176 - 10 * (lead - 1)) / 2;
            if (frameCount % 8 <= 4) {
                for (int i = 0; i < lead; i++) {
                    iconSprite.drawCentered(MainCanvas.graphics, icon, 0, startX + i * 10, 122);
                }
            }
        }
        if (--displayTimer == 0) {
            commentText = null;
            MainCanvas.releaseKeys();
        }
        cardStartFrame = frameCount;
    }

    /**
     * Sets the two score sounds and rewinds the sound slot; -1 means no sound.
     */
    private static void queueSounds(int first, int second) {
        pendingSoundIndex = 0;
        pendingSounds[0] = first;
        pendingSounds[1] = second;
    }

    /**
     * 0 when the server is on the player's team.
     */
    private static int serverSide() {
        if (server != player && server != partner) {
            return 1;
        }
        return 0;
    }

    /**
     * Creates the sprite array, a 12-slot body list and the marker animation before anything is
     * added to them.
     */
    protected static void allocate() {
        playerSprites = new Sprite[3];
        bodies = new Body[12];
        markerAnim = new Animation(null, 0, 0);
    }

    public static void clearBodies() {
        for (int i = 0; i < 12; i++) {
            bodies[i] = null;
        }
    }

    public static void updateBodies() {
        for (int i = 0; i < 12; i++) {
            if (bodies[i] != null) {
                bodies[i].update();
            }
        }
    }

    /**
     * Aims the ball at its fifth trajectory entry when it is moving to larger z. Mode 2 is used
     * for rising shots whose peak, computed as in updatePrediction, reaches 3000; otherwise mode
     * 1. Other directions get the -118850 no-target value. It also classifies speed: 20000 or more
     * is 2, 12000 or more is 1.
     */
    public static void predictBall() {
        ball.computeTrajectory();
        if (ball.vz > 0) {
            int vy;
            if ((vy = ball.vy) > 0
                    && (int) ((long) vy * vy / (-(ball.gravityBase + ball.gravityExtra - 10000) << 1) + ball.y) >= 3000) {
                ball.setTarget(ball.trajectory[4][0], ball.trajectory[4][1], 2);
            } else {
                ball.setTarget(ball.trajectory[4][0], ball.trajectory[4][1], 1);
            }
        } else {
            ball.setTarget(-118850, -118850, 1);
        }
        int speed;
        if ((speed = Body.speedOf((long) ball.vx, (long) ball.vy, (long) ball.vz, 12)) >= 20000) {
            ball.speedClass = 2;
            return;
        }
        if (speed >= 12000) {
            ball.speedClass = 1;
            return;
        }
        ball.speedClass = 0;
    }

    /**
     * Redraws the court image for the court type and end: floor, side art, the net in mode 15,
     * then stands, lines and the overlay animation except on court type 3, then the crowd at alpha
     * 20, 50 pixels up. End 1 and end 2 use different frame numbers, and the line overlay changes
     * with options[4]. It finally loads the surface parameters for court.
     */
    static void buildCourt(int court, int end) {
        if (courtImage == null) {
            MainCanvas.collectGarbage();
            courtImage = Image.createImage(270, 249);
        }
        int lineFrame = -1;
        int lineOverlayFrame = -1;
        int floorFrame = courtType != 3 && courtType != 0 ? courtType == 1 ? 1 : 2 : 0;
        Sprite courtSprite;
        Sprite floorSprite;
        if (courtType != 3 && courtType != 0) {
            courtSprite = MainCanvas.loadSpriteLayered("/s11", false, 0, false, -1);
            floorSprite = MainCanvas.loadSpriteLayered(null, false, 2, true, -1);
        } else {
            if ((MainCanvas.tournamentId != 3 && MainCanvas.tournamentId != 4 || !MainCanvas.careerMode && MainCanvas.gameMode != 6)
                    && courtType != 3) {
                courtSprite = MainCanvas.loadSpriteLayered("/s11", false, 0, false, -1);
            } else {
                courtSprite = MainCanvas.loadSpriteLayered("/s11", false, 1, false, -1);
            }
            floorSprite = MainCanvas.loadSpriteLayered(null, false, 3, true, -1);
        }
        System.gc();
        Sprite.trimCache(16384);
        if (courtImage == null) {
            courtImage = Image.createImage(270, 249);
        }
        Graphics graphics = courtImage.getGraphics();
        int sideFrame;
        int netFrame;
        int overlayAnim;
        int standFrame;
        if (courtType != 3 && courtType != 0 || MainCanvas.tournamentId != 3 && MainCanvas.tournamentId != 4
                || !MainCanvas.careerMode && MainCanvas.gameMode != 6) {
            if (end == 1) {
                sideFrame = 2;
                netFrame = 0;
                overlayAnim = 2;
                standFrame = 4;
                lineFrame = 29;
                if (MainCanvas.options[4] == 1) {
                    lineOverlayFrame = 32;
                } else {
                    lineOverlayFrame = 31;
                }
            } else {
                sideFrame = 3;
                netFrame = 1;
                overlayAnim = 3;
                lineFrame = 30;
                standFrame = 35;
                if (MainCanvas.options[4] == 1) {
                    lineOverlayFrame = 34;
                } else {
                    lineOverlayFrame = 33;
                }
            }
        } else if (end == 1) {
            sideFrame = 2;
            netFrame = 0;
            overlayAnim = 0;
            standFrame = 4;
            if (courtType != 3) {
                lineFrame = 23;
                if (MainCanvas.options[4] == 1) {
                    lineOverlayFrame = 26;
                } else {
                    lineOverlayFrame = 25;
                }
            }
        } else {
            sideFrame = 3;
            netFrame = 1;
            overlayAnim = 1;
            standFrame = 35;
            if (courtType != 3) {
                lineFrame = 24;
                if (MainCanvas.options[4] == 1) {
                    lineOverlayFrame = 28;
                } else {
                    lineOverlayFrame = 27;
                }
            }
        }
        floorSprite.drawFrame(graphics, floorFrame, 0, 0, 0);
        MainCanvas.collectGarbage();
        courtSprite.drawFrame(graphics, sideFrame, 0, 0, 0);
        if (mode == 15) {
            courtSprite.drawFrame(graphics, netFrame, 0, 0, 0);
        }
        MainCanvas.collectGarbage();
        if (court != 3) {
            if (standFrame != -1) {
                hudSprite.drawFrame(graphics, standFrame, 0, 0, 0);
            }
            if (lineFrame != -1) {
                int palette = hudSprite.currentPalette();
                hudSprite.selectPalette(3);
                hudSprite.drawFrame(graphics, lineFrame, 0, 0, 0);
                hudSprite.drawFrame(graphics, lineOverlayFrame, 0, 0, 0);
                hudSprite.selectPalette(palette);
            }
            MainCanvas.collectGarbage();
            courtOverlay = new Animation(MainCanvas.loadSpriteShared("/s11", false, 4, true, -1, false), overlayAnim, 0);
        }
        if (court == 3 || MainCanvas.crowdSprite == null) {
            MainCanvas.crowdSprite = MainCanvas.loadSpriteLayered("/s0", false, 1, true, -1);
        }
        MainCanvas.crowdSprite.setAlpha(20);
        MainCanvas.crowdSprite.drawFrame(graphics, 0, 0, -50, 0);
        MainCanvas.crowdSprite.setAlpha(-1);
        if (court == 3) {
            MainCanvas.crowdSprite = null;
        }
        // Reads three bytes per court type: friction, bounce and speed.
        int offset = court * 3;
        surfaceFriction = surfaceTable[offset];
        surfaceBounce = surfaceTable[offset + 1];
        surfaceSpeed = surfaceTable[offset + 2];
    }

    /**
     * Clears every reference to match objects so unload can free them, and resets the player
     * count.
     */
    protected static void release() {
        ball = null;
        player = null;
        opponent = null;
        player = null;
        Player.nearLeftBanner = null;
        Player.nearRightBanner = null;
        Player.farRightBanner = null;
        Player.farLeftBanner = null;
        playerSprites = null;
        iconSprite = null;
        effectsSprite = null;
        bodies = null;
        courtImage = null;
        players = null;
        partner = null;
        opponentPartner = null;
        lastPlayerTeamHitter = null;
        lastOpponentTeamHitter = null;
        server = null;
        savedServer = null;
        netSprite = null;
        opponentSprites = null;
        hudSprite = null;
        replaySprite = null;
        replayAnim = null;
        officialsSprite = null;
        portraitSprite = null;
        markerAnim = null;
        netAnim = null;
        hudAnims = null;
        scoreboardAnim = null;
        commentText = null;
        gameMessage = null;
        partnerCard = null;
        playerCard = null;
        officialAnims = null;
        ballBoyLeft = null;
        ballBoyRight = null;
        messageText = null;
        tutorialBall = null;
        playerCount = 0;
    }

    /**
     * Reports the first digit key held or pressed (bits 0..9, lowest first). Otherwise bits
     * 0x4000, 0x8000, 0x1000, 0x2000 and 0x10000 stand for digits 2, 8, 4, 6 and 5; -1 when none.
     */
    protected static int readHitKey() {
        for (int i = 0; i <= 9; i++) {
            if (((MainCanvas.keysHeld | MainCanvas.keysPressed) & 1 << i) != 0) {
                return i;
            }
        }
        if (((MainCanvas.keysHeld | MainCanvas.keysPressed) & 0x4000) != 0) {
            return 2;
        }
        if (((MainCanvas.keysHeld | MainCanvas.keysPressed) & 0x8000) != 0) {
            return 8;
        }
        if (((MainCanvas.keysHeld | MainCanvas.keysPressed) & 0x1000) != 0) {
            return 4;
        }
        if (((MainCanvas.keysHeld | MainCanvas.keysPressed) & 0x2000) != 0) {
            return 6;
        }
        if (((MainCanvas.keysHeld | MainCanvas.keysPressed) & 0x10000) != 0) {
            return 5;
        }
        return -1;
    }

    /**
     * Returns the highest digit pressed this frame, or -1; held keys are ignored.
     */
    protected static int readNumberKey() {
        int key = -1;
        for (int i = 0; i <= 9; i++) {
            if ((MainCanvas.keysPressed & 1 << i) != 0) {
                key = i;
            }
        }
        return key;
    }

    /**
     * Maps held keys to a direction code, taking the first match in this order. Digit 7 gives 6,
     * digit 8 or 0x8000 gives 2, digit 9 gives 8, digit 1 gives 7, and digit 2 or 0x4000 gives 1.
     * Digit 3 gives 5, digit 4 or 0x1000 gives 4, and digit 6 or 0x2000 gives 3. Any other key in
     * mask 0xf3fe, and no key at all, gives 0.
     */
    static int readDirection() {
        int direction = 0;
        if ((MainCanvas.keysHeld & 0xf3fe) != 0) {
            if ((MainCanvas.keysHeld & 0x80) != 0) {
                direction = 6;
            } else if ((MainCanvas.keysHeld & 0x8100) != 0) {
                direction = 2;
            } else if ((MainCanvas.keysHeld & 0x200) != 0) {
                direction = 8;
            } else if ((MainCanvas.keysHeld & 2) != 0) {
                direction = 7;
            } else if ((MainCanvas.keysHeld & 0x4004) != 0) {
                direction = 1;
            } else if ((MainCanvas.keysHeld & 8) != 0) {
                direction = 5;
            } else if ((MainCanvas.keysHeld & 0x1010) != 0) {
                direction = 4;
            } else if ((MainCanvas.keysHeld & 0x2040) != 0) {
                direction = 3;
            }
        } else {
            direction = 0;
        }
        return direction;
    }

    /**
     * True when the direction's key mask is down, or the alternate mask 5 (difficulty setting 0
     * outside the tutorial) or 0 is down.
     */
    static boolean isKeyHeld(int direction) {
        if ((MainCanvas.keysDown & Player.keyMasks[direction]) == 0
                && (MainCanvas.keysDown & Player.keyMasks[0 == MainCanvas.settings[1] && tutorialStep == -1 ? 5 : 0]) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Serve input by player action. In action 1 the player moves, and digit 5 or 0x10000 starts
     * the serve. In action 2 a digit from 1 aims and confirms, and a finished marker animation
     * returns to action 1. In action 3 the serve is struck once all keys in mask 0x1f3fe are
     * released.
     */
    protected static void handleServeInput() {
        switch (player.action) {
            case 1:
                player.move(readDirection(), false);
                if ((MainCanvas.keysHeld & 0x10020) != 0) {
                    MainCanvas.flushInput();
                    player.startServe();
                    return;
                }
                break;
            case 2:
                {
                    if (markerAnim.finished) {
                        player.setAction(1);
                        player.move(0, true);
                        return;
                    }
                    int key;
                    if ((key = readHitKey()) > 0) {
                        player.aim(key);
                        player.confirmAim();
                        return;
                    }
                    break;
                }
            case 3:
                if ((MainCanvas.keysHeld & 0x1f3fe) == 0) {
                    player.serve();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The camera follows the player, except in doubles when the player is not chasing, where it
     * follows the partner; on screen 44 it always follows the player.
     */
    private static Player cameraSubject() {
        Player subject = player;
        if (44 != MainCanvas.activeScreen() && doubles && !subject.chasing) {
            subject = partnerOf(subject);
        }
        return subject;
    }

    /**
     * Perspective projection. Depth is projDistance plus the point rotated by the tilt, with the
     * fixed-point products divided by 128 (adding 64 rounds). Screen x is (x - 9145) * projScale /
     * depth, and y is the rotated height scaled the same way, so points farther away draw smaller
     * and closer to the horizon.
     */
    static void project(int[] out, int x, int y, int z) {
        int depth = projDistance + (int) (-y * projCos - z * projSin + 64L >> 7);
        out[0] = (int) ((x - 9145L) * projScale / depth);
        out[1] = (int) (projSin * -y * projScale + projCos * z * projScale + 64L >> 7) / depth;
    }

    static void projectToView(int[] out, int x, int y, int z) {
        project(out, x, y, z);
        toScreen(out);
        toView(out);
    }

    /**
     * Returns the camera to its home and re-enables following.
     */
    static void resetCamera() {
        cameraX = cameraHomeX;
        cameraY = cameraHomeY;
        cameraTargetX = cameraHomeX;
        cameraLookX = cameraHomeX;
        cameraSpeedX = 0;
        cameraSpeedY = 0;
        cameraFollow = true;
    }

    /**
     * Applies any scroll speed within 0..94 in x and 0..29 in y. In follow mode it moves toward
     * the look target 5 pixels per frame, snapping when closer than 5. For example, from 46 to a
     * target of 28 it steps 41, 36, 31, then snaps to 28. Vertical speed is re-derived from the
     * followed player each frame.
     */
    protected static void updateCamera() {
        if (cameraSpeedX != 0) {
            if ((cameraX += cameraSpeedX) + 176 >= 270) {
                cameraX = 94;
            }
            if (cameraX < 0) {
                cameraX = 0;
            }
        }
        if (cameraSpeedY != 0) {
            if ((cameraY += cameraSpeedY) + 220 >= 249) {
                cameraY = 29;
            }
            if (cameraY < 0 && cameraSpeedY <= 0) {
                cameraY = 0;
            }
        }
        if (cameraFollow) {
            if (cameraSpeedY != 0) {
                cameraSpeedY = 0;
            }
            cameraSpeedX = 0;
            Player subject;
            if (((Body) (subject = cameraSubject())).vx != 0 || subject.vy != 0 || ((Body) subject).vz != 0) {
                followBody(subject);
            }
            int previousTarget = cameraTargetX;
            if (ball != null && (ball.vx != 0 || ball.vy != 0 || ball.vz != 0) && mode == 15) {
                followBody(cameraSubject());
            }
            int target = cameraTargetX;
            if (cameraTargetX == previousTarget && cameraTargetX < 94 && cameraTargetX > 0) {
                target = cameraLookX;
            }
            if (Math.abs(target - cameraX) >= 5) {
                cameraX += (target - cameraX > 0 ? 1 : target - cameraX == 0 ? 0 : -1) * 5;
            } else {
                cameraX = target;
            }
            if (cameraX + 176 >= 270) {
                cameraX = Math.min(94, target);
            }
            if (cameraX < 0) {
                cameraX = Math.max(0, target);
            }
        }
    }

    /**
     * Locks the camera at x (a negative x is counted from 94, so -1 gives 93) and y 16, with
     * scrolling and following off.
     */
    private static void fixCamera(int x, int unused) {
        if (x < 0) {
            cameraX = x + 94;
        } else {
            cameraX = x;
        }
        cameraY = 16;
        cameraSpeedX = 0;
        cameraSpeedY = 0;
        cameraFollow = false;
    }

    /**
     * Scales projected coordinates so that the near baseline ends, projLeft and projRight, land at
     * screen x 38 and 226, with projTop at y 210; both axes use the factor 188 / width. For
     * example, the midpoint of that line maps to x 132.
     */
    public static void toScreen(int[] point) {
        int width = projRight - projLeft;
        point[0] = 38 + (point[0] - projLeft) * 188 / width;
        point[1] = 210 + (point[1] - projTop) * 188 / width;
    }

    private static void toView(int[] point) {
        point[0] -= cameraX;
        point[1] -= cameraY;
    }

    /**
     * Shifts the camera look target by how far the subject is projected outside screen x 58..206.
     * For example, at x 40 the look target becomes 46 + 40 - 58 = 28. Nothing changes before the
     * serve. The player's z velocity sets the next vertical scroll direction.
     */
    private static void followBody(Player subject) {
        if (state != 2) {
            Body body = subject;
            project(projected, body.x, body.y, body.z);
            toScreen(projected);
            if (projected[0] <= 58) {
                cameraLookX = cameraHomeX + projected[0] - 58;
            } else if (projected[0] >= 206) {
                cameraLookX = cameraHomeX + projected[0] - 206;
            } else {
                cameraLookX = cameraHomeX;
            }
            if (body == player && cameraSpeedY == 0) {
                cameraSpeedY = body.vz > 0 ? 1 : body.vz == 0 ? 0 : -1;
            }
        }
    }

    private static void showScoreboard() {
        scoreboardAnim.play(hudSprite, courtEnd == 1 ? 2 : 3, -2);
    }

    /**
     * Projects one ball boy and draws its animation unless hidden. front selects the right ball
     * boy at end 1 and the left at end 2. When the fetch animation ends (-1), the ball is removed
     * from the body list and the return animation plays once.
     */
    private static void drawBallBoy(boolean front) {
        Body ballBoy = ballBoyLeft;
        int animIndex = 2;
        int returnAnim = 7;
        if (courtEnd == 1 && front || courtEnd == 2 && !front) {
            ballBoy = ballBoyRight;
            animIndex = 3;
            returnAnim = 8;
        }
        projectToView(ballBoy.screen, ballBoy.x, ballBoy.y, ballBoy.z);
        int screenX = ballBoy.screen[0];
        int screenY = ballBoy.screen[1];
        Animation anim;
        int frame;
        if (!(anim = officialAnims[animIndex]).hidden) {
            frame = anim.draw(screenX, screenY);
        } else {
            frame = anim.frame;
        }
        if (frame == -1) {
            MainCanvas.removeBody(bodies, ball);
            officialAnims[animIndex].play(officialsSprite, returnAnim, 2);
            officialAnims[animIndex].setRepeat(1, false);
        }
    }

    /**
     * Puts each HUD flash back to its resting animation, i + 18.
     */
    private static void resetHudAnims() {
        for (int i = 0; i < hudAnims.length; i++) {
            hudAnims[i].play(hudSprite, i + 18, -2);
        }
    }

    /**
     * Draws the 40x40 replay panel at (131, 25) for 30 frames after a point ended outside the
     * bounds or by a second bounce; a running challenge always counts as an outside call. Line
     * distances within 400 become pixel offsets at 34 / 800, so 200 gives 8, and outside calls are
     * pushed at least 6 pixels off. The replay ball falls along the saved landing velocity in
     * three speeds: 0-6 frames fast, 6-24 slow, then fast. It reaches y 14 at frame 6, 25 at frame
     * 24 and 36 at frame 30, and the landing mark appears once the ball passes it.
     */
    private static void drawReplay() {
        if (pointEndFrame != 0 && !challengeDone) {
            int activeFlags = challengeActive ? 2 : pointEndFlags;
            int elapsed;
            if ((elapsed = frameCount - pointEndFrame) >= 30 || (activeFlags & 0x12) == 0) {
                callMarker = 0;
            }
            if (callMarker != 0) {
                int distanceX;
                if (Math.abs(distanceX = lineDistanceX) > 400) {
                    distanceX = 0;
                }
                int distanceZ;
                if (Math.abs(distanceZ = lineDistanceZ) > 400) {
                    distanceZ = 0;
                }
                int offsetX = distanceX * 34 / 800;
                int offsetZ = distanceZ * 34 / 800;
                if ((pointEndFlags & 2) != 0) {
                    if (Math.abs(offsetX) < 6) {
                        offsetX = 6 * (distanceX > 0 ? 1 : -1);
                    }
                    if (Math.abs(offsetZ) < 6) {
                        offsetZ = 6 * (distanceZ > 0 ? 1 : -1);
                    }
                }
                replaySprite.drawFrame(MainCanvas.graphics, courtType, 131, 25, 0);
                MainCanvas.graphics.setColor(16777215);
                MainCanvas.graphics.drawRect(131, 25, 40, 40);
                if (callMarker != 1 && callMarker != 3 && callMarker != 5 && callMarker != 7) {
                    if (callMarker == 4) {
                        MainCanvas.fillRectAlpha(MainCanvas.graphics, 16777215, 151 - offsetX, 43 - offsetZ, offsetX + 20, 5, 100);
                    } else if (callMarker == 6) {
                        MainCanvas.fillRectAlpha(MainCanvas.graphics, 16777215, 131, 43 - offsetZ, 20 - offsetX, 5, 100);
                    }
                } else {
                    MainCanvas.fillRectAlpha(MainCanvas.graphics, 16777215, 131, 43 - offsetZ, 40, 5, 100);
                }
                if (callMarker != 2 && callMarker != 3 && callMarker != 4 && callMarker != 6) {
                    if (callMarker == 5) {
                        MainCanvas.fillRectAlpha(MainCanvas.graphics, 16777215, 149 - offsetX, 45 - offsetZ, 5, offsetZ + 20, 100);
                    } else if (callMarker == 7) {
                        MainCanvas.fillRectAlpha(MainCanvas.graphics, 16777215, 149 - offsetX, 25, 5, 20 - offsetZ, 100);
                    }
                } else {
                    MainCanvas.fillRectAlpha(MainCanvas.graphics, 16777215, 149 - offsetX, 25, 5, 40, 100);
                }
                int markX = 151 + (offsetX >= 0 ? 1 : -1) * 3;
                int markY = 45 + (offsetZ >= 0 ? 1 : -1) * 3;
                int ballY;
                if (elapsed <= 6) {
                    ballY = 3 + elapsed * 34 * 5 / 90;
                } else if (elapsed <= 24) {
                    ballY = 14 + (elapsed - 6) * 34 * 5 / 270;
                } else {
                    ballY = 25 + (elapsed - 24) * 34 * 5 / 90;
                }
                if (landingVelocityZ < 0) {
                    ballY = 40 - ballY;
                }
                ballY += 25;
                // ballX follows the landing slope vx / vz back from the mark, so the replay ball
                // approaches at the angle it really landed.
                int ballX = markX - (markY - ballY) * landingVelocityX / landingVelocityZ;
                if (landingVelocityZ > 0 && ballY > markY || landingVelocityZ < 0 && ballY < markY) {
                    if (landingResult != 0) {
                        iconSprite.drawCentered(MainCanvas.graphics, 50, 0, markX, markY);
                    } else {
                        replaySprite.drawFrame(MainCanvas.graphics, 3, markX, markY, 0);
                    }
                }
                iconSprite.drawCentered(MainCanvas.graphics, 49, 0, ballX, ballY);
                int titleFrame = 12;
                if (courtType != 0) {
                    titleFrame = 13;
                }
                MainCanvas.iconSheet.drawFrame(MainCanvas.graphics, titleFrame, 131, 18, 0);
                String title = MainCanvas.text(2, 85);
                MainCanvas.textFont.drawText(title, 133, 20, 0);
                replayAnim.drawAt(MainCanvas.graphics, 166, 19);
            }
        }
    }

    /**
     * Picks the replay shape when the landing lies within the bounds widened by 400 and within 400
     * of a line. Near a z line and an x line, the shape is read from landingZoneTable; near only a
     * z line it is 1, and near only an x line it is 2. For example, lineDistanceZ 150 with
     * lineDistanceX 1000 gives 1.
     */
    private static void computeCallMarker(int x, int z) {
        if (x >= courtLinesX[boundsMinX] - 400 && x <= courtLinesX[boundsMaxX] + 400 && Math.abs(lineDistanceZ) <= 400
                || z >= courtLinesZ[boundsMinZ] - 400 && z <= courtLinesZ[boundsMaxZ] + 400 && Math.abs(lineDistanceX) <= 400) {
            int row = -1;
            int column = -1;
            if (Math.abs(lineDistanceZ) <= 400) {
                row = nearestLineZ;
            }
            if (row != -1) {
                if (Math.abs(lineDistanceX) <= 400) {
                    column = nearestLineX;
                }
                if (column != -1) {
                    callMarker = landingZoneTable[column][row];
                    return;
                }
                callMarker = 1;
                return;
            }
            callMarker = 2;
        }
    }

    /**
     * Sums one team's points over every game played: all 13 slots of finished sets, since
     * startMatch zeroes unused ones, and games 0..gameIndex of the current set.
     */
    static int totalPoints(boolean opponentSide) {
        int side = opponentSide ? 1 : 0;
        int total = 0;
        for (int set = 0; set < setIndex + 1; set++) {
            int games = set == setIndex ? gameIndex + 1 : 13;
            for (int game = 0; game < games; game++) {
                total += gamePoints[(set << 1) * 13 + (game << 1) + side];
            }
        }
        return total;
    }

    /**
     * Sums one team's games over the sets played so far, the current one included.
     */
    static int totalGames(boolean opponentSide) {
        int side = opponentSide ? 1 : 0;
        int total = 0;
        for (int set = 0; set < setIndex + 1; set++) {
            total += setGames[set][side];
        }
        return total;
    }
}
