/*
 * Runs one tennis match on a MIDP screen: loadMatchStep builds sprites, players and the ball one
 * step per call, and then runFrame is called once per frame to read keys, move bodies, draw the
 * court and the HUD, and step through the phases between points. Ball events come in through
 * onServeSwing, onBallHit, onPowerShot, onBounce and checkNet. They set bits in eventFlags and
 * call endPoint, which settles the point through awardPoint into gamePoints, setGames and setsWon.
 * All state is static and shared by these methods: the constructor sets up the camera projection
 * before loading, and clearStatics or releaseResources drop everything when the match is left.
 * phase, breakPhase and tutorialStep decide which input, drawing and transition code runs in a
 * frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    /**
     * Frame clock. Elapsed time is always measured as tick minus a stored tick such as
     * lastEventTick, lastSwitchTick, stepDoneTick or labelStartTick.
     */
    static int tick;
    /**
     * Indexed [X line index][Z line index] by chooseCallLines when a bounce is near both a
     * sideline and a depth line. The byte becomes callLineCode, which picks the line pattern
     * drawCallInset paints.
     */
    public static byte[][] regionTable;
    /**
     * Depth coordinates of the five lines across the court, in world units. 18300 is the net line
     * that checkNet, onBounce and the end-of-match placement compare against. Z above 18300 is the
     * half of the near-side players.
     */
    private static int[] courtLinesZ;
    /**
     * Lateral coordinates of the five lines along the court. setRegion stores indices into this
     * array, not coordinates.
     */
    private static int[] courtLinesX;
    /**
     * Call text for point counts 0 to 3. The score display indexes it directly with a side's
     * points, so it is only read when that side has at most 3 points outside a tiebreak.
     */
    public static final String[] scoreLabels;
    /**
     * Three bytes per court mode (friction, bounce, speed), read at courtMode·3 by drawBackground.
     */
    static byte[] surfaceTable;
    private static boolean labelUsesTick;
    private static boolean messageNarrow;
    private static boolean messageCentered;
    /**
     * Text index of the last game-level message (15 game, 16 set, 17 match). The score display
     * uses it to pick which sounds to queue.
     */
    private static int gameMessageId;
    /**
     * Three sound slots that the score display plays when displayTimer reaches 30, 12 and 0. −1
     * means silent.
     */
    private static int[] pendingSounds;
    private static int pendingSoundIndex;
    public static int level;
    /**
     * Pool of 12 actor slots that updateBodies steps each frame. The ball is added on the serve
     * and removed once the pause after a point ends.
     */
    protected static ActorBase[] bodies;
    /**
     * 246×230 court image holding the background, the speed box and the clock. Each frame it is
     * copied to the screen offset by −cameraX, −cameraY, so the camera pans a 208-wide window over
     * it.
     */
    static Image backBuffer;
    static ActorBase ballActor;
    static AiPlayer playerA;
    /**
     * When non-null at prepareMatch, this player becomes the server and the court end from the
     * earlier match is kept. prepareMatch nulls it after use.
     */
    static AiPlayer savedServer;
    protected static boolean doublesMatch;
    public static FrameSource[] playerSprites;
    public static FrameSource effectsSprite;
    public static FrameSource spriteSheet;
    /**
     * Court variant. It selects background frames, the net palette and the skid-mark setup. Value
     * 3 also turns off the speed box and the clock.
     */
    static int courtType;
    public static int surfaceBounce;
    public static int surfaceSpeed;
    public static int surfaceFriction;
    static AiPlayer playerB;
    /**
     * Holds up to four players in the order addPlayer created them. playerCount is the number of
     * valid entries, and every loop over players stops there.
     */
    private static AiPlayer[] allPlayers;
    private static int playerCount;
    static boolean ballToNearSide;
    private static AiPlayer partnerA;
    private static AiPlayer partnerB;
    private static AiPlayer lastPlayerTeamHitter;
    private static AiPlayer lastOpponentTeamHitter;
    /**
     * Alternates 0 and 1 after each point in doubles, so opponentOf hands the receive to the other
     * partner. switchServer resets it to 0 at each change of server.
     */
    static int receiverSwap;
    static AiPlayer currentServer;
    /**
     * Match state: 2 waiting for the serve, 5 ball in play and the pause after a point, 7 results,
     * 8 rematch prompt, 11 tutorial text, 12 line-call review.
     */
    static int phase;
    static FrameSource netSprite;
    private static FrameSource[] opponentSprites;
    private static FrameSource sideSprite;
    private static FrameSource gaugeSprite;
    /**
     * Animation cursor for the landing marker (reset to spriteSheet sequence 47 by projectMarker).
     * handleServeInput also reads its ended flag to cancel a toss.
     */
    static AnimationCursor hud;
    private static AnimationCursor netAnim;
    private static int nearestLineX;
    private static int nearestLineZ;
    /**
     * Return value of the last classifyPoint call made from onBounce. drawCallInset picks the
     * bounce-mark sprite from it.
     */
    private static int lastPointClass;
    private static int distY;
    private static int distX;
    /**
     * Line pattern for the call inset, from chooseCallLines. 0 hides the inset.
     */
    private static int callLineCode;
    private static int landingVelocityX;
    private static int landingVelocityZ;
    /**
     * Shots struck in the current point. preparePoint sets it to 0 and the serve makes it 1.
     * matchShotCount keeps counting across points and feeds the clock.
     */
    static int rallyShots;
    static int matchShotCount;
    /**
     * Point-ending event bits (1 net, 2 out, 4 own-side bounce, 8 fault on the return, 0x10 double
     * bounce). While it is 0, checkNet and onBounce may still end the point. Once set, only the
     * first event counts.
     */
    static int eventFlags;
    /**
     * Tick of the last point end. 0 means no pending event, which hides the call inset and lets
     * the skip logic restart at once.
     */
    private static int lastEventTick;
    /**
     * xLow, yHigh, xHigh and yLow are indices into courtLinesX and courtLinesZ set by setRegion.
     * They describe the box the current shot must land in.
     */
    private static int xLow;
    private static int yHigh;
    private static int xHigh;
    private static int yLow;
    /**
     * Court position of a bounce that ended the point as out. The out popup is anchored here when
     * the call text is shown.
     */
    private static int landingX;
    private static int landingZ;
    /**
     * Eight-int scratch array shared by projectPoint callers, drawNet and the doubles strike
     * choice. Its contents are only valid until the next method that writes it.
     */
    private static final int[] tmpPoint;
    /**
     * Games needed for a set, taken from partyState[2]+2. Only the value 6 enables the two-game
     * lead and the tiebreak.
     */
    private static int gamesPerSet;
    /**
     * Odd number of sets in the match. (bestOfSets+1)/2 sets win it.
     */
    static int bestOfSets;
    static int gameIndex;
    static int setIndex;
    /**
     * 0 on the first serve of a point, 1 on the second. endPoint raises it on a missed serve, and
     * resetServe clears it after each scored point.
     */
    public static int serveAttempt;
    public static boolean matchOver;
    private static int pointStreak;
    /**
     * Non-zero after a point while a crowd sound is pending: 1 side A won, −1 side B won, 2 a
     * highlighted shot.
     */
    private static int crowdReaction;
    /**
     * Short text shown over the court after a point or before a serve. setMessage leaves it
     * unchanged during the tutorial.
     */
    static String message;
    /**
     * Text index of the line call shown after a point (16, 17 or 18). −1 when none is pending.
     */
    private static int callMessage;
    /**
     * What the score box shows next: −1 nothing, −2 the point score, 1 the game message in
     * gameMessage.
     */
    private static int scoreDisplayMode;
    private static String gameMessage;
    /**
     * Frame countdown shared by the call text, the score box and drawScoreMessage. Each starts it
     * only when it is 0.
     */
    private static int displayTimer;
    /**
     * Soft-key label codes passed to DataReader.drawBand. The right key code 8 also enables
     * skipping at the end of runFrame.
     */
    static int leftSoftKey;
    static int rightSoftKey;
    private static boolean skipRequested;
    /**
     * Countdown for the speech icon next to the serving players. 0 to 5 counts up while shown, a
     * negative value counts back to 0, and −118850 turns it off until preparePoint sets it to 0.
     */
    private static int portraitTimer;
    private static int lastSwitchTick;
    private static int playerReaction;
    private static int opponentReaction;
    /**
     * Step of the sequence between points driven by runFrame. See the comment on its sequence
     * there.
     */
    private static int breakPhase;
    /**
     * Counts 2, 1, 0 over points. At 0, startInterlude plays a longer serve intro.
     */
    private static int interludeCountdown;
    /**
     * Reaction animations for player A and player B after a point. −1 means none. Each hit resets
     * both.
     */
    private static int serveAnimA;
    private static int serveAnimB;
    /**
     * Ten rows of per-side counters, indexed [row][currentSide()]. onServeSwing, onBallHit,
     * awardPoint and endPoint increment fixed rows. startMatchFrom clears them.
     */
    static int[][] statCounts;
    /**
     * Which court end is shown: 1 or 2. swapEnds toggles it, and the background frames, cutscene
     * camera and player walk positions depend on it.
     */
    static int courtEnd;
    public static boolean changeEnds;
    private static boolean ballToDraw;
    /**
     * 0 lets runFrame draw the score HUD. 1 is set during a change of ends and 2 when player A's
     * cutscene reaches position 1. Both suppress the HUD.
     */
    private static int bonusState;
    /**
     * Landing marker. It holds world X and Z until projectMarker turns it into buffer pixels.
     * markerX 0 means no marker.
     */
    private static int markerX;
    private static int markerY;
    static String messageBoxText;
    private static int messageAction;
    private static int labelPhase;
    private static int labelHeightTotal;
    /**
     * Line-break table copied from the shared FrameSource.lineBounds when the label is wrapped.
     * updateMessage puts it back before drawing.
     */
    private static short[] messageLineBreaks;
    private static int messageLineCount;
    private static int labelStartTick;
    private static int labelTimeout;
    private static boolean labelDone;
    /**
     * −1 outside the tutorial. Otherwise the text index of the current tutorial step (43 to 49),
     * which also selects the step's key handling.
     */
    static int tutorialStep;
    /**
     * Tick when the current tutorial step was completed. runFrame re-shows a step 6 ticks later. 0
     * means not completed.
     */
    private static int stepDoneTick;
    private static int firstHitTick;
    private static int promptCount;
    private static int serveCount;
    private static int tutorialHits;
    /**
     * Extra ball used by tutorial step 46 to let the player practise aiming without a rally.
     */
    private static ActorBase tutorialBall;
    /**
     * Sound ids per point count for the score call. All are −1 here, so those calls queue silence.
     */
    private static int[] scoreSounds;
    /**
     * Camera model for projectPoint: viewer distance, focal length, and the sine and cosine of the
     * tilt angle from the DataReader tables.
     */
    private static int camDepth;
    private static int camFocalLen;
    private static long camSinA;
    private static long camCosA;
    /**
     * When true, updateScroll pans the camera to follow the active player. setCameraFromValue
     * turns it off for cutscenes and resetCamera turns it back on.
     */
    private static boolean cameraFollow;
    private static int homeCamX;
    private static int homeCamY;
    /**
     * Top-left of the visible window within backBuffer. X ranges 0 to 38 and Y 0 to 22, because
     * the buffer is 246×230 and the window 208×208.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Vertical scroll step per frame: −1, 0 or 1, set from player A's depth velocity in
     * followPlayer.
     */
    private static int camDir;
    private static int camScroll;
    private static int baseCamX;
    private static int targetCamX;
    private static int[] camTemp;
    /**
     * Projected X of the left and right doubles sidelines and Y at the far baseline. worldToScreen
     * scales everything by their difference.
     */
    private static int boardMinX;
    private static int boardMinY;
    private static int boardMaxX;
    /**
     * Line-call reviews left in the match. A lost review uses one.
     */
    static int challengesLeft;
    /**
     * Frames left to accept a line-call review in phase 12. When it runs out, the call stands.
     */
    private static int delayTimer;
    private static int hitPointX;
    private static int hitPointY;
    private static boolean replayStarted;
    private static boolean skipAutoAdvance;
    private static boolean challengeWon;
    private static AnimationCursor hintGauge;
    private static FrameSource insetSprite;
    /**
     * Points per game for the whole match, flattened (see preparePoint for the layout). setGames
     * holds games per set [set][side] and setsWon holds sets per side.
     */
    static byte[] gamePoints;
    static byte[][] setGames;
    static byte[] setsWon;
    /**
     * Career points a match earns, which the canvas adds after a career match. Neither engine build
     * yields such a value, so a match adds none: the ranking moves by the event rewards.
     */
    static int points;

    static {
        int[] colWidths = {50, 30, 24, 58, 43};
        int[] colOffsets = {59, 61, 30, 30, 85};
        int[] rangeOne = {267, 275};
        int[] rangeTwo = {268, 277};
        int[] rangeThree = {269, 279};
        int[] rangeFour = {270, 281};
        int[] rangeFive = {271, 283};
        int[] rangeSix = {272, 284};
        int[] rangeSeven = {273, 287};
        short[] spotCoords = {140, 43, 279, 136, 25, 46, 134, 45, 125, 46, 167, 56, 144, 46, 64, 131, 129, 30, 174, 27, 145, 37,
                139, 37, 183, 29, 144, 45, 145, 42};
        // Initial static state. The court line tables must exist before the constructor calls
        // projectPoint and before any classifyPoint.
        tick = 0;
        courtLinesZ = new int[]{6355, 11900, 18300, 24700, 30185};
        courtLinesX = new int[]{3660, 4970, 9085, 13200, 14510};
        scoreLabels = new String[]{"0", "15", "30", "40"};
        messageCentered = false;
        tmpPoint = new int[8];
        scoreSounds = new int[]{-1, -1, -1, -1};
        camTemp = new int[2];
    }

    /**
     * Sets up the static camera and projection for a new match screen. It must run before
     * loadMatchStep, because worldToScreen divides by the board width computed here. level 15 (the
     * default) also enables net collisions, net drawing and the ball-following camera.
     */
    public GameScreen(int level) {
        challengesLeft = 3;
        GameScreen.level = level;
        playerCount = 0;
        surfaceBounce = 0;
        surfaceSpeed = 0;
        surfaceFriction = 0;
        cameraFollow = true;
        int focal = 2300;
        int depth = 76600;
        int angle = 171;
        camDepth = depth;
        camFocalLen = 2300;
        // The sine and cosine of angle 171 go through projectPoint as fixed-point factors.
        // projectPoint shifts their products right by 7 with rounding.
        camSinA = DataReader.sin(171);
        camCosA = DataReader.cos(171);
        homeCamX = 20;
        if (20 < 0) {
            homeCamX = 0;
        }
        homeCamY = 6;
        if (6 < 0) {
            homeCamY = 0;
        }
        baseCamX = homeCamX;
        targetCamX = homeCamX;
        // Projects the far baseline ends of both doubles sidelines. The two X values and the Y
        // become the reference frame worldToScreen maps to 188 pixels, so camDepth, camFocalLen
        // and the angle must be set first.
        projectPoint(tmpPoint, 3660, 0, 30185);
        boardMinX = tmpPoint[0];
        boardMinY = tmpPoint[1];
        projectPoint(tmpPoint, 14510, 0, 30185);
        boardMaxX = tmpPoint[0];
        resetCamera();
        clearMarker();
        labelDone = false;
        tutorialStep = -1;
        stepDoneTick = 0;
        firstHitTick = 0;
        promptCount = 0;
        serveCount = 0;
        tutorialHits = 0;
        DataReader.holdFlag = false;
    }

    public GameScreen() {
        this(15);
    }

    /**
     * Reads the match rules from the party settings. For example, partyState[2] 4 gives 6 games a
     * set, and partyState[3] 1 gives best of 3, where 2 sets win. courtEnd starts at 1 only for a
     * fresh match, not when savedServer resumes one.
     */
    private static void resetMatchRules() {
        receiverSwap = 0;
        doublesMatch = DataReader.isDoubles();
        gamesPerSet = DataReader.partyState[2] + 2;
        bestOfSets = 2 * DataReader.partyState[3] + 1;
        if (savedServer == null) {
            courtEnd = 1;
        }
        changeEnds = false;
    }

    /**
     * Drops the match texts, overlays and every static reference when the match screen is left.
     * The pixel buffer goes back to 16384 after the 4096 used during play.
     */
    public static void releaseResources() {
        DataReader.clearTexts(2);
        GameScreen2.hudOverlay = null;
        if (GameScreen2.popup != null) {
            GameScreen2.popup.source = null;
        }
        GameScreen2.popup = null;
        if (ActorBase.trail != null) {
            ActorBase.trail.source = null;
        }
        ActorBase.trail = null;
        DataReader.levelData = null;
        GameScreen2.popupCache = null;
        clearStatics();
        FrameSource.setPixelBufferSize(16384);
    }

    /**
     * Column used in statCounts: 0 when the server stands on player A's half, 1 otherwise.
     */
    private static int currentSide() {
        if (playerA.nearSide == currentServer.nearSide) {
            return 0;
        }
        return 1;
    }

    /**
     * Called when the server's swing connects. The order is: count the serve in stat row 0 (first
     * serve) or 4 (second), clear the event state so the net and bounce checks can end this rally,
     * then onBallHit (sets the target box and makes rallyShots 1) and onPowerShot (prediction,
     * marker, receiver move). After that the ball is launched and added to bodies, and phase
     * becomes 5.
     */
    public void onServeSwing() {
        try {
            if (doublesMatch) {
                lastPlayerTeamHitter = playerA;
                lastOpponentTeamHitter = playerB;
            }
            if (serveAttempt == 0) {
                statCounts[0][currentSide()]++;
            } else {
                statCounts[4][currentSide()]++;
            }
            // Both must be 0 for checkNet and onBounce to react. A non-zero lastEventTick would
            // also keep an old call inset visible.
            lastEventTick = 0;
            eventFlags = 0;
            currentServer.serveBall();
            DataReader.startOverlay(0, 10);
            onBallHit(currentServer);
            onPowerShot(currentServer);
            ballActor.launch();
            DataReader.addToPool(bodies, ballActor);
            landingX = 0;
            landingZ = 0;
            callMessage = -1;
            scoreDisplayMode = -1;
            displayTimer = 0;
            phase = 5;
            // Tutorial bookkeeping: serveCount drives step 49 in endPoint, and firstHitTick keeps
            // the tick of the human's first serve.
            if (tutorialStep != -1) {
                serveCount++;
                if (firstHitTick == 0 && currentServer.control == 1) {
                    firstHitTick = tick;
                }
            }
            skipAutoAdvance = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Net collision, checked only when level is 15. A ball moving in depth that crosses Z 18300
     * between frames, with X between 4315 and 13855, is tested at the net. Below 950 it hits the
     * net. From 950 to 999 it only plays the net animation. 1000 or higher clears it.
     */
    public static void checkNet() {
        if (level == 15) {
            int branch;
            if (ballActor.prevZ != ballActor.posZ) {
                int velZ = ballActor.velZ;
                int prevZ = ballActor.prevZ;
                int posZ = ballActor.posZ;
                int posX;
                if ((posX = ballActor.posX) >= 4315 && posX <= 13855
                        && (velZ > 0 && prevZ < 18300 && posZ > 18300 || velZ < 0 && prevZ > 18300 && posZ < 18300)) {
                    // height of the ball where it crosses the net line
                    int netHeight;
                    // Linear interpolation of height at the net line. For example, prevZ 18000,
                    // posZ 18600, prevY 1200 and posY 600 give −300·600/−600 + 600 = 900, which is
                    // below 950, so the ball hits the net.
                    branch = (netHeight = Math.abs((18300 - posZ) * (ballActor.prevY - ballActor.posY) / (prevZ - posZ) + ballActor.posY)) < 950
                            ? 2 : netHeight < 1000 ? 1 : 0;
                } else {
                    branch = 0;
                }
            } else {
                branch = 0;
            }
            int result = branch;
            if (branch == 2 || result == 1) {
                netAnim.reset(netSprite, 0, -1);
                if (result == 2) {
                    // A net hit puts the ball 200 back on the hitter's side of the net and stops
                    // it, keeping a fifth of its sideways speed so it drops there.
                    if (ballActor.velZ > 0) {
                        ballActor.setZ(18100);
                    } else {
                        ballActor.setZ(18500);
                    }
                    ballActor.velX = ballActor.velX / 5;
                    ballActor.velY = 0;
                    ballActor.velZ = 0;
                    if (phase == 5) {
                        // Only the first fault of a rally resolves the point. Later hits just OR
                        // in the bit and do not call endPoint a second time.
                        if (eventFlags == 0) {
                            eventFlags |= 1;
                            endPoint();
                            return;
                        }
                        eventFlags |= 1;
                    }
                }
            }
        }
    }

    /**
     * Ball bounce callback from the physics. During a rally with no event yet, it ends the point
     * for a bounce on the hitter's side (bit 4) or a second bounce (0x10). Otherwise it classifies
     * the bounce against the target box. A close out call may start a review (phase 12) instead of
     * resolving at once. Outside a rally it only counts the tutorial ball's first bounce.
     */
    public void onBounce(ActorBase ball, int x, int y, int z) {
        if (phase == 5 && eventFlags == 0) {
            // The ball must land on the half in ballToNearSide. The near half is Z above 18300, so
            // for example a near-side target hit landing at Z 17000 ends the point with bit 4.
            if (!ballToNearSide && z > 18300 || ballToNearSide && z < 18300) {
                eventFlags |= 4;
                endPoint();
                return;
            }
            // A second bounce sets bit 0x10. endPoint then awards the point against the side
            // the ball is on.
            if (ball.bounceCount > 1) {
                eventFlags |= 0x10;
                endPoint();
                return;
            }
            if ((ball.velX != 0 || ball.velZ != 0) && phase == 5 && tutorialStep == -1) {
                int pointClass;
                // classifyPoint also writes distX, distY, nearestLineX and nearestLineZ, which the
                // review test and chooseCallLines read next. A non-zero class means the bounce
                // missed the box.
                boolean inside = (pointClass = classifyPoint(x, z)) != 0;
                lastPointClass = pointClass;
                // Review offer: the bounce is within 200 of a line on at least one axis and a
                // random roll in 0..10 is at most 5. Reviews must also be left, the ball must have
                // gone to the far half from player A, the call must be out, and the current screen
                // must be 40.
                if (!(Math.abs(distX) > 200 && Math.abs(distY) > 200 || DataReader.randomRange(0, 10) > 5) && tutorialStep == -1
                        && challengesLeft > 0 && ballToNearSide != playerA.nearSide && inside && DataReader.getCurrentScreen() == 40) {
                    skipAutoAdvance = false;
                    hitPointX = x;
                    hitPointY = z;
                    delayTimer = 20;
                    phase = 12;
                    replayStarted = false;
                    challengeWon = false;
                    stopPlayers();
                    resetReactions();
                    DataReader.playSound(-1, false);
                    landingVelocityX = ballActor.velX;
                    // The negated absolute Z velocity makes drawCallInset's ball marker travel in the
                    // direction used for replays.
                    landingVelocityZ = -Math.abs(ballActor.velZ);
                    showSkipKey();
                    return;
                }
                resolveLanding(inside, x, z);
            }
            return;
        }
        if (ball == tutorialBall && ball.bounceCount == 1) {
            tutorialHits++;
        }
    }

    /**
     * Settles a classified bounce. An out ball (inside true, meaning outside the box) sets bit 2
     * and ends the point, and its spot is kept for the popup. A good ball only advances tutorial
     * step 47. In both cases the shot direction and the inset line pattern are recorded for
     * drawCallInset.
     */
    private static void resolveLanding(boolean inside, int x, int z) {
        if (inside) {
            if (!skipAutoAdvance) {
                DataReader.playSound(-1, false);
            }
            eventFlags |= 2;
            endPoint();
            // Stored after endPoint. endPoint does not read them; runFrame places the out popup
            // from them on a later frame.
            landingX = x;
            landingZ = z;
        } else {
            if (!ballToNearSide) {
                Math.abs(distX);
            }
            if (tutorialStep != -1 && stepDoneTick == 0) {
                switch (tutorialStep) {
                    case 47:
                        if (ballToNearSide == playerB.nearSide) {
                            tutorialHits++;
                            stepDoneTick = tick;
                            tutorialStep = 48;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (!skipAutoAdvance) {
            // landingVelocityX and landingVelocityZ act as the slope (velX / velZ) that drawCallInset uses to place
            // the ball on the inset. When skipAutoAdvance is set, the replay keeps the value
            // captured in onBounce.
            landingVelocityX = ballActor.velX;
        }
        landingVelocityZ = ballActor.velZ;
        chooseCallLines(x, z);
    }

    private static void setMessage(String msg) {
        if (tutorialStep == -1) {
            message = msg;
        }
    }

    /**
     * Called after each shot. It predicts the ball, starts the receiving team's movement, and
     * outside the tutorial places a landing marker for a ball headed to the near half. In doubles
     * it also records the hitter and decides which partner of the receiving pair chases the ball,
     * always leaving exactly one chaser.
     */
    public void onPowerShot(AiPlayer hitter) {
        predictBall();
        if (ballToNearSide == playerA.nearSide) {
            playerA.beginPlayerMove();
        } else {
            playerB.beginPlayerMove();
        }
        if (tutorialStep == -1 && ballToNearSide) {
            // Apex height = posY + velY² / (2·(10000 − gravity − spin)). For example, velY 2000
            // with an effective value of 1000 and posY 500 gives 4,000,000/2000 + 500 = 2500, low
            // enough for a marker. −118850 in the trajectory marks a point not predicted.
            if ((int) ((long) ballActor.velY * ballActor.velY / (-(ballActor.gravity + ballActor.spin - 10000) << 1) + ballActor.posY) <= 4000
                    && ballActor.trajectory[1][1] != -118850) {
                // The marker sits 700 in front of the predicted point. It is kept only when player
                // A is at most 1700 behind it and it lies past Z 19300, deeper than 1000 beyond
                // the net. Otherwise markerY is zeroed, and with markerX still 0 from onBallHit
                // nothing is projected.
                markerY = ballActor.trajectory[1][1] - 700;
                if (playerA.posZ - markerY <= 1700) {
                    if (markerY > 19300) {
                        markerX = ballActor.xAtZ(markerY);
                    } else {
                        markerY = 0;
                    }
                }
            }
            projectMarker();
        }
        if (doublesMatch) {
            if (hitter.nearSide == playerA.nearSide) {
                lastPlayerTeamHitter = hitter;
            } else {
                lastOpponentTeamHitter = hitter;
            }
            AiPlayer partner = partnerA;
            if (ballToNearSide != playerA.nearSide) {
                partner = partnerB;
            }
            partner.beginPlayerMove();
            AiPlayer other = partnerOf(partner);
            AiPlayer first = partner;
            AiPlayer second = other;
            // first is the partner nearer the net (smaller Z on the near half, larger Z on the far
            // half) and second is the one further back.
            if (partner.nearSide && partner.posZ > other.posZ || !partner.nearSide && partner.posZ < other.posZ) {
                first = other;
                second = partner;
            }
            // On the serve and its return (rallyShots ≤ 1) the back player always takes the ball.
            if (rallyShots > 1) {
                int yFront = first.posZ;
                int yRear = second.posZ;
                int ballZ = ballActor.posZ;
                int endZ = ballActor.trajectory[ballActor.trajectory.length - 1][1];
                // The ball is already behind the front player's depth, so the back player must
                // take it.
                if (partner.nearSide && yFront < ballZ || !partner.nearSide && yFront > ballZ) {
                    first.chasesBall = false;
                } else if (partner.nearSide && endZ < yRear || !partner.nearSide && endZ > yRear) {
                    int endX = ballActor.trajectory[ballActor.trajectory.length - 1][0];
                    int dxA = first.posX - ballActor.xAtZ(yFront);
                    int dyA = 0;
                    if (first.nearSide && endZ < yFront || !first.nearSide && endZ > yFront) {
                        dxA = first.posX - endX;
                        dyA = yFront - endZ;
                    }
                    int dxB = second.posX - endX;
                    int dyB = yRear - endZ;
                    if (dxA * dxA + dyA * dyA <= dxB * dxB + dyB * dyB) {
                        first.chasesBall = true;
                    } else {
                        first.chasesBall = false;
                    }
                } else {
                    first.contactX = ballActor.xAtZ(yFront);
                    second.contactX = ballActor.xAtZ(yRear);
                    int deadX;
                    if ((deadX = Math.abs(first.contactX - first.posX) - 1200) < 0) {
                        deadX = 0;
                    }
                    int runFrames = deadX / AiPlayer.strafeSpeed[0];
                    int ballFrames;
                    // ballFrames is the number of frames until the ball reaches the front player.
                    // velZ cannot be zero here, because onPowerShot runs after a launch. When the
                    // spare time (frames × 10 / 1000) reaches at least 1, the front player takes
                    // the ball.
                    if (((ballFrames = (ballZ - yFront) / ballActor.velZ) - runFrames) * 10 / 1000 >= 1) {
                        first.chasesBall = true;
                    } else if (Math.abs(yFront - ballZ) * Math.abs(second.contactX - second.posX)
                            > Math.abs(yRear - ballZ) * Math.abs(first.contactX - first.posX)) {
                        first.chasesBall = true;
                    } else {
                        first.chasesBall = false;
                    }
                }
            } else {
                first.chasesBall = false;
            }
            second.chasesBall = !first.chasesBall;
        }
    }

    /**
     * Called for every struck ball, serve included. It counts shot type 1 per side in stat row 9,
     * sets the box the ball must land in, flips ballToNearSide to the far side from the hitter,
     * and clears the last measurement. It may end the point at once on a bad return. Afterwards it
     * sends the hitter's partner back and advances the shot counters.
     */
    public void onBallHit(AiPlayer hitter) {
        if (hitter.shotType == 1) {
            statCounts[9][hitter.nearSide == playerA.nearSide ? 0 : 1]++;
        }
        // setRegion indices point into courtLinesX and courtLinesZ. Outside an active rally, the serve
        // box is chosen diagonally from the server's facing and deuce side. During a rally it is
        // the whole opponent half: the doubles alleys are X indices 0 to 4, singles are 1 to 3.
        if (phase != 5 && (tutorialStep == -1 || hitter.control != 1)) {
            if (currentServer.nearSide) {
                if (currentServer.rightHanded) {
                    // For example, a right-handed near-side server gets X indices 1 to 2 and Z
                    // indices 1 to 2: X 4970..9085 and Z 11900..18300, one service box across the
                    // net.
                    setRegion(1, 1, 2, 2);
                } else {
                    setRegion(2, 1, 3, 2);
                }
            } else if (currentServer.rightHanded) {
                setRegion(2, 2, 3, 3);
            } else {
                setRegion(1, 2, 2, 3);
            }
        } else if (doublesMatch) {
            if (ballToNearSide) {
                setRegion(0, 0, 4, 2);
            } else {
                setRegion(0, 2, 4, 4);
            }
        } else if (ballToNearSide) {
            setRegion(1, 0, 3, 2);
        } else {
            setRegion(1, 2, 3, 4);
        }
        // ballToNearSide records which half the ball must land in next: the side opposite the hitter.
        ballToNearSide = !hitter.nearSide;
        // −118850 marks the distances as "not measured yet", so drawCallInset and chooseCallLines see
        // them as out of range.
        distX = -118850;
        distY = -118850;
        callLineCode = 0;
        serveAnimA = -1;
        serveAnimB = -1;
        // On the serve (rallyShots 1), a faulted hitter, or a doubles return struck by anyone other
        // than the receiver, loses the point at once.
        if (rallyShots == 1 && (hitter.beforeBounce || doublesMatch && hitter != opponentOf(currentServer))) {
            DataReader.playSound(-1, false);
            eventFlags |= 8;
            endPoint();
        }
        if (doublesMatch) {
            partnerOf(hitter).returnToReady();
        }
        rallyShots++;
        matchShotCount++;
        clearMarker();
    }

    /**
     * Player sprite set for a team: true gives player A's team sprites, false the opponent team's.
     */
    public static FrameSource pickSprite(boolean first, int index) {
        if (first) {
            return playerSprites[index];
        }
        return opponentSprites[index];
    }

    /**
     * Returns the player facing this one. In singles that is the other main player. In doubles
     * each main player faces the other and each partner faces the other partner, and receiverSwap
     * 1 then moves to that opponent's partner. A player that is none of the four gives null in
     * singles.
     */
    static AiPlayer opponentOf(AiPlayer player) {
        AiPlayer other = null;
        if (player == playerA) {
            other = playerB;
        } else if (player == playerB) {
            other = playerA;
        } else if (doublesMatch) {
            if (player == partnerA) {
                other = partnerB;
            } else {
                other = partnerA;
            }
        }
        // When receiverSwap is 1 in doubles, the swap of deuce and ad sides is applied by pairing
        // the opponent with their partner.
        if (doublesMatch && receiverSwap == 1) {
            other = partnerOf(other);
        }
        return other;
    }

    /**
     * Returns the other member of the player's team by checking which half it is on. In singles
     * partnerA and partnerB are only filled by prepareMatch when doublesMatch is set, so the
     * partner of playerA or playerB can be null there.
     */
    public static AiPlayer partnerOf(AiPlayer player) {
        if (player.nearSide == playerA.nearSide) {
            if (player == playerA) {
                return partnerA;
            }
            return playerA;
        }
        if (player == playerB) {
            return partnerB;
        }
        return playerB;
    }

    /**
     * Does nothing unless changeEnds is set. Otherwise it toggles courtEnd, repaints the whole
     * background for the new end, and clears the flag, so the next call does nothing until
     * awardPoint or phase 8 sets it again.
     */
    private static void swapEnds() {
        if (changeEnds) {
            if (courtEnd == 1) {
                courtEnd = 2;
            } else {
                courtEnd = 1;
            }
            DataReader.collectGarbage();
            drawBackground(courtType, courtEnd);
            FrameSource.setPixelBufferSize(4096);
            changeEnds = false;
            updateModeFlag(true);
        }
    }

    /**
     * With level 15, it puts every player back to the starting pose and re-centres the camera. The
     * speed box (showing 0) and the clock are redrawn into backBuffer because drawBackground
     * paints over them.
     */
    private static void refreshAll() {
        if (level == 15) {
            playerA.resetPosition();
            playerB.resetPosition();
            if (doublesMatch) {
                partnerA.resetPosition();
                partnerB.resetPosition();
            }
            resetCamera();
            if (courtType != 3) {
                drawSpeedValue(0);
            }
            if (courtType != 3) {
                drawClock(matchShotCount);
            }
        }
    }

    /**
     * Tests before the games are incremented whether winning one more game takes the set. For
     * example, with 6 games a set: 5–4 wins (5 ≥ 5, lead 1, set ends 6–4), 5–5 does not, and 6–5
     * wins 7–5. With 4 games a set any side on 3 wins the set. At 6–6 the tiebreak game always
     * decides the set.
     */
    private static boolean gameWinsSet(int side) {
        if (isTiebreak()) {
            return true;
        }
        // A set is won one game early if the side already has gamesPerSet−1 games. With gamesPerSet
        // 6 it must also lead by at least one game.
        boolean winsSet = setGames[setIndex][side] >= gamesPerSet - 1;
        if (gamesPerSet == 6) {
            winsSet = winsSet && setGames[setIndex][side] - setGames[setIndex][1 - side] >= 1;
        }
        return winsSet;
    }

    /**
     * Sets up the next point. It clears per-point state, repositions players and the camera, and
     * outside the tutorial builds a pressure message from the score. It then places server and
     * receiver (and both partners in doubles) on the correct deuce or ad side and enters phase 2.
     */
    private static void preparePoint() {
        DataReader.resetKeys();
        DataReader.resetKeys();
        bonusState = 0;
        crowdReaction = 0;
        // Cycles the interlude counter 2, 1, 0, 2, … so every third point gets the longer intro in
        // startInterlude.
        if (interludeCountdown == 0) {
            interludeCountdown = 2;
        } else {
            interludeCountdown--;
        }
        breakPhase = 0;
        rallyShots = 0;
        portraitTimer = 0;
        refreshAll();
        if (tutorialStep != -1 && currentServer.control == 1) {
            currentServer.startSwingPose();
            opponentOf(currentServer).resetForPoint();
        } else {
            // gamePoints is laid out as [set][game 0..12][side], flattened: index = set·26 +
            // game·2 + side. That makes 3·13·2 = 78 bytes. For example, set 1, game 2, side B is
            // at 26 + 4 + 1 = 31.
            if (isTiebreak() && serveAttempt == 0 && gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)] == 0
                    && gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1] == 0) {
                // At 0–0 of the tiebreak's first serve, only the tiebreak text is shown.
                message = DataReader.resolveString(2, 62);
            } else {
                byte scoreA = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)];
                byte scoreB = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1];
                int maxScore = 3;
                if (isTiebreak()) {
                    maxScore = 6;
                }
                int scoreDiff;
                // scoreDiff stays 0 until a side reaches 40 (3 points), or 6 in a tiebreak, and at
                // equal scores. For example, A 3 and B 2 in a set at 5–3 with one set already won
                // by A: gameWinsSet(0) is true and A needs 2−1 = 1 more set, so text 21 is shown.
                if ((scoreDiff = scoreA < maxScore && scoreB < maxScore ? 0 : scoreA - scoreB) != 0) {
                    int txtIndex = -1;
                    if (scoreDiff > 0 && gameWinsSet(0) || scoreDiff < 0 && gameWinsSet(1)) {
                        // (bestOfSets+1)/2 is the number of sets needed to win the match. With
                        // bestOfSets 3 that is 2, so a side already on 1 gets text 21 instead of
                        // 20.
                        if (scoreDiff > 0 && (bestOfSets + 1) / 2 - setsWon[0] == 1
                                || scoreDiff < 0 && (bestOfSets + 1) / 2 - setsWon[1] == 1) {
                            txtIndex = 21;
                        } else {
                            txtIndex = 20;
                        }
                    } else {
                        int side;
                        // Text 19 is used when the receiving team leads after reaching game point.
                        if ((side = sideIndex()) == 0 && scoreDiff < 0 || side == 1 && scoreDiff > 0) {
                            txtIndex = 19;
                        }
                    }
                    if (txtIndex != -1) {
                        message = DataReader.resolveString(2, txtIndex);
                    }
                }
            }
            // Deuce or ad side comes from the server's rightHanded flag, which runFrame flips
            // after each point. The receiver mirrors it, and the second pair in doubles uses slot
            // 1.
            currentServer.prepareServe(currentServer.rightHanded, 0);
            opponentOf(currentServer).prepareReceive(currentServer.rightHanded, 0);
            DataReader.startOverlay(1, 10);
            if (doublesMatch) {
                AiPlayer pair = partnerOf(currentServer);
                pair.prepareServe(currentServer.rightHanded, 1);
                opponentOf(pair).prepareReceive(currentServer.rightHanded, 1);
            }
            // Starts the portrait-icon timer that runFrame compares against 24 ticks.
            lastSwitchTick = tick;
        }
        phase = 2;
        showPauseKey();
    }

    /**
     * Stores indices into courtLinesX and courtLinesZ, not coordinates. Each must be 0 to 4, with
     * low ≤ high, for classifyPoint and chooseCallLines to read valid lines.
     */
    private static void setRegion(int lowXIndex, int lowYIndex, int highXIndex, int highYIndex) {
        xLow = lowXIndex;
        yLow = lowYIndex;
        xHigh = highXIndex;
        yHigh = highYIndex;
    }

    /**
     * Classifies a bounce at X line and depth pos against the box from setRegion. For example, box
     * X 1..3 and Z 2..4 (4970..13200, 18300..30185) with a bounce at 14000, 25000: X is out, Z is
     * in, so the result is 1. distX is 14000−13200 = 800 and distY is 25000−30185 = −5185, since
     * the far line is nearer.
     */
    public static int classifyPoint(int line, int pos) {
        // For each axis the nearest of the two region boundaries is picked and its signed distance
        // stored. drawCallInset and chooseCallLines read distX and distY as side effects of this call.
        int dxLow = line - courtLinesX[xLow];
        int dxHigh = line - courtLinesX[xHigh];
        if (Math.abs(dxLow) < Math.abs(dxHigh)) {
            nearestLineX = xLow;
            distX = dxLow;
        } else {
            nearestLineX = xHigh;
            distX = dxHigh;
        }
        int dyLow = pos - courtLinesZ[yLow];
        int dyHigh = pos - courtLinesZ[yHigh];
        if (Math.abs(dyLow) < Math.abs(dyHigh)) {
            nearestLineZ = yLow;
            distY = dyLow;
        } else {
            nearestLineZ = yHigh;
            distY = dyHigh;
        }
        int result = -1;
        // Return value 0 means inside the region. 1 means only wide in X, with Y within 1000 of
        // the region. −1 means anything else. onBounce treats any value other than 0 as "inside" only
        // after the comparison with 0 flips it, so check the sign before changing these codes.
        if (line >= courtLinesX[xLow] && line <= courtLinesX[xHigh] && pos >= courtLinesZ[yLow] && pos <= courtLinesZ[yHigh]) {
            result = 0;
        } else if ((line < courtLinesX[xLow] || line > courtLinesX[xHigh]) && pos >= courtLinesZ[yLow] - 1000 && pos <= courtLinesZ[yHigh] + 1000) {
            result = 1;
        }
        return result;
    }

    /**
     * True only in the game after 6–6 in a six-game set. Other set lengths never have a tiebreak.
     */
    static boolean isTiebreak() {
        if (gamesPerSet == 6 && setGames[setIndex][0] == 6 && setGames[setIndex][1] == 6) {
            return true;
        }
        return false;
    }

    /**
     * Adds points to the chosen side until it leads by at least 2 with at least 4 points. For
     * example, 2–3 becomes 5–3. awardPoint then adds the point itself, so the game is won.
     */
    private static void forceGameWin(boolean forPlayer) {
        int idx = forPlayer ? 0 : 1;
        while (gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + idx] - gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + (1 - idx)] <= 1
                || gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + idx] <= 3) {
            gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + idx]++;
        }
    }

    /**
     * The chosen side ends up with one more set than the other, and any message is cleared.
     */
    private static void forceMatchWin(boolean forPlayer) {
        int idx = forPlayer ? 0 : 1;
        // Cheat helper: gives the chosen side one more set than the other. Setting matchOver
        // ends the match.
        while (setsWon[idx] <= setsWon[1 - idx]) {
            setsWon[idx]++;
        }
        matchOver = true;
        message = null;
    }

    /**
     * Scores one point for side A (true) or B. A finished key sequence may force the winner, a
     * game or the match first. The method then updates streak, stats, shot messages and the game,
     * set and match counts, and chooses the reaction animations. It returns at once in the
     * tutorial, so tutorial points never count.
     */
    private static void awardPoint(boolean givePointA) {
        if (tutorialStep != -1) {
            return;
        }
        if (DataReader.isKeySequenceDone(3)) {
            givePointA = true;
            forceGameWin(true);
            DataReader.clearKeySequenceDone(3);
        }
        if (DataReader.isKeySequenceDone(4)) {
            givePointA = false;
            forceGameWin(false);
            DataReader.clearKeySequenceDone(4);
        }
        if (DataReader.isKeySequenceDone(1)) {
            forceMatchWin(true);
            givePointA = true;
            DataReader.clearKeySequenceDone(1);
        }
        if (DataReader.isKeySequenceDone(2)) {
            forceMatchWin(false);
            givePointA = false;
            DataReader.clearKeySequenceDone(2);
        }
        if (givePointA) {
            crowdReaction = 1;
            // pointStreak counts consecutive points. It is negative for a run by side A and positive
            // for side B, and a change of winner resets it to ±1.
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
        DataReader.playSound(-1, false);
        scoreDisplayMode = -2;
        // affected is 1 when the serving team won the point.
        int affected = givePointA && playerA.nearSide == currentServer.nearSide || !givePointA && playerA.nearSide != currentServer.nearSide ? 1 : 0;
        // Serve stats count only points where the serve was returned or the server won. Rows 1 and
        // 3 cover the first serve (all such points, and server wins) and rows 5 and 7 the second.
        if (rallyShots > 1 || affected != 0) {
            if (serveAttempt == 0) {
                statCounts[1][currentSide()]++;
                if (affected != 0) {
                    statCounts[3][currentSide()]++;
                }
            } else {
                statCounts[5][currentSide()]++;
                if (affected != 0) {
                    statCounts[7][currentSide()]++;
                }
            }
        }
        // Messages for a winning shot by player A's team that bounced twice: text 30 after shot
        // type 1. Otherwise the text depends on whether the beaten opponent stood behind depth
        // 24700 or 11900, near their own baseline (28 if the ball was at 20000 or faster, else
        // 29), or nearer the net with a fast ball (27).
        if (givePointA && (eventFlags & 0x10) != 0 && (doublesMatch && lastPlayerTeamHitter == playerA || !doublesMatch)) {
            if (playerA.lastShotType == 1) {
                setMessage(DataReader.resolveString(2, 30));
                crowdReaction = 2;
            } else {
                AiPlayer victim = playerB;
                if (doublesMatch && playerB.chasesBall) {
                    victim = partnerB;
                }
                int msg = -1;
                if (victim.nearSide && victim.posZ > 24700 || !victim.nearSide && victim.posZ < 11900) {
                    if (ballActor.speed >= 20000) {
                        msg = 28;
                        crowdReaction = 2;
                    } else {
                        msg = 29;
                    }
                } else if (ballActor.speed >= 20000) {
                    msg = 27;
                }
                if (msg >= 0) {
                    setMessage(DataReader.resolveString(2, msg));
                }
            }
        }
        // nextDanger is the winner's column in gamePoints and setGames: 0 for A, 1 for B.
        int nextDanger = 0;
        if (!givePointA) {
            nextDanger = 1;
        }
        int dangerA = 1;
        int dangerB = 0;
        byte[] scores = gamePoints;
        int index = (setIndex << 1) * 13 + (gameIndex << 1) + nextDanger;
        byte newScore = (byte) (scores[index] + 1);
        scores[index] = newScore;
        byte gamePointA = newScore;
        int gamePointB = newScore - gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + (1 - nextDanger)];
        boolean tieBreak;
        // A game needs 4 points (7 in the tiebreak) and a 2-point lead. For example, 3–2 to 4–2
        // wins the game, and 3–3 to 4–3 does not.
        if ((!(tieBreak = isTiebreak()) && gamePointA >= 4 || tieBreak && gamePointA >= 7) && gamePointB >= 2) {
            int txtId = 11;
            // txtId names the game winner after the increment: 12 when side A has more points, 11
            // otherwise.
            if (gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)] > gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1]) {
                txtId = 12;
            }
            int txtIndex = 15;
            // When the set is won, the match either ends, if this was the last set needed, or
            // the game moves on to the next set at game 0.
            if (gameWinsSet(nextDanger)) {
                setGames[setIndex][nextDanger]++;
                if ((bestOfSets + 1) / 2 - setsWon[nextDanger] == 1) {
                    setsWon[nextDanger]++;
                    dangerA = 2;
                    matchOver = true;
                    message = null;
                    txtIndex = 17;
                } else {
                    setsWon[nextDanger]++;
                    // nextGame runs before setIndex and gameIndex change. It switches the server
                    // using the old set's game count raised by one, and then the new set starts at
                    // game 0.
                    nextGame();
                    setIndex++;
                    gameIndex = 0;
                    updateModeFlag(true);
                    txtIndex = 16;
                }
            } else {
                setGames[setIndex][nextDanger]++;
                // changeEnds (swap ends) is set after every odd game played, counting from 1,
                // and after every point of the tiebreak.
                if (((gameIndex + 1 & 1) != 0 || tieBreak) && tutorialStep == -1) {
                    changeEnds = true;
                }
                nextGame();
            }
            // Score box switches to the game message built next: text 15 game, 16 set or 17 match,
            // followed by the winner name.
            scoreDisplayMode = 1;
            gameMessage = new StringBuffer().append(DataReader.resolveString(0, txtIndex)).append(" ").append(DataReader.resolveString(0, txtId)).toString();
            gameMessageId = txtIndex;
        } else {
            resetServe();
        }
        // Reaction choices: the winner plays 1, or 2 after a rally of more than 5 shots or when
        // the match ends. The loser plays 0, or 3 after a long rally or a run of more than 2
        // points.
        if (rallyShots > 5) {
            dangerA = 2;
        }
        if (rallyShots > 5 || Math.abs(pointStreak) > 2) {
            dangerB = 3;
        }
        if (givePointA) {
            playerReaction = dangerA;
            opponentReaction = dangerB;
        } else {
            playerReaction = dangerB;
            opponentReaction = dangerA;
        }
        if (DataReader.isKeySequenceDone(3)) {
            forceGameWin(true);
            DataReader.clearKeySequenceDone(3);
        }
        if (DataReader.isKeySequenceDone(4)) {
            forceGameWin(false);
            DataReader.clearKeySequenceDone(4);
        }
    }

    /**
     * Reduced reaction for the partner: reactions 1 and 2 become 1, all others 0.
     */
    private static int teammateReaction(int target) {
        if (target != 2 && target != 1) {
            return 0;
        }
        return 1;
    }

    /**
     * Settles a point once an event bit is set. The bits decide who scores and which call text
     * appears. Reaction animations are then picked for one member of each team (in doubles the
     * last hitter or a random partner), with the partners getting a copy or the reduced form. The
     * skip key is shown so the player can skip the pause.
     */
    private static void endPoint() {
        clearMarker();
        ballActor.speedClass = 0;
        lastEventTick = tick;
        playerReaction = 0;
        opponentReaction = 0;
        // Bit meanings are decided here in priority order: 8 = serve fault, 0x10 = double bounce,
        // 4 = own-side bounce, 0x20, and then for rallyShots ≤1 a serve miss. 1 = net, 2 = out, and
        // the low bits 7 cover everything else. The order matters when several bits are set.
        if ((eventFlags & 8) != 0) {
            callMessage = 17;
            awardPoint(playerA.nearSide == currentServer.nearSide);
        } else if ((eventFlags & 0x10) != 0) {
            int aceByPlayerA = 0;
            // A double bounce straight after the serve is counted in row 2 (first serve) or 6
            // (second) as an unreturned serve. Only player A's own serve gets text 26.
            if (rallyShots == 1) {
                aceByPlayerA = currentServer == playerA ? 1 : 0;
                statCounts[serveAttempt == 0 ? 2 : 6][currentSide()]++;
            }
            awardPoint(ballToNearSide != playerA.nearSide);
            if (aceByPlayerA != 0) {
                setMessage(DataReader.resolveString(2, 26));
                crowdReaction = 2;
            }
        } else if ((eventFlags & 4) != 0) {
            awardPoint(ballToNearSide == playerA.nearSide);
        } else if ((eventFlags & 0x20) != 0) {
            awardPoint(ballToNearSide != playerA.nearSide);
        } else if (rallyShots <= 1) {
            if (serveAttempt++ == 0) {
                callMessage = 17;
            } else {
                statCounts[8][currentSide()]++;
                callMessage = 18;
                awardPoint(playerA.nearSide != currentServer.nearSide);
                crowdReaction = 0;
            }
        } else if ((eventFlags & 7) != 0) {
            awardPoint(ballToNearSide == playerA.nearSide);
            if ((eventFlags & 2) != 0) {
                callMessage = 16;
            }
        }
        AiPlayer target = playerA;
        if (doublesMatch) {
            if (lastPlayerTeamHitter != null && playerReaction == 2) {
                target = lastPlayerTeamHitter;
            } else if (DataReader.randomRange(0, 100) < 50) {
                target = partnerA;
            }
        }
        // A singles match won by side A plays reaction 19 in the final round, otherwise 2.
        if (matchOver && setsWon[0] > setsWon[1] && !doublesMatch) {
            if (DataReader.isFinalRound()) {
                playerReaction = 19;
            } else {
                playerReaction = 2;
            }
        }
        AiPlayer targetPlayer = playerB;
        if (doublesMatch) {
            if (targetPlayer != null && opponentReaction == 2) {
                targetPlayer = lastOpponentTeamHitter;
            } else if (DataReader.randomRange(0, 100) < 50) {
                targetPlayer = partnerB;
            }
        }
        if (tutorialStep != -1) {
            promptCount = 0;
            switch (tutorialStep) {
                case 49:
                    // Tutorial step 49 is re-triggered after every fourth serve when player B
                    // served. Reactions are turned off with −1 during the tutorial.
                    if (currentServer == playerB && serveCount % 4 == 0) {
                        stepDoneTick = tick;
                        tutorialStep = 49;
                    }
                    break;
                default:
                    break;
            }
            playerReaction = -1;
            opponentReaction = -1;
        }
        target.react(playerReaction, 0);
        targetPlayer.react(opponentReaction, 0);
        if (doublesMatch) {
            int handleA = playerReaction;
            // Partners mirror the main reaction only 33% of the time for reactions 2 and 3.
            // Otherwise they get a reduced 0/1 version from teammateReaction.
            if (playerReaction != 2 && playerReaction != 3 || DataReader.randomRange(0, 99) >= 33) {
                handleA = teammateReaction(playerReaction);
            }
            partnerOf(target).react(handleA, 4);
            int handleB = opponentReaction;
            if (opponentReaction != 2 && opponentReaction != 3 || DataReader.randomRange(0, 99) >= 33) {
                handleB = teammateReaction(opponentReaction);
            }
            partnerOf(targetPlayer).react(handleB, 4);
        }
        showSkipKey();
    }

    /**
     * Draws the net on top of the court at buffer position 124,105 shifted by the camera. While
     * netAnim has a sequence (started by checkNet), the animated net is drawn until the sequence
     * reports −1. Otherwise the still net frame is drawn.
     */
    static void drawNet() {
        tmpPoint[0] = 124;
        tmpPoint[1] = 105;
        shiftToCamera(tmpPoint);
        if (netAnim != null && netAnim.source != null) {
            if (netAnim.advance(tmpPoint[0], tmpPoint[1]) == -1) {
                netAnim.reset(null, 0, 0);
                return;
            }
        } else {
            netSprite.paintSequence(DataReader.screenGraphics, 0, tmpPoint[0], tmpPoint[1], 0);
        }
    }

    /**
     * Draws the ball at most once per frame, and only before a body standing deeper than the ball.
     * Larger Z is nearer the viewer, so the ball is drawn under it.
     */
    private static void drawBallIfBehind(int ballZ, int playerZ) {
        if (ballToDraw && ballZ < playerZ) {
            ballToDraw = false;
            ballActor.drawBall();
        }
    }

    /**
     * Draws one player, with the ball slipped in before it when the ball is further away. Players
     * use fixed standPos screen spots during the change-of-ends cutscene (breakPhase 5, or 2 with
     * changeEnds). In phase 2 it also draws the server-ready icon and the portrait bubble. Returns
     * true when the first drawing branch ran (animation 4..7 or onLeft set).
     */
    private static boolean drawPlayer(AiPlayer actor, boolean onLeft) {
        int focusZ = ballActor.posZ;
        int animId = actor.actor.index;
        boolean handledDir = false;
        if (animId >= 4 && animId <= 7 || onLeft) {
            if (actor.nearSide) {
                drawBallIfBehind(focusZ, actor.posZ);
                if (breakPhase != 5 && (breakPhase != 2 || !changeEnds)) {
                    actor.paint();
                } else {
                    actor.drawAt(actor.standPos[0] - cameraX, actor.standPos[1] - cameraY);
                }
            } else {
                for (int i = 0; i < 2; i++) {
                    tmpPoint[0] = (i == 0 ? 36 : 277) - cameraX;
                    tmpPoint[1] = 40 - cameraY;
                    if (i == 1) {
                        drawBallIfBehind(focusZ, actor.posZ);
                        if (breakPhase != 5 && (breakPhase != 2 || !changeEnds)) {
                            actor.paint();
                        } else {
                            actor.drawAt(actor.standPos[0] - cameraX, actor.standPos[1] - cameraY);
                        }
                    }
                }
            }
            handledDir = true;
        } else {
            drawBallIfBehind(focusZ, actor.posZ);
            if (breakPhase != 5 && (breakPhase != 2 || !changeEnds)) {
                actor.paint();
            } else {
                actor.drawAt(actor.standPos[0] - cameraX, actor.standPos[1] - cameraY);
            }
        }
        // While the server is in move state 1, an icon floats above each player: frame 1 above
        // player A and 0 above others, 37 pixels up, or 49 for player A's team partner on the near
        // half.
        if (phase == 2 && currentServer.moveState == 1) {
            int payOffset = 37 + (actor == playerA ? 0 : 12);
            if (actor != playerA && !actor.nearSide) {
                payOffset = 37;
            }
            DataReader.iconSheet.paintSequence(DataReader.screenGraphics, 0 + (actor != playerA ? 0 : 1), actor.screenPos[0], actor.screenPos[1] - payOffset, 0);
        }
        AiPlayer feedbackTarget = actor;
        if (tutorialStep == -1 && phase == 2 && portraitTimer > 0) {
            int tx = feedbackTarget.screenPos[0];
            int ty = feedbackTarget.screenPos[1];
            int txtIdx = feedbackTarget.portraitIndex();
            int width;
            // The bubble sits left of the player by its own width plus 10. It moves to the right
            // for players left of X 104, and on the far half it is moved down 10 and right.
            int xOff = -(width = DataReader.iconSheet.getRight(txtIdx)) - 10;
            int yOff = -35;
            if (tx < 104) {
                xOff = 20;
            }
            if (!feedbackTarget.nearSide) {
                yOff += 10;
                xOff = 10;
            }
            DataReader.iconSheet.paintSequence(DataReader.screenGraphics, txtIdx, tx + xOff, ty + yOff, 0);
        }
        return handledDir;
    }

    /**
     * Draws the team on the near half (true) or far half (false). Doubles partners are drawn in Z
     * order, the further one first, and the first call's result is passed on negated. Players are
     * hidden during the change-of-ends wait, the first tutorial text and the results phases.
     */
    private static void drawTeam(boolean facingRight) {
        try {
            if (phase == 2 && changeEnds || phase == 11 && tutorialStep == 43 || phase == 7 || phase == 8) {
                return;
            }
            AiPlayer player;
            if ((player = playerA).nearSide != facingRight) {
                player = playerB;
            }
            if (doublesMatch) {
                AiPlayer pair = partnerOf(player);
                if (player.posZ < pair.posZ) {
                    drawPlayer(pair, !drawPlayer(player, false));
                    return;
                }
                drawPlayer(player, !drawPlayer(pair, false));
                return;
            }
            drawPlayer(player, true);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes a three-digit speed into the fixed box of backBuffer, so it stays until redrawn. The
     * box moves to 54,21 for the special court layout (court 0 or 3, tournament 3 or 4, in special
     * mode or game type 6), matching drawBackground's layout choice.
     */
    private static void drawSpeedValue(int value) {
        Graphics g;
        (g = backBuffer.getGraphics()).setColor(3226681);
        String speedText = DataReader.zeroPad(value, 3);
        int boxX;
        int boxY;
        if (courtType != 3 && courtType != 0 || DataReader.tournamentIndex != 3 && DataReader.tournamentIndex != 4 || !DataReader.specialMode && DataReader.gameType != 6) {
            boxX = 47;
            boxY = 15;
        } else {
            boxX = 54;
            boxY = 21;
        }
        g.fillRect(boxX, boxY, 19, 8);
        DataReader.smallFont.drawText(g, speedText, boxX + 8, boxY + 5 - 1, 3);
    }

    /**
     * Draws an hours:minutes match clock into backBuffer from the shot count. Its position depends
     * on the court layout and end. The two dots are separate 1-pixel rectangles.
     */
    private static void drawClock(int shots) {
        Graphics g = backBuffer.getGraphics();
        int seconds;
        // Each shot counts as 10 seconds. minutes is (seconds/60) mod 60 and hours is
        // seconds/3600. For example, 400 shots gives 4000 s, which is 1 h 06 min.
        int minutes = (seconds = shots * 10) / 60 % 60;
        int hours = seconds / 3600;
        String minuteLabel = DataReader.zeroPad(minutes, 2);
        String hourLabel = DataReader.zeroPad(hours, 2);
        int x;
        int y;
        if (courtType != 3 && courtType != 0 || DataReader.tournamentIndex != 3 && DataReader.tournamentIndex != 4 || !DataReader.specialMode && DataReader.gameType != 6) {
            if (courtEnd != 2) {
                x = 188;
                y = 21;
            } else {
                x = 187;
                y = 21;
            }
        } else {
            x = 183;
            y = 20;
        }
        g.fillRect(x - 1, y + 1, 20, 7);
        DataReader.smallFont.drawText(g, hourLabel, x + 6 + 1, y + 5 - 1, 10);
        DataReader.smallFont.drawText(g, minuteLabel, x + 6 + 4, y + 5 - 1, 6);
        g.setColor(16221720);
        g.drawRect(x + 6 + 2, y + 5 - 2, 0, 0);
        g.drawRect(x + 6 + 2, y + 5, 0, 0);
    }

    /**
     * Draws the landing marker until the ball passes below it on screen (ball screen Y plus
     * cameraY greater than markerY). Outside the tutorial the marker is then cleared.
     */
    private static void drawCourtMarker() {
        if (markerX != 0) {
            if (ballActor.screenPos[1] + cameraY > markerY && tutorialStep == -1) {
                clearMarker();
                return;
            }
            hud.advance(markerX - cameraX, markerY - cameraY);
        }
    }

    private static void clearMarker() {
        markerX = 0;
        markerY = 0;
    }

    /**
     * Turns markerX and markerY from world X and Z into buffer pixels in place and starts the
     * marker animation. A second call would treat pixels as world units, so callers project once
     * per marker. The tutorial checks markerY == 0 first for this reason.
     */
    private static void projectMarker() {
        if (markerX != 0) {
            projectPoint(tmpPoint, markerX, 0, markerY);
            worldToScreen(tmpPoint);
            markerX = tmpPoint[0];
            markerY = tmpPoint[1];
            hud.reset(spriteSheet, 47, 0);
        }
    }

    /**
     * Reports whether the players' animations allow the game to move on.
     */
    private static boolean animationsIdle() {
        boolean settled = false;
        int anyAware = 0;
        for (int i = 0; i < playerCount; i++) {
            // A single finished cursor is enough to count as settled. Otherwise everyone counts as
            // settled only when all players are at animation 0. A skip request (skipRequested) forces
            // every player to stop.
            if (allPlayers[i].actor.ended) {
                settled = true;
                break;
            }
            int anim;
            if ((anim = allPlayers[i].actor.index) != 0 && anim != 0) {
                anyAware = 1;
            }
        }
        // A skip ends every animation by seeking to −1 and clears the event tick, so the waits in
        // runFrame pass in the same frame.
        if (!settled && !(settled = anyAware == 0) && skipRequested) {
            for (int i = 0; i < playerCount; i++) {
                allPlayers[i].actor.seek(-1, false);
            }
            DataReader.resetKeys();
            settled = true;
            lastEventTick = 0;
            skipRequested = false;
        }
        return settled;
    }

    private static void resetReactions() {
        for (int i = 0; i < playerCount; i++) {
            allPlayers[i].queueReaction(0, 0);
        }
    }

    /**
     * Allows the serve intro only after a calm point: neither side played reaction 2 or 3, the
     * game is not at 0–0, and the point was not settled by a review.
     */
    private static boolean canShowInterlude() {
        boolean ok = playerReaction != 2 && playerReaction != 3 && opponentReaction != 2 && opponentReaction != 3;
        byte scoreA = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)];
        byte scoreB = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1];
        if (scoreA == 0 && scoreB == 0) {
            ok = false;
        }
        if (skipAutoAdvance) {
            ok = false;
        }
        return ok;
    }

    /**
     * Shows the pause label on the left and the exit key 27 on the right only in the tutorial.
     */
    private static void showPauseKey() {
        rightSoftKey = tutorialStep == -1 ? -1 : 27;
        leftSoftKey = 31;
    }

    /**
     * Shows skip code 8 on the right during normal play, which makes any key skip (see the end of
     * runFrame).
     */
    private static void showSkipKey() {
        rightSoftKey = tutorialStep == -1 ? 8 : 27;
        leftSoftKey = -1;
    }

    private static void stopPlayers() {
        for (int i = 0; i < playerCount; i++) {
            allPlayers[i].stop();
        }
    }

    /**
     * Starts the longer intro before a serve when the countdown reaches 0 (animation 6 or 7) or on
     * court type 0 (animation 8). Otherwise it goes straight to preparePoint. It places the
     * players, queues the server's and receiver's intro animations and sets breakPhase 4, so
     * runFrame calls preparePoint once they are idle.
     */
    private static void startInterlude() {
        int msg = -1;
        int partnerMsg = -1;
        AiPlayer partner = opponentOf(currentServer);
        if (interludeCountdown == 0) {
            msg = 6;
            // Every third point (interludeCountdown wraps 2→1→0) plays an intro animation before the
            // serve: 6 or 7, depending on court half and deuce side.
            if (currentServer.nearSide && currentServer.rightHanded || !currentServer.nearSide && !currentServer.rightHanded) {
                msg = 7;
            }
            interludeCountdown = 2;
        } else if (courtType == 0) {
            msg = 8;
        }
        if (msg == -1) {
            DataReader.stopChannel(12, false);
            preparePoint();
            return;
        }
        currentServer.placeForServe(currentServer.rightHanded, 0);
        partner.placeForReceive(currentServer.rightHanded, 0);
        if (doublesMatch) {
            partnerOf(currentServer).prepareServe(currentServer.rightHanded, 1);
            partnerOf(partner).prepareReceive(currentServer.rightHanded, 1);
        }
        resetCamera();
        // msg is never −1 here because of the early return above, so partnerMsg is always a random 9 or
        // 10.
        if (msg == -1) {
            msg = 0;
        } else {
            partnerMsg = DataReader.randomRange(0, 1) == 0 ? 9 : 10;
        }
        currentServer.queueReaction(msg, 0);
        partner.queueReaction(partnerMsg, 0);
        breakPhase = 4;
        // DataReader may hold the flow here: holdFlag is set and resuming is left for later.
        if (DataReader.shouldHold()) {
            DataReader.holdFlag = true;
            return;
        }
        if (DataReader.canResume()) {
            DataReader.resume();
        }
    }

    /**
     * Creates a player, gives it the character's swing style, name ids and stamina 90, and adds it
     * to bodies and allPlayers. Stats come from applyPlayerStats with the character's own row and
     * the party difficulty.
     */
    private static AiPlayer addPlayer(GameScreen data, boolean human, boolean nearSide, int slot, int character, int firstNameIndex, int lastNameIndex) {
        AiPlayer result;
        (result = new AiPlayer(data, human, nearSide, slot)).altSwing = AiPlayer.altSwingByCharacter[character];
        result.profileId = character;
        result.firstNameId = firstNameIndex;
        result.lastNameId = lastNameIndex;
        result.stamina = 90;
        DataReader.addToPool(bodies, result);
        // allPlayers has room for 4, which is the doubles maximum. addPlayer must not be called more
        // often than that before clearStatics resets playerCount.
        allPlayers[playerCount++] = result;
        applyPlayerStats(result, -1);
        if (DataReader.introShown && character == 10) {
            result.altServe = true;
        }
        return result;
    }

    /**
     * Gives a player stats for a character. With character −1, the player's own profile and the
     * party difficulty partyState[1] are used. An explicit character uses difficulty row 0.
     */
    private static void applyPlayerStats(AiPlayer player, int character) {
        int difficulty = 0;
        if (character == -1) {
            character = player.profileId;
            difficulty = DataReader.partyState[1];
        }
        // Only an AI-controlled player, and not partnerA, gets stats clamped from base plus skill
        // bonus. Every other player uses the base table row directly.
        if (player.control == 1 && player != partnerA) {
            player.setStats(buildParams(character, difficulty, true));
            player.setSkill(buildParams(character, difficulty, false));
            return;
        }
        player.setStats(DataReader.baseScores[character]);
    }

    /**
     * Colours the three sprite sets of a team with its main character's palette. In doubles a
     * second palette for the partner character is added, so one sheet draws both players.
     */
    private static void initSprites(FrameSource[] set) {
        int start = DataReader.playerCharacter;
        int startB = DataReader.partnerCharacter;
        if (set == opponentSprites) {
            start = DataReader.opponentCharacter;
            startB = DataReader.opponentPartnerCharacter;
        }
        for (int i = 0; i < 3; i++) {
            set[i].setPalette(DataReader.teamPalette(start), 0, null);
            if (doublesMatch) {
                set[i].setPaletteCount(2);
                set[i].setPalette(DataReader.teamPalette(startB), 1, null);
            }
        }
    }

    public static int loadMatchStep() {
        // Loading is split over steps 1 to 18, one per call, so each frame stays short. The return
        // value is a percentage (step·100/18) until loading is done, and −1 after that. Step order
        // matters: playerSprites and opponentSprites must exist before initSprites in step 11, and spriteSheet
        // from step 14 is used in step 17.
        switch (DataReader.loadStep) {
            case 1: {
                if (backBuffer == null) {
                    // The back buffer is kept if it already exists. Stats, score arrays and sprite
                    // arrays are created fresh for the match before any later step uses them.
                    backBuffer = Image.createImage(246, 230);
                }
                initBuffers();
                allPlayers = new AiPlayer[4];
                pendingSounds = new int[]{-1, -1, -1};
                pendingSoundIndex = 0;
                statCounts = new int[10][2];
                DataReader.matchesPlayed++;
                DataReader.setFlag(true, 2);
                gamePoints = new byte[78];
                setGames = new byte[3][2];
                setsWon = new byte[2];
                opponentSprites = new FrameSource[3];
                resetMatchRules();
                DataReader.openPack("/st", false);
                // Loads the match texts (group 2) from the pack. Many resolveString(2, …) calls
                // later depend on this step.
                DataReader.loadTexts(2, DataReader.readPackEntry(6, false, null), DataReader.readPackEntry(7, false, null));
                DataReader.closePack();
                if (DataReader.tipTexts == null) {
                    DataReader.tipTexts = new String[5][2];
                    DataReader.tipTexts[0][0] = DataReader.resolveString(2, 87);
                    DataReader.tipTexts[0][1] = DataReader.resolveString(2, 87);
                    DataReader.tipTexts[1][0] = DataReader.resolveString(2, 88);
                    DataReader.tipTexts[1][1] = DataReader.resolveString(2, 88);
                    DataReader.tipTexts[2][0] = DataReader.resolveString(2, 89);
                    DataReader.tipTexts[2][1] = DataReader.resolveString(2, 89);
                    DataReader.tipTexts[3][0] = DataReader.resolveString(2, 90);
                    DataReader.tipTexts[3][1] = DataReader.resolveString(2, 90);
                    DataReader.tipTexts[4][0] = DataReader.resolveString(2, 91);
                    DataReader.tipTexts[4][1] = DataReader.resolveString(2, 91);
                }
                break;
            }
            case 2:
                DataReader.closePack();
                break;
            case 3:
                gaugeSprite = DataReader.loadSprite("/s0", false, 2, false, 4);
                gaugeSprite.selectPalette(0);
                break;
            case 4:
                sideSprite = DataReader.loadSprite(null, false, 3, true);
                sideSprite.selectPalette(0);
                break;
            case 5:
                // A fresh match starts at end 1. A resumed one keeps courtEnd.
                drawBackground(courtType, savedServer == null ? 1 : courtEnd);
                FrameSource.setPixelBufferSize(4096);
                break;
            case 6:
                playerSprites[1] = DataReader.loadSprite("/s2", false, 0, true);
                break;
            case 7:
                playerSprites[0] = DataReader.loadSprite("/s10", false, 0, true);
                break;
            case 8:
                opponentSprites[1] = DataReader.loadSprite("/s4", false, 0, true);
                break;
            case 9:
                opponentSprites[0] = DataReader.loadSprite("/s3", false, 0, true);
                break;
            case 10:
                playerSprites[2] = DataReader.loadSprite("/s5", false, 0, true);
                break;
            case 11:
                opponentSprites[2] = DataReader.loadSprite("/s7", false, 0, true);
                initSprites(playerSprites);
                initSprites(opponentSprites);
                DataReader.localImage = null;
                DataReader.menuSprite = null;
                break;
            case 12:
                if (DataReader.gameType == 7 && DataReader.isUnlocked(5) || DataReader.gameType == 6 && DataReader.isUnlocked(7)) {
                    updateModeFlag(false);
                }
                break;
            case 13:
                effectsSprite = DataReader.loadSprite("/s8", false, 0, false, false);
                // Player A is the human on the near half and player B the opponent on the far
                // half. Player B then gets stats a second time with difficulty row 0 through the
                // explicit character.
                playerA = addPlayer(DataReader.gameScreen, true, true, 0, DataReader.playerCharacter, -1, -1);
                if (DataReader.specialMode) {
                    playerA.setStats(DataReader.currentStatLevels());
                }
                applyPlayerStats(playerB = addPlayer(DataReader.gameScreen, false, false, 0, DataReader.opponentCharacter, DataReader.opponentFirstNameIndex, DataReader.opponentLastNameIndex), 0);
                break;
            case 14:
                spriteSheet = DataReader.loadSprite(null, false, 1, false, false);
                break;
            case 15:
                netSprite = DataReader.loadSprite(null, false, 2, false, 4);
                netSprite.selectPalette(courtType);
                netAnim = new AnimationCursor(null, 0, 0);
                if (DataReader.endLayer == null) {
                    DataReader.endLayer = DataReader.loadSprite(null, false, 3, false, 0, false);
                }
                if (DataReader.iconSheet == null) {
                    DataReader.iconSheet = DataReader.loadSprite(null, false, 4, true, 0, false);
                }
                DataReader.openPack("/s0", false);
                break;
            case 16:
                insetSprite = DataReader.loadSprite(null, false, 1, true);
                if (hintGauge == null) {
                    hintGauge = new AnimationCursor(DataReader.iconSheet, 0, 0);
                }
                break;
            case 17:
                // Court types 0 and 3 share the skid-mark animations from spriteSheet, so step 14
                // must have loaded it. Other courts leave them unset.
                switch (courtType == 3 ? 0 : courtType) {
                    case 0:
                        AiPlayer.skidNearLeft = new AnimationCursor(spriteSheet, 42, 0);
                        AiPlayer.skidNearRight = new AnimationCursor(spriteSheet, 43, 0);
                        AiPlayer.skidFarRight = new AnimationCursor(spriteSheet, 43, 0);
                        AiPlayer.skidFarLeft = new AnimationCursor(spriteSheet, 42, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                ballActor = new ActorBase(DataReader.gameScreen, 6);
                break;
            default:
                DataReader.collectGarbage();
                break;
        }
        // Every step while loadStep is below 34 also runs a garbage collection and a 150 ms pause.
        if (DataReader.loadStep < 34) {
            try {
                System.gc();
                Thread.sleep(150L);
            } catch (Exception e) {
            }
        }
        // loadStep is incremented first. From 18 on, the method returns −1 each call until
        // DataReader.loadingDone is set. The last call then starts either the match or the
        // tutorial and also returns −1. Before that it returns the percent done, for example
        // 10·100/18 = 55 after step 9.
        if (++DataReader.loadStep >= 18 && !DataReader.loadingDone) {
            return -1;
        }
        if (DataReader.loadStep >= 18 && DataReader.loadingDone) {
            DataReader.clearTextRange(2, 69, 80);
            DataReader.clearTextRange(2, 32, 36);
            // A normal match starts unless the game type forces the tutorial: type 8 always does,
            // and the first match of types 4 and 5, or types 7 and 6 while their unlock is
            // missing, also do. The tutorial runs in singles from player B's serve with step 44
            // (type 8) or the opening text 43.
            if (DataReader.gameType != 8
                    && (DataReader.matchesPlayed > 1 || DataReader.gameType != 4 && DataReader.gameType != 5
                    && (DataReader.gameType != 7 || DataReader.isUnlocked(5)) && (DataReader.gameType != 6 || DataReader.isUnlocked(7)))) {
                prepareMatch();
            } else {
                doublesMatch = false;
                startMatchFrom(playerB);
                if (DataReader.gameType == 8) {
                    startTutorialStep(44);
                    preparePoint();
                    startTutorialStep(44);
                } else {
                    startTutorialStep(43);
                }
                pauseAnimations();
                phase = 11;
            }
            DataReader.oldScreen = null;
            DataReader.oldScreenData = null;
            return -1;
        }
        return DataReader.loadStep * 100 / 18;
    }

    /**
     * Sum of the character's base row and the difficulty bonus row for five values, each clamped
     * to 1..5. For example, base 4 + bonus 2 = 6 gives 5, and base 1 + bonus −1 = 0 gives 1.
     */
    private static byte[] buildParams(int character, int difficulty, boolean forStats) {
        byte[] params = new byte[5];
        byte[][] baseTable;
        byte[][] bonusTable;
        if (forStats) {
            baseTable = DataReader.baseScores;
            bonusTable = DataReader.statBonusByDifficulty;
        } else {
            baseTable = DataReader.characterSkills;
            bonusTable = DataReader.skillBonusByDifficulty;
        }
        for (int i = 0; i < 5; i++) {
            params[i] = (byte) (baseTable[character][i] + bonusTable[difficulty][i]);
            params[i] = (byte) Math.max(1, params[i]);
            params[i] = (byte) Math.min(5, params[i]);
        }
        return params;
    }

    /**
     * Freezes every player's animation and the marker and net cursors. runFrame then calls
     * updatePaused on the bodies instead of update while player A is frozen.
     */
    private static void pauseAnimations() {
        for (int i = 0; i < playerCount; i++) {
            allPlayers[i].actor.frozen = true;
        }
        hud.frozen = true;
        netAnim.frozen = true;
    }

    private static void resumeAnimations() {
        for (int i = 0; i < playerCount; i++) {
            allPlayers[i].actor.frozen = false;
        }
        hud.frozen = false;
        netAnim.frozen = false;
    }

    /**
     * Sets a DataReader flag tied to the game type: flag 7 for type 6 and flag 5 for type 7. Other
     * types are unaffected.
     */
    private static void updateModeFlag(boolean online) {
        if (DataReader.gameType == 6) {
            DataReader.setFlag(online, 7);
            return;
        }
        if (DataReader.gameType == 7) {
            DataReader.setFlag(online, 5);
        }
    }

    /**
     * Resets stats, scores, sets and the serve state, makes starter the server, redraws the speed
     * box and clock, and prepares the first point. Outside the tutorial it pauses everything
     * behind the opening text 52 and turns off the portrait with the −118850 sentinel.
     */
    private static void startMatchFrom(AiPlayer starter) {
        DataReader.resetKeys();
        showPauseKey();
        for (int i = 0; i < 10; i++) {
            statCounts[i][0] = 0;
            statCounts[i][1] = 0;
        }
        interludeCountdown = 2;
        matchShotCount = 0;
        callLineCode = 0;
        setIndex = 0;
        gameIndex = 0;
        matchOver = false;
        pointStreak = 0;
        for (int i = 0; i < 3; i++) {
            for (int game = 0; game < 13; game++) {
                gamePoints[(i << 1) * 13 + (game << 1)] = 0;
                gamePoints[(i << 1) * 13 + (game << 1) + 1] = 0;
            }
            setGames[i][0] = 0;
            setGames[i][1] = 0;
        }
        setsWon[0] = 0;
        setsWon[1] = 0;
        currentServer = starter;
        ballToNearSide = starter.nearSide;
        resetServe();
        if (courtType != 3) {
            drawSpeedValue(0);
        }
        if (courtType != 3) {
            drawClock(0);
        }
        challengesLeft = 3;
        preparePoint();
        if (tutorialStep == -1) {
            showMessageBox(DataReader.resolveString(2, 52), 0, 40, true);
            pauseAnimations();
            portraitTimer = -118850;
            leftSoftKey = 1;
            rightSoftKey = -1;
        }
        clearMarker();
    }

    /**
     * Clears every player's animation and, outside the tutorial, each player's own state, then
     * starts a new match with the same server.
     */
    private static void restartMatch() {
        playerA.actor.reset(null, 0, -1);
        playerB.actor.reset(null, 0, -1);
        if (doublesMatch) {
            partnerA.actor.reset(null, 0, -1);
            partnerB.actor.reset(null, 0, -1);
        }
        if (tutorialStep == -1) {
            DataReader.clearTextRange(2, 38, 41);
            for (int i = 0; i < playerCount; i++) {
                allPlayers[i].reset();
            }
        }
        clearMarker();
        startMatchFrom(currentServer);
    }

    /**
     * Leaves the tutorial and starts the real match. Game type 8 has no real match and returns 4,
     * which runFrame passes out as its result. Otherwise it rebuilds the rules, adds the doubles
     * partners, picks the server (savedServer first), and returns −1.
     */
    private static int prepareMatch() {
        if (DataReader.gameType == 8) {
            return 4;
        }
        applyPlayerStats(playerB, -1);
        resetMatchRules();
        if (doublesMatch) {
            partnerA = addPlayer(DataReader.gameScreen, false, true, 1, DataReader.partnerCharacter, DataReader.partnerFirstNameIndex, DataReader.partnerLastNameIndex);
            partnerB = addPlayer(DataReader.gameScreen, false, false, 1, DataReader.opponentPartnerCharacter, DataReader.opponentPartnerFirstNameIndex, DataReader.opponentPartnerLastNameIndex);
        }
        hud.reset(null, 0, 0);
        clearMarker();
        tutorialStep = -1;
        tutorialBall = null;
        DataReader.clearTextRange(2, 43, 49);
        if (savedServer != null) {
            currentServer = savedServer;
        } else {
            currentServer = playerA;
        }
        restartMatch();
        if (savedServer != null) {
            updateModeFlag(false);
            resetMenuTimer();
        }
        savedServer = null;
        return -1;
    }

    private static void setPhaseAndReset(int newPhase) {
        resumeAnimations();
        showPauseKey();
        phase = newPhase;
    }

    /**
     * Shows a tutorial step and freezes the game on it in phase 11. stepDoneTick is cleared so
     * runFrame does not show it again.
     */
    private static void pauseForTutorialStep(int newMenu) {
        startTutorialStep(newMenu);
        pauseAnimations();
        stepDoneTick = 0;
        phase = 11;
    }

    /**
     * Shows a tutorial step text. Steps 43 and 49 wait for a key with labels 6 and 5. Others show
     * exit key 27 and close themselves after 40 ticks, except 46, which has no timeout.
     * messageAction −1 for 49 lets the right key return 1. Steps 45, 46 and 48 use 1, so another
     * key or the timeout returns 2.
     */
    private static void startTutorialStep(int newMenu) {
        int timeout = 0;
        switch (newMenu) {
            case 43:
            case 49:
                rightSoftKey = 6;
                leftSoftKey = 5;
                break;
            default:
                rightSoftKey = 27;
                leftSoftKey = 3;
                if (newMenu != 46) {
                    timeout = 40;
                }
                break;
        }
        int align = 0;
        if (newMenu == 49) {
            align = -1;
        } else if (newMenu == 45 || newMenu == 46 || newMenu == 48) {
            align = 1;
        }
        showLabel(DataReader.resolveString(2, newMenu), align, timeout, false, false, true, true);
        labelPhase = 0;
        tutorialStep = newMenu;
    }

    private static void clearLabel() {
        messageBoxText = null;
        labelTimeout = 0;
    }

    /**
     * Wraps text to width 198 (167 compact, 179 narrow, narrow taking precedence) and keeps the
     * line table. The box height is lines·(lineHeight+1)+6, at least 18. For example, 3 lines of
     * height 11 give 42. The timeout is measured in ticks or in DataReader.frameCount according to
     * usesTick.
     */
    private static void showLabel(String text, int align, int timeout, boolean compact, boolean narrow, boolean usesTick, boolean centered) {
        labelUsesTick = usesTick;
        messageBoxText = text;
        messageCentered = centered;
        messageAction = align;
        messageNarrow = narrow;
        int width = 198;
        if (compact) {
            width = 167;
        }
        if (messageNarrow) {
            width = 179;
        }
        DataReader.activeLayer.wrapText(text, width);
        // FrameSource.lineCount and lineBounds are shared statics overwritten by the next wrap, so
        // they are copied here and lineCount is reset.
        messageLineCount = FrameSource.lineCount;
        FrameSource.lineCount = 0;
        messageLineBreaks = FrameSource.lineBounds;
        if ((labelHeightTotal = messageLineCount * (DataReader.activeLayer.getLineHeight() + 1) + 6) < 18) {
            labelHeightTotal = 18;
        }
        labelTimeout = timeout;
        if (labelUsesTick) {
            labelStartTick = tick;
        } else {
            labelStartTick = DataReader.frameCount;
        }
        labelPhase = 0;
    }

    private static void showMessageBox(String text, int align, int timeout, boolean compact) {
        showLabel(text, 0, 40, compact, false, true, false);
    }

    /**
     * Drives the message box one frame: wipe in and draw, wait for a key or timeout, then wipe
     * out. Returns 0 while busy, and 1 (right key) or 2 (other keys or timeout) once it closes,
     * with the label then cleared. The box is centred vertically in the 208-high area below a
     * 20-pixel band. For example, height 42 gives Y (166>>1)+20 = 103.
     */
    private static int updateMessage() {
        int yPos = (208 - labelHeightTotal >> 1) + 20;
        int result = 0;
        if (labelPhase == 0) {
            if ((tutorialStep != 46 || tutorialBall == null) && DataReader.drawWipeStep(yPos, labelHeightTotal, 16777215, 7615260, false)) {
                int xPos = 5;
                int width = 198;
                DataReader.advanceScene(2);
                if (messageNarrow) {
                    xPos = 49;
                    width = 147;
                }
                FrameSource.lineBounds = messageLineBreaks;
                FrameSource.lineCount = messageLineCount;
                DataReader.activeLayer.drawWrapped(DataReader.screenGraphics, messageBoxText, messageCentered ? xPos + width / 2 : xPos,
                        yPos + 2 + (labelHeightTotal - messageLineCount * DataReader.activeLayer.getLineHeight()) / 2, messageCentered ? 1 : 0, width);
                DataReader.advanceScene(1);
            }
            // Right soft key 0x20000 closes with result 1 at once when the action is −1. Otherwise
            // the result comes from the wipe-out below. The other keys accepted depend on the
            // tutorial step.
            if (rightSoftKey != -1 && (DataReader.keysPressed & 0x20000) != 0) {
                if (messageAction == -1) {
                    result = 1;
                }
                labelPhase = 1;
            } else if ((DataReader.keysPressed & (tutorialStep != 43 && tutorialStep != 49 ? tutorialStep == 46 ? 262144 : -131073 : 327712)) != 0
                    || labelTimeout != 0 && (labelUsesTick ? tick : DataReader.frameCount) - labelStartTick > labelTimeout) {
                if (messageAction == 1 && leftSoftKey != -1) {
                    result = 2;
                }
                labelPhase = 2;
            }
        } else {
            // While the box wipes out, the stored labelPhase (1 or 2) becomes the result once
            // DataReader reports needsRedraw.
            DataReader.drawWipeStep(yPos, labelHeightTotal, 16777215, 7615260, true);
            if (DataReader.needsRedraw) {
                result = labelPhase;
            }
        }
        if (result != 0) {
            clearLabel();
        }
        return result;
    }

    /**
     * Closes the opening text: unfreezes players, restores the pause keys and restarts the
     * portrait bubble.
     */
    private static void resetMenuTimer() {
        DataReader.clearTextRange(2, 50, 50);
        resumeAnimations();
        showPauseKey();
        portraitTimer = 0;
        lastSwitchTick = tick;
        clearLabel();
    }

    /**
     * One frame of the match. The order is: camera and bodies, input and logic for the current
     * phase, then drawing of the court, players, ball and net, the HUD and texts, and finally skip
     * and key-sequence handling. Returns −1 to stay, or a screen code (4, 55 or a prepareMatch
     * result) for the caller. Any exception ends the frame returning 0.
     */
    public int runFrame() {
        try {
            int result = -1;
            if (phase == 5 || phase == 2 || phase == 7 || phase == 12) {
                updateScroll();
            }
            // While player A is frozen, every body gets updatePaused instead, so paused screens
            // keep animating without moving the rally.
            if (!playerA.actor.frozen) {
                if (phase == 2 || phase == 5 || phase == 12) {
                    updateBodies();
                }
            } else {
                for (int i = 0; i < 12; i++) {
                    if (bodies[i] != null) {
                        bodies[i].updatePaused();
                    }
                }
            }
            switch (phase) {
                case 2:
                    try {
                        if (messageBoxText == null && !changeEnds && message == null) {
                            // ballToNearSide holds the server's half here. When player B serves,
                            // player A just moves. When player A serves, the serve keys apply.
                            // When player A's partner serves, player A moves.
                            if (playerB.nearSide == ballToNearSide) {
                                playerA.setDirection(pressedDirection(), false);
                                break;
                            }
                            if (currentServer == playerA) {
                                handleServeInput();
                                break;
                            }
                            playerA.setDirection(pressedDirection(), false);
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 5:
                    if (eventFlags == 0) {
                        // Player A's keys mean different things by move state: aiming during
                        // strike phases 1 and 2 of state 6, the power press in state 4, otherwise
                        // walking.
                        if (playerA.moveState == 6 && (playerA.strikePhase == 1 || playerA.strikePhase == 2)) {
                            playerA.setAim(pressedAction());
                        } else if (playerA.moveState == 4) {
                            playerA.checkPowerPress();
                        } else {
                            playerA.setDirection(pressedDirection(), false);
                        }
                        if (doublesMatch) {
                            // In doubles the pair on the ball's half is split into top (nearer the
                            // net) and bottom. The top player strikes when danger is true, the
                            // bottom otherwise, and a partner already mid-swing keeps being
                            // updated.
                            AiPlayer top;
                            AiPlayer bottom;
                            if (ballToNearSide == playerA.nearSide) {
                                if (playerA.posZ < partnerA.posZ) {
                                    top = playerA;
                                    bottom = partnerA;
                                } else {
                                    top = partnerA;
                                    bottom = playerA;
                                }
                            } else if (playerB.posZ > partnerB.posZ) {
                                top = playerB;
                                bottom = partnerB;
                            } else {
                                top = partnerB;
                                bottom = playerB;
                            }
                            int focusZ = ballActor.posZ;
                            int topZ = top.posZ;
                            boolean danger;
                            // danger is false when the ball is still more than 800 behind the net
                            // player's position. It follows predicted contacts when the net player
                            // can reach the ball, is forced true if he is already swinging, and
                            // otherwise follows the chasesBall choice from onPowerShot. Serve
                            // returns always go to the back player.
                            if (top.nearSide && topZ + 800 < focusZ || !top.nearSide && topZ - 800 > focusZ) {
                                danger = false;
                            } else if (top.predictContact(tmpPoint)) {
                                if (bottom.predictContact(DataReader.contactPoint)) {
                                    if (tmpPoint[0] > 2 && tmpPoint[0] > DataReader.contactPoint[0]) {
                                        danger = false;
                                    } else {
                                        danger = true;
                                    }
                                } else if (bottom.strikePhase != 0) {
                                    danger = false;
                                } else {
                                    danger = true;
                                }
                            } else if (top.strikePhase != 0) {
                                danger = true;
                            } else {
                                danger = top.chasesBall;
                            }
                            if (danger && rallyShots <= 1) {
                                danger = false;
                            }
                            if (danger) {
                                top.updateStrike();
                                if (bottom.strikePhase != 0) {
                                    bottom.updateStrike();
                                }
                                break;
                            }
                            bottom.updateStrike();
                            if (top.strikePhase != 0) {
                                top.updateStrike();
                            }
                            break;
                        }
                        if (ballToNearSide == playerA.nearSide) {
                            playerA.updateStrike();
                            break;
                        }
                        // In the tutorial player B returns only the first ball. Later shots on its
                        // side are left alone.
                        if (tutorialStep != -1 && rallyShots >= 1) {
                            break;
                        }
                        playerB.updateStrike();
                        break;
                    }
                    // From here the point is over (eventFlags set) and breakPhase drives the pause
                    // between points.
                    if (breakPhase == 0) {
                        if (crowdReaction != 0) {
                            // The point-end sound plays once every player showing a celebration
                            // sprite (playerSprites[2] or opponentSprites[2]) has at least one loop left.
                            // minLoops starts at 100, so it also fires when no player matches.
                            int minLoops = 100;
                            int i = 0;
                            int allDone;
                            while (true) {
                                if (i < playerCount) {
                                    FrameSource sprite;
                                    if ((sprite = allPlayers[i].actor.source) == playerSprites[2] || sprite == opponentSprites[2]) {
                                        int loops = allPlayers[i].actor.position;
                                        if (minLoops > loops) {
                                            minLoops = loops;
                                        }
                                    }
                                    i++;
                                    continue;
                                } else if (minLoops >= 1) {
                                    allDone = 1;
                                    break;
                                }
                                allDone = 0;
                                break;
                            }
                            if (allDone != 0) {
                                DataReader.playSound(-1, false);
                                crowdReaction = 0;
                            }
                        }
                        int wait = 30;
                        if (tutorialStep != -1) {
                            wait = 10;
                        } else if (message != null || DataReader.indexOf(bodies, ballActor, 0) >= 0) {
                            wait = 48;
                        }
                        // The next point starts after the wait time (30 frames, 10 in the
                        // tutorial, 48 while a message or the ball is still shown), or at once on
                        // a skip. In every case all players must be settled.
                        if ((!matchOver && tick - lastEventTick >= wait || matchOver && gameMessage == null || skipRequested) && animationsIdle()) {
                            message = null;
                            if (DataReader.indexOf(bodies, ballActor, 0) >= 0) {
                                DataReader.removeFromPool(bodies, ballActor);
                            }
                            if (matchOver) {
                                DataReader.stopChannel(12, false);
                                breakPhase = 1;
                                refreshAll();
                            } else {
                                // Next point: the ball's target half is set to the server's. After
                                // every counted point except at 0–0 the server changes deuce/ad
                                // side. No change happens after a first-serve fault, because
                                // serveAttempt is then 1.
                                ballToNearSide = currentServer.nearSide;
                                if (tutorialStep == -1 && serveAttempt == 0 && (gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)] != 0
                                        || gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1] != 0)) {
                                    currentServer.rightHanded = !currentServer.rightHanded;
                                    if (doublesMatch) {
                                        receiverSwap = 1 - receiverSwap;
                                    }
                                    int pointsPlayed;
                                    // In the tiebreak the serve passes after each odd total. In
                                    // doubles the partner serves when (total+1) mod 8 is above 3.
                                    // For example, totals 1, 3, 5 and 7 give 2, 4, 6 and 0, so the
                                    // partner serves after 3 and 5.
                                    if (isTiebreak() && ((pointsPlayed = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)]
                                            + gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1]) & 1) == 1) {
                                        AiPlayer previous = currentServer;
                                        switchServer();
                                        if (doublesMatch) {
                                            pointsPlayed++;
                                            if (pointsPlayed % 8 > 3) {
                                                currentServer = partnerOf(currentServer);
                                            }
                                        }
                                        currentServer.rightHanded = previous.rightHanded;
                                        ballToNearSide = currentServer.nearSide;
                                    }
                                }
                                if (changeEnds) {
                                    DataReader.stopChannel(12, false);
                                    breakPhase = 1;
                                    setCameraFromValue(courtEnd == 1 ? 0 : -1, 16);
                                } else if (tutorialStep == -1) {
                                    if (serveAnimA >= 0 || serveAnimB >= 0) {
                                        DataReader.stopChannel(12, false);
                                        breakPhase = 1;
                                        resetReactions();
                                        setCameraFromValue(courtEnd == 1 ? 0 : -1, 16);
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
                    if (breakPhase == 5) {
                        if (animationsIdle()) {
                            breakPhase = 3;
                            DataReader.stopChannel(12, false);
                        }
                        if (playerA.actor.position == 1) {
                            bonusState = 2;
                            lastSwitchTick = tick;
                        }
                    }
                    // breakPhase sequence between points: 0 wait, 1 start the cutscene, 2 wait for
                    // the cutscene, 5 change ends, 3 or 4 start the next point.
                    if (breakPhase == 1) {
                        if (matchOver) {
                            // End of match: the winner plays 20 (final round) or 24 (A) or 22 (B),
                            // and the loser plays 21. Both stand at the centre X 9085 on either
                            // side of the net.
                            int animA = setsWon[0] > setsWon[1] ? DataReader.isFinalRound() ? 20 : 24 : 21;
                            int animB = setsWon[0] < setsWon[1] ? DataReader.isFinalRound() ? 20 : 22 : 21;
                            stopPlayers();
                            playerA.setX(9085);
                            playerA.setZ(21300);
                            playerA.queueReaction(animA, 0);
                            playerA.actor.seek(3, true);
                            playerB.setX(9085);
                            playerB.setZ(18300);
                            playerB.queueReaction(animB, 0);
                            playerB.actor.seek(3, true);
                            if (doublesMatch) {
                                partnerA.setX(10585);
                                partnerA.setZ(21300);
                                partnerA.queueReaction(animA, 0);
                                partnerB.setX(10585);
                                partnerB.setZ(18300);
                                partnerB.queueReaction(animB, 0);
                            }
                        } else if (changeEnds) {
                            // Walk-off for a change of ends: each player leaves toward the side of
                            // the current end (animation 14 at end 1, 16 at end 2) from fixed
                            // screen spots. The partners' depth is nudged by 1 to keep the drawing
                            // order stable. Text 22 shows for 30 frames.
                            stopPlayers();
                            if (courtEnd == 1) {
                                playerA.standPos[0] = 29;
                                playerA.standPos[1] = 163;
                                playerA.queueReaction(14, 0);
                                playerB.standPos[0] = 45;
                                playerB.standPos[1] = 75;
                                playerB.queueReaction(14, 0);
                            } else {
                                playerA.standPos[0] = 231;
                                playerA.standPos[1] = 156;
                                playerA.queueReaction(16, 0);
                                playerB.standPos[0] = 210;
                                playerB.standPos[1] = 76;
                                playerB.queueReaction(16, 0);
                            }
                            playerA.actor.seek(3, true);
                            playerB.actor.seek(3, true);
                            if (doublesMatch) {
                                if (courtEnd == 1) {
                                    partnerA.standPos[0] = 23;
                                    partnerA.standPos[1] = 173;
                                    partnerA.queueReaction(14, 0);
                                    partnerB.standPos[0] = 49;
                                    partnerB.standPos[1] = 65;
                                    partnerB.queueReaction(14, 0);
                                } else {
                                    partnerA.standPos[0] = 236;
                                    partnerA.standPos[1] = 168;
                                    partnerA.queueReaction(16, 0);
                                    partnerB.standPos[0] = 206;
                                    partnerB.standPos[1] = 66;
                                    partnerB.queueReaction(16, 0);
                                }
                                partnerA.posZ = playerA.posZ + 1;
                                partnerB.posZ = playerB.posZ - 1;
                            }
                            DataReader.playSound(-1, false);
                            bonusState = 1;
                            lastSwitchTick = tick;
                            String text = DataReader.resolveString(2, 22);
                            showLabel(text, 0, 30, true, false, false, false);
                        } else if (serveAnimA >= 0) {
                            if (courtEnd == 1) {
                                playerA.setX(4970);
                            } else {
                                playerA.setX(13200);
                            }
                            playerA.setZ(19300);
                            playerA.queueReaction(serveAnimA, 0);
                        } else if (serveAnimB >= 0) {
                            if (courtEnd == 1) {
                                playerB.setX(4970);
                            } else {
                                playerB.setX(13200);
                            }
                            playerB.setZ(17300);
                            playerB.queueReaction(serveAnimB, 0);
                        }
                        breakPhase = 2;
                    }
                    // When the cutscene is idle: at match end, animation 13 is played once, then
                    // phase 7 shows results with win or lose music. At a change of ends, the court
                    // is swapped and the players walk on from the mirrored spots (breakPhase 5).
                    // Otherwise the next point starts via breakPhase 3.
                    if (breakPhase == 2 && animationsIdle()) {
                        if (matchOver) {
                            if (playerA.actor.index == 13) {
                                leftSoftKey = 3;
                                rightSoftKey = -1;
                                refreshAll();
                                phase = 7;
                                DataReader.stopCurrentSound();
                                if (setsWon[0] > setsWon[1]) {
                                    DataReader.playSound(1, false);
                                } else {
                                    DataReader.playSound(2, false);
                                }
                            } else {
                                DataReader.playSound(-1, false);
                                playerA.queueReaction(13, 0);
                                playerA.actor.seek(3, true);
                                playerB.queueReaction(13, 0);
                                playerB.actor.seek(3, true);
                                if (doublesMatch) {
                                    partnerA.queueReaction(13, 0);
                                    partnerB.queueReaction(13, 0);
                                }
                            }
                        } else if (changeEnds) {
                            DataReader.collectGarbage();
                            swapEnds();
                            DataReader.resetKeys();
                            if (courtEnd == 1) {
                                playerA.standPos[0] = 45;
                                playerA.standPos[1] = 75;
                                playerA.queueReaction(17, 0);
                                playerB.standPos[0] = 29;
                                playerB.standPos[1] = 163;
                                playerB.queueReaction(17, 0);
                            } else {
                                playerA.standPos[0] = 210;
                                playerA.standPos[1] = 76;
                                playerA.queueReaction(15, 0);
                                playerB.standPos[0] = 231;
                                playerB.standPos[1] = 156;
                                playerB.queueReaction(15, 0);
                            }
                            playerA.actor.seek(3, true);
                            playerB.actor.seek(3, true);
                            if (doublesMatch) {
                                if (courtEnd == 1) {
                                    partnerA.standPos[0] = 49;
                                    partnerA.standPos[1] = 65;
                                    partnerA.queueReaction(17, 0);
                                    partnerB.standPos[0] = 23;
                                    partnerB.standPos[1] = 173;
                                    partnerB.queueReaction(17, 0);
                                } else {
                                    partnerA.standPos[0] = 206;
                                    partnerA.standPos[1] = 66;
                                    partnerA.queueReaction(15, 0);
                                    partnerB.standPos[0] = 236;
                                    partnerB.standPos[1] = 168;
                                    partnerB.queueReaction(15, 0);
                                }
                                partnerA.posZ = playerA.posZ - 1;
                                partnerB.posZ = playerB.posZ + 1;
                            }
                            setCameraFromValue(courtEnd == 1 ? 0 : -1, 16);
                            bonusState = 0;
                            playerReaction = -1;
                            breakPhase = 5;
                        } else {
                            breakPhase = 3;
                            DataReader.stopChannel(12, false);
                        }
                    }
                    if (breakPhase == 3) {
                        if (!changeEnds && canShowInterlude()) {
                            startInterlude();
                        } else {
                            preparePoint();
                        }
                        bonusState = 0;
                    }
                    if (breakPhase == 4 && animationsIdle()) {
                        DataReader.stopChannel(12, false);
                        preparePoint();
                    }
                    break;
                case 7:
                    // On the results screen, key 0x40000 offers a rematch (phase 8) for game types
                    // 4, 5 and 8. It records the result and returns 55 for type 6 or special mode,
                    // and does nothing otherwise.
                    if ((DataReader.keysPressed & 0x40000) != 0) {
                        if (DataReader.gameType != 5 && DataReader.gameType != 4 && DataReader.gameType != 8) {
                            if (DataReader.gameType != 6 && !DataReader.specialMode) {
                                break;
                            }
                            DataReader.recordMatchResult(setsWon[0], setsWon[1]);
                            result = 55;
                            break;
                        }
                        rightSoftKey = 6;
                        leftSoftKey = 5;
                        phase = 8;
                    }
                    break;
                case 8:
                    // Rematch prompt: the right key returns 4. The other key moves the court back
                    // to end 1 if needed and restarts with player A serving from the deuce side.
                    if ((DataReader.keysPressed & 0x20000) != 0) {
                        result = 4;
                        break;
                    }
                    if ((DataReader.keysPressed & 0x40000) != 0) {
                        if (courtEnd == 2) {
                            changeEnds = true;
                            swapEnds();
                        }
                        playerA.rightHanded = true;
                        startMatchFrom(playerA);
                    }
                    break;
                case 11:
                    // Tutorial step 46 lets the practice ball fly until its second bounce, then
                    // stops the helper and clears the aim.
                    if (tutorialStep == 46 && tutorialBall != null && playerA.aimZone != -1) {
                        if (tutorialBall.bounceCount < 2) {
                            tutorialBall.update();
                            break;
                        }
                        ActorBase.stopHelper();
                        playerA.aimZone = -1;
                    }
                    break;
                case 12:
                    // Review phase: while not accepted, the countdown runs (only with no menu
                    // open) and on 0 the out call stands through resolveLanding(true). After an
                    // accepted review, the replay animation's end resolves with the outcome: a won
                    // review makes the ball good. Either way skipAutoAdvance keeps the landing
                    // data from onBounce.
                    delayTimer--;
                    if (!replayStarted && DataReader.menuDepth == 0) {
                        if (delayTimer <= 0) {
                            phase = 5;
                            skipAutoAdvance = true;
                            resolveLanding(true, hitPointX, hitPointY);
                        }
                    } else if (replayStarted && playerA.actor.ended) {
                        skipAutoAdvance = true;
                        DataReader.stopChannel(12, false);
                        phase = 5;
                        refreshAll();
                        resolveLanding(!challengeWon, hitPointX, hitPointY);
                        playerA.setZ(22300);
                        replayStarted = false;
                    }
                    // The right soft key ends the review screen: the replay is marked finished and
                    // the countdown zeroed, so it resolves next frame.
                    if ((DataReader.keysPressed & 0x20000) != 0) {
                        playerA.actor.ended = true;
                        lastEventTick = 0;
                        delayTimer = 0;
                        break;
                    }
                    if (!replayStarted && (DataReader.keysPressed & 1) != 0) {
                        replayStarted = true;
                        DataReader.resetKeys();
                        DataReader.stopChannel(12, false);
                        resetReactions();
                        setCameraFromValue(courtEnd == 1 ? 0 : -1, 16);
                        // A review succeeds when the roll in 0..10 is below 6. The distances shown
                        // are rewritten so the inset matches the outcome, and player A plays the
                        // review animation (11 at end 1, 12 at end 2) beside the line. A lost
                        // review costs one of challengesLeft.
                        if (!(challengeWon = DataReader.randomRange(0, 10) < 6)) {
                            // The replay moves the reported bounce distance toward the line: 360
                            // when not critical, 33 when critical. chooseCallLines then recomputes
                            // the inset hint from these values.
                            distX = (distX >= 0 ? 1 : -1) * 400 * 9 / 10;
                            distY = (distY >= 0 ? 1 : -1) * 400 * 9 / 10;
                        } else {
                            distX = (distX >= 0 ? 1 : -1) * 400 / 12;
                            distY = (distY >= 0 ? 1 : -1) * 400 / 12;
                        }
                        chooseCallLines(hitPointX, hitPointY);
                        int anim;
                        if ((anim = ballToNearSide != playerA.nearSide ? courtEnd == 1 ? 11 : 12 : -1) >= 0) {
                            if (courtEnd == 1) {
                                playerA.setX(4970);
                            } else {
                                playerA.setX(13200);
                            }
                            playerA.setZ(19300);
                            playerA.queueReaction(anim, 0);
                            lastEventTick = tick;
                            if (!challengeWon) {
                                challengesLeft--;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            DataReader.screenGraphics.drawImage(backBuffer, -cameraX, -cameraY, 0);
            AiPlayer.drawSkidMarks();
            ActorBase.drawBallMarks();
            if (phase == 5) {
                drawCourtMarker();
            }
            // The ball is drawn during play, review and tutorial shots, and after the point only
            // while it is still in bodies.
            ballToDraw = (phase == 5 || phase == 12 || phase == 11 && rallyShots > 0)
                    && (eventFlags == 0 || eventFlags != 0 && DataReader.indexOf(bodies, ballActor, 0) >= 0);
            int focusZ = 0;
            if (ballToDraw) {
                focusZ = ballActor.posZ;
                ballActor.drawShadow();
                if (eventFlags == 0) {
                    ballActor.drawBounceMark();
                }
            }
            drawTeam(false);
            // drawBallIfBehind flags the ball once its Z passes below each threshold (18300, then
            // 36600). That decides whether it is drawn before or after each side's players.
            drawBallIfBehind(focusZ, 18300);
            drawNet();
            if (tutorialStep != -1) {
                if (rallyShots > 0 && tutorialStep == 44 && playerA.moveState == 6 && playerA.strikePhase == 0) {
                    if (markerY == 0) {
                        markerY = 29185;
                        markerX = 13200;
                        projectMarker();
                    } else {
                        drawCourtMarker();
                    }
                } else {
                    clearMarker();
                }
                // Tutorial keypad hint: player A's direction 1 to 8 picks keypad frames 22 to 29
                // in a fixed order. Other directions show no highlight.
                if (playerA.moveState == 6 && playerA.strikePhase == 0) {
                    int zone = playerA.direction;
                    int px = playerA.screenPos[0];
                    int py = playerA.screenPos[1];
                    int frame;
                    switch (zone) {
                        case 1:
                            frame = 23;
                            break;
                        case 2:
                            frame = 28;
                            break;
                        case 3:
                            frame = 26;
                            break;
                        case 4:
                            frame = 25;
                            break;
                        case 5:
                            frame = 24;
                            break;
                        case 6:
                            frame = 27;
                            break;
                        case 7:
                            frame = 22;
                            break;
                        case 8:
                            frame = 29;
                            break;
                        default:
                            frame = -1;
                            break;
                    }
                    DataReader.drawKeypad(px, py, 0, frame, -25, -20, -15, false);
                } else if (eventFlags == 0 && (playerA.moveState == 6 && playerA.strikePhase != 0 || playerB.nearSide == ballToNearSide && rallyShots > 0 && phase == 5)
                        && currentServer == playerB) {
                    int aimed = playerA.aimZone == -1 ? playerA.lastAimZone : playerA.aimZone;
                    int blink = rallyShots == 2 && ballActor.bounceCount >= 1 ? 1 : 0;
                    int highlight = 16711680;
                    // Nine numbered aim spots on the far half in a 3×3 grid, 2742 apart in X from
                    // 6345 and 4266 apart in Z from 7635. Spot number is row·3+col+1, so spot 5
                    // sits at 9087, 11901. The aimed spot is red, blinking 2 of every 4 ticks on
                    // the third shot after a bounce.
                    int worldX = 6345;
                    // 3x3 grid of numbered target spots on the court
                    for (int col = 0; col < 3; col++) {
                        int worldZ = 7635;
                        for (int row = 0; row < 3; row++) {
                            int number = row * 3 + col + 1;
                            int color = 16755989;
                            if (blink != 0 && aimed == number && tick % 4 <= 1) {
                                color = highlight;
                            } else if (blink == 0 && aimed == number) {
                                color = highlight;
                            }
                            projectToScreen(DataReader.screenPoint, worldX, 0, worldZ);
                            DataReader.screenGraphics.setColor(color);
                            DataReader.screenGraphics.fillArc(DataReader.screenPoint[0] - 12, DataReader.screenPoint[1] - 12, 24, 24, 0, 360);
                            DataReader.smallFont.drawText(DataReader.screenGraphics, String.valueOf(row * 3 + col + 1), DataReader.screenPoint[0], DataReader.screenPoint[1], 3);
                            worldZ += 4266;
                        }
                        worldX += 2742;
                    }
                }
            }
            drawTeam(true);
            drawBallIfBehind(focusZ, 36600);
            if (tutorialStep != -1) {
                ballActor.drawMarker();
            }
            if (tutorialStep == 46 && tutorialBall != null) {
                tutorialBall.drawMarker();
            }
            if (phase != 2 && phase != 5) {
                if (phase == 8) {
                    DataReader.screenGraphics.setColor(6052956);
                    DataReader.fillRect(DataReader.screenGraphics, 7615260, 20, 72, 168, 60);
                    DataReader.fillRect(DataReader.screenGraphics, 7615260, 19, 73, 1, 58);
                    DataReader.fillRect(DataReader.screenGraphics, 7615260, 188, 73, 1, 58);
                    String text;
                    if (setsWon[0] > setsWon[1]) {
                        text = DataReader.resolveString(2, 12);
                    } else {
                        text = DataReader.resolveString(2, 13);
                    }
                    DataReader.titleFont.drawText(DataReader.screenGraphics, text, 104, 77, 1);
                    DataReader.activeLayer.drawTextBlock(DataReader.screenGraphics, DataReader.resolveString(2, 14), 104, 111, 1);
                } else if (phase == 7) {
                    DataReader.drawResults();
                } else if (phase == 11) {
                    // Tutorial text results: 1 (right key) generally leaves for the match through
                    // prepareMatch, and 2 moves through the steps 43→44, 45→46, 46→47 after three
                    // hits, 47 and 49 back to play, and 48→49.
                    int choice = updateMessage();
                    int next = -1;
                    switch (tutorialStep) {
                        case 43:
                            if (choice == 1) {
                                prepareMatch();
                                break;
                            }
                            if (choice == 2) {
                                labelDone = true;
                                restartMatch();
                                pauseForTutorialStep(44);
                            }
                            break;
                        case 44:
                            if (choice == 2) {
                                if (DataReader.gameType == 8) {
                                    restartMatch();
                                }
                                setPhaseAndReset(2);
                            }
                            break;
                        case 45:
                            if (choice == 2) {
                                startTutorialStep(46);
                                tutorialHits = 0;
                            }
                            break;
                        case 46:
                            if (choice != 2 && (tutorialHits < 3 || ActorBase.helperActive)) {
                                int key;
                                // Each digit key press in step 46 fires the practice ball from
                                // player A's position at height 1000, aimed at that spot, with the
                                // timing forced to the middle of the timing table.
                                if ((key = pressedKey()) != -1 && tutorialHits < 3) {
                                    playerA.setAim(key);
                                    if (tutorialBall == null) {
                                        tutorialBall = new ActorBase(DataReader.gameScreen, 6);
                                    }
                                    tutorialBall.posX = playerA.posX;
                                    tutorialBall.posY = 1000;
                                    tutorialBall.posZ = playerA.posZ;
                                    playerA.timingMax = AiPlayer.strikeTimings.length - 1;
                                    playerA.timing = playerA.timingMax / 2;
                                    playerA.timingShown = playerA.timing;
                                    playerA.energyFrame = 4;
                                    playerA.strike(tutorialBall);
                                    ActorBase.launchHelper();
                                }
                                break;
                            }
                            startTutorialStep(47);
                            tutorialBall = null;
                            tutorialHits = 0;
                            break;
                        case 47:
                            if (choice == 2) {
                                setPhaseAndReset(5);
                            }
                            break;
                        case 48:
                            if (choice == 2) {
                                startTutorialStep(49);
                            }
                            break;
                        case 49:
                            if (choice == 2) {
                                setPhaseAndReset(5);
                                break;
                            }
                            if (choice == 1) {
                                next = prepareMatch();
                            }
                            break;
                        default:
                            break;
                    }
                    if (choice == 1 && rightSoftKey == 27) {
                        next = prepareMatch();
                    }
                    result = next;
                }
            } else if (bonusState == 0) {
                scoreDisplay: {
                    // After a point: first the line-call text, then the score box or game message,
                    // each timed by displayTimer. The block is skipped with break while the
                    // net-hit or shot message still needs its 29 ticks.
                    if ((phase == 5 || phase == 12) && eventFlags != 0 && breakPhase == 0) {
                        if (callMessage != -1) {
                            // The call stays 28 frames when no score is pending, 8 when a score
                            // follows. The out call (16) appears as a popup at the landing spot,
                            // and the other calls centred.
                            if (displayTimer == 0) {
                                if (scoreDisplayMode == -1) {
                                    displayTimer = 28;
                                } else {
                                    displayTimer = 8;
                                }
                                if (callMessage == 16) {
                                    projectPoint(tmpPoint, landingX, 0, landingZ);
                                    worldToScreen(tmpPoint);
                                    DataReader.addPopup(DataReader.resolveString(2, 16), DataReader.titleFont, 4, tmpPoint[0], tmpPoint[1], displayTimer - 1, 0);
                                }
                            }
                            if (callMessage == 16) {
                                DataReader.drawPopups();
                            } else {
                                DataReader.titleFont.drawText(DataReader.screenGraphics, DataReader.resolveString(2, callMessage), 104, 104, 3);
                            }
                            if (--displayTimer == 0) {
                                callMessage = -1;
                                if (matchOver) {
                                    displayTimer = 40;
                                } else {
                                    displayTimer = 18;
                                }
                            }
                        } else if (scoreDisplayMode != -1) {
                            if (!matchOver && ((eventFlags & 1) != 0 || message != null)) {
                                if (tick - lastEventTick < 29) {
                                    break scoreDisplay;
                                }
                                message = null;
                                if (displayTimer == 0) {
                                    displayTimer = 18;
                                }
                            }
                            if (displayTimer == 0) {
                                if (matchOver) {
                                    displayTimer = 40;
                                } else {
                                    displayTimer = 28;
                                }
                            }
                            String right = null;
                            String left;
                            // Point score from the server's side: tiebreak scores as numbers,
                            // deuce as text 23 (with points−2 appended after the first deuce, for
                            // example 4–4 gives 2), advantage as text 15 against 40, otherwise the
                            // 0/15/30/40 labels.
                            if (scoreDisplayMode == -2) {
                                int side = sideIndex();
                                byte serverPoints = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + side];
                                byte receiverPoints = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + (1 - side)];
                                if (isTiebreak()) {
                                    left = Integer.toString(serverPoints);
                                    right = Integer.toString(receiverPoints);
                                } else if (serverPoints >= 3 && receiverPoints >= 3) {
                                    if (serverPoints == receiverPoints) {
                                        if (serverPoints - 3 == 0) {
                                            left = DataReader.resolveString(2, 23);
                                        } else {
                                            left = new StringBuffer().append(DataReader.resolveString(2, 23)).append(" ").append(serverPoints - 2)
                                                    .toString();
                                        }
                                        queueSounds(-1, -1);
                                    } else if (serverPoints > receiverPoints) {
                                        left = DataReader.resolveString(2, 15);
                                        right = scoreLabels[3];
                                        queueSounds(-1, -1);
                                    } else {
                                        left = scoreLabels[3];
                                        right = DataReader.resolveString(2, 15);
                                        queueSounds(-1, -1);
                                    }
                                } else {
                                    left = scoreLabels[serverPoints];
                                    right = scoreLabels[receiverPoints];
                                    if (serverPoints != receiverPoints) {
                                        queueSounds(scoreSounds[serverPoints], scoreSounds[receiverPoints]);
                                    } else {
                                        queueSounds(scoreSounds[serverPoints], -1);
                                    }
                                }
                            } else {
                                // At match end the text changes as the 40-frame timer runs down:
                                // text 15, then 16, then 24 for the last 10 frames.
                                if (matchOver) {
                                    if (displayTimer < 10) {
                                        left = DataReader.resolveString(2, 24);
                                    } else if (displayTimer < 20) {
                                        left = DataReader.resolveString(0, 16);
                                    } else {
                                        left = DataReader.resolveString(0, 15);
                                    }
                                } else {
                                    left = gameMessage;
                                }
                                if (gameMessageId == 15) {
                                    queueSounds(-1, -1);
                                } else if (gameMessageId == 16) {
                                    queueSounds(-1, -1);
                                }
                            }
                            if (right != null) {
                                left = new StringBuffer().append(left).append(" : ").append(right).toString();
                            }
                            DataReader.frameSprite.paintSequence(DataReader.screenGraphics, 0, 64, 118, 0);
                            DataReader.screenGraphics.setColor(9057544);
                            DataReader.screenGraphics.drawLine(64, 133, 142, 133);
                            // The score text is centred on the frame sprite's width, starting at X
                            // 64.
                            int centerX = 64 + DataReader.frameSprite.getRight(0) / 2;
                            DataReader.smallFont.drawText(DataReader.screenGraphics, left, centerX, 125, 3);
                            if (--displayTimer == 0) {
                                gameMessage = null;
                                scoreDisplayMode = -1;
                                DataReader.resetKeys();
                            }
                        }
                    }
                }
                // Queued score sounds fire at displayTimer values 30, 12 and 0. Slot 2 is cleared
                // afterwards so it does not repeat.
                if (displayTimer == 30) {
                    pendingSoundIndex = 0;
                    if (pendingSounds[pendingSoundIndex] != -1) {
                        DataReader.playSound(pendingSounds[pendingSoundIndex], false);
                    }
                } else if (displayTimer == 12) {
                    pendingSoundIndex = 1;
                    if (pendingSounds[pendingSoundIndex] != -1) {
                        DataReader.playSound(pendingSounds[pendingSoundIndex], false);
                    }
                } else if (displayTimer == 0) {
                    pendingSoundIndex = 2;
                    if (pendingSounds[pendingSoundIndex] != -1) {
                        DataReader.playSound(pendingSounds[pendingSoundIndex], false);
                    }
                }
                if (displayTimer == 0) {
                    pendingSounds[2] = -1;
                    queueSounds(-1, -1);
                }
                // Outside the tutorial: the line-call inset, the pre-serve pressure banner, or the
                // post-point message, which blinks (visible 6 frames of every 9) starting 5 ticks
                // after the event.
                if (tutorialStep == -1) {
                    drawCallInset();
                    if (phase == 2 && message != null) {
                        drawScoreMessage();
                    } else if (message != null && tick - lastEventTick >= 5 && (tick - (lastEventTick + 5)) % 9 < 6) {
                        if (courtType == 2) {
                            DataReader.titleFont.selectPalette(3);
                        } else {
                            DataReader.titleFont.selectPalette(0);
                        }
                        DataReader.titleFont.drawWrapped(DataReader.screenGraphics, message, 104, 70, 3, 168);
                        DataReader.titleFont.selectPalette(0);
                    }
                    int choice;
                    // Closing the opening text: after the tutorial path set labelDone, a second
                    // text (50) is shown once. Otherwise play resumes.
                    if (phase == 2 && messageBoxText != null && ((choice = updateMessage()) == 1 || choice == 2)) {
                        if (labelDone) {
                            showMessageBox(DataReader.resolveString(2, 50), 0, 40, false);
                            labelDone = false;
                        } else {
                            resetMenuTimer();
                        }
                    }
                }
            }
            // Portrait bubble timing: it counts up to 5 while shown and ends after 24 ticks, when
            // the server leaves state 1, or on a key while play runs. The negated value then
            // counts back to 0, after which the sentinel turns it off.
            if (portraitTimer != -118850) {
                if (portraitTimer < 5) {
                    portraitTimer++;
                }
                if (portraitTimer > 0 && (tick - lastSwitchTick >= 24 || currentServer.moveState != 1 || DataReader.keysPressed != 0 && !playerA.actor.frozen)) {
                    portraitTimer = -portraitTimer;
                }
                if (portraitTimer == 0) {
                    portraitTimer = -118850;
                }
            }
            DataReader.updateOverlays();
            DataReader.drawOverlays();
            if (DataReader.speedRolling && courtType != 3) {
                drawSpeedValue(DataReader.measuredSpeed);
            }
            DataReader.drawBand(rightSoftKey, leftSoftKey, phase == 8 || tutorialStep != -1);
            DataReader.flushScreen();
            // Tutorial: a completed step reappears after 6 ticks. The first time the ball reaches
            // mark state 3 before step 48, step 45 is shown once. The right soft key 27 leaves for
            // the match at any time outside phase 11.
            if (tutorialStep != -1) {
                if (stepDoneTick != 0) {
                    if (tick - stepDoneTick >= 6) {
                        pauseForTutorialStep(tutorialStep);
                    }
                } else if (ballActor.markState == 3 && promptCount == 0 && tutorialStep < 48) {
                    pauseForTutorialStep(45);
                    firstHitTick = -1;
                    promptCount++;
                }
                if (phase != 11 && rightSoftKey == 27 && (DataReader.keysPressed & 0x20000) != 0) {
                    result = prepareMatch();
                }
            }
            // skipRequested only lasts until the next frame, which reads it in animationsIdle and
            // the between-point wait.
            skipRequested = false;
            // rightSoftKey 8 with leftSoftKey −1 means any key skips. With a soft-key label, only 0x20000
            // skips.
            if (rightSoftKey == 8 && (leftSoftKey != -1 && (DataReader.keysPressed & 0x20000) != 0 || leftSoftKey == -1 && DataReader.keysPressed != 0)) {
                if (phase == 5) {
                    queueSounds(-1, -1);
                    pendingSounds[2] = -1;
                }
                skipRequested = true;
            }
            // Key sequences are advanced each frame. Finished ones are read by awardPoint (1 to
            // 4), and sequence 9 leaves the match at once.
            DataReader.advanceKeySequence(3);
            DataReader.advanceKeySequence(4);
            DataReader.advanceKeySequence(1);
            DataReader.advanceKeySequence(2);
            DataReader.advanceKeySequence(7);
            DataReader.advanceKeySequence(8);
            if (DataReader.advanceKeySequence(9)) {
                DataReader.leaveMatch(1);
            }
            if (phase == 12) {
                // Review prompt text 83 blinks (2 of every 4 ticks) while the countdown runs. 24
                // ticks after the replay started, the result panel and text 84 with challengesLeft
                // are shown.
                if (!replayStarted && delayTimer > 0) {
                    String text = DataReader.resolveString(2, 83);
                    DataReader.mainFont.wrapText(text, 170);
                    int height = FrameSource.lineCount * 15;
                    DataReader.fillRect(DataReader.screenGraphics, 0, 19, (208 - height) / 2, 170, height);
                    DataReader.mainFont.selectPalette(0);
                    if (tick % 4 == 0 || tick % 4 == 1) {
                        DataReader.mainFont.drawTextBlock(DataReader.screenGraphics, text, 104, 104, 3);
                    }
                }
                if (DataReader.menuDepth == 0) {
                    drawCallInset();
                }
                if (lastEventTick != 0 && tick - lastEventTick >= 24) {
                    int frame;
                    if (courtEnd == 1) {
                        if (challengeWon) {
                            frame = 5;
                        } else {
                            frame = 4;
                        }
                    } else if (challengeWon) {
                        frame = 6;
                    } else {
                        frame = 7;
                    }
                    int palette = sideSprite.getPaletteIndex();
                    sideSprite.selectPalette(0);
                    sideSprite.paintSequence(DataReader.screenGraphics, frame, 0, 0, 0);
                    sideSprite.selectPalette(palette);
                    DataReader.fillRect(DataReader.screenGraphics, 0, 19, 111, 170, 15);
                    DataReader.mainFont.drawText(DataReader.screenGraphics, new StringBuffer().append(DataReader.resolveString(2, 84)).append(challengesLeft).append("^0").toString(), 104, 118,
                            3);
                }
            }
            if ((DataReader.keysPressed & 0x40000) != 0 && DataReader.getCurrentScreen() != 42) {
                DataReader.leaveMatch(0);
            }
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Hands the serve to the other team. In doubles the partners serve in games where gameIndex
     * mod 4 is 2 or 3. For example, games 0 and 1 go to playerA/playerB and games 2 and 3 to the
     * partners. nextGame has already incremented gameIndex.
     */
    private static void switchServer() {
        if (currentServer.nearSide == playerA.nearSide) {
            currentServer = playerB;
        } else {
            currentServer = playerA;
        }
        if (doublesMatch) {
            receiverSwap = 0;
            int rotation;
            if ((rotation = gameIndex % 4) == 2 || rotation == 3) {
                currentServer = partnerOf(currentServer);
            }
        }
    }

    /**
     * Starts the next game: clears the streak, resets the intro countdown, switches server, and
     * puts the new server on the deuce side with a first serve.
     */
    private static void nextGame() {
        pointStreak = 0;
        interludeCountdown = 2;
        gameIndex++;
        switchServer();
        currentServer.rightHanded = true;
        resetServe();
        if (DataReader.roundFlag) {
            DataReader.roundFlag = false;
        }
    }

    /**
     * Back to a first serve, with the court's ball and skid marks wiped.
     */
    private static void resetServe() {
        serveAttempt = 0;
        ActorBase.clearBallMarks();
        AiPlayer.clearSkidMarks();
    }

    /**
     * Pressure banner in phase 2: the message with one icon per point of lead (frame 49 when A
     * leads or level, 50 when B leads), centred. For example, a lead of 3 starts at (208−20)/2 =
     * 94. Icons blink, showing 5 of every 8 ticks. It runs 18 frames and keeps lastSwitchTick
     * current so the portrait bubble waits.
     */
    private static void drawScoreMessage() {
        if (displayTimer == 0) {
            displayTimer = 18;
        }
        if (DataReader.drawWipeStep(84, 40, 16777215, 7615260, false)) {
            int lead = gamePoints[(setIndex << 1) * 13 + (gameIndex << 1)] - gamePoints[(setIndex << 1) * 13 + (gameIndex << 1) + 1];
            int frame = 49;
            if (lead < 0) {
                frame = 50;
                lead = -lead;
            }
            int offset = 6;
            if (lead == 0) {
                offset = 15;
            }
            DataReader.titleFont.drawText(DataReader.screenGraphics, message, 104, offset + 84, 17);
            int startX = (208 - 10 * (lead - 1)) / 2;
            if (tick % 8 <= 4) {
                for (int i = 0; i < lead; i++) {
                    spriteSheet.drawAnim(DataReader.screenGraphics, frame, 0, startX + i * 10, 116);
                }
            }
        }
        if (--displayTimer == 0) {
            message = null;
            DataReader.resetKeys();
        }
        lastSwitchTick = tick;
    }

    /**
     * Sets the first two sound slots only. Slot 2 is cleared by the callers that need it.
     */
    private static void queueSounds(int first, int second) {
        pendingSoundIndex = 0;
        pendingSounds[0] = first;
        pendingSounds[1] = second;
    }

    /**
     * 0 when player A's team serves (player A or partnerA), 1 otherwise. It indexes the server's
     * column in gamePoints.
     */
    private static int sideIndex() {
        if (currentServer != playerA && currentServer != partnerA) {
            return 1;
        }
        return 0;
    }

    /**
     * Creates the sprite array, the 12-slot body pool and the marker cursor at load step 1. Later
     * load steps fill them.
     */
    protected static void initBuffers() {
        playerSprites = new FrameSource[3];
        bodies = new ActorBase[12];
        hud = new AnimationCursor(null, 0, 0);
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
     * Predicts the flight and sets the ball's target: for a ball heading to the near half (velZ >
     * 0), the fifth trajectory point with mode 2 for a high ball (apex at least 3000) or 1
     * otherwise. A ball going away gets the −118850 sentinel. speedClass follows the speed
     * magnitude: at least 20000 gives 2, at least 12000 gives 1, else 0.
     */
    public static void predictBall() {
        ballActor.predict();
        if (ballActor.velZ > 0) {
            int velY;
            if ((velY = ballActor.velY) > 0
                    && (int) ((long) velY * velY / (-(ballActor.gravity + ballActor.spin - 10000) << 1) + ballActor.posY) >= 3000) {
                ballActor.setTarget(ballActor.trajectory[4][0], ballActor.trajectory[4][1], 2);
            } else {
                ballActor.setTarget(ballActor.trajectory[4][0], ballActor.trajectory[4][1], 1);
            }
        } else {
            ballActor.setTarget(-118850, -118850, 1);
        }
        int targetDur;
        if ((targetDur = ActorBase.magnitude(ballActor.velX, ballActor.velY, ballActor.velZ, 12)) >= 20000) {
            ballActor.speedClass = 2;
            return;
        }
        if (targetDur >= 12000) {
            ballActor.speedClass = 1;
            return;
        }
        ballActor.speedClass = 0;
    }

    /**
     * Paints the full court image into backBuffer for a court mode and end: base tiles, court and
     * (level 15) net, side HUD sprites, lines, end marks and badges. It then loads the surface
     * physics for the mode from surfaceTable. For example, mode 2 reads bytes 6, 7 and 8.
     */
    static void drawBackground(int courtMode, int side) {
        if (backBuffer == null) {
            DataReader.collectGarbage();
            backBuffer = Image.createImage(246, 230);
        }
        int markFrame = -1;
        int badgeFrame = -1;
        // Tile sequence 0 for court types 0 and 3, 1 for type 1, 2 for the others.
        int tileSequence = courtType != 3 && courtType != 0 ? courtType == 1 ? 1 : 2 : 0;
        FrameSource bgImage;
        FrameSource tileSet;
        if (courtType != 3 && courtType != 0) {
            bgImage = DataReader.loadSprite("/s111", false, 0, false, -1);
            tileSet = DataReader.loadSprite(null, false, 1, true, -1);
        } else {
            int indoor = 0;
            if ((DataReader.tournamentIndex != 3 && DataReader.tournamentIndex != 4 || !DataReader.specialMode && DataReader.gameType != 6) && courtType != 3) {
                bgImage = DataReader.loadSprite("/s111", false, 0, true, -1);
            } else {
                bgImage = DataReader.loadSprite("/s110", false, 0, false, -1);
                indoor = 1;
            }
            tileSet = DataReader.loadSprite(indoor != 0 ? null : "/s110", false, 1, true, -1);
        }
        System.gc();
        FrameSource.setPixelBufferSize(4096);
        if (backBuffer == null) {
            backBuffer = Image.createImage(246, 230);
        }
        Graphics g = backBuffer.getGraphics();
        int courtFrame;
        int netFrame;
        int lineFrame;
        // The special layout (court 0 or 3, tournament 3 or 4, special mode or game type 6) uses
        // its own end marks (8 to 13) and none on court 3. The normal layout uses marks 14/15 and
        // badges 16 to 19. Badges change with partyState[4].
        if (courtType != 3 && courtType != 0 || DataReader.tournamentIndex != 3 && DataReader.tournamentIndex != 4 || !DataReader.specialMode && DataReader.gameType != 6) {
            if (side == 1) {
                courtFrame = 2;
                netFrame = 0;
                lineFrame = 2;
                markFrame = 14;
                if (DataReader.partyState[4] == 1) {
                    badgeFrame = 17;
                } else {
                    badgeFrame = 16;
                }
            } else {
                courtFrame = 3;
                netFrame = 1;
                markFrame = 15;
                lineFrame = 20;
                if (DataReader.partyState[4] == 1) {
                    badgeFrame = 19;
                } else {
                    badgeFrame = 18;
                }
            }
        } else if (side == 1) {
            courtFrame = 2;
            netFrame = 0;
            lineFrame = 2;
            if (courtType != 3) {
                markFrame = 8;
                if (DataReader.partyState[4] == 1) {
                    badgeFrame = 11;
                } else {
                    badgeFrame = 10;
                }
            }
        } else {
            courtFrame = 3;
            netFrame = 1;
            lineFrame = 20;
            if (courtType != 3) {
                markFrame = 9;
                if (DataReader.partyState[4] == 1) {
                    badgeFrame = 13;
                } else {
                    badgeFrame = 12;
                }
            }
        }
        tileSet.paintSequence(g, tileSequence, 0, 0, 0);
        DataReader.collectGarbage();
        bgImage.paintSequence(g, courtFrame, 0, 0, 0);
        if (level == 15) {
            bgImage.paintSequence(g, netFrame, 0, 0, 0);
        }
        DataReader.collectGarbage();
        if (courtType != 3) {
            sideSprite.paintSequence(g, 1, 0, 0, 0);
            sideSprite.paintSequence(g, lineFrame, 0, 0, 0);
            gaugeSprite.paintSequence(g, 0, 0, 0, 0);
            DataReader.collectGarbage();
        }
        if (courtMode != 3) {
            if (lineFrame != -1) {
                sideSprite.paintSequence(g, lineFrame, 0, 0, 0);
            }
            if (markFrame != -1) {
                sideSprite.paintSequence(g, markFrame, 0, 0, 0);
                sideSprite.paintSequence(g, badgeFrame, 0, 0, 0);
            }
            DataReader.collectGarbage();
        }
        int base = courtMode * 3;
        surfaceFriction = surfaceTable[base];
        surfaceBounce = surfaceTable[base + 1];
        surfaceSpeed = surfaceTable[base + 2];
    }

    /**
     * Nulls every sprite, player and text reference and empties the player list. addPlayer may be
     * called again only after this, because it fills allPlayers from playerCount.
     */
    protected static void clearStatics() {
        ballActor = null;
        playerA = null;
        playerB = null;
        playerA = null;
        AiPlayer.skidNearLeft = null;
        AiPlayer.skidNearRight = null;
        AiPlayer.skidFarRight = null;
        AiPlayer.skidFarLeft = null;
        playerSprites = null;
        spriteSheet = null;
        effectsSprite = null;
        bodies = null;
        backBuffer = null;
        allPlayers = null;
        partnerA = null;
        partnerB = null;
        lastPlayerTeamHitter = null;
        lastOpponentTeamHitter = null;
        currentServer = null;
        savedServer = null;
        netSprite = null;
        opponentSprites = null;
        sideSprite = null;
        insetSprite = null;
        hintGauge = null;
        gaugeSprite = null;
        hud = null;
        netAnim = null;
        message = null;
        gameMessage = null;
        messageBoxText = null;
        tutorialBall = null;
        playerCount = 0;
    }

    /**
     * Returns the first digit key 0 to 9 held or pressed. Without one, direction bits map to
     * keypad digits 2, 8, 4, 6 and the fire bit to 5. −1 when nothing is down.
     */
    protected static int pressedAction() {
        for (int i = 0; i <= 9; i++) {
            if (((DataReader.keysHeld | DataReader.keysPressed) & 1 << i) != 0) {
                return i;
            }
        }
        if (((DataReader.keysHeld | DataReader.keysPressed) & 0x4000) != 0) {
            return 2;
        }
        if (((DataReader.keysHeld | DataReader.keysPressed) & 0x8000) != 0) {
            return 8;
        }
        if (((DataReader.keysHeld | DataReader.keysPressed) & 0x1000) != 0) {
            return 4;
        }
        if (((DataReader.keysHeld | DataReader.keysPressed) & 0x2000) != 0) {
            return 6;
        }
        if (((DataReader.keysHeld | DataReader.keysPressed) & 0x10000) != 0) {
            return 5;
        }
        return -1;
    }

    /**
     * Returns the highest digit key pressed this frame (not held), or −1.
     */
    protected static int pressedKey() {
        int key = -1;
        for (int i = 0; i <= 9; i++) {
            if ((DataReader.keysPressed & 1 << i) != 0) {
                key = i;
            }
        }
        return key;
    }

    /**
     * Maps held direction keys to a direction 1 to 8. Bits are tested in a fixed order, so when
     * several are held the first match wins. No direction gives 0.
     */
    static int pressedDirection() {
        int dir = 0;
        if ((DataReader.keysHeld & 0xf3fe) != 0) {
            if ((DataReader.keysHeld & 0x80) != 0) {
                dir = 6;
            } else if ((DataReader.keysHeld & 0x8100) != 0) {
                dir = 2;
            } else if ((DataReader.keysHeld & 0x200) != 0) {
                dir = 8;
            } else if ((DataReader.keysHeld & 2) != 0) {
                dir = 7;
            } else if ((DataReader.keysHeld & 0x4004) != 0) {
                dir = 1;
            } else if ((DataReader.keysHeld & 8) != 0) {
                dir = 5;
            } else if ((DataReader.keysHeld & 0x1010) != 0) {
                dir = 4;
            } else if ((DataReader.keysHeld & 0x2040) != 0) {
                dir = 3;
            }
        } else {
            dir = 0;
        }
        return dir;
    }

    /**
     * True when the given key bit is held. The extra bit also counts: index 5 at difficulty 0
     * outside the tutorial, index 0 otherwise.
     */
    static boolean isKeyHeld(int bit) {
        if ((DataReader.keysHeld & AiPlayer.POWERS_OF_TWO[bit]) == 0
                && (DataReader.keysHeld & AiPlayer.POWERS_OF_TWO[0 == DataReader.partyState[1] && tutorialStep == -1 ? 5 : 0]) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Serve input by player A's move state: in 1 the player moves and a start key tosses. In 2 an
     * action key sets the aim and releases the toss, or the toss is cancelled back to state 1 when
     * the marker cursor has ended. In 3 releasing every movement and action key marks the swing.
     */
    protected static void handleServeInput() {
        switch (playerA.moveState) {
            case 1:
                playerA.setDirection(pressedDirection(), false);
                if ((DataReader.keysHeld & 0x10020) != 0) {
                    DataReader.resetKeys();
                    playerA.startToss();
                    return;
                }
                break;
            case 2: {
                if (hud.ended) {
                    playerA.setMoveState(1);
                    playerA.setDirection(0, true);
                    return;
                }
                int action;
                if ((action = pressedAction()) > 0) {
                    playerA.setAim(action);
                    playerA.releaseToss();
                    return;
                }
                break;
            }
            case 3:
                if ((DataReader.keysHeld & 0x1f3fe) == 0) {
                    playerA.markSwing();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Camera follows player A, or in doubles whichever of player A's team chases the ball, except
     * on screen 44.
     */
    private static AiPlayer cameraSubject() {
        AiPlayer active = playerA;
        if (44 != DataReader.getCurrentScreen() && doublesMatch && !active.chasesBall) {
            active = partnerOf(active);
        }
        return active;
    }

    // Perspective projection of a world point into court image coordinates.
    static void projectPoint(int[] point, int worldX, int worldY, int worldZ) {
        // Depth term: camDepth plus the rotated depth (−Y·sin − Z·cos, shifted right by 7 with
        // rounding). Larger values shrink the projection. X is centred on world 9145, and Y is the
        // rotated height, each scaled by focal length over depth.
        int denom = camDepth + (int) (-worldY * camSinA - worldZ * camCosA + 64L >> 7);
        point[0] = (int) ((worldX - 9145L) * camFocalLen / denom);
        point[1] = (int) (camCosA * -worldY * camFocalLen + camSinA * worldZ * camFocalLen + 64L >> 7) / denom;
    }

    /**
     * World point straight to window pixels: project, map onto the court image, then subtract the
     * camera.
     */
    static void projectToScreen(int[] point, int worldX, int worldY, int worldZ) {
        projectPoint(point, worldX, worldY, worldZ);
        worldToScreen(point);
        shiftToCamera(point);
    }

    static void resetCamera() {
        cameraX = homeCamX;
        cameraY = homeCamY;
        baseCamX = homeCamX;
        targetCamX = homeCamX;
        camScroll = 0;
        camDir = 0;
        cameraFollow = true;
    }

    /**
     * Camera update per frame. Vertical scroll moves by camDir within 0..22 of the 230-high
     * buffer. When following, the camera X eases toward the target by 5 pixels a frame, snapping
     * when within 5, and stays within 0..38 of the 246-wide buffer.
     */
    protected static void updateScroll() {
        if (0 == 0 && camDir != 0) {
            if ((cameraY += camDir) + 208 >= 230) {
                cameraY = 22;
            }
            if (cameraY < 0 && camDir <= 0) {
                cameraY = 0;
            }
        }
        if (cameraFollow) {
            if (camDir != 0) {
                camDir = 0;
            }
            camScroll = 0;
            AiPlayer focus;
            if ((focus = cameraSubject()).velX != 0 || focus.velY != 0 || focus.velZ != 0) {
                followPlayer(focus);
            }
            int target = baseCamX;
            if (ballActor != null && (ballActor.velX != 0 || ballActor.velY != 0 || ballActor.velZ != 0) && level == 15) {
                followPlayer(cameraSubject());
            }
            int actualTarget = baseCamX;
            // targetCamX from followPlayer is used only when the base position lies strictly between
            // 0 and 38. Otherwise the camera returns to base.
            if (baseCamX == target && baseCamX < 38 && baseCamX > 0) {
                actualTarget = targetCamX;
            }
            if (Math.abs(actualTarget - cameraX) >= 5) {
                cameraX += (actualTarget - cameraX > 0 ? 1 : actualTarget - cameraX == 0 ? 0 : -1) * 5;
            } else {
                cameraX = actualTarget;
            }
            if (cameraX + 208 >= 246) {
                cameraX = Math.min(38, actualTarget);
            }
            if (cameraX < 0) {
                cameraX = Math.max(0, actualTarget);
            }
        }
    }

    /**
     * Fixed cutscene camera: a negative value counts from the right limit (−1 gives 37), Y is 16,
     * and following stops until resetCamera.
     */
    private static void setCameraFromValue(int value, int depth) {
        if (value < 0) {
            cameraX = value + 38;
        } else {
            cameraX = value;
        }
        cameraY = 16;
        camScroll = 0;
        camDir = 0;
        cameraFollow = false;
    }

    /**
     * Maps projected coordinates onto the court image: boardMinX goes to 28 and boardMaxX to 216,
     * and Y uses the same scale with boardMinY at 200. The constructor must have set a non-zero
     * board width.
     */
    public static void worldToScreen(int[] point) {
        int width = boardMaxX - boardMinX;
        point[0] = 28 + (point[0] - boardMinX) * 188 / width;
        point[1] = 200 + (point[1] - boardMinY) * 188 / width;
    }

    static void shiftToCamera(int[] point) {
        point[0] -= cameraX;
        point[1] -= cameraY;
    }

    /**
     * Sets the horizontal camera target from the followed player's image X, outside phase 2. For
     * example, with home 20 a player at X 30 gives 20+30−48 = 2, and one at 200 gives 24. Player
     * A's depth velocity sign sets the vertical scroll direction once per stop.
     */
    private static void followPlayer(AiPlayer player) {
        if (phase != 2) {
            projectPoint(camTemp, player.posX, player.posY, player.posZ);
            worldToScreen(camTemp);
            // The camera pans when the followed player comes within 48 pixels of either edge of the
            // 0..244 screen band. The target shifts by the overshoot.
            if (camTemp[0] <= 48) {
                targetCamX = homeCamX + camTemp[0] - 48;
            } else if (camTemp[0] >= 196) {
                targetCamX = homeCamX + camTemp[0] - 196;
            } else {
                targetCamX = homeCamX;
            }
            if (player == playerA && camDir == 0) {
                camDir = player.velZ > 0 ? 1 : player.velZ == 0 ? 0 : -1;
            }
        }
    }

    /**
     * Draws the line-call inset after a bounce near a line: a 40×40 court patch at 163,25 with the
     * lines from callLineCode, the bounce mark offset by the measured distance, and a ball sliding
     * along the shot direction. It hides after 30 ticks, or when the event was not an out or a
     * double bounce. During a replay it acts as an out.
     */
    private static void drawCallInset() {
        if (lastEventTick != 0 && !skipAutoAdvance) {
            int flags = replayStarted ? 2 : eventFlags;
            int spentTime;
            if ((spentTime = tick - lastEventTick) >= 30 || (flags & 0x12) == 0) {
                callLineCode = 0;
            }
            if (callLineCode != 0) {
                int sx;
                if (Math.abs(sx = distX) > 400) {
                    sx = 0;
                }
                int sy;
                if (Math.abs(sy = distY) > 400) {
                    sy = 0;
                }
                // ±400 world units become ±17 pixels (34/800). For example, distX 200 gives 8. Out
                // calls push the mark at least 6 pixels off the line so it never touches it.
                int dx = sx * 34 / 800;
                int dy = sy * 34 / 800;
                if ((eventFlags & 2) != 0) {
                    if (Math.abs(dx) < 6) {
                        dx = 6 * (sx > 0 ? 1 : -1);
                    }
                    if (Math.abs(dy) < 6) {
                        dy = 6 * (sy > 0 ? 1 : -1);
                    }
                }
                insetSprite.paintSequence(DataReader.screenGraphics, courtType, 163, 25, 0);
                DataReader.screenGraphics.setColor(16777215);
                DataReader.screenGraphics.drawRect(163, 25, 40, 40);
                // Codes 1, 3, 5 and 7 draw the full horizontal line, and 4 and 6 draw half of it
                // on one side of the mark. Codes 2, 3, 4 and 6 draw the full vertical line, and 5
                // and 7 draw half.
                if (callLineCode != 1 && callLineCode != 3 && callLineCode != 5 && callLineCode != 7) {
                    if (callLineCode == 4) {
                        DataReader.fillRect(DataReader.screenGraphics, 16777215, 183 - dx, 43 - dy, dx + 20, 5);
                    } else if (callLineCode == 6) {
                        DataReader.fillRect(DataReader.screenGraphics, 16777215, 163, 43 - dy, 20 - dx, 5);
                    }
                } else {
                    DataReader.fillRect(DataReader.screenGraphics, 16777215, 163, 43 - dy, 40, 5);
                }
                if (callLineCode != 2 && callLineCode != 3 && callLineCode != 4 && callLineCode != 6) {
                    if (callLineCode == 5) {
                        DataReader.fillRect(DataReader.screenGraphics, 16777215, 181 - dx, 45 - dy, 5, dy + 20);
                    } else if (callLineCode == 7) {
                        DataReader.fillRect(DataReader.screenGraphics, 16777215, 181 - dx, 25, 5, 20 - dy);
                    }
                } else {
                    DataReader.fillRect(DataReader.screenGraphics, 16777215, 181 - dx, 25, 5, 40);
                }
                int markX = 183 + (dx >= 0 ? 1 : -1) * 3;
                int markY = 45 + (dy >= 0 ? 1 : -1) * 3;
                int moment;
                // Ball marker descent is piecewise: fast for the first 6 ticks, slow from 6 to 24,
                // then fast again. It covers the 40-pixel inset, and is mirrored when landingVelocityZ is
                // negative.
                if (spentTime <= 6) {
                    // For example, spentTime 6 gives 3+6·170/90 = 14, 24 gives 14+18·170/270 = 25,
                    // and 30 gives 25+6·170/90 = 36, before the 25-pixel inset offset.
                    moment = 3 + spentTime * 34 * 5 / 90;
                } else if (spentTime <= 24) {
                    moment = 14 + (spentTime - 6) * 34 * 5 / 270;
                } else {
                    moment = 25 + (spentTime - 24) * 34 * 5 / 90;
                }
                if (landingVelocityZ < 0) {
                    moment = 40 - moment;
                }
                moment += 25;
                // Ball X follows the shot slope landingVelocityX / landingVelocityZ from the bounce mark.
                // landingVelocityZ must not be 0 while callLineCode is non-zero.
                int ballX = markX - (markY - moment) * landingVelocityX / landingVelocityZ;
                // The bounce mark appears only after the ball has passed it: an X sprite for a
                // missed box, the in-mark otherwise.
                if (landingVelocityZ > 0 && moment > markY || landingVelocityZ < 0 && moment < markY) {
                    if (lastPointClass != 0) {
                        spriteSheet.drawAnim(DataReader.screenGraphics, 50, 0, markX, markY);
                    } else {
                        insetSprite.paintSequence(DataReader.screenGraphics, 3, markX, markY, 0);
                    }
                }
                spriteSheet.drawAnim(DataReader.screenGraphics, 49, 0, ballX, moment);
                int clip = 12;
                if (courtType != 0) {
                    clip = 13;
                }
                DataReader.iconSheet.paintSequence(DataReader.screenGraphics, clip, 163, 18, 0);
                String caption = DataReader.resolveString(2, 85);
                DataReader.activeLayer.drawStringAt(caption, 165, 20, 0);
                hintGauge.step(DataReader.screenGraphics, 200, 20);
            }
            return;
        }
    }

    /**
     * Picks the inset pattern only for a bounce within 400 of a line: near a depth line (inside
     * the box X range widened by 400), or near a sideline (inside the widened Z range). Both near
     * gives the regionTable entry, only the depth line gives 1, and only the sideline gives 2. For
     * example, distY 150 with distX 800 gives 1. Otherwise callLineCode keeps its value.
     */
    private static void chooseCallLines(int x, int z) {
        if (x >= courtLinesX[xLow] - 400 && x <= courtLinesX[xHigh] + 400 && Math.abs(distY) <= 400
                || z >= courtLinesZ[yLow] - 400 && z <= courtLinesZ[yHigh] + 400 && Math.abs(distX) <= 400) {
            int yIndex = -1;
            int xIndex = -1;
            if (Math.abs(distY) <= 400) {
                yIndex = nearestLineZ;
            }
            if (yIndex != -1) {
                if (Math.abs(distX) <= 400) {
                    xIndex = nearestLineX;
                }
                if (xIndex != -1) {
                    callLineCode = regionTable[xIndex][yIndex];
                    return;
                }
                callLineCode = 1;
                return;
            }
            callLineCode = 2;
        }
    }

    /**
     * Sums one side's points over the match: all 13 game slots of each earlier set plus games
     * 0..gameIndex of the current set. For example, set 1 at game 2 adds 13 games of set 0 and 3
     * of set 1.
     */
    static int totalPoints(boolean sideB) {
        int side = sideB ? 1 : 0;
        int total = 0;
        for (int i = 0; i < setIndex + 1; i++) {
            // The total covers all games of earlier sets (13 each) plus games 0..gameIndex of
            // the current set.
            int games = i == setIndex ? gameIndex + 1 : 13;
            for (int game = 0; game < games; game++) {
                total += gamePoints[(i << 1) * 13 + (game << 1) + side];
            }
        }
        return total;
    }

    /**
     * Sums one side's games over sets 0..setIndex.
     */
    static int totalGames(boolean sideB) {
        int side = sideB ? 1 : 0;
        int total = 0;
        for (int i = 0; i < setIndex + 1; i++) {
            total += setGames[i][side];
        }
        return total;
    }
}
