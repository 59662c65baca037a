/**
 * Runs one court player through movement, swings, ball hits and serves, and makes the choices of a
 * computer player when control is 1. Movement runs through setDirection, which uses computeRun and
 * the gait rules to set velocity and the running animation. animate advances that animation and
 * chains one gait into the next. When the ball's predicted path reaches the player's depth,
 * updateStrike prepares a swing, and setAim and checkPowerPress record the aim and the power
 * press. At the frame after swingFrame, animate calls strike, which turns those fields into a new
 * ball velocity. update picks targets and aims for the computer. A serve goes startToss,
 * releaseToss, the toss animation ending in animate, then serveBall. The public static arrays are
 * tuning tables indexed by a stat minus one, and skid marks share a static ring of ten slots.
 */
public final class AiPlayer extends ActorBase {

   public static boolean[] altSwingByCharacter = new boolean[]{true, true, true, false, false, true, true, true, false, false, true, false, true, false, true, false, true, false, true, false, true, false};
   /**
    * Serve tables are indexed by servePower - 1, except servePowerPercent, which is indexed by the
    * serve timing; strike blends serveSpeedMin and serveSpeedMax by that percent.
    */
   public static byte[] servePowerPercent;
   public static int[] serveSpeedMax;
   public static short[] serveSpeedMin;
   public static short[] lobSpeed;
   /**
    * Reach-band percentages are indexed by accuracy - 1 and scale the speed tables, which are
    * indexed by shotSpeed - 1, for reach bands 3 to 5.
    */
   public static byte[] reach3LobPercent;
   public static int[] smashSpeedMax;
   public static short[] driveSpeedMax;
   public static short[] topSpeedMax;
   public static int[] smashSpeed;
   public static short[] driveSpeed;
   public static short[] topSpeed;
   public static byte[] reach3Percent;
   public static byte[] reach3TopPercent;
   public static byte[] reach4Percent;
   public static byte[] reach4TopPercent;
   public static byte[] reach5Percent;
   public static byte[] reach5TopPercent;
   /**
    * Aim geometry indexed by power - 1: the base side offset, the base depth, and the extra side
    * offset per timing step used by aimPoint.
    */
   public static short[] aimSideBase;
   public static short[] aimDepthBase;
   public static short[] aimSideStep;
   /**
    * Percent added to ball speed, indexed [power - 1][row]; applyPower picks the row from how
    * early or late the power press came.
    */
   public static byte[][] powerBoost;
   /**
    * Run speeds per axis, indexed by runSpeed - 1; both computeRun and stepToward read them, so
    * runSpeed must be at least 1.
    */
   public static short[] strafeSpeed;
   public static short[] forwardSpeed;
   public static short[] backSpeed;
   public static short[] diagForwardSpeed;
   public static short[] diagBackSpeed;
   /**
    * Frame-count rows indexed by the frames left before the ball arrives; the chosen row becomes
    * actor.counts for the swing.
    */
   public static byte[][] strikeTimings;
   public static byte[][] lowStrikeTimings;
   /**
    * Scratch copy of a timing row, used when the ball is further away than the table covers so one
    * entry can be lengthened without changing the table.
    */
   private static byte[] timingBuffer = new byte[5];
   public static byte[][] volleyTimings;
   /**
    * Shot kind for each trajectory segment; 0 means the player cannot play the ball there.
    */
   public static byte[] segmentShotType;
   /**
    * Turn animation frame counts indexed [court][stage][runSpeed - 1], where the stage comes from
    * turnThresholds.
    */
   public static byte[][][][] turnTimings;
   /**
    * Elapsed-tick limits indexed [stage][runSpeed - 1]; the first limit the elapsed turn time does
    * not exceed gives the turn stage.
    */
   public static short[][] turnThresholds;
   /**
    * Percent of full speed used while turning (turnSpeedPercent) or starting (startSpeedPercent),
    * indexed [court][runSpeed - 1]; court type 3 uses row 0.
    */
   public static byte[][] turnSpeedPercent;
   public static byte[][] startSpeedPercent;
   public static final int[] POWERS_OF_TWO = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
   // Running animation ids by direction (1-8) and gait (start, turn, run).
   private static final byte[][] moveAnimations = new byte[][]{{11, 16, 3}, {12, 15, 4}, {10, 14, 2}, {9, 13, 1}, {10, 15, 6}, {9, 13, 7}, {9, 15, 5}, {10, 14, 8}};
   /**
    * Set by the computer when it decides not to play the current ball, so it stops choosing an aim
    * for it.
    */
   private boolean letBallGo;
   /**
    * Current movement goal for the computer; 0 on either axis means no goal, since update steps
    * only when both are nonzero.
    */
   private long targetX;
   private long targetY;
   /**
    * In doubles, the point the player settles back around; set when the player is placed for a
    * point and when a target is reached.
    */
   private long homeX;
   private long homeY;
   /**
    * Small idle step in doubles; driftDelay counts calls of update before a new drift point is
    * picked.
    */
   private long driftX;
   private long driftY;
   private int driftDelay;
   /**
    * Wall-clock millis of the last hit or move start, compared with aiReactionMs and
    * aiReturnDelayMs.
    */
   private long reactStart;
   /**
    * 1 once the computer has reached its chase point or a side limit, so it stops sidestepping to
    * contactX.
    */
   private int arrived;
   /**
    * Tick and delay in ticks that pace the computer's toss and swing before a serve.
    */
   private int actionTimer;
   private int actionDelay;
   /**
    * Serve aim style used by pickAim: 0 even, 3 or 4 weighted toward one side.
    */
   private int aimStyle = 0;
   int profileId;
   int firstNameId;
   int lastNameId;
   private int paletteIndex;
   /**
    * Scale for the extra downward acceleration strike adds when a solved shot is too slow.
    */
   private static int spinFactor = -25000;
   /**
    * States as the code uses them: 1 serve stance (sidestep only), 2 toss, 3 toss released, 4 just
    * hit, 5 after a shot, 6 free play with strike prediction, 7 waiting, 8 serving swing, 9
    * receive stance (half speed), 10 reaction animation.
    */
   int moveState;
   /**
    * 0 means standing still; 1 to 8 are the running directions handled by computeRun.
    */
   public int direction;
   /**
    * 1 start, 2 turn, 3 run, matching the columns of moveAnimations.
    */
   private int gait;
   public AnimationCursor actor;
   private AnimationCursor powerEffect;
   public boolean nearSide;
   public boolean rightHanded;
   private int tossTicks;
   private int swingTick;
   /**
    * 0 no swing, 1 swing prepared and waiting for the aim or the timing window, 2 swing under way.
    */
   int strikePhase;
   int contactX;
   /**
    * Court x the player slides to while a close swing plays; 0 means no slide.
    */
   private int approachX;
   /**
    * Tick of the power press, 0 while none; hitTick is the tick strike ran, and their difference
    * sets the power row and the landing scatter.
    */
   int powerTick;
   int hitTick;
   /**
    * 1 to 6 from the sideways distance to the ball, set by predictContact; 1 is closest.
    */
   private int reachBand;
   int shotType;
   int lastShotType;
   private int lastReachBand;
   /**
    * True when the predicted crossing lies in trajectory segment 4 or earlier.
    */
   boolean beforeBounce;
   private int spin;
   private boolean forehand;
   private int swingFrame;
   /**
    * -1 no aim, 0 the special shot that setAim maps to hitType 5, 1 to 9 a three-by-three grid
    * read by aimPoint.
    */
   int aimZone;
   /**
    * -1 normal, 1 once startSlice has turned the swing into a slice.
    */
   private int sliceState;
   int lastAimZone;
   /**
    * The timing meter: timingMax is its top, timing the value used for the shot, timingShown the
    * value displayed; all are -1 when idle.
    */
   int timingMax;
   int timing;
   int timingShown;
   /**
    * Counts ticks without a power press during a swing; at 8 strike reaches the top speed and the
    * power effect appears.
    */
   int energyFrame;
   /**
    * Scratch buffers reused every call; work is shared by computeRun, predictContact, strike and
    * animate, so it holds nothing between calls.
    */
   private int[] work = new int[8];
   private int[] velocityOut = new int[8];
   private int[] landing = new int[8];
   int[] standPos = new int[8];
   private int[][] aimPoints = new int[2][2];
   private int[][] aimAreas = new int[2][4];
   /**
    * Effect animation drawn at contact, or -1; ids 25 to 30 are plain hits and 31 to 36 powered
    * ones.
    */
   private int hitEffect;
   protected int shotSpeed;
   protected int servePower;
   protected int runSpeed;
   protected int accuracy;
   protected int power;
   private int reaction;
   private int reactionStart;
   private int reactionDelay;
   public boolean chasesBall;
   /**
    * Doubles countdown before the computer swaps to the other half; Integer.MAX_VALUE keeps it
    * idle.
    */
   private int swapCountdown;
   boolean altSwing;
   boolean altServe;
   boolean perfectServe;
   /**
    * Milliseconds until the ball reaches this player's depth, from updateStrike; 0 or negative
    * when passed or reset.
    */
   private int timeToBall;
   /**
    * Five decision levels of the computer player, set by setSkill; null for human players.
    */
   private int[] skill;
   /**
    * Tables indexed by skill[4] (reaction, centre tolerance) or by DataReader.partyState[1]
    * (return delay, lead trim).
    */
   private static int[] aiReactionMs = new int[]{300, 300, 300, 300, 0};
   private static int[] aiCenterTolerance = new int[]{3000, 2000, 1000, 0, 0};
   private static int[] aiReturnDelayMs = new int[]{500, 400, 300};
   private static int[] aiLeadTrim = new int[]{3, 2, 0};
   // AI decision odds in percent: [decision][choice][skill level].
   public static byte[][][] aiOdds;
   /**
    * True when the computer chose to follow its shot toward 18300, the depth between the two
    * sides' movement ranges.
    */
   private boolean rushNet;
   /**
    * Tick the current start gait began, backdated three ticks; setDirection measures turn timing
    * from it.
    */
   private int turnStart = 0;
   /**
    * True while a turn out of a sideways run plays; a skid forces turn gait and leaves a mark when
    * it ends.
    */
   private boolean skidding;
   /**
    * Last nonzero direction, so animate can tell a turn began from sideways direction 3 or 4.
    */
   private int previousDirection;
   static AnimationCursor skidNearRight;
   static AnimationCursor skidNearLeft;
   static AnimationCursor skidFarLeft;
   static AnimationCursor skidFarRight;
   /**
    * Next slot in the shared ring of ten skid marks, each holding screen x, screen y and the
    * horizontal velocity's sign.
    */
   private static int skidIndex;
   private static int[][] skidMarks = new int[10][3];

   /**
    * Only computer players (control 1) get a skill array; pickWeighted and update's reaction
    * checks read it.
    */
   public AiPlayer(GameScreen game, boolean humanControlled, boolean nearSide, int paletteIndex) {
      super(game, 4000, 1000, 48, 0);
      if(!humanControlled) {
         this.control = 1;
         this.skill = new int[5];
      }

      this.firstNameId = -1;
      this.lastNameId = -1;
      this.paletteIndex = paletteIndex;
      this.nearSide = nearSide;
      this.actor = new AnimationCursor(null, 0, 0);
      // reset needs the actor cursor created above, since setDirection resets it.
      this.reset();
   }

   final String displayName() {
      return DataReader.getLabel(this.profileId, this.firstNameId, this.lastNameId);
   }

   /**
    * A player with no first name id uses its profile id as the portrait; any other uses portrait
    * 11.
    */
   final int portraitIndex() {
      return this.firstNameId == -1?0 + this.profileId:11;
   }

   private void clearReaction() {
      this.reaction = -1;
      this.reactionStart = 0;
      this.reactionDelay = 0;
   }

   /**
    * Waiting state 7 comes first because setDirection only acts in states 1, 5, 6, 7 and 9; it
    * also acts only with strikePhase 0, so a swing still under way blocks the direction reset.
    */
   public final void reset() {
      this.clearReaction();
      this.rightHanded = true;
      this.setMoveState(7);
      this.stop();
      this.setDirection(0, true);
      this.clearStrike();
   }

   /**
    * Fills out with (animation, velX, velZ) for direction 1-8 at the current gait. Direction 0
    * yields animation 0 and no motion. Speeds come from the tables indexed by runSpeed - 1, so
    * runSpeed must be 1 or more.
    */
   private void computeRun(int[] out, int dir) {
      int speedIndex = this.runSpeed - 1;
      int dx = 0;
      int dy = 0;
      if(dir == 0) {
         out[0] = 0;
      } else if(dir == 1) {
         dy = DataReader.passThrough(-forwardSpeed[speedIndex]);
      } else if(dir == 3) {
         dx = DataReader.passThrough(strafeSpeed[speedIndex]);
      } else if(dir == 2) {
         dy = DataReader.passThrough(backSpeed[speedIndex]);
      } else if(dir == 4) {
         dx = DataReader.passThrough(-strafeSpeed[speedIndex]);
      } else if(dir == 7) {
         dx = DataReader.passThrough(-diagForwardSpeed[speedIndex]);
         dy = DataReader.passThrough(-diagForwardSpeed[speedIndex]);
      } else if(dir == 5) {
         dx = DataReader.passThrough(diagForwardSpeed[speedIndex]);
         dy = DataReader.passThrough(-diagForwardSpeed[speedIndex]);
      } else if(dir == 6) {
         dx = DataReader.passThrough(-diagBackSpeed[speedIndex]);
         dy = DataReader.passThrough(diagBackSpeed[speedIndex]);
      } else if(dir == 8) {
         dx = DataReader.passThrough(diagBackSpeed[speedIndex]);
         dy = DataReader.passThrough(diagBackSpeed[speedIndex]);
      }

      if(dir != 0) {
         out[0] = moveAnimations[dir - 1][this.gait - 1];
      }

      // Direction codes are in the near side's frame, so the far side negates both axes.
      if(!this.nearSide) {
         dx = -dx;
         dy = -dy;
      }

      // Start and turn gaits run at a percent of full speed; with 50 percent a dx of 2000 becomes
      // 1000.
      if(this.gait == 1) {
         dx = startSpeedPercent[GameScreen.courtType == 3?0:GameScreen.courtType][this.runSpeed - 1] * dx / 100;
         dy = startSpeedPercent[GameScreen.courtType == 3?0:GameScreen.courtType][this.runSpeed - 1] * dy / 100;
      } else if(this.gait == 2) {
         dx = turnSpeedPercent[GameScreen.courtType == 3?0:GameScreen.courtType][this.runSpeed - 1] * dx / 100;
         dy = turnSpeedPercent[GameScreen.courtType == 3?0:GameScreen.courtType][this.runSpeed - 1] * dy / 100;
      }

      out[1] = dx;
      out[2] = dy;
   }

   public final void setDirection(int newDirection, boolean immediate) {
      // Acts only with no swing, in states 1, 5, 6, 7 or 9, and only when the direction changes or
      // immediate forces a reset.
      if(this.strikePhase == 0 && (this.moveState == 6 || this.moveState == 5 || this.moveState == 7 || this.moveState == 1 || this.moveState == 9) && (this.direction != newDirection || immediate)) {
         int loop = 0;
         int anim;
         if(this.moveState != 1 && this.moveState != 9) {
            // immediate skips the gait rules and goes straight to run gait.
            if(immediate) {
               this.gait = 3;
               this.computeRun(this.work, newDirection);
            } else if(this.direction == 0) {
               this.gait = 1;
               this.turnStart = GameScreen.tick - 3;
               this.computeRun(this.work, newDirection);
               loop = -1;
            } else {
               // Gait from the change of direction: a neighbouring diagonal keeps run gait (1 to
               // 7), a right angle restarts with start gait (1 to 4), and a reversal or far
               // diagonal turns (1 to 2, 6 or 8).
               int previousGait = this.gait;
               int nextGait = 2;
               if(this.direction == 1) {
                  if(newDirection != 7 && newDirection != 5) {
                     if(newDirection == 4 || newDirection == 3) {
                        nextGait = 1;
                     }
                  } else {
                     nextGait = 3;
                  }
               } else if(this.direction == 2) {
                  if(newDirection != 6 && newDirection != 8) {
                     if(newDirection == 4 || newDirection == 3) {
                        nextGait = 1;
                     }
                  } else {
                     nextGait = 3;
                  }
               } else if(this.direction == 4) {
                  if(newDirection != 7 && newDirection != 6) {
                     if(newDirection == 1 || newDirection == 2) {
                        nextGait = 1;
                     }
                  } else {
                     nextGait = 3;
                  }
               } else if(this.direction == 3) {
                  if(newDirection != 5 && newDirection != 8) {
                     if(newDirection == 1 || newDirection == 2) {
                        nextGait = 1;
                     }
                  } else {
                     nextGait = 3;
                  }
               } else if(this.direction == 7) {
                  if(newDirection != 1 && newDirection != 4) {
                     if(newDirection == 5 || newDirection == 6) {
                        nextGait = 1;
                     }
                  } else {
                     nextGait = 3;
                  }
               } else if(this.direction == 5) {
                  if(newDirection != 1 && newDirection != 3) {
                     if(newDirection == 7 || newDirection == 8) {
                        nextGait = 1;
                     }
                  } else {
                     nextGait = 3;
                  }
               } else if(this.direction == 6) {
                  if(newDirection != 2 && newDirection != 4) {
                     if(newDirection == 7 || newDirection == 8) {
                        nextGait = 1;
                     }
                  } else {
                     nextGait = 3;
                  }
               } else if(this.direction == 8) {
                  if(newDirection != 2 && newDirection != 3) {
                     if(newDirection == 5 || newDirection == 6) {
                        nextGait = 1;
                     }
                  } else {
                     nextGait = 3;
                  }
               }

               int chosenGait = nextGait;
               // A skid forces turn gait; if the player is already turning the call returns with
               // direction, velocity and animation unchanged.
               if(this.skidding) {
                  chosenGait = 2;
                  if(previousGait == 2) {
                     return;
                  }
               }

               this.gait = chosenGait;
               // While turning, the player keeps moving in the old direction at turn speed;
               // direction is updated below, so when the turn animation ends animate starts the
               // new direction.
               if(this.gait == 2) {
                  int elapsed = GameScreen.tick - this.turnStart;
                  loop = -1;
                  this.computeRun(this.work, this.direction);
                  int stage = 0;
                  // Stage is the first threshold the elapsed time does not exceed; with limits 3,
                  // 6, 9 and 5 ticks elapsed it is stage 1; if none holds it stays 0.
                  for(int k = 0; k < turnThresholds.length; ++k) {
                     if(elapsed <= turnThresholds[k][this.runSpeed - 1]) {
                        stage = k;
                        break;
                     }
                  }

                  if(stage == 0 || stage == 1 || stage == 2 || stage == 3) {
                     this.actor.counts = turnTimings[GameScreen.courtType == 3?0:GameScreen.courtType][stage][this.runSpeed - 1];
                     // Stage 0 skips the turn and starts straight off in the new direction with
                     // start gait.
                     if(stage == 0) {
                        this.gait = 1;
                        this.computeRun(this.work, newDirection);
                     }
                  }
               } else {
                  if(this.gait == 1) {
                     loop = -1;
                  }

                  this.computeRun(this.work, newDirection);
               }
            }

            anim = this.work[0];
            this.velX = this.work[1];
            this.velZ = this.work[2];
         } else if(this.moveState == 1) {
            switch(newDirection) {
            case 3:
               anim = 18;
               if(this.nearSide) {
                  this.velX = 2500;
               } else {
                  this.velX = -2500;
               }

               this.velZ = 0;
               break;
            case 4:
               anim = 19;
               if(this.nearSide) {
                  this.velX = -2500;
               } else {
                  this.velX = 2500;
               }

               this.velZ = 0;
               break;
            default:
               anim = 17;
               this.velX = 0;
               this.velZ = 0;
            }
         } else {
            int side = 20;
            int fullDx = 0;
            int fullDy = 0;
            int adjust = this.runSpeed - 1;
            switch(newDirection) {
            case 0:
               side = 20;
               break;
            case 1:
               side = 23;
               fullDy = -forwardSpeed[adjust];
               break;
            case 2:
               side = 24;
               fullDy = backSpeed[adjust];
               break;
            case 3:
               side = 21;
               fullDx = strafeSpeed[adjust];
               break;
            case 4:
               side = 22;
               fullDx = -strafeSpeed[adjust];
               break;
            case 5:
               side = 23;
               fullDx = diagForwardSpeed[adjust];
               fullDy = -diagForwardSpeed[adjust];
               break;
            case 6:
               side = 24;
               fullDx = -diagBackSpeed[adjust];
               fullDy = diagBackSpeed[adjust];
               break;
            case 7:
               side = 23;
               fullDx = -diagForwardSpeed[adjust];
               fullDy = -diagForwardSpeed[adjust];
               break;
            case 8:
               side = 24;
               fullDx = diagBackSpeed[adjust];
               fullDy = diagBackSpeed[adjust];
            }

            int dx = fullDx * 50 / 100;
            int dy = fullDy * 50 / 100;
            if(!this.nearSide) {
               dx = -dx;
               dy = -dy;
            }

            this.velX = dx;
            this.velZ = dy;
            anim = side;
         }

         // Sprite set 0 holds the running animations.
         this.actor.reset(GameScreen.pickSprite(this.nearSide, 0), anim, loop);
         if(this.direction != 0) {
            this.previousDirection = this.direction;
         }

         this.direction = newDirection;
      }

   }

   /**
    * Only a real change has side effects: states 5 and 8 stop the player and state 6 resets to
    * standing.
    */
   public final void setMoveState(int state) {
      if(this.moveState != state) {
         this.moveState = state;
         switch(state) {
         case 5:
         case 8:
            this.stop();
            return;
         case 6:
            this.setDirection(0, true);
         }
      }

   }

   /**
    * A prepared or idle swing is dropped, but one already under way (phase 2) is kept, and
    * queueReaction then holds most reactions until it ends.
    */
   public final void react(int reaction, int delay) {
      if(this.strikePhase == 1 || this.strikePhase == 0) {
         this.clearStrike();
      }

      this.queueReaction(reaction, delay);
      if(this.control == 1) {
         this.clearTargets(true);
         this.setDirection(0, false);
      }

   }

   /**
    * Byte order is power, shotSpeed, servePower, runSpeed, accuracy; each indexes a table minus
    * one, so each must be 1 or more.
    */
   public final void setStats(byte[] stats) {
      this.power = stats[0];
      this.shotSpeed = stats[1];
      this.servePower = stats[2];
      this.runSpeed = stats[3];
      this.accuracy = stats[4];
   }

   public final void stop() {
      this.velX = 0;
      this.velY = 0;
      this.velZ = 0;
      // Run gait with direction 0, so the next setDirection treats the player as starting from
      // still.
      this.gait = 3;
      this.direction = 0;
   }

   /**
    * Sets velX so the player covers the x gap in time milliseconds; 1400 over 500 ms gives 2800. A
    * time of 0 or less stops sideways motion.
    */
   private void moveToward(int x, int time) {
      if(time > 0) {
         this.velX = (x - this.posX) * 1000 / time;
      } else {
         this.velX = 0;
      }

   }

   /**
    * Animation for the swing that meets the ball, from shot kind, forehand side and slice state;
    * returns -1 for kinds with no entry, such as 1.
    */
   private int swingAnimation() {
      int comboId = -1;
      if(this.sliceState >= 1) {
         switch(this.shotType) {
         case 2:
            if(this.forehand) {
               comboId = 12;
            } else {
               comboId = 13;
            }
            break;
         case 3:
            if(this.forehand) {
               comboId = 12;
            } else {
               comboId = 13;
            }
            break;
         case 4:
         case 5:
            if(this.forehand) {
               comboId = 20;
            } else {
               comboId = 21;
            }
            break;
         case 6:
            if(this.forehand) {
               comboId = 20;
            } else {
               comboId = 21;
            }
         }
      } else {
         switch(this.shotType) {
         case 2:
            comboId = this.forehand?16:17;
            break;
         case 3:
            comboId = this.forehand?16:17;
            break;
         case 4:
         case 5:
            if(this.forehand) {
               comboId = 4;
               break;
            }

            return this.altSwing?24:5;
         case 6:
            comboId = this.forehand?10:(this.altSwing?25:11);
            break;
         default:
            return comboId;
         }
      }

      return comboId;
   }

   public final boolean predictContact(int[] shot) {
      // Predicts only in free play with no swing prepared; shot receives band, kind, early flag (1
      // or -1) and side flag (1 or -1).
      if(this.moveState == 6 && this.strikePhase == 0) {
         boolean found = false;
         int[][] path = GameScreen.ballActor.trajectory;
         int segment;
         if(this.nearSide) {
            // Path points at or below -118850 are unset and get skipped. The scan stops at the
            // first point past the player's depth.
            for(segment = 0; segment < path.length && (path[segment][1] <= -118850 || this.posZ >= path[segment][1]); ++segment) {
               ;
            }
         } else {
            for(segment = 0; segment < path.length && (path[segment][1] <= -118850 || this.posZ <= path[segment][1]); ++segment) {
               ;
            }
         }

         // Where the ball will cross the player's current depth, in court x.
         this.contactX = GameScreen.ballActor.xAtZ(this.posZ);
         byte kind = segmentShotType[segment];
         boolean early = segment <= 4;
         if(kind != 0) {
            // In the player's own facing; updateStrike treats 1 here as forehand.
            boolean ballRight = this.contactX >= this.posX;
            if(!this.nearSide) {
               ballRight = !ballRight;
            }

            int distance = Math.abs(this.posX - this.contactX);
            int band;
            // Sideways gap sets the reach band: 1000 gives band 2, 2500 gives band 5, over 3375
            // gives 0, which means the ball is out of reach.
            if(distance > 3375) {
               band = 0;
            } else if(distance > 3000) {
               band = 6;
            } else if(distance > 1950) {
               band = 5;
            } else if(distance > 1800) {
               band = 4;
            } else if(distance > 1200) {
               band = 3;
            } else if(distance > 750) {
               band = 2;
            } else {
               band = 1;
            }

            if(band != 0) {
               found = true;
               shot[0] = band;
               shot[1] = kind;
               shot[2] = early?1:-1;
               shot[3] = ballRight?1:-1;
            }
         }

         return found;
      } else {
         return false;
      }
   }

   public final void updateStrike() {
      if(this.moveState != 6) {
         return;
      }

      // Phase at entry; while a swing is active the prediction block is skipped and this value is
      // unchanged.
      int savedPhase = this.strikePhase;
      if(this.strikePhase == 0) {
         if(this.predictContact(this.work)) {
            this.beforeBounce = this.work[2] == 1;
            int kind = this.work[1];
            int band = this.work[0];
            boolean fore = this.work[3] == 1;
            int anim = -1;
            int window = 0;
            int loop = -1;
            int destX = 0;
            boolean mirrored = false;
            this.approachX = 0;
            // True exactly when the ball crosses at or right of the player in court x, so the
            // slide point is placed short of the ball on that side.
            if(this.nearSide && fore || !this.nearSide && !fore) {
               mirrored = true;
            }

            // Kind 1 is played only from band 1, with a 1000 ms window and no slide offset.
            if(kind == 1) {
               if(band == 1) {
                  window = 1000;
                  anim = 18;
                  this.approachX = this.contactX;
                  loop = -2;
               }
            } else {
               switch(band) {
               // Bands 1 and 2 wait in phase 1 with an 800 ms window and slide to 750 beside the
               // ball; bands 3 to 6 go straight to phase 2 and move 1400 beside it.
               case 1:
               case 2:
                  loop = -2;
                  if(kind != 3 && kind != 2) {
                     if(fore) {
                        anim = 2;
                     } else {
                        anim = 3;
                     }
                  } else if(fore) {
                     anim = 14;
                  } else {
                     anim = 15;
                  }

                  window = 800;
                  if(mirrored) {
                     this.approachX = this.contactX - 750;
                  } else {
                     this.approachX = this.contactX + 750;
                  }
                  break;
               case 3:
                  if(kind == 3) {
                     if(fore) {
                        anim = (GameScreen.courtType == 3?0:GameScreen.courtType) == 0?6:26;
                     } else {
                        anim = (GameScreen.courtType == 3?0:GameScreen.courtType) == 0?7:27;
                     }
                  } else if(kind != 5 && kind != 4) {
                     if(kind == 2) {
                        anim = fore?10:11;
                     } else if(kind == 6) {
                        anim = fore?10:(this.altSwing?25:11);
                     }
                  } else if(fore) {
                     anim = (GameScreen.courtType == 3?0:GameScreen.courtType) == 0?6:26;
                  } else {
                     anim = (GameScreen.courtType == 3?0:GameScreen.courtType) == 0?7:27;
                  }

                  if(mirrored) {
                     destX = this.contactX - 1400;
                  } else {
                     destX = this.contactX + 1400;
                  }
                  break;
               case 4:
                  if(kind == 3) {
                     if(fore) {
                        anim = 8;
                     } else {
                        anim = 9;
                     }
                  } else if(kind == 5 || kind == 4) {
                     if(fore) {
                        anim = 8;
                     } else {
                        anim = 9;
                     }
                  }

                  if(mirrored) {
                     destX = this.contactX - 1400;
                  } else {
                     destX = this.contactX + 1400;
                  }
                  break;
               case 5:
               case 6:
                  if(fore) {
                     anim = (GameScreen.courtType == 3?0:GameScreen.courtType) == 0?6:26;
                  } else {
                     anim = (GameScreen.courtType == 3?0:GameScreen.courtType) == 0?7:27;
                  }

                  if(mirrored) {
                     destX = this.contactX - 1400;
                  } else {
                     destX = this.contactX + 1400;
                  }
               }
            }

            // No animation and no window, for example kind 1 at band 3, means the ball cannot be
            // played.
            if(anim == -1 && window == 0) {
               this.clearStrike();
            } else {
               this.shotType = kind;
               this.reachBand = band;
               this.forehand = fore;
               int frames = 0;
               if(window != 0) {
                  // Milliseconds until the ball reaches the player's depth; a gap of 3000 at 6000
                  // per second gives 500, inside the 800 window. Negative means it is moving away.
                  int arrival = (this.posZ - GameScreen.ballActor.posZ) * 1000 / GameScreen.ballActor.velZ;
                  this.timeToBall = arrival;
                  if(arrival >= 0) {
                     // A human enters phase 1 as soon as an aim key is pressed, taking that aim,
                     // or once the window opens; the computer waits for the window.
                     if(this.control == 0) {
                        int input = GameScreen.pressedAction();
                        if(input != -1 || arrival <= window) {
                           this.strikePhase = 1;
                           if(input != -1) {
                              this.setAim(input);
                           }

                           if(GameScreen.ballActor.markX != -118850) {
                              GameScreen.ballActor.markState = 3;
                           }
                        }
                     } else if(arrival <= window) {
                        this.strikePhase = 1;
                     }
                  }
               } else {
                  // Far bands start the swing once the ball is one to five frames away.
                  frames = GameScreen.ballActor.framesToZ(this.posZ);
                  if(frames > 0 && frames <= 5) {
                     this.strikePhase = 2;
                  }
               }

               if(this.strikePhase != 0) {
                  this.swingFrame = 5;
                  this.actor.reset(GameScreen.pickSprite(this.nearSide, 1), anim, loop);
                  this.stop();
                  this.hitEffect = -1;
                  // For phase 2 started here the meter runs over the length of a volley row.
                  if(this.strikePhase == 2) {
                     this.timingMax = volleyTimings[0].length;
                     this.timing = volleyTimings[0].length;
                     if(band == 3) {
                        // Band 3 picks a volley row from the frames left: with rows of 5 entries
                        // and 3 rows, offset is 3, so 4 frames gives row 1, clamped to the table.
                        int offset = volleyTimings[0].length - volleyTimings.length + 1;
                        this.timing = frames;
                        int row = frames - offset;
                        if(row < 0) {
                           row = 0;
                        } else if(row >= volleyTimings.length) {
                           row = volleyTimings.length - 1;
                        }

                        this.actor.counts = volleyTimings[row];
                        if(destX != 0) {
                           // Frames are turned into milliseconds at 100 ms each for moveToward.
                           this.moveToward(destX, (row + offset) * 1000 / 10);
                        }
                     } else {
                        this.actor.counts = null;
                        if(destX != 0) {
                           this.moveToward(destX, this.swingFrame * 1000 / 10);
                        }
                     }

                     this.timingShown = this.timing;
                  } else {
                     this.actor.counts = null;
                  }
               }
            }
         } else {
            this.clearStrike();
         }
      }

      if(this.strikePhase != 0) {
         if(this.strikePhase == 1) {
            // Frames until the ball reaches the player's depth, re-read each call while the swing
            // waits.
            int frames = GameScreen.ballActor.framesToZ(this.posZ);
            int swingAnim;
            if(this.shotType == 1) {
               swingAnim = 19;
            } else {
               swingAnim = this.swingAnimation();
            }

            byte[][] timings = strikeTimings;
            int adjustIndex = 0;
            // Close topspin-type shots (kinds 4 and 5) use the low table, whose lengthened entry
            // is index 3 rather than 0.
            if(this.reachBand <= 2 && (this.shotType == 4 || this.shotType == 5)) {
               timings = lowStrikeTimings;
               adjustIndex = 3;
            }

            int length = timings.length;
            // The computer's lead is cut by aiLeadTrim, so it swings with fewer frames to spare.
            if(this.control == 1) {
               length -= aiLeadTrim[DataReader.partyState[1]];
            }

            if(this.control == 0 || frames < length) {
               // A negative frame count means the ball has passed, so the swing is dropped.
               if(frames < 0) {
                  this.clearStrike();
                  this.setDirection(0, true);
               } else if(this.aimZone != -1) {
                  this.actor.reset(GameScreen.pickSprite(this.nearSide, 1), swingAnim, -1);
                  this.strikePhase = 2;
                  this.energyFrame = 0;
                  this.swingFrame = 5;
                  this.timingMax = timings.length - 1;
                  this.timing = frames;
                  this.timingShown = this.timing;
                  // If the ball is further than the table covers, the last row is used with its
                  // adjust entry lengthened by the excess: timingMax 4 and 6 frames add 2.
                  if(this.timing > this.timingMax) {
                     this.timing = this.timingMax;
                     System.arraycopy(timings[this.timing], 0, timingBuffer, 0, timings[this.timing].length);
                     timingBuffer[adjustIndex] += frames - this.timingMax;
                     this.actor.counts = timingBuffer;
                  } else {
                     this.actor.counts = timings[frames];
                  }

                  this.stop();
                  if(this.approachX != 0) {
                     this.moveToward(this.approachX, frames * 1000 / 10);
                  }

                  // Effect ids by side and stroke; animate adds 6 for a powered hit, turning 25
                  // into 31.
                  if(this.shotType == 1) {
                     if(this.nearSide) {
                        this.hitEffect = 27;
                     } else {
                        this.hitEffect = 30;
                     }
                  } else if(this.nearSide) {
                     if(this.forehand) {
                        this.hitEffect = 25;
                     } else {
                        this.hitEffect = 26;
                     }
                  } else if(this.forehand) {
                     this.hitEffect = 28;
                  } else {
                     this.hitEffect = 29;
                  }
               }
            }
         }

         // Until power is pressed, energyFrame climbs once per call; at 8 a near-side player in
         // animation 4, 5 or 24 shows the power effect.
         if(this.strikePhase == 2 && this.energyFrame >= 0) {
            if(this.powerTick == 0) {
               ++this.energyFrame;
               StringBuffer sb = new StringBuffer();
               sb.append("UpdatePlayerStrike m_nEnergyFrameInAF=").append(this.energyFrame).toString();
               if(this.energyFrame == 8) {
                  int frameId = this.actor.index;
                  if(this.nearSide && (frameId == 4 || frameId == 5 || frameId == 24)) {
                     this.powerEffect = new AnimationCursor(GameScreen.effectsSprite, frameId == 4?51:52, 0);
                  }
               }
            } else {
               this.powerEffect = null;
            }

            // With the ball in status 100 and at most three frames away, the ball predicts its hit
            // at this depth.
            if(GameScreen.ballActor.status == 100) {
               int segIndex = GameScreen.ballActor.framesToZ(this.posZ);
               if(segIndex <= 3) {
                  GameScreen.ballActor.predictHit(this.posZ, segIndex);
               }
            }
         }

         // A power press is checked on every call while a swing is prepared or under way.
         if(this.strikePhase == 1 || this.strikePhase == 2) {
            this.checkPowerPress();
            return;
         }
      } else {
         this.strikePhase = savedPhase;
      }

   }

   /**
    * Row = powerTick - hitTick + rowCount - 6, clamped. With 10 rows, a press 2 ticks before the
    * hit gives row 2 and one on the hit tick gives row 4. A boost of 20 turns 12000 into 14400.
    */
   private int applyPower(int value) {
      int rowCount = powerBoost[0].length;
      int rowIndex = this.powerTick - this.hitTick + rowCount - 5 - 1;
      if(rowIndex < 0) {
         rowIndex = 0;
      } else if(rowIndex >= rowCount) {
         rowIndex = rowCount - 1;
      }

      return value * (100 + powerBoost[this.power - 1][rowIndex]) / 100;
   }

   /**
    * Scales only the ball's horizontal and depth speed, and only when power was pressed.
    */
   private void boostBall() {
      if(this.powerTick != 0) {
         GameScreen.ballActor.velX = this.applyPower(GameScreen.ballActor.velX);
         GameScreen.ballActor.velZ = this.applyPower(GameScreen.ballActor.velZ);
         this.listener.onPowerShot(this);
      }

   }

   /**
    * Humans only: the first tick the aim key is held records the press; if the hit has already
    * happened (state 4) the ball is boosted at once, since strike ran without it.
    */
   public final void checkPowerPress() {
      if(this.control == 1) {
         return;
      }

      if(this.aimZone != -1 && this.powerTick == 0 && GameScreen.isKeyHeld(this.aimZone)) {
         this.powerEffect = null;
         this.powerTick = GameScreen.tick;
         if(this.moveState == 4) {
            this.boostBall();
         }
      }
   }

   /**
    * Starts free play; the computer resets its reaction clock and chase state.
    */
   public final void beginPlayerMove() {
      this.clearStrike();
      this.setMoveState(6);
      this.contactX = 0;
      if(this.control == 1) {
         this.letBallGo = false;
         this.reactStart = System.currentTimeMillis();
         this.arrived = 0;
      }

   }

   /**
    * Position 0 stands 12385 from depth 18300 and 3615 to the side, position 1 stands 6900 from it
    * on the other x side. The far side flips the depth sign and the court-half choice. A near-side
    * left-court player at position 0 lands at (12700, 30685).
    */
   public final void placeForReceive(boolean leftCourt, int position) {
      int sideY = 1;
      int sideX = 1;
      if(this.nearSide) {
         if(!leftCourt) {
            sideX = -1;
         }
      } else {
         sideY = -1;
         if(leftCourt) {
            sideX = -1;
         }
      }

      if(position == 0) {
         this.setZ(18300 + sideY * 12385);
         this.setX(9085 + sideX * 3615);
      } else {
         this.setZ(18300 + sideY * 6900);
         this.setX(9085 - sideX * 2712);
      }

      // In doubles the placement becomes the home point the idle drift returns to.
      if(GameScreen.doublesMatch) {
         this.homeX = this.posX;
         this.homeY = this.posZ;
      }

   }

   /**
    * Same layout as placeForReceive, with the position-0 player only 1028 off centre and the
    * position-1 player 3615 off centre.
    */
   public final void placeForServe(boolean leftCourt, int position) {
      int sideY = 1;
      int sideX = 1;
      if(this.nearSide) {
         if(!leftCourt) {
            sideX = -1;
         }
      } else {
         sideY = -1;
         if(leftCourt) {
            sideX = -1;
         }
      }

      if(position == 0) {
         this.setZ(18300 + sideY * 12385);
         this.setX(9085 + sideX * 1028);
      } else {
         this.setZ(18300 + sideY * 6900);
         this.setX(9085 - sideX * 3615);
      }

      if(GameScreen.doublesMatch) {
         this.homeX = this.posX;
         this.homeY = this.posZ;
      }

   }

   /**
    * The computer in receive stance waits 0 to 36 ticks before acting and picks the aimStyle
    * pickAim uses; Integer.MAX_VALUE keeps the doubles swap countdown idle.
    */
   public final void prepareReceive(boolean leftCourt, int position) {
      if(position == 0) {
         this.setMoveState(9);
      } else {
         this.setMoveState(6);
      }

      this.setDirection(0, true);
      this.clearStrike();
      this.clearReaction();
      this.placeForReceive(leftCourt, position);
      if(this.control == 1) {
         if(position == 0) {
            this.actionTimer = GameScreen.tick;
            this.actionDelay = DataReader.randomRange(0, 36);
            this.aimStyle = this.pickAimStyle();
         }

         this.swapCountdown = Integer.MAX_VALUE;
      }

   }

   /**
    * The computer server waits 12 to 48 ticks before it tosses.
    */
   public final void prepareServe(boolean leftCourt, int position) {
      if(position == 0) {
         this.setMoveState(1);
      } else {
         this.setMoveState(5);
      }

      this.setDirection(0, true);
      this.clearStrike();
      this.clearReaction();
      this.placeForServe(leftCourt, position);
      if(this.control == 1) {
         if(position == 0) {
            this.actionTimer = GameScreen.tick;
            this.actionDelay = DataReader.randomRange(12, 48);
         }

         this.swapCountdown = Integer.MAX_VALUE;
      }

   }

   public final void resetPosition() {
      this.setMoveState(6);
      this.setDirection(0, true);
      this.clearStrike();
      this.clearReaction();
      // Tutorial steps past 44 restore the actor's start position instead of the baseline centre.
      if(GameScreen.tutorialStep > 44) {
         this.posX = this.startX;
         this.posZ = this.startZ;
         return;
      }

      this.posX = 9085;
      this.posZ = 18300 + (this.nearSide?1:-1) * 12385;
   }

   /**
    * Sets moveState directly so setMoveState's stop and direction reset are skipped; the swing
    * starts at swingFrame 3.
    */
   public final void startSwingPose() {
      this.stop();
      this.clearStrike();
      this.moveState = 6;
      this.strikePhase = 2;
      this.swingFrame = 3;
      this.posX = 9085;
      this.posZ = 18300 + (this.nearSide?1:-1) * 12385;
      this.actor.reset(GameScreen.pickSprite(this.nearSide, 1), 24, -1);
   }

   /**
    * The meter animation is 0, or 2 for the alternate serve; clearing both tick fields lets
    * markSwing record a new swing tick.
    */
   public final void startToss() {
      this.setMoveState(2);
      this.actor.reset(GameScreen.pickSprite(this.nearSide, 1), 0, -1);
      GameScreen.hud.reset(GameScreen.spriteSheet, this.altServe?2:0, -1);
      this.stop();
      this.tossTicks = 0;
      this.swingTick = 0;
   }

   /**
    * The meter rises and falls over frameCount frames, so the top is (frameCount + 1) / 2 - 1 and
    * later positions fold back. With 11 frames the top is 5 and position 9 gives timing 8, folded
    * to 11 - 8 - 1 = 2. Hitting the top exactly switches the meter to animation 1 or 3.
    */
   public final void releaseToss() {
      this.tossTicks = GameScreen.tick;
      this.setMoveState(3);
      int frameCount = GameScreen.hud.source.getAnimLength(GameScreen.hud.index);
      this.timingMax = (frameCount + 1) / 2 - 1;
      if(GameScreen.hud.frozen) {
         this.timing = 0;
      } else {
         this.timing = GameScreen.hud.position - 1;
         if(this.timing < 0) {
            this.timing = 0;
         }
      }

      if(this.timing > this.timingMax) {
         this.timing = frameCount - this.timing - 1;
      }

      this.timingShown = this.timing;
      if(this.altServe) {
         this.perfectServe = this.timing == this.timingMax;
      }

      if(this.timing == this.timingMax) {
         GameScreen.hud.reset(GameScreen.spriteSheet, this.altServe?3:1, 0);
      }

   }

   /**
    * The area is x, y, width, height; the point is drawn within it on each axis.
    */
   private static void randomPointIn(int[] out, int[] area) {
      out[0] = DataReader.randomRange(area[0], area[0] + area[2]);
      out[1] = DataReader.randomRange(area[1], area[1] + area[3]);
   }

   /**
    * Grid zone to court point: rows 1 to 3 are deeper by deep, 4 to 6 at baseY, 7 to 9 shorter by
    * shallow; columns left, centre, right. Timing step widens and deepens the aim, and -1 counts
    * as step 5.
    */
   private void aimPoint(int[] out, int zone) {
      int step = this.timingShown;
      if(step == -1) {
         step = 5;
      }

      int leftEdge = aimSideBase[this.power - 1];
      int rightEdge = aimSideBase[this.power - 1];
      int halfWidth = 4115;
      if(GameScreen.doublesMatch) {
         leftEdge += 1310;
         rightEdge += 1310;
         halfWidth = 5425;
      }

      // Base offsets keep 500 inside the half width around x 9085.
      if(9085 - (leftEdge + 500) < 9085 - halfWidth) {
         leftEdge = 9085 - (9085 - halfWidth + 500);
      }

      if(9085 + (rightEdge + 500) > halfWidth + 9085) {
         rightEdge = halfWidth + 9085 - 500 - 9085;
      }

      int left = leftEdge + step * aimSideStep[this.power - 1];
      // Side offsets are capped 250 inside the half width: singles allows at most 4115 - 250 =
      // 3865.
      if(9085 - left < 9085 - halfWidth + 250) {
         left = 9085 - (9085 - halfWidth + 250);
      }

      int right = rightEdge + step * aimSideStep[this.power - 1];
      if(right + 9085 > halfWidth + 9085 - 250) {
         right = halfWidth + 9085 - 250 - 9085;
      }

      int sign = 1;
      if(!this.nearSide) {
         sign = -1;
         int swap = left;
         left = right;
         right = swap;
      }

      // The aim row centres 6400 from depth 18300 toward the other side.
      int baseY = 18300 - sign * 6400;
      int deep = aimDepthBase[this.power - 1] + step * 500;
      int shallow = aimDepthBase[this.power - 1] + step * 500;
      switch(zone) {
      case 1:
         out[0] = 9085 - sign * left;
         out[1] = baseY - sign * deep;
         break;
      case 2:
         out[0] = 9085;
         out[1] = baseY - sign * deep;
         break;
      case 3:
         out[0] = 9085 + sign * right;
         out[1] = baseY - sign * deep;
         break;
      case 4:
         out[0] = 9085 - sign * left;
         out[1] = baseY;
         break;
      case 5:
         out[0] = 9085;
         out[1] = baseY;
         break;
      case 6:
         out[0] = 9085 + sign * right;
         out[1] = baseY;
         break;
      case 7:
         out[0] = 9085 - sign * left;
         out[1] = baseY + sign * shallow;
         break;
      case 8:
         out[0] = 9085;
         out[1] = baseY + sign * shallow;
         break;
      case 9:
         out[0] = 9085 + sign * right;
         out[1] = baseY + sign * shallow;
      }

      // Depth is kept 250 inside [6415, 16800] for near-side players and [19800, 30185] for
      // far-side ones.
      if(this.nearSide) {
         if(out[1] + 250 > 16800) {
            out[1] = 16550;
            return;
         }

         if(out[1] - 250 < 6415) {
            out[1] = 6665;
            return;
         }
      } else {
         if(out[1] - 250 < 19800) {
            out[1] = 20050;
            return;
         }

         if(out[1] + 250 > 30185) {
            out[1] = 29935;
         }
      }

   }

   /**
    * Sends the ball up at 7000 and toward the other side at 20000 to 24000, sideways 5000 toward
    * the forehand side only if sideways; acceleration and gravity are cleared first.
    */
   private void mishit(boolean sideways) {
      int sideX = 1;
      int sideY = 1;
      if(this.nearSide) {
         sideY = -1;
         if(!this.forehand) {
            sideX = -1;
         }
      } else if(this.forehand) {
         sideX = -1;
      }

      GameScreen.ballActor.accelX = 0;
      GameScreen.ballActor.gravity = 0;
      GameScreen.ballActor.accelZ = 0;
      if(!sideways) {
         sideX = 0;
      }

      GameScreen.ballActor.velX = sideX * 5000;
      GameScreen.ballActor.velY = 7000;
      GameScreen.ballActor.velZ = sideY * (20000 + DataReader.randomRange(0, 4) * 1000);
   }

   public final void strike(ActorBase target) {
      // The swing may be aimed at another ball object. GameScreen.ballActor is swapped temporarily so
      // that every helper acts on the target, and it is restored at the end.
      ActorBase previousBall = null;
      if(target != GameScreen.ballActor) {
         previousBall = GameScreen.ballActor;
         GameScreen.ballActor = target;
      }

      hit: {
         // Outside a serve, band 5 shots mishit when a roll of 1 to 100 comes under 50.
         if(this.moveState != 8 && this.reachBand == 5 && DataReader.randomRange(1, 100) < 50) {
            this.mishit(true);
         } else {
            int heightOffset = 0;
            // Mistiming check: a random meter value scaled by incoming speed must beat timing; at
            // speed 30000 the scale is (30 - 10) / 10 = 2. Accuracy and level must also allow it,
            // and above level 1 the level roll always passes. Half of such hits mishit, the rest
            // fall 500 short.
            if(DataReader.randomRange(0, this.timingMax) * (magnitude(GameScreen.ballActor.velX, GameScreen.ballActor.velY, GameScreen.ballActor.velZ, 12) / 1000 - 10) / 10 > this.timing && DataReader.randomRange(0, 5 - this.accuracy) >= 1 && DataReader.randomRange(0, 10) >= (GameScreen.level > 1?0:6)) {
               if(DataReader.randomRange(0, 1) == 0) {
                  this.mishit(false);
                  break hit;
               }

               heightOffset = -500;
            }

            // Late timing on a short aim (zones 7 to 9) may also drop the landing 500.
            if(DataReader.randomRange(0, this.timingMax << 1) < this.timing && this.aimZone > 6) {
               heightOffset = -500;
            }

            int[] aim = this.work;
            int[] velocity = this.velocityOut;
            GameScreen.ballActor.gravity = 0;
            // Strikes outside free play, including every serve in state 8, aim at random areas
            // rather than grid points; computer players in tutorials skip this.
            if(this.moveState != 6 && (GameScreen.tutorialStep == -1 || this.control != 1)) {
               int accuracyLevel;
               // Spread grows with tossTicks, the ticks from toss release to swing: above
               // threshold gives 3, above 4 gives 2. Threshold is 11, or 9 with timing over 70
               // percent, less 2 per party step, so 9 - 2 = 7. Hit types 3 and 4 always get 1.
               if(GameScreen.ballActor.hitType != 4 && GameScreen.ballActor.hitType != 3) {
                  int level = 1;
                  int limit = 11;
                  if(this.timing * 100 > this.timingMax * 70) {
                     limit -= 2;
                  }

                  int threshold = limit - DataReader.partyState[1] * 2;
                  if(this.tossTicks > threshold) {
                     level = 3;
                  } else if(this.tossTicks > 4) {
                     level = 2;
                  }

                  accuracyLevel = level;
               } else {
                  accuracyLevel = 1;
               }

               int spread = accuracyLevel;
               if(accuracyLevel > 3) {
                  spread = 3;
               }

               int zone = this.aimZone;
               // Right-handers mirror the column here, and the x mirror after the point is drawn
               // reflects it back, so one set of areas serves both hands.
               if(this.rightHanded) {
                  switch(this.aimZone) {
                  case 1:
                  case 4:
                  case 7:
                     zone += 2;
                     break;
                  case 3:
                  case 6:
                  case 9:
                     zone -= 2;
                  }
               }

               int[][] areas = this.aimAreas;
               // The easiest party setting outside tutorials caps the spread at 2, and centre zone
               // 5 always uses the tightest.
               if(0 == DataReader.partyState[1] && GameScreen.tutorialStep == -1) {
                  spread = Math.min(spread, 2);
               }

               int width0 = 0;
               int width1 = 0;
               int height0 = 0;
               int height1 = 0;
               int left = 0;
               int top = 0;
               int right = 0;
               int bottom = 0;
               if(zone == 5) {
                  spread = 1;
               }

               fill:
               switch(spread) {
               case 1: {
                  // Spread 1 is one 823 by 1000 cell: zone 4 gives column 0 and row 1, so x 9908
                  // and y 13900.
                  int column = zone % 3 - 1;
                  if(column < 0) {
                     column = 2;
                  }

                  areas[0][0] = 9908 + column * 823;
                  areas[0][1] = 12900 + (zone - 1) / 3 * 1000;
                  areas[0][2] = 823;
                  areas[0][3] = 1000;
                  System.arraycopy(areas[0], 0, areas[1], 0, 4);
                  break;
               }
               // Spread 2 sets sizes and falls through; spread 3 overrides them. Zones 1, 3, 7 and
               // 9 get two areas of different shape, and zones 2, 4, 6 and 8 one area copied to
               // both.
               case 2:
                  width0 = 1371;
                  width1 = 823;
                  height0 = 1000;
                  height1 = 1666;
                  left = 9086;
                  top = 11900;
                  right = 13198;
                  bottom = 16900;
               case 3:
                  if(spread == 3) {
                     width0 = 1920;
                     width1 = 823;
                     height0 = 1400;
                     height1 = 2600;
                     left = 8262;
                     top = 10500;
                     right = 14022;
                     bottom = 18300;
                  }
               default:
                  switch(zone) {
                  case 1:
                     if(zone == 1) {
                        areas[0][0] = left;
                        areas[0][1] = top;
                        areas[1][0] = left;
                        areas[1][1] = top;
                     }
                  case 3:
                     if(zone == 3) {
                        areas[0][0] = right - width0;
                        areas[0][1] = top;
                        areas[1][0] = right - width1;
                        areas[1][1] = top;
                     }
                  case 7:
                     if(zone == 7) {
                        areas[0][0] = left;
                        areas[0][1] = bottom - height0;
                        areas[1][0] = left;
                        areas[1][1] = bottom - height1;
                     }
                     break;
                  case 2:
                     if(zone == 2) {
                        areas[0][0] = left + width0;
                        areas[0][1] = top;
                     }
                  case 4:
                     if(zone == 4) {
                        areas[0][0] = left;
                        areas[0][1] = top + height1;
                     }
                  case 6:
                     if(zone == 6) {
                        areas[0][0] = right - width1;
                        areas[0][1] = top + height1;
                     }
                  case 8:
                     if(zone == 8) {
                        areas[0][0] = left + width0;
                        areas[0][1] = bottom - height0;
                     }

                     areas[0][2] = width0;
                     areas[0][3] = height0;
                     System.arraycopy(areas[0], 0, areas[1], 0, 4);
                     break fill;
                  case 9:
                     break;
                  default:
                     break fill;
                  }

                  if(zone == 9) {
                     areas[0][0] = right - width0;
                     areas[0][1] = bottom - height0;
                     areas[1][0] = right - width1;
                     areas[1][1] = bottom - height1;
                  }

                  areas[0][2] = width0;
                  areas[0][3] = height0;
                  areas[1][2] = width1;
                  areas[1][3] = height1;
                  break;
               }

               // One point is drawn in each area, and one of the two is chosen at random.
               randomPointIn(this.aimPoints[0], this.aimAreas[0]);
               randomPointIn(this.aimPoints[1], this.aimAreas[1]);
               System.arraycopy(this.aimPoints[DataReader.randomRange(0, 1)], 0, aim, 0, 2);
               if(this.rightHanded) {
                  aim[0] = 9085 - (aim[0] - 9085);
               }

               // Far-side aims are reflected about x 9085 and depth 18300.
               if(!this.nearSide) {
                  aim[0] = 9085 - (aim[0] - 9085);
                  aim[1] = 18300 - (aim[1] - 18300);
               }
            } else if(this.aimZone == 0) {
               if(this.strikePhase != 1 && this.strikePhase != 2 || this.shotType == 1) {
                  this.setAim(5);
                  this.aimPoint(aim, this.aimZone);
               } else {
                  int fallbackZone = 2;
                  if(this.timing < this.timingMax / 2) {
                     fallbackZone += 3;
                  }

                  this.aimPoint(aim, fallbackZone);
               }
            } else {
               this.aimPoint(aim, this.aimZone);
            }

            // The aim becomes (x, height 0, depth) to match the x, y, z order of the velocity
            // solver.
            aim[2] = aim[1];
            aim[1] = 0;
            aim[0] = aim[0];
            int shotVelocity = 0;
            int accuracyIndex = this.accuracy - 1;
            int speedIndex = this.shotSpeed - 1;
            // Serve speed blends min to max by the timing percent: 15000 to 25000 at 60 percent
            // gives 21000.
            if(this.moveState == 8) {
               if(this.timing >= servePowerPercent.length) {
                  this.timing = servePowerPercent.length - 1;
               }

               shotVelocity = serveSpeedMin[this.servePower - 1] + (serveSpeedMax[this.servePower - 1] - serveSpeedMin[this.servePower - 1]) * servePowerPercent[this.timing] / 100;
            } else if(this.reachBand != 1 && this.reachBand != 2) {
               switch(this.reachBand) {
               case 3:
                  if(this.shotType == 4) {
                     shotVelocity = reach3TopPercent[accuracyIndex] * topSpeed[speedIndex] / 100;
                  } else if(this.shotType != 2 && this.shotType != 6) {
                     shotVelocity = reach3Percent[accuracyIndex] * driveSpeed[speedIndex] / 100;
                  } else {
                     shotVelocity = reach3LobPercent[accuracyIndex] * lobSpeed[speedIndex] / 100;
                  }
                  break;
               case 4:
                  if(this.shotType == 4) {
                     shotVelocity = reach4TopPercent[accuracyIndex] * topSpeed[speedIndex] / 100;
                  } else {
                     shotVelocity = reach4Percent[accuracyIndex] * driveSpeed[speedIndex] / 100;
                  }
                  break;
               case 5:
                  if(this.shotType == 4) {
                     shotVelocity = reach5TopPercent[accuracyIndex] * topSpeed[speedIndex] / 100;
                  } else {
                     shotVelocity = reach5Percent[accuracyIndex] * driveSpeed[speedIndex] / 100;
                  }
               }
            } else if(this.shotType != 2 && this.shotType != 6) {
               int maxSpeed = driveSpeedMax[speedIndex];
               int baseSpeed = driveSpeed[speedIndex];
               if(this.shotType == 4) {
                  maxSpeed = topSpeedMax[speedIndex];
                  baseSpeed = topSpeed[speedIndex];
               } else if(this.shotType == 1) {
                  maxSpeed = smashSpeedMax[speedIndex];
                  baseSpeed = smashSpeed[speedIndex];
               }

               if(this.aimZone == 0 && (this.strikePhase == 1 || this.strikePhase == 2) && this.shotType != 1) {
                  shotVelocity = 12000;
               } else {
                  shotVelocity = baseSpeed + this.energyFrame * (maxSpeed - baseSpeed) / 8;
                  if(shotVelocity > maxSpeed) {
                     shotVelocity = maxSpeed;
                  }

                  StringBuffer sb = new StringBuffer();
                  sb.append("m_nEnergyFrameInAF=").append(this.energyFrame).append(",nMaxSpeed=").append(maxSpeed).append(",nSpeed=").append(shotVelocity).toString();
               }
            } else {
               shotVelocity = lobSpeed[speedIndex];
            }

            if(this.powerTick != 0) {
               shotVelocity = this.applyPower(shotVelocity);
            }

            int targetSpeed = shotVelocity;
            GameScreen.ballActor.setSpin(this.spin);
            // Slices (hitType 2) aim at 90 percent of the speed.
            if(GameScreen.ballActor.hitType == 2) {
               targetSpeed = targetSpeed * 90 / 100;
            }

            StringBuffer targetText = new StringBuffer();
            targetText.append("TARGET V=").append(targetSpeed).toString();
            // First solve with the 1200 setting; if the arc would peak above 10000, the shot is
            // solved again with 0 and sent as is.
            if(GameScreen.ballActor.solveVelocity(velocity, aim, targetSpeed, 1200) >= 0) {
               // Apex height of the solved arc: v^2 / (2 * a) + current height.
               if(velocity[1] > 0 && (int)((long)velocity[1] * velocity[1] / (-(GameScreen.ballActor.gravity + GameScreen.ballActor.spin - 10000) << 1) + GameScreen.ballActor.posY) > 10000) {
                  if(GameScreen.ballActor.solveVelocity(velocity, aim, targetSpeed, 0) >= 0) {
                     // Zeroing targetSpeed skips the plain solve at the end; if the re-solve
                     // fails, that solve still sends the ball.
                     targetSpeed = 0;
                     GameScreen.ballActor.velX = velocity[0];
                     GameScreen.ballActor.velY = velocity[1];
                     GameScreen.ballActor.velZ = velocity[2];
                  }
               } else {
                  // Apart from hit types 2, 4 and 5, a solved speed under 90 percent of the goal
                  // adds downward acceleration and re-solves. At 70 percent it is 30 * -25000 /
                  // 100 = -7500; at 60 percent or less it is doubled unless hitType is 3.
                  if(GameScreen.ballActor.hitType != 2 && GameScreen.ballActor.hitType != 5 && GameScreen.ballActor.hitType != 4) {
                     int inSpeed = magnitude(velocity[0], velocity[1], velocity[2], 10);
                     int percent = inSpeed * 100 / targetSpeed;
                     if(percent < 90) {
                        if(percent <= 60 && GameScreen.ballActor.hitType != 3) {
                           GameScreen.ballActor.gravity = (100 - percent) * spinFactor / 100 << 1;
                        } else {
                           GameScreen.ballActor.gravity = (100 - percent) * spinFactor / 100;
                        }

                        GameScreen.ballActor.solveVelocity(velocity, aim, targetSpeed, 1200);
                     }

                     StringBuffer diffText = new StringBuffer();
                     diffText.append("DIFF P=").append(percent).toString();
                     StringBuffer inText = new StringBuffer();
                     inText.append("IN V=").append(inSpeed).toString();
                     StringBuffer outText = new StringBuffer();
                     outText.append("OUT V=").append(magnitude(velocity[0], velocity[1], velocity[2], 12)).toString();
                     StringBuffer spinText = new StringBuffer();
                     spinText.append("auto spin a=").append(GameScreen.ballActor.gravity).toString();
                  }

                  // Aim-0 shots (hitType 5) peaking under 6000 get gravity -5000 and are solved to
                  // reach height 6000.
                  if(GameScreen.ballActor.hitType == 5 && (int)((long)velocity[1] * velocity[1] / (-(GameScreen.ballActor.gravity + GameScreen.ballActor.spin - 10000) << 1) + GameScreen.ballActor.posY) < 6000) {
                     GameScreen.ballActor.gravity = -5000;
                     GameScreen.ballActor.solveVelocityAtHeight(velocity, 6000, aim, 1200);
                  }

                  GameScreen.ballActor.predictLanding(this.landing, velocity);
                  int offsetX = 0;
                  int offsetY = 0;
                  // Scatter applies only to deep and short rows outside serves. Error comes only
                  // for bands 3 to 5, from how late power came: late 3 gives a random 40 to 60, no
                  // press counts as late 1.
                  if((this.aimZone < 4 || this.aimZone > 6) && this.moveState != 8) {
                     int spreadFront = 0;
                     int spreadBack = 0;
                     int spreadSide = 0;
                     switch(this.reachBand) {
                     case 3:
                        spreadFront = 5;
                        spreadBack = 40;
                        spreadSide = 4;
                        break;
                     case 4:
                        spreadFront = 5;
                        spreadBack = 50;
                        spreadSide = 6;
                        break;
                     case 5:
                        spreadFront = 5;
                        spreadBack = 50;
                        spreadSide = 6;
                     }

                     int error = 0;
                     if(this.reachBand >= 3) {
                        int late = 1;
                        if(this.powerTick != 0) {
                           late = this.hitTick - this.powerTick;
                           if(late > 5) {
                              late = 5;
                           } else if(late <= 0) {
                              late = 0;
                           }
                        }

                        if(late > 0) {
                           error = DataReader.randomRange((late - 1) * 20, late * 20);
                        }
                     }

                     // Band 4 with error 50 gives a range of 55 * 50 = 2750 and a depth offset
                     // from -2500 to 249; the side offset is the full band amount toward the
                     // forehand side.
                     int range = (spreadFront + spreadBack) * 100 * error / 100;
                     if(range > 0) {
                        int roll = DataReader.randomRange(0, range - 1);
                        offsetY = roll - spreadBack * 100 * error / 100;
                     }

                     int sideRange = spreadSide * 100 * error / 100;
                     if(this.reachBand >= 3) {
                        if(sideRange > 0) {
                           if(this.nearSide && this.forehand || !this.nearSide && !this.forehand) {
                              offsetX = sideRange;
                           } else {
                              offsetX = -sideRange;
                           }
                        }
                     } else if(sideRange > 0) {
                        if(this.nearSide && this.forehand || !this.nearSide && !this.forehand) {
                           offsetX = DataReader.randomRange(0, sideRange - 1);
                        } else {
                           offsetX = -DataReader.randomRange(0, sideRange - 1);
                        }
                     }
                  }

                  this.landing[0] += offsetX;
                  this.landing[1] += offsetY;
                  // The predicted landing is stored as (x, depth, 18300) before path validation.
                  // When the timing cannot be met, targetSpeed stays set and the plain solve below
                  // sends the ball.
                  this.landing[2] = 18300;
                  this.landing[1] += heightOffset;
                  // A landing the ball can reach means the velocity is already set, so the plain
                  // solve is skipped.
                  if(GameScreen.ballActor.aimLandingAt(this.landing, velocity[3]) >= 0) {
                     targetSpeed = 0;
                  }
               }
            }

            // Fallback: send the ball at the solved velocity for the goal speed with the 0
            // setting.
            if(targetSpeed != 0) {
               GameScreen.ballActor.solveVelocity(velocity, aim, targetSpeed, 0);
               GameScreen.ballActor.velX = velocity[0];
               GameScreen.ballActor.velY = velocity[1];
               GameScreen.ballActor.velZ = velocity[2];
            }
         }
      }

      // speed and the last-shot fields are updated even after a mishit.
      target.speed = magnitude(target.velX, target.velY, target.velZ, 12);
      this.lastShotType = this.shotType;
      this.lastReachBand = this.reachBand;
      this.lastAimZone = this.aimZone;
      target.launch();
      if(previousBall != null) {
         GameScreen.ballActor = previousBall;
      }

   }

   /**
    * The ball starts at the server's x and depth at height 3000, or 1000 lower and left for a
    * computer in tutorials. State 8 is set first so strike treats it as a serve. Exceptions are
    * swallowed, so the point can continue without a serve.
    */
   public final void serveBall() {
      try {
         DataReader.stopSound(-1);
         DataReader.playSound(3, false);
         this.work[0] = this.posX;
         this.work[1] = 3000;
         this.work[2] = this.posZ;
         if(GameScreen.tutorialStep != -1 && this.control == 1) {
            this.work[0] = this.posX - 1000;
            this.work[1] = 1000;
         }

         GameScreen.ballActor.launch(this.work, null, null);
         if(GameScreen.ballActor.hitType == 5) {
            GameScreen.ballActor.hitType = 0;
         }

         this.setMoveState(8);
         this.strike(GameScreen.ballActor);
         // Only playerA keeps a perfect-serve flag, and only for its own serve.
         if(this != GameScreen.playerA) {
            GameScreen.playerA.perfectServe = false;
         }

         this.clearStrike();
         this.rushNet = false;
         if(this.control == 1) {
            GameScreen.playerA.timeToBall = 0;
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * A prepared or running swing is dropped and the player stands still.
    */
   public final void returnToReady() {
      if(this.control == 1) {
         this.reactStart = System.currentTimeMillis();
         this.arrived = 0;
      }

      this.setMoveState(5);
      if(this.strikePhase != 0) {
         this.clearStrike();
         this.setDirection(0, true);
      }

   }

   /**
    * Draws with the player's palette and returns the cursor result; callers treat -1 as the
    * animation ending.
    */
   private int drawActor() {
      this.actor.source.selectPalette(this.paletteIndex);
      int result = this.actor.advance(this.screenPos[0], this.screenPos[1]);
      if(this.screenPos[0] < 0 || this.screenPos[0] > 208) {
         int x = this.screenPos[0];
         int y = this.screenPos[1] - 10;
         int icon = -1;
         // Off-screen marker at the edge the player left through.
         if(x < 0) {
            x = 0;
            if(this.control == 1) {
               icon = 5;
            } else {
               icon = 7;
            }
         } else if(this.screenPos[0] > 208) {
            x = 208;
            if(this.control == 1) {
               icon = 6;
            } else {
               icon = 8;
            }
         }

         if(icon != -1) {
            DataReader.iconSheet.paintSequence(DataReader.screenGraphics, icon, x, y, 0);
         }
      }

      return result;
   }

   public final void clearStrike() {
      this.strikePhase = 0;
      this.reachBand = 0;
      this.shotType = 0;
      this.spin = 0;
      this.forehand = false;
      this.powerTick = 0;
      // The aim is kept in lastAimZone before it is cleared.
      this.lastAimZone = this.aimZone;
      this.aimZone = -1;
      this.sliceState = -1;
      this.timingMax = -1;
      this.timing = -1;
      this.timingShown = -1;
      this.energyFrame = -1;
      this.powerEffect = null;
   }

   /**
    * Only the first call per serve records the tick, so the toss length is measured once.
    */
   public final void markSwing() {
      if(this.swingTick == 0) {
         this.swingTick = GameScreen.tick;
      }

   }

   private void playReaction() {
      this.setMoveState(10);
      this.startReaction(this.reaction);
      this.clearReaction();
   }

   public final void drawAt(int x, int y) {
      this.screenPos[0] = x;
      this.screenPos[1] = y;
      this.animate();
   }

   /**
    * The meter is drawn 20 to the right, or to the left once x passes 178, and only on screen for
    * a human.
    */
   private void drawToss() {
      int side = 1;
      if(this.screenPos[0] > 178) {
         side = -1;
      }

      GameScreen.hud.step(this.control == 0?DataReader.screenGraphics:null, this.screenPos[0] + side * 20, this.screenPos[1]);
   }

   public final void animate() {
      // Outside a swing: toss, serve swing and movement animations.
      if(this.moveState != 4 && this.strikePhase != 2) {
         if(this.moveState == 2) {
            this.actor.seek(0, false);
            this.drawActor();
            this.drawToss();
         } else if(this.moveState == 3) {
            if(GameScreen.hud.index == (this.altServe?2:0) && !GameScreen.hud.ended) {
               GameScreen.hud.seek(GameScreen.hud.position - 1, false);
            }

            this.drawToss();
            // When the toss animation ends, tossTicks becomes the ticks from release to swing,
            // which strike uses for spread.
            if(this.drawActor() == -1) {
               this.markSwing();
               this.tossTicks = this.swingTick - this.tossTicks;
               this.listener.onServeSwing();
               this.actor.reset(GameScreen.pickSprite(this.nearSide, 1), 1, -1);
            }
         } else if(this.moveState == 8) {
            if(this.drawActor() == -1) {
               this.setMoveState(5);
               this.setDirection(0, true);
            }
         } else if(this.drawActor() == -1) {
            if(this.strikePhase != 0) {
               this.clearStrike();
               this.actor.counts = null;
               GameScreen.ballActor.setStatus(100);
               this.hitEffect = -1;
               this.stop();
            }

            if(this.velZ != 0 && GameScreen.eventFlags != 0 && this.actor.index == 1) {
               this.velZ = 0;
            }

            if(this.reaction != -1) {
               this.playReaction();
            } else if(this.moveState != 10) {
               if(this.gait != 1 && this.gait != 2) {
                  this.setDirection(0, true);
               } else {
                  int loop = 0;
                  if(this.gait == 1) {
                     this.gait = 3;
                  } else if(this.gait == 2) {
                     if(this.direction != 0) {
                        this.gait = 1;
                     } else {
                        this.gait = 3;
                        this.actor.counts = null;
                     }

                     // A skid's end point is projected to screen space and stored in the ring,
                     // overwriting the oldest of the ten slots.
                     if(this.skidding) {
                        // Remember where the skid ended so a mark can be drawn there.
                        GameScreen.projectPoint(this.work, this.posX, this.posY, this.posZ);
                        GameScreen.shiftToCamera(this.work);
                        int markX = this.work[0];
                        int markY = this.work[1];
                        int markVelocity = this.velX;
                        skidMarks[skidIndex][0] = markX;
                        skidMarks[skidIndex][1] = markY;
                        skidMarks[skidIndex][2] = markVelocity;
                        ++skidIndex;
                        if(skidIndex >= 10) {
                           skidIndex = 0;
                        }
                     }

                     this.skidding = false;
                     loop = -1;
                  }

                  this.computeRun(this.work, this.direction);
                  this.actor.reset(GameScreen.pickSprite(this.nearSide, 0), this.work[0], loop);
                  this.velX = this.work[1];
                  this.velZ = this.work[2];
               }
            }
         } else {
            // On frame 2 of a turn out of sideways direction 3 or 4 the skid begins, with a dust
            // effect on court type 0 outside level 16, chosen by side and the sign of velX.
            if(this.gait == 2 && (this.previousDirection == 4 || this.previousDirection == 3) && 2 == this.actor.position) {
               this.skidding = true;
               if((GameScreen.courtType == 3?0:GameScreen.courtType) == 0 && GameScreen.level != 16) {
                  AnimationCursor skid = skidNearRight;
                  if(this.nearSide) {
                     if(this.velX < 0) {
                        skid = skidNearLeft;
                     }
                  } else if(this.velX < 0) {
                     skid = skidFarLeft;
                  } else {
                     skid = skidFarRight;
                  }

                  skid.advance(this.screenPos[0], this.screenPos[1]);
               }
            }

            if(this.gait == 2 && (this.previousDirection == 4 || this.previousDirection == 3)) {
               this.skidding = true;
            }
         }
      } else {
         // Swing branch: runs while hitting (state 4) or with a swing under way.
         int frame = this.actor.peekNext();
         boolean sliced = GameScreen.ballActor.hitType == 2;
         // The frame after swingFrame is contact: far bands carry the player 200 or 1000 past the
         // ball over the rest of the animation.
         if(this.strikePhase == 2 && frame == this.swingFrame + 1) {
            this.stop();
            int push = 0;
            switch(this.reachBand) {
            case 3:
               push = 200;
               break;
            case 4:
               push = 1000;
               break;
            case 5:
            case 6:
               push = 1000;
            }

            if(push != 0) {
               int duration = this.actor.ticksThrough(-1) * 1000 / 10 - this.actor.ticksThrough(this.swingFrame) * 1000 / 10;
               if(this.nearSide && this.forehand || !this.nearSide && !this.forehand) {
                  this.moveToward(this.contactX + push, duration);
               } else {
                  this.moveToward(this.contactX - push, duration);
               }
            }

            // Computer players in tutorials always hit mid-meter with 4 energy frames toward zone
            // 4.
            if(GameScreen.tutorialStep != -1 && this.control == 1) {
               this.timingMax = 12;
               this.timing = this.timingMax >> 1;
               this.timingShown = this.timing;
               this.energyFrame = 4;
               this.setAim(4);
               this.listener.onServeSwing();
            } else if(this.reachBand != 6 && this.moveState == 6 && this.aimZone != -1) {
               int gap = GameScreen.ballActor.posZ - this.posZ;
               int ballVelY = GameScreen.ballActor.velZ;
               // Bands 1 and 2 always hit; bands 3 to 5 hit only if the ball still moves toward
               // this player's side and has not passed its depth by 800 or more.
               if(this.reachBand != 2 && this.reachBand != 1 && (!this.nearSide || ballVelY <= 0 || gap >= 800) && (this.nearSide || ballVelY >= 0 || gap <= -800)) {
                  this.hitEffect = -1;
               } else {
                  this.hitTick = GameScreen.tick;
                  // Computer players, and humans on the easier party settings or in tutorials, get
                  // power on the hit tick when they have not pressed it.
                  if(this.control == 1 || (DataReader.partyState[1] <= 1 || GameScreen.tutorialStep != -1) && (this.powerTick == 0 || GameScreen.tutorialStep != -1)) {
                     this.powerTick = GameScreen.tick;
                  }

                  GameScreen.ballActor.setStatus(100);
                  this.strike(GameScreen.ballActor);
                  this.setMoveState(4);
                  this.listener.onBallHit(this);
                  if(this.powerTick != 0) {
                     this.listener.onPowerShot(this);
                  }

                  if(this.control == 1) {
                     this.reactStart = System.currentTimeMillis();
                     this.arrived = 0;
                  }

                  // A powered hit with full energy and power no more than 1 tick early switches to
                  // the matching powered effect, id + 6.
                  if(this.hitEffect >= 0 && this.energyFrame >= 8 && (this.powerTick == 0 || this.hitTick - this.powerTick <= 1)) {
                     this.hitEffect += 6;
                  }

                  if(this.control == 1) {
                     GameScreen.playerA.timeToBall = 0;
                  }
               }
            } else {
               this.hitEffect = -1;
            }
         }

         // The far-side actor is drawn under the hit effects, the near-side one over them.
         if(!this.nearSide) {
            this.drawActor();
         }

         if(this.powerEffect != null) {
            int currentFrame = this.actor.position;
            // The power effect is drawn only while the swing is on frame 3 and is dropped after
            // it.
            if(currentFrame == 3) {
               this.powerEffect.advance(this.screenPos[0], this.screenPos[1]);
            } else if(currentFrame > 3) {
               StringBuffer sb = new StringBuffer();
               sb.append("CActor_GetCurrentFrame(m_actor)=").append(this.actor.position).toString();
               this.powerEffect = null;
            }
         }

         if(this.moveState == 4 && frame == this.swingFrame + 1 && !this.actor.ended) {
            if(sliced) {
               DataReader.playSound(-1, false);
            } else if(GameScreen.ballActor.hitType == 5) {
               DataReader.playSound(-1, false);
            } else {
               switch(this.hitEffect) {
               case -1:
                  DataReader.playSound(-1, false);
                  break;
               case 25:
               case 26:
               case 27:
               case 28:
               case 29:
               case 30:
                  DataReader.playSound(4, false);
                  break;
               case 31:
               case 32:
               case 33:
               case 34:
               case 35:
               case 36:
                  DataReader.playSound(5, false);
               }
            }
         }

         if(this.hitEffect != -1) {
            if(frame == this.swingFrame + 1) {
               GameScreen.effectsSprite.drawAnim(DataReader.screenGraphics, this.hitEffect, 0, this.screenPos[0], this.screenPos[1]);
            } else if(frame == this.swingFrame + 2) {
               GameScreen.effectsSprite.drawAnim(DataReader.screenGraphics, this.hitEffect, 1, this.screenPos[0], this.screenPos[1]);
               this.hitEffect = -1;
            }
         }

         if(this.nearSide) {
            this.drawActor();
         }

         // A near-side player with no press by swingFrame + 5 or the end gets powerTick one tick
         // after now, so checkPowerPress ignores later presses.
         if(this.nearSide && (this.moveState == 5 || this.moveState == 4) && this.powerTick == 0 && (frame == -1 || frame == this.swingFrame + 5)) {
            this.powerTick = GameScreen.tick + 1;
            this.boostBall();
         }

         // End of the swing: a queued reaction plays in state 7, otherwise the player returns to
         // state 5 standing.
         if(frame == -1) {
            this.actor.counts = null;
            GameScreen.ballActor.setStatus(100);
            this.hitEffect = -1;
            this.clearStrike();
            if(this.moveState == 7 && this.reaction != -1) {
               this.playReaction();
            } else {
               this.setMoveState(5);
               this.setDirection(0, true);
            }
         }
      }

      // A delayed reaction starts once reactionDelay ticks have passed since it was queued.
      if(this.reaction != -1 && this.reactionDelay > 0 && GameScreen.tick - this.reactionStart >= this.reactionDelay) {
         this.startReaction(this.reaction);
      }

   }

   final void resetForPoint() {
      this.clearReaction();
      this.stop();
      this.clearStrike();
      this.setMoveState(7);
   }

   public final void onOutOfBounds(int type, int xConditionStatus, int settings, int yConditionStatus) {
      // Bits 0xc stop sideways motion and bits 0x30 stop depth motion.
      if((0xc & type) != 0) {
         this.velX = 0;
      }

      if((0x30 & type) != 0) {
         this.velZ = 0;
      }

   }

   /**
    * Only moving players are clamped: near side to depth 19300 to 35185, far side 1415 to 17300,
    * and x to 3060 to 15110. In the serve stance x is kept to one half by side and hand. Hitting
    * an x limit marks the computer as arrived so it stops chasing.
    */
   public final void clampPosition() {
      if(this.velX != 0 || this.velZ != 0) {
         if(this.nearSide) {
            if(this.posZ < 19300) {
               this.setZ(19300);
            } else if(this.posZ > 35185) {
               this.setZ(35185);
            }
         } else if(this.posZ > 17300) {
            this.setZ(17300);
         } else if(this.posZ < 1415) {
            this.setZ(1415);
         }

         int minX = 3060;
         int maxX = 15110;
         if(this.moveState == 1) {
            if(this.nearSide && this.rightHanded || !this.nearSide && !this.rightHanded) {
               minX = 9285;
               maxX = 13000;
            } else {
               minX = 5170;
               maxX = 8885;
            }
         }

         if(this.posX < minX) {
            if(this.control == 1) {
               this.arrived = 1;
            }

            this.setX(minX);
            return;
         }

         if(this.posX > maxX) {
            if(this.control == 1) {
               this.arrived = 1;
            }

            this.setX(maxX);
         }
      }

   }

   private void startSlice() {
      // Only close, prepared or running strokes other than kind 1 can become slices, and only
      // once; the current animation index switches to the slice version and power is cancelled.
      if((this.strikePhase == 1 || this.strikePhase == 2) && this.shotType != 1 && (this.reachBand == 1 || this.reachBand == 2) && this.sliceState != 1) {
         this.hitEffect = -1;
         this.sliceState = 1;
         this.actor.index = this.swingAnimation();
         this.spin = 32;
         GameScreen.ballActor.hitType = 2;
         this.powerTick = 0;
      }

   }

   public final void setAim(int zone) {
      // Any aim while waiting in phase 1 first resets the hit type to normal.
      if(zone != -1 && this.strikePhase == 1) {
         GameScreen.ballActor.hitType = 0;
      }

      if(zone == 0) {
         // Aim 0 applies only while a stroke other than kind 1 is prepared or under way; it sets
         // hitType 5 and cancels power.
         if((this.strikePhase == 1 || this.strikePhase == 2) && this.shotType != 1) {
            if(this.aimZone != zone) {
               this.aimZone = 0;
               this.sliceState = -1;
            }

            GameScreen.ballActor.hitType = 5;
            this.powerTick = 0;
            return;
         }
      } else if(zone >= 1 && zone <= 9) {
         if(this.aimZone != zone) {
            if(this.control == 0) {
               // On level 15 at the easiest setting outside tutorials, a human's centre aim
               // becomes zone 4 or 6 from the player's half and whether the ball is over 700 ms
               // away.
               if(GameScreen.level == 15 && 0 == DataReader.partyState[1] && GameScreen.tutorialStep == -1 && zone == 5 && this.timeToBall >= 0) {
                  if(this.posX > 9085) {
                     if(this.timeToBall > 700) {
                        zone = 4;
                     } else {
                        zone = 6;
                     }
                  } else if(this.timeToBall <= 700) {
                     zone = 4;
                  } else {
                     zone = 6;
                  }
               }

               if(zone == this.aimZone) {
                  return;
               }
            }

            this.sliceState = -1;
            this.aimZone = zone;
            this.powerTick = 0;
            // Short rows 7 to 9 add backspin -20 and hitType 4.
            if(zone >= 7 && zone <= 9) {
               this.spin = -20;
               GameScreen.ballActor.hitType = 4;
               return;
            }
         } else if(this.powerTick != 0) {
            if(zone >= 7 && zone <= 9) {
               this.spin = -20;
               GameScreen.ballActor.hitType = 3;
               this.sliceState = -1;
               this.aimZone = zone;
               this.powerTick = 0;
               return;
            }

            this.startSlice();
         }
      }

   }

   public final void queueReaction(int reaction, int delay) {
      // Reaction -1 during a swing returns before the direction reset. Reactions 20, 21, 22 and 24
      // play even mid-swing; others wait for the swing to end. A positive delay is counted in
      // ticks by animate.
      this.setMoveState(7);
      if(reaction == -1) {
         if(this.strikePhase == 2) {
            return;
         }
      } else {
         this.reaction = reaction;
         if(this.strikePhase != 2 || reaction == 20 || reaction == 21 || reaction == 22 || reaction == 24) {
            if(delay <= 0) {
               this.startReaction(reaction);
               return;
            }

            this.reactionDelay = delay;
            this.reactionStart = GameScreen.tick;
         }
      }

      this.setDirection(0, true);
   }

   private void startReaction(int reaction) {
      this.setMoveState(10);
      this.stop();
      int loop = -1;
      int velocity = 0;
      // Reaction 0 uses loop mode -2, and reaction 1 drifts 600 in depth, negated on the far side.
      if(reaction == 0) {
         loop = -2;
      } else if(reaction == 1) {
         velocity = 600;
      }

      if(!this.nearSide) {
         velocity = -velocity;
      }

      this.velZ = velocity;
      this.actor.counts = null;
      this.actor.reset(GameScreen.pickSprite(this.nearSide, 2), reaction, loop);
      this.clearReaction();
   }

   /**
    * Heads toward a point and returns the chosen direction, or 0 when within 100. The dead zone
    * on each axis is a tenth of the diagonal speed, so the player does not jitter around the
    * target. Moves are not applied to playerA.
    */
   private int stepToward(long x, long y) {
      // Distance uses DataReader.sqrt on the squared gap; with diagonal speed 2000 the per-axis
      // dead zone is 200.
      long distance = DataReader.sqrt((x - this.posX) * (x - this.posX) + (y - this.posZ) * (y - this.posZ), 6);
      int dir;
      if(distance >= 100L) {
         long dx = x - this.posX;
         long dy = y - this.posZ;
         short threshold = diagForwardSpeed[this.runSpeed - 1];
         if(this.nearSide && dy > 0L || !this.nearSide && dy < 0L) {
            threshold = diagBackSpeed[this.runSpeed - 1];
         }

         if(dx > threshold / 10) {
            if(dy < -threshold / 10) {
               dir = 6;
            } else if(dy > threshold / 10) {
               dir = 7;
            } else {
               dir = 4;
            }
         } else if(dx < -threshold / 10) {
            if(dy < -threshold / 10) {
               dir = 8;
            } else if(dy > threshold / 10) {
               dir = 5;
            } else {
               dir = 3;
            }
         } else if(dy > threshold / 10) {
            dir = 1;
         } else if(dy < -threshold / 10) {
            dir = 2;
         } else {
            dir = 0;
         }

         // Codes are found in the far side's frame and flipped through oppositeDirection for
         // near-side players.
         if(this.nearSide) {
            dir = DataReader.oppositeDirection(dir);
         }
      } else {
         dir = 0;
      }

      if(GameScreen.playerA != this) {
         this.setDirection(dir, false);
      }

      return dir;
   }

   private void clearTargets(boolean all) {
      this.targetX = 0L;
      this.targetY = 0L;
      if(all) {
         this.driftX = 0L;
         this.driftY = 0L;
         this.driftDelay = 0;
      }

   }

   /**
    * AI control. It serves during phase 2, and during rallies (phase 5) it repositions while ready
    * and chases the ball while in free movement. Any exception ends the decision step silently,
    * but movement toward the current target still runs afterwards.
    */
   public final void update() {
      try {
         super.update();
         if(this.control != 1) {
            return;
         }

         // The computer holds its serve while ends change or a message box shows.
         if(GameScreen.phase == 2 && (GameScreen.changeEnds || GameScreen.messageBoxText != null)) {
            return;
         }

         if(GameScreen.phase == 2) {
            switch(this.moveState) {
            // Serve stance: after the delay it tosses, and the next delay is a quarter to three
            // quarters of the meter animation.
            case 1:
               if(GameScreen.tick - this.actionTimer >= this.actionDelay) {
                  this.actionTimer = GameScreen.tick;
                  int frameCount = GameScreen.spriteSheet.getAnimLength(0);
                  this.actionDelay = DataReader.randomRange(frameCount / 4, frameCount * 3 / 4);
                  this.startToss();
                  return;
               }

               return;
            case 2:
               // During the toss it picks an aim and releases. The swing delay is 80 to 100 on a
               // first serve or 0 to 20 on a second, times 12 / 200, so 90 gives 5 ticks.
               if(GameScreen.tick - this.actionTimer >= this.actionDelay) {
                  this.setAim(this.pickAim());
                  this.releaseToss();
                  this.actionTimer = GameScreen.tick;
                  this.actionDelay = (GameScreen.serveAttempt == 0?DataReader.randomRange(80, 100):DataReader.randomRange(0, 20)) * 12 / 200;
                  this.reachBand = -1;
                  return;
               }

               return;
            case 3:
               if(GameScreen.tick - this.actionTimer >= this.actionDelay) {
                  this.markSwing();
               }

               return;
            default:
               return;
            }
         }

         if(this.moveState == 10) {
            return;
         }

         if(GameScreen.phase != 5 || this.moveState == 7) {
            return;
         }

         int returnDelay = DataReader.debugReflex && DataReader.debugEnabled?0:aiReturnDelayMs[DataReader.partyState[1]];
         // Event flags drop every target and drift point.
         if(GameScreen.eventFlags != 0) {
            this.clearTargets(true);
         } else if(this.moveState == 5 && this.velX == 0 && this.velY == 0 && this.velZ == 0) {
            if(GameScreen.tutorialStep == -1) {
               // Standing after a shot in singles, a rush is tried if one was chosen or the last
               // band was 3 or more; it targets 4000 from depth 18300 toward the centre, at x
               // 9085.
               if(!GameScreen.doublesMatch && (this.rushNet || this.lastReachBand != -1 && this.lastReachBand != 2 && this.lastReachBand != 1) && 0 == this.pickWeighted(3, new int[]{0, 1})) {
                  if(this.nearSide) {
                     this.targetY = 22300L;
                  } else {
                     this.targetY = 14300L;
                  }

                  if(0 < Math.abs(9085 - this.posX)) {
                     if(9085 < this.posX) {
                        this.targetX = 9085L;
                     } else {
                        this.targetX = 9085L;
                     }
                  } else {
                     this.targetX = this.posX;
                  }
               } else if(System.currentTimeMillis() - this.reactStart >= aiReactionMs[this.skill[4]]) {
                  int homeLine = 9085;
                  this.targetY = this.posZ;
                  if(GameScreen.doublesMatch) {
                     AiPlayer partner = GameScreen.partnerOf(this);
                     int partnerX = partner.posX;
                     --this.swapCountdown;
                     // In doubles, when both stand on one half and the partner is not heading
                     // away, a countdown of 8 * (5425 - |x - 9085|) / 5425 runs; an offset of 2712
                     // gives 4. At 0 the player moves to the other half's line.
                     if(this.posX <= 9085 && partnerX < 9085 && partner.targetX <= 0L || this.posX >= 9085 && partnerX > 9085 && partner.targetX >= 0L) {
                        int limit = (5425 - Math.abs(this.posX - 9085) << 3) / 5425;
                        if(limit < 0) {
                           this.swapCountdown = 0;
                        } else if(limit < this.swapCountdown) {
                           this.swapCountdown = limit;
                        }

                        if(this.swapCountdown == 0) {
                           if(this.posX <= 9085) {
                              homeLine = 11797;
                           } else if(this.posX > 9085) {
                              homeLine = 6373;
                           }

                           this.swapCountdown = Integer.MAX_VALUE;
                        }
                     } else {
                        if(this.posX <= 9085) {
                           homeLine = 6373;
                        } else if(this.posX > 9085) {
                           homeLine = 11797;
                        }

                        this.swapCountdown = Integer.MAX_VALUE;
                     }
                  }

                  int offset = this.posX - homeLine;
                  if(homeLine != 0 && Math.abs(offset) > aiCenterTolerance[this.skill[4]]) {
                     this.targetX = homeLine + (offset > 0?1:(offset == 0?0:-1)) * aiCenterTolerance[this.skill[4]];
                  } else {
                     this.clearTargets(false);
                  }
               } else {
                  this.clearTargets(false);
               }
            } else {
               this.clearTargets(false);
            }
         } else if(this.moveState == 6) {
            if(this.strikePhase != 0) {
               this.clearTargets(true);
               // A prepared swing with no aim yet is decided once: the ball is left when
               // trajectory point 4 classifies as nonzero, on a roll under 90.
               if((!GameScreen.playerA.altServe || !GameScreen.playerA.perfectServe) && this.aimZone == -1 && !this.letBallGo) {
                  this.letBallGo = GameScreen.classifyPoint(GameScreen.ballActor.trajectory[4][0], GameScreen.ballActor.trajectory[4][1]) != 0 && DataReader.randomRange(0, 100) < 90;
                  if(!this.letBallGo) {
                     AiPlayer opponent = GameScreen.opponentOf(this);
                     if(GameScreen.doublesMatch) {
                        AiPlayer opponentPartner = GameScreen.partnerOf(opponent);
                        // In doubles the target is whichever opponent stands further from depth
                        // 18300.
                        if(opponent.nearSide && opponentPartner.posZ > opponent.posZ || !opponent.nearSide && opponentPartner.posZ < opponent.posZ) {
                           opponent = opponentPartner;
                        }
                     }

                     int followUp = 0;
                     if(GameScreen.tutorialStep != -1) {
                        this.setAim(4);
                     } else {
                        this.rushNet = 0 == this.pickWeighted(0, new int[]{0, 1});
                        int[] points = DataReader.scratch;
                        this.aimPoint(points, 1);
                        int leftX = points[0];
                        this.aimPoint(points, 2);
                        int centerX = points[0];
                        this.aimPoint(points, 3);
                        int rightX = points[0];
                        int opponentX = opponent.posX;
                        int leftGap = Math.abs(leftX - opponentX);
                        int centerGap = Math.abs(centerX - opponentX);
                        int rightGap = Math.abs(rightX - opponentX);
                        int[] zones = DataReader.scratch;
                        int nearestGap;
                        // Compares the opponent's x with the x of zones 1 to 3: without a rush the
                        // shot goes to the nearest column, with a rush to the other two.
                        if(leftGap <= centerGap) {
                           nearestGap = leftGap;
                           if(this.rushNet) {
                              zones[0] = 2;
                              zones[1] = 3;
                           } else {
                              zones[0] = 1;
                              zones[1] = 1;
                           }
                        } else {
                           nearestGap = centerGap;
                           if(this.rushNet) {
                              zones[0] = 1;
                              zones[1] = 3;
                           } else {
                              zones[0] = 2;
                              zones[1] = 2;
                           }
                        }

                        if(nearestGap > rightGap) {
                           if(this.rushNet) {
                              zones[0] = 1;
                              zones[1] = 2;
                           } else {
                              zones[0] = 3;
                              zones[1] = 3;
                           }
                        }

                        int pick = DataReader.randomRange(0, 1);
                        // Far from 18300 the short row may be chosen through skill 1, otherwise a
                        // random deep or middle row; an opponent near 18300 may get the aim-0 shot
                        // instead, except in doubles.
                        this.setAim(Math.abs(this.posZ - 18300) > 2000 && 4 == this.pickWeighted(1, new int[]{4, 5})?zones[pick] + 6:zones[pick] + 3 * DataReader.randomRange(0, 1));
                        int decision = 0;
                        if(Math.abs(opponent.posZ - 18300) <= 4000 && 2 == this.pickWeighted(1, new int[]{2, 3})) {
                           decision = 2;
                        }

                        followUp = decision;
                        if(decision == 2 && GameScreen.doublesMatch) {
                           followUp = 0;
                        }
                     }

                     if(followUp == 1) {
                        if(this.strikePhase == 1 && (this.shotType == 5 || this.shotType == 4)) {
                           this.startSlice();
                        }
                     } else if(followUp == 2) {
                        this.setAim(0);
                     }
                  }
               }
            } else if(System.currentTimeMillis() - this.reactStart > returnDelay && GameScreen.tutorialStep == -1) {
               if(GameScreen.doublesMatch && !this.chasesBall) {
                  this.clearTargets(false);
               } else {
                  int[][] path = GameScreen.ballActor.trajectory;
                  // While the ball's last path point is still in front and the player is at least
                  // a tenth of its strafe speed off the contact x, it sidesteps to contactX at its
                  // current depth.
                  if(this.reachBand != 1 && Math.abs(this.contactX - this.posX) >= strafeSpeed[this.runSpeed - 1] / 10 && this.arrived == 0 && (!this.nearSide || path[path.length - 1][1] >= this.posZ) && (this.nearSide || path[path.length - 1][1] <= this.posZ)) {
                     if(this.contactX != 0) {
                        this.targetX = this.contactX;
                        this.targetY = this.posZ;
                     } else {
                        this.clearTargets(true);
                     }
                  } else {
                     // Otherwise it heads for the midpoint of nearby path points, using other
                     // points when one is unset, and counts as arrived.
                     if(path[5][0] == -118850) {
                        this.targetX = path[13][0] + path[4][0] >> 1;
                     } else {
                        this.targetX = path[5][0] + path[3][0] >> 1;
                     }

                     if(path[2][0] > -118850) {
                        this.targetY = path[3][1] + path[2][1] >> 1;
                     } else if(this.nearSide) {
                        this.targetY = path[3][1] - 100;
                     } else {
                        this.targetY = path[3][1] + 100;
                     }

                     this.arrived = 1;
                  }
               }
            }
         }
      } catch (Exception e) {
         ;
      }

      // Steps toward the target; on reaching it the target is cleared, and in doubles it becomes
      // the new home.
      if(this.targetX != 0L && this.targetY != 0L) {
         if(this.stepToward(this.targetX, this.targetY) == 0) {
            if(GameScreen.doublesMatch) {
               this.homeX = this.targetX;
               this.homeY = this.targetY;
            }

            this.clearTargets(true);
            this.arrived = 1;
            return;
         }
      } else if(GameScreen.doublesMatch && this.strikePhase == 0 && (this.moveState == 6 || this.moveState == 5) && GameScreen.eventFlags == 0) {
         // Idle doubles drift: after 4 to 8 calls it picks a point 500 to 600 past home on the far
         // side from the player, so home 9000 with x 9200 gives 8400 to 8500.
         if(this.driftX == 0L || this.driftY == 0L) {
            if(this.driftDelay == 0) {
               this.driftDelay = DataReader.randomRange(4, 8);
            } else {
               --this.driftDelay;
               if(this.driftDelay == 0) {
                  this.driftX = this.homeX + (this.posX > this.homeX?-1:1) * DataReader.randomRange(500, 600);
                  this.driftY = this.homeY;
               }
            }

            this.setDirection(0, false);
            return;
         }

         if(this.stepToward(this.driftX, this.driftY) == 0) {
            this.driftDelay = 0;
            this.driftX = 0L;
            this.driftY = 0L;
            return;
         }
      } else {
         this.setDirection(0, false);
      }

   }

   /**
    * Second serves go to centre zone 5. Style 0 splits evenly over zones 1, 3, 4 and 6, style 3
    * favours zone 1 and style 4 zones 3 and 6. Left-handers mirror the column, and any exception
    * gives 5.
    */
   private int pickAim() {
      try {
         if(GameScreen.serveAttempt == 1) {
            return 5;
         }

         int zone = -1;
         int roll = DataReader.randomRange(1, 100);
         switch(this.aimStyle) {
         case 0:
            if(0 < roll && roll <= 25) {
               zone = 1;
            } else if(25 < roll && roll <= 50) {
               zone = 3;
            } else if(50 < roll && roll <= 75) {
               zone = 4;
            } else if(75 < roll && roll <= 100) {
               zone = 6;
            }
            break;
         case 3:
            if(0 < roll && roll <= 60) {
               zone = 1;
            } else if(60 < roll && roll <= 70) {
               zone = 3;
            } else if(70 < roll && roll <= 90) {
               zone = 4;
            } else if(90 < roll && roll <= 100) {
               zone = 6;
            }
            break;
         case 4:
            if(0 < roll && roll <= 10) {
               zone = 1;
            } else if(10 < roll && roll <= 50) {
               zone = 3;
            } else if(50 < roll && roll <= 60) {
               zone = 4;
            } else if(60 < roll && roll <= 100) {
               zone = 6;
            }
         }

         if(!this.rightHanded) {
            switch(zone) {
            case 1:
            case 4:
               zone += 2;
               break;
            case 3:
            case 6:
               zone -= 2;
            }
         }

         return zone;
      } catch (Throwable e) {
         return 5;
      }
   }

   /**
    * Rolls 1 to 10 give style 3 for right-handers, 11 to 20 give style 4, and the rest style 0;
    * handedness swaps 3 and 4.
    */
   private int pickAimStyle() {
      try {
         int roll = DataReader.randomRange(1, 100);
         if(0 < roll && roll <= 10) {
            return this.rightHanded?3:4;
         } else if(roll > 20) {
            return 0;
         } else {
            return !this.rightHanded?3:4;
         }
      } catch (Throwable e) {
         return 0;
      }
   }

   /**
    * Cumulative odds over choices, each row read at this player's skill level; with odds 30 and
    * 70, a roll of 45 gives the second choice. If the odds leave the roll uncovered, the last
    * choice is returned.
    */
   private int pickWeighted(int decision, int[] choices) {
      int level = this.skill[decision];
      // From level 6 the first decision adds a party bonus, capped at level 4.
      if(decision == 0 && GameScreen.level >= 6) {
         level = Math.min(level + DataReader.bonus[DataReader.partyState[1]], 4);
      }

      int roll = DataReader.randomRange(1, 100);
      int total = 0;

      for(int k = 0; k < choices.length; ++k) {
         byte odds = aiOdds[decision][choices[k]][level];
         if(roll <= total + odds) {
            return choices[k];
         }

         total += odds;
      }

      return choices[choices.length - 1];
   }

   /**
    * Levels arrive in a different order from skill and are stored minus one; skill[4] indexes
    * tables of five entries, so that level must be 1 to 5.
    */
   final void setSkill(byte[] levels) {
      this.skill[0] = levels[0] - 1;
      this.skill[1] = levels[3] - 1;
      this.skill[2] = levels[2] - 1;
      this.skill[3] = levels[4] - 1;
      this.skill[4] = levels[1] - 1;
   }

   static void clearSkidMarks() {
      for(int i = 0; i < 10; ++i) {
         skidMarks[i][0] = 0;
         skidMarks[i][1] = 0;
         skidMarks[i][2] = 0;
      }

      // ActorBase.markCount is reset together with the ring.
      ActorBase.markCount = 0;
   }

   static void drawSkidMarks() {
      // Drawn only on court type 0, with type 3 treated as 0; empty slots have velocity 0 and are
      // skipped.
      if((GameScreen.courtType == 3?0:GameScreen.courtType) == 0) {
         for(int i = 0; i < 10; ++i) {
            if(skidMarks[i][2] != 0) {
               int x = skidMarks[i][0] - GameScreen.cameraX;
               int y = skidMarks[i][1] - GameScreen.cameraY;
               // Screen y 105 or more uses frames 57 and 58, higher marks 59 and 60, each chosen
               // by the sign of the stored velocity.
               if(skidMarks[i][1] >= 105) {
                  int markFrame = skidMarks[i][2] < 0?57:58;
                  GameScreen.effectsSprite.paintSequence(DataReader.screenGraphics, markFrame, x, y, 0);
               } else {
                  int markFrame = skidMarks[i][2] < 0?59:60;
                  GameScreen.effectsSprite.paintSequence(DataReader.screenGraphics, markFrame, x, y, 0);
               }
            }
         }
      }

   }
}
