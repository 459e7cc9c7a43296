/*
 * Draws and animates the race scene and the car-select screen for a Ship passed to attach, which
 * also registers this object as that ship's renderer. Each frame, update, updateSparks, updateHud
 * and stepCamera advance debris, particles, brake flashes, screen shake, spark trails and HUD
 * timers. render, renderHud and renderSprites then draw from that shared state, turning
 * fixed-point world positions into pixels relative to the ship's follow point plus the camera.
 * Sprites are dereferenced without null checks, so loadResources stages 0 and 1 must run before
 * the race view draws, stage 5 before the HUD, and stage 4 before the car-select screen. That
 * screen is driven by reset, onKey, advanceTime and renderTrack, and reuses the race car and flame
 * sprites.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Effect state lives in fixed-size arrays with no bounds checks: 8 debris slots, 8 flash slots, 16
 * particle slots and spark trails for up to 4 cars.
 */
final class TrackView {
   private Sprite carSprite;
   /**
    * Two exhaust anchor offsets, in pixels, for each of the 32 rotation frames, read from the car
    * sprite's frame data in loadResources stage 1 and indexed [sector][slot].
    */
   private int[][] offsetX;
   private int[][] offsetY;
   private Sprite particleSprite;
   private Sprite footerSprite;
   private Sprite lockedSprite;
   private String trackTitle;
   /**
    * Camera offset in pixels shifted left by 12. stepCamera moves it toward the target, and
    * screenX and screenY shift it back to pixels.
    */
   private int cameraX;
   private int cameraY;
   private int targetCameraX;
   private int targetCameraY;
   /**
    * Per-delta camera speed set by resetCamera; its sign decides which direction stepCamera may
    * move the axis.
    */
   private int velocityX;
   private int velocityY;
   private Ship raceState;
   /**
    * Running clock that drives the wave of the finish flag in render.
    */
   private int elapsedTicks;
   /**
    * Flame animation index, 0 or 1, for each of 4 cars and each of their 2 exhaust slots, chosen
    * at random in loadResources stage 0.
    */
   private int[][] sparkFrames;
   /**
    * Each row holds animation, age, x, y, x velocity and y velocity; particleCount rows are live
    * and none are ever removed until attach resets the count.
    */
   private int[][] particles;
   private int particleCount;
   private int spriteCount;
   /**
    * Debris car sprites added by spawnParticles with withCar set; update moves them under gravity
    * and render draws them with the car sprite at their stored angle.
    */
   private int[] xPositions = new int[8];
   private int[] yPositions = new int[8];
   private int[] xVelocities = new int[8];
   private int[] yVelocities = new int[8];
   private int[] angles = new int[8];
   private Sprite numberSprite;
   /**
    * Ring buffer of brake flashes. flashLife counts up from 0 and is capped at 240, which marks a
    * slot as idle and stops drawTrack drawing it.
    */
   private int flashIndex = 0;
   private int[] flashX = new int[8];
   private int[] flashY = new int[8];
   private int[] flashLife = new int[8];
   private int elapsedFrames;
   /**
    * Remaining time of the screen shake started when the ship loses cars; zero means no shake.
    */
   private int countdownTimer = 0;
   /**
    * Shake offset in the same fixed-point units as the camera, added in screenX and screenY.
    */
   private int boostX = 0;
   private int boostY = 0;
   /**
    * Selects which digit and frame sprites renderHud uses for the score; set when cars are lost
    * and cleared when score is gained.
    */
   private boolean inRace = false;
   /**
    * Phase clock for the sideways wobble of the spark trails; randomised when trails start and
    * advanced by 20 per updateSparks call.
    */
   private int flashDuration = 0;
   /**
    * Per-trail wobble rates, chosen by (car + trail) modulo 11 so neighbouring trails wobble at
    * different speeds.
    */
   private static final int[] SPARK_SEEDS = {23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67};
   /**
    * Spark trails indexed [car][trail][segment] with each segment holding x1, y1, x2, y2 in world
    * units; an x1 of Integer.MIN_VALUE marks a segment that has not been filled yet.
    */
   private int[][][][] sparkGrid = new int[4][4][5][4];
   private boolean sparkActive = false;
   private boolean sparkReset = false;
   /**
    * Start and end colours for the spark trails. Row 3 is used from combo level 2 on; otherwise the
    * world selects the row.
    */
   private static final int[][] SPECIAL_COLORS = {{42186, 11401432}, {14960128, 16297728}, {16619549, 16645986},
         {3256576, 10612224}};
   /**
    * Indexed [difficulty][selection / 11]; render and clearBackground read element 0 of the pair
    * as the full-screen fill.
    */
   public static final int[][][] TRACK_COLORS = {{{16580721, 16776960}, {16724787, 16777011}, {16756224, 16318342}},
         {{899062, 16777063}, {3394815, 16777113}, {103594, 16113743}},
         {{10682491, 16761419}, {10886026, 16751435}, {6686419, 16761419}}};
   /**
    * Indexed [difficulty][selection / 11], each pair giving the light and dark colours the track
    * rails and cross lines fade between.
    */
   private static final int[][][] LANE_COLORS = {{{39880, 55469}, {27848, 55469}, {27848, 55469}},
         {{12650752, 16731150}, {12650752, 16731150}, {16751630, 16724736}},
         {{16750848, 16776960}, {16750848, 16776960}, {16750848, 16776960}}};
   private Sprite lapDigitSprite;
   private Sprite gaugeSprite;
   private Sprite speedSprite;
   private Sprite distanceSprite;
   private Sprite positionSprite;
   private Sprite hudSprite;
   private Sprite hudDigitSprite;
   private Sprite speedDigitSprite;
   private Sprite lapSprite;
   private Sprite lapDigitsSprite;
   private Sprite timerSprite;
   private Sprite timerDigitSprite;
   private Sprite rankSprite;
   private Sprite rankDigitSprite;
   private Sprite posSlotSprite;
   private Sprite posSlotStart;
   private Sprite posSlotMiddle;
   private Sprite posSlotEnd;
   /**
    * Set when spawnParticles adds debris for car 0; switches renderHud from the speed readout to
    * random noise frames.
    */
   private boolean raceStarted;
   /**
    * Checkpoint or hazard track index last shown by the target indicator; 0 means none has been
    * seen since attach.
    */
   private int leaderId;
   /**
    * -1 when no warning applies, otherwise 2, 1 or 0 for hazard codes 31, 32 and 33.
    */
   public int warningLevel;
   public boolean warningShown;
   /**
    * Positions captured by renderSprites in mode 1 and reused by its other modes.
    */
   private int[] sparkXs = new int[4];
   private int[] sparkYs = new int[4];
   private Sprite comboLabel;
   private Sprite overlaySprite;
   private Sprite labelFont;
   /**
    * Time left to show the combo overlay and label; set to 2000 when the combo level rises.
    */
   private int boostTimer = 0;
   private int previousComboLevel = 1;
   /**
    * Clock of the car-select screen, advanced by advanceTime; it drives the turntable car, the
    * minimap scroll and the stat bar blend.
    */
   private int globalTime;
   private Sprite bannerSprite;
   private Sprite prevArrow;
   private Sprite nextArrow;
   private Sprite selectedArrow;
   private Sprite selectedArrowB;
   private boolean leftPressed;
   private boolean rightPressed;
   /**
    * One bar per stat column of Constants.carStats, each drawn by renderTrack.
    */
   private static final int TRACK_ITEM_COUNT = Constants.carStats[0].length;
   private Sprite[] itemSprites = new Sprite[TRACK_ITEM_COUNT];
   private int itemX;
   private int itemY;
   private int itemWidth;
   private int itemHeight;
   /**
    * displayedPercents is what the stat bars currently show and targetPercents is where
    * smoothTargets moves them, both on a 0 to 100 scale.
    */
   private int[] displayedPercents = new int[TRACK_ITEM_COUNT];
   private int[] targetPercents = new int[TRACK_ITEM_COUNT];
   /**
    * globalTime at the last selection change; smoothTargets blends toward the new targets for 300
    * units after it.
    */
   private int lastTime;
   private Sprite tickSprite;
   private Sprite rulerEndSprite;
   private Sprite horizontalGrid;
   private Sprite verticalGrid;
   private Sprite trackMarker;
   /**
    * Per-digit thresholds for the speed readout: when the speed is at least the threshold for a
    * digit, that digit shows speedDigitSprite instead of a number.
    */
   private static final int[] LAP_TIMES = {320, 305, 290};
   private String statusText;

   // Maps an angle in degrees to one of the 32 rotation frames.
   private static int sectorFromAngle(int angle) {
      // Worked examples: angle 0 gives (355 * 32) / 360 = 31, so frame 0; angle 90 gives (85 * 32)
      // / 360 = 7, so frame 24; angle 5 gives frame 31. Results stay in 0 to 31 for angles from
      // -355 upward, because a negative sum would make the remainder negative.
      return 31 - ((angle + 360 - 5) % 360 << 5) / 360;
   }

   /**
    * Moves each axis by velocity times delta, but only while the target still lies in the
    * direction of the velocity, and clamps to the target on overshoot. A zero velocity, or a
    * target behind the camera, leaves that axis still.
    */
   public final void stepCamera(int delta) {
      if(this.velocityX > 0 && this.targetCameraX > this.cameraX) {
         this.cameraX += this.velocityX * delta;
         if(this.targetCameraX < this.cameraX) {
            this.cameraX = this.targetCameraX;
         }
      } else if(this.velocityX < 0 && this.targetCameraX < this.cameraX) {
         this.cameraX += this.velocityX * delta;
         if(this.targetCameraX > this.cameraX) {
            this.cameraX = this.targetCameraX;
         }
      }

      if(this.velocityY > 0 && this.targetCameraY > this.cameraY) {
         this.cameraY += this.velocityY * delta;
         if(this.targetCameraY < this.cameraY) {
            this.cameraY = this.targetCameraY;
         }
      } else if(this.velocityY < 0 && this.targetCameraY < this.cameraY) {
         this.cameraY += this.velocityY * delta;
         if(this.targetCameraY > this.cameraY) {
            this.cameraY = this.targetCameraY;
         }
      }

   }

   private int screenX() {
      // Adds the shake offset before the shift, so the shake moves the whole scene by whole
      // pixels.
      return this.cameraX + this.boostX >> 12;
   }

   private int screenY() {
      return this.cameraY + this.boostY >> 12;
   }

   /**
    * Rebuilds the soft keys for the selection screen; soft key 0 is set only when the current
    * difficulty and selection are unlocked.
    */
   public final void configureBlend() {
      Screen.clearSoftKeys();
      Screen.setSoftKey(5, 3);
      if(Game.unlocked[Game.difficulty][Game.selection]) {
         Screen.setSoftKey(0, 1);
      }

   }

   /**
    * Advances every race effect by delta: debris, flash ages, brake flashes, particles and the
    * screen shake. It reads raceState, so attach must have run first.
    */
   public final void update(int delta) {
      this.elapsedTicks += delta;

      int index;
      for(index = 0; index != this.spriteCount; ++index) {
         // Gravity for debris: y velocity grows by delta / 4 each step, e.g. 5 per step at a delta
         // of 20.
         this.yVelocities[index] += delta >> 2;
         this.xPositions[index] += this.xVelocities[index] * delta;
         this.yPositions[index] += this.yVelocities[index] * delta;
      }

      // Ages every flash slot and caps it at 240, the idle value drawTrack skips.
      for(index = 0; index != 8; ++index) {
         this.flashLife[index] += delta;
         if(this.flashLife[index] > 240) {
            this.flashLife[index] = 240;
         }
      }

      this.elapsedFrames += delta;
      Ship race = this.raceState;
      boolean flashed;
      // Flashes spawn at most once every 120 ms while the ship brakes. Because the counter is
      // not reset while idle, the first flash after braking starts fires at once.
      if(race.braking && !race.isCrashed() && this.elapsedFrames >= 120) {
         // One flash per car, each placed at the car's position with a random offset of under
         // 16384 units (4 pixels) on each axis.
         for(index = 0; index != race.capacity; ++index) {
            // Advancing before writing means the oldest slot is overwritten once all 8 are in use.
            if(++this.flashIndex == 8) {
               this.flashIndex = 0;
            }

            this.flashX[this.flashIndex] = race.xs[index] + FixedMath.nextRandom() % 16384;
            this.flashY[this.flashIndex] = race.ys[index] + FixedMath.nextRandom() % 16384;
            this.flashLife[this.flashIndex] = 0;
         }

         flashed = true;
      } else {
         flashed = false;
      }

      if(flashed) {
         this.elapsedFrames = 0;
      }

      // Particles only age and move in straight lines; there is no gravity or removal here.
      for(index = 0; index != this.particleCount; ++index) {
         int[] particle = this.particles[index];
         particle[1] += delta;
         particle[2] += particle[4] * delta;
         particle[3] += particle[5] * delta;
      }

      // Losing cars restarts a 1000-unit shake and switches the score display; a score gain in a
      // frame with no lost cars switches it back.
      if(this.raceState.carsLost() > 0) {
         this.inRace = true;
         this.countdownTimer = 1000;
      } else if(this.raceState.scoreGain() > 0) {
         this.inRace = false;
      }

      if(this.countdownTimer > 0) {
         this.countdownTimer -= delta;
         // When the shake runs out, resetEffects zeroes the offsets so the camera returns exactly
         // to its resting place.
         if(this.countdownTimer <= 0) {
            this.resetEffects();
            return;
         }

         // Screen shake that fades out over one second.
         int phaseX = (1000 - this.countdownTimer) * 4680 / 1000;
         // Amplitude is 1/64 of the screen width in fixed point, scaled by the time left. For a
         // 240-pixel width it starts at 15360 units (3.75 pixels) and is half that with 500 left.
         // Y uses a wider phase range, so the two axes oscillate at different rates.
         int amplitudeX = (Screen.getWidth() << 12 >> 6) * this.countdownTimer / 1000;
         this.boostX = FixedMath.multiply(FixedMath.sin(phaseX), amplitudeX);
         int phaseY = (1000 - this.countdownTimer) * 6120 / 1000;
         int amplitudeY = (Screen.getHeight() << 12 >> 6) * this.countdownTimer / 1000;
         this.boostY = FixedMath.multiply(FixedMath.sin(phaseY), amplitudeY);
      }

   }

   /**
    * Turns spark trails on when the ship's magnitude reaches Constants.heatHigh and off once it
    * drops below Constants.heatLow, so values in between keep the current state. While active,
    * each call shifts every trail back one segment and adds a new head segment behind each car.
    */
   public final void updateSparks(int delta) {
      int quarterHeight = this.carSprite.getHeight() >> 2;
      int thirdHeight = this.carSprite.getHeight() / 3;
      if(this.raceState.magnitude >= Constants.heatHigh && !this.sparkActive) {
         this.sparkActive = true;
         this.sparkReset = true;
         // A random start phase, so trails of separate activations do not wobble in step.
         this.flashDuration = 60000 + FixedMath.nextRandom() % 60000;
      } else if(this.raceState.magnitude < Constants.heatLow) {
         this.sparkActive = false;
      }

      if(this.sparkActive) {
         this.flashDuration += 20;

         for(int car = 0; car < this.sparkGrid.length && car < this.raceState.capacity; ++car) {
            int[][][] trails = this.sparkGrid[car];

            for(int trail = 0; trail < trails.length; ++trail) {
               int[][] segments = trails[trail];
               // The first update after activation clears every segment to the empty marker
               // instead of shifting, so stale lines from a previous activation are never drawn.
               if(this.sparkReset) {
                  for(int segment = 0; segment < segments.length; ++segment) {
                     int[] values = segments[segment];

                     for(int value = 0; value < values.length; ++value) {
                        values[value] = Integer.MIN_VALUE;
                     }
                  }
               } else {
                  // Shift every segment one step back and emit a new head segment.
                  for(int segment = segments.length - 2; segment >= 0; --segment) {
                     int[] current = segments[segment];
                     int[] next;
                     (next = segments[segment + 1])[0] = current[0];
                     next[1] = current[1];
                     next[2] = current[2];
                     next[3] = current[3];
                     if(segment == 0) {
                        // Each trail gets its own wobble rate from SPARK_SEEDS, applied to the
                        // shared flashDuration clock.
                        int phase = SPARK_SEEDS[(car + trail) % SPARK_SEEDS.length] * this.flashDuration / 1000;
                        int spread = thirdHeight << 12;
                        int sideOffset = FixedMath.multiply(FixedMath.sin(phase), spread >> 1);
                        // Trails sit a quarter of the car height behind the car and are spread
                        // over one third of its height. With thirdHeight 12, spread is 49152 and
                        // trail offsets step by 12288 from -24576 to +12288 around that point.
                        int backOffset = (quarterHeight << 12) + trail * spread / 4 - (spread >> 1);
                        int sin = FixedMath.sin(this.raceState.headings[car]);
                        int cos = FixedMath.cos(this.raceState.headings[car]);
                        // Rotates the offset by the car's heading and subtracts it from the car's
                        // position so the head sits behind the car.
                        int rotatedX = FixedMath.multiply(cos, backOffset) - FixedMath.multiply(sin, sideOffset);
                        int rotatedY = FixedMath.multiply(sin, backOffset) + FixedMath.multiply(cos, sideOffset);
                        int headX = this.raceState.xs[car] - rotatedX;
                        int headY = this.raceState.ys[car] - rotatedY;
                        // The new head segment runs from the previous head end to the new head. A
                        // previous end x of exactly 0 starts a zero-length segment instead. Right
                        // after a reset the start keeps the empty marker, so that first segment is
                        // not drawn.
                        if(current[2] == 0) {
                           current[0] = headX;
                           current[1] = headY;
                        } else {
                           current[0] = current[2];
                           current[1] = current[3];
                        }

                        current[2] = headX;
                        current[3] = headY;
                     }
                  }
               }
            }
         }

         this.sparkReset = false;
      }

   }

   /**
    * Fills the background, draws the track (which also draws the cars, spark trails and flashes),
    * then debris and particles on top. When the race is complete and the ship is not aloft, it
    * adds a waving checkered flag below the HUD.
    */
   public final void render(Graphics graphics) {
      int originX = this.screenX();
      int originY = this.screenY();
      graphics.setColor(TRACK_COLORS[Game.difficulty][Game.selection / 11][0]);
      graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
      // drawTrack receives the shaken camera origin, the same as originX and originY.
      this.drawTrack(graphics, this.screenX(), this.screenY());

      for(int index = 0; index != this.spriteCount; ++index) {
         Sprite sprite;
         (sprite = this.carSprite).setFrame(sectorFromAngle(this.angles[index]));
         sprite.draw(graphics, originX + (this.xPositions[index] - this.raceState.followX >> 12), originY + (this.yPositions[index] - this.raceState.followY >> 12));
      }

      for(int index = 0; index != this.particleCount; ++index) {
         int[] particle = this.particles[index];
         int animation = particle[0];
         int time = particle[1];
         Sprite sprite;
         (sprite = this.particleSprite).setAnimation(animation, -1, false);
         sprite.animate(time);
         // Particle positions are world units, drawn relative to the follow point like everything
         // else.
         sprite.draw(graphics, originX + (particle[2] - this.raceState.followX >> 12), originY + (particle[3] - this.raceState.followY >> 12));
      }

      if(this.raceState.isComplete() && !this.raceState.aloft) {
         // Waving checkered flag.
         int cell = Math.max(5, Math.min(Screen.getWidth(), Screen.getHeight()) / 25);
         int left = Screen.getWidth() - cell * 5 >> 1;
         int top = (Screen.getHeight() >> 4) + this.hudSprite.getHeight();

         for(int column = 0; column != 5; ++column) {
            for(int row = 0; row != 4; ++row) {
               graphics.setColor((column + row & 1) == 0?16777215:0);
               // Each column is offset 36 steps later on the sine, so the flag ripples across its
               // width.
               graphics.fillRect(left + column * cell, FixedMath.sinScaled(this.elapsedTicks + column * 36) + top + row * cell, cell, cell);
            }
         }
      }

   }

   /**
    * Walks the track section by section and collects runs of consecutive sections whose x range
    * overlaps the screen widened by 26 pixels each side. When a run ends, it draws the run point
    * by point as two rails: the track point and that point offset by 13 times the cos and sin of
    * its heading. Cross lines and diagonal braces join the rails, and gap points break them.
    */
   private void drawTrack(Graphics graphics, int originX, int originY) {
      // From combo level 3 on, fixed lane colours replace the per-level pair.
      int lightColor = this.raceState.comboLevel() >= 3?5434153:LANE_COLORS[Game.difficulty][Game.selection / 11][0];
      int darkColor = this.raceState.comboLevel() >= 3?1686275:LANE_COLORS[Game.difficulty][Game.selection / 11][1];
      graphics.setStrokeStyle(0);
      boolean inGap = false;
      boolean visible = false;
      int runStart = 0;
      int previousEnd = 0;

      for(int section = 0; section != Track.sectionEnds.length; ++section) {
         int sectionEnd = Track.sectionEnds[section];
         int startX = originX + (Track.xs[previousEnd] - this.raceState.followX >> 12);
         int endX = originX + (Track.xs[sectionEnd - 1] - this.raceState.followX >> 12);
         // The last section never counts as visible, so a run still open at the end of the track
         // is drawn in the else branch below.
         if(section != Track.sectionEnds.length - 1
               && (startX <= endX && startX < Screen.getWidth() + 26 && endX >= -26 || startX > endX && endX < Screen.getWidth() + 26 && startX >= -26)) {
            visible = true;
            previousEnd = sectionEnd;
         } else if(visible) {
            // Draw the run of visible sections collected so far.
            visible = false;
            // Drawing runs from the start of the run through the end of this section, so the
            // section that closes the run is drawn too.
            int point = runStart;
            int leftX = Track.xs[runStart] - this.raceState.followX;
            int leftY = Track.ys[point] - this.raceState.followY;
            ++point;
            int anchorLeftX = leftX;
            int anchorLeftY = leftY;
            int rightX = leftX + FixedMath.cos(Track.headings[point]) * 13;
            int anchorRightX = rightX;
            int rightY = leftY + FixedMath.sin(Track.headings[point]) * 13;
            int anchorRightY = rightY;

            for(; point < sectionEnd; ++point) {
               // Cars, trails and flashes are drawn mid-walk, so rail points before this one end
               // up under them and later ones over them. This happens when the walk is 8 points
               // past the player's segment, or at each of the track's last 7 points.
               if(point - 8 == this.raceState.segments[0] || Track.xs.length - point < 8) {
                  Ship race = this.raceState;
                  Sprite bodySprite;
                  if(race.comboLevel() > 1) {
                     bodySprite = this.labelFont;
                  } else {
                     bodySprite = this.carSprite;
                  }

                  for(int car = 0; car != race.capacity; ++car) {
                     int sector = sectorFromAngle(race.headings[car]);
                     int carX = originX + (race.xs[car] - race.followX >> 12);
                     int carY = originY + (race.ys[car] - race.followY >> 12);
                     // Cars with an active booster get both exhaust flames drawn at the anchor
                     // offsets for their rotation frame, before the body so the body covers them.
                     if(race.boosters[car] > 0) {
                        for(int flame = 0; flame != 2; ++flame) {
                           this.particleSprite.setAnimation(this.sparkFrames[car][flame], 0, true);
                           this.particleSprite.setFrame(sector);
                           this.particleSprite.draw(graphics, carX + this.offsetX[sector][flame], carY + this.offsetY[sector][flame]);
                        }
                     }

                     bodySprite.setFrame(sector);
                     bodySprite.draw(graphics, carX, carY);
                  }

                  if(this.sparkActive) {
                     // Row 3 is used from combo level 2 on; otherwise the difficulty picks the
                     // row.
                     int startColor = SPECIAL_COLORS[this.raceState.comboLevel() > 1?3:Game.difficulty][0];
                     int endColor = SPECIAL_COLORS[this.raceState.comboLevel() > 1?3:Game.difficulty][1];

                     for(int car = 0; car < this.sparkGrid.length && car < this.raceState.capacity; ++car) {
                        int[][][] trails = this.sparkGrid[car];

                        for(int trail = 0; trail < trails.length; ++trail) {
                           int[][] segments = trails[trail];

                           for(int segment = 0; segment < segments.length; ++segment) {
                              int[] line;
                              // Segments still holding the empty marker are skipped, so partly
                              // filled trails draw only their filled segments.
                              if((line = segments[segment])[0] != Integer.MIN_VALUE) {
                                 // Colour fades from the start colour at the head segment toward
                                 // the end colour at the tail.
                                 graphics.setColor(FixedMath.blendColor(startColor, endColor, segment, segments.length));
                                 graphics.drawLine(originX + (line[0] - race.followX >> 12), originY + (line[1] - race.followY >> 12), originX + (line[2] - race.followX >> 12), originY + (line[3] - race.followY >> 12));
                              }
                           }
                        }
                     }
                  }

                  for(int flash = 0; flash != 8; ++flash) {
                     if(this.flashLife[flash] != 240) {
                        Sprite sprite;
                        (sprite = this.numberSprite).setFrame(0);
                        sprite.animate(this.flashLife[flash]);
                        sprite.draw(graphics, originX + (this.flashX[flash] - this.raceState.followX >> 12), originY + (this.flashY[flash] - this.raceState.followY >> 12));
                     }
                  }
               }

               int prevLeftX = leftX;
               int prevLeftY = leftY;
               leftX = Track.xs[point] - this.raceState.followX;
               leftY = Track.ys[point] - this.raceState.followY;
               int prevRightX = rightX;
               int prevRightY = rightY;
               rightX = leftX + FixedMath.cos(Track.headings[point]) * 13;
               rightY = leftY + FixedMath.sin(Track.headings[point]) * 13;
               // Cross lines use bands of 100 points, with (point + 50) / 2 giving the position.
               // Even bands fade light to dark and odd bands dark to light, so colours meet
               // without a jump, e.g. point 0 gives band 0 at step 25 of 50.
               if(((point + 50 >> 1) / 50 & 1) == 0) {
                  graphics.setColor(FixedMath.blendColor(lightColor, darkColor, (point + 50 >> 1) % 50, 50));
               } else {
                  graphics.setColor(FixedMath.blendColor(darkColor, lightColor, (point + 50 >> 1) % 50, 50));
               }

               // Entering a gap closes the strip with two diagonals back to the anchors and a
               // cross line at the last point. Stepping back one point makes the loop revisit this
               // point with inGap set, which only updates the rail positions.
               if(Track.isGap(point)) {
                  if(!inGap) {
                     inGap = true;
                     graphics.drawLine(originX + (anchorLeftX >> 12), originY + (anchorLeftY >> 12), originX + (prevRightX >> 12), originY + (prevRightY >> 12));
                     graphics.drawLine(originX + (prevLeftX >> 12), originY + (prevLeftY >> 12), originX + (anchorRightX >> 12), originY + (anchorRightY >> 12));
                     graphics.drawLine(originX + (prevLeftX >> 12), originY + (prevLeftY >> 12), originX + (prevRightX >> 12), originY + (prevRightY >> 12));
                     --point;
                  }
               } else if(inGap) {
                  inGap = false;
                  anchorLeftX = leftX;
                  anchorLeftY = leftY;
                  anchorRightX = rightX;
                  anchorRightY = rightY;
                  graphics.drawLine(originX + (leftX >> 12), originY + (leftY >> 12), originX + (rightX >> 12), originY + (rightY >> 12));
               } else {
                  // Once both rails are more than 81920 units (20 pixels) from the opposite
                  // anchors, a pair of diagonal braces is drawn back to the anchors and the
                  // anchors move here. This spaces the braces by distance, not by point count.
                  if(FixedMath.hypot(leftX - anchorRightX, leftY - anchorRightY) > 81920 && FixedMath.hypot(rightX - anchorLeftX, rightY - anchorLeftY) > 81920) {
                     graphics.drawLine(originX + (leftX >> 12), originY + (leftY >> 12), originX + (anchorRightX >> 12), originY + (anchorRightY >> 12));
                     graphics.drawLine(originX + (anchorLeftX >> 12), originY + (anchorLeftY >> 12), originX + (rightX >> 12), originY + (rightY >> 12));
                     anchorLeftX = leftX;
                     anchorLeftY = leftY;
                     anchorRightX = rightX;
                     anchorRightY = rightY;
                  }

                  // Rails fade over 50-point bands, alternating direction like the cross lines.
                  if((point / 50 & 1) == 0) {
                     graphics.setColor(FixedMath.blendColor(lightColor, darkColor, point % 50, 50));
                  } else {
                     graphics.setColor(FixedMath.blendColor(darkColor, lightColor, point % 50, 50));
                  }

                  // Each rail is drawn twice, one pixel apart vertically, to make it 2 pixels
                  // thick.
                  graphics.drawLine(originX + (leftX >> 12), originY + (leftY >> 12), originX + (prevLeftX >> 12), originY + (prevLeftY >> 12));
                  graphics.drawLine(originX + (leftX >> 12), originY + (leftY >> 12) + 1, originX + (prevLeftX >> 12), originY + (prevLeftY >> 12) + 1);
                  graphics.drawLine(originX + (rightX >> 12), originY + (rightY >> 12), originX + (prevRightX >> 12), originY + (prevRightY >> 12));
                  graphics.drawLine(originX + (rightX >> 12), originY + (rightY >> 12) + 1, originX + (prevRightX >> 12), originY + (prevRightY >> 12) + 1);
               }
            }

            runStart = sectionEnd;
         } else {
            // Sections that neither start nor close a run move both the run start and the section
            // start past themselves.
            runStart = sectionEnd;
            previousEnd = sectionEnd;
         }
      }

   }

   public final void addTime(int delta) {
      this.elapsedTicks += delta;
   }

   /**
    * Same fill as the first step of render, for screens that need the background without the
    * track.
    */
   public static void clearBackground(Graphics graphics) {
      graphics.setColor(TRACK_COLORS[Game.difficulty][Game.selection / 11][0]);
      graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
   }

   /**
    * Places the camera so the screen centre shifts against the ship's velocity by up to 13% of the
    * screen. The shift is raised by an eighth of the height when aloft, or lowered by an eighth on
    * wide screens. For a 240-pixel width and deltaX at or above the 28672 cap, marginX is 31 and
    * the x target is 89 pixels; half that speed gives 105.
    */
   public final void resetCamera(boolean animate) {
      Ship player;
      int speedX = Math.min((player = RaceController.car).deltaX, 28672);
      int speedY = Math.min(player.deltaY, 16384);
      int marginX = Screen.getWidth() * 13 / 100;
      int marginY = Screen.getHeight() * 13 / 100;
      this.targetCameraX = (Screen.getWidth() >> 1) - speedX * marginX / 28672 << 12;
      this.targetCameraY = (Screen.getHeight() >> 1) - speedY * marginY / 16384 << 12;
      if(this.raceState.aloft) {
         this.targetCameraY -= Screen.getHeight() >> 3 << 12;
      } else if(Screen.getWidth() > Screen.getHeight()) {
         this.targetCameraY += Screen.getHeight() >> 3 << 12;
      }

      // When animating, X is given a velocity that covers the distance in 1000 delta units and Y
      // one that covers it in 700; otherwise the camera jumps to the target.
      if(animate) {
         this.velocityX = (this.targetCameraX - this.cameraX) / 1000;
         this.velocityY = (this.targetCameraY - this.cameraY) / 700;
      } else {
         this.velocityY = 0;
         this.velocityX = 0;
         this.cameraX = this.targetCameraX;
         this.cameraY = this.targetCameraY;
      }

   }

   public final void stop() {
      this.resetEffects();
      this.inRace = false;
   }

   /**
    * Ends the shake; inRace is left alone so the score display does not change.
    */
   private final void resetEffects() {
      this.countdownTimer = 0;
      this.boostX = 0;
      this.boostY = 0;
   }

   /**
    * Adds optional debris for a car and count particles at its exhaust anchors. Both the anchors
    * and sparkFrames have 2 entries per car, so count must be at most 2 and car below 4. Debris
    * and particle counters only grow, so the 8 debris and 16 particle slots limit spawns until
    * attach resets them.
    */
   public final void spawnParticles(int x, int y, int count, boolean withCar, int car, boolean flag) {
      int heading = this.raceState.headings[car];
      if(withCar) {
         if(car == 0) {
            this.raceStarted = true;
         }

         int index = this.spriteCount++;
         this.xPositions[index] = x;
         this.yPositions[index] = y;
         Ship race = this.raceState;
         // Debris inherits half of a twentieth of the ship's velocity, e.g. a deltaX of 8000 gives
         // 200, plus a random term on X.
         this.xVelocities[index] = (race.deltaX / 20 >> 1) + (FixedMath.nextRandom() >> 5) % 100;
         this.yVelocities[index] = race.deltaY / 20 >> 1;
         this.angles[index] = heading;
      }

      for(int part = 0; part != count; ++part) {
         int index = this.particleCount++;
         int sector = sectorFromAngle(heading);
         int partX = x + this.offsetX[sector][part];
         int partY = y + this.offsetY[sector][part];
         this.particles[index][0] = this.sparkFrames[car][part];
         // A random start age so particles spawned together are not on the same animation frame.
         this.particles[index][1] = 50 + (FixedMath.nextRandom() >> 5) % 250;
         this.particles[index][2] = partX;
         this.particles[index][3] = partY;
         this.particles[index][4] = (FixedMath.nextRandom() >> 5) % 200;
         // Y velocity is at least 300, so every particle drifts toward larger y on screen.
         this.particles[index][5] = 300 + Math.abs((FixedMath.nextRandom() >> 5) % 200);
      }

   }

   /**
    * raceState must be set before resetCamera, which reads raceState.aloft. Every flash is marked
    * idle, all debris and particles are dropped, and the camera is snapped without animation.
    */
   public final void attach(Ship race) {
      this.raceState = race;
      this.raceState.renderer = this;

      for(int index = 0; index != 8; ++index) {
         this.flashLife[index] = 240;
      }

      this.spriteCount = 0;
      this.particleCount = 0;
      this.elapsedTicks = 0;
      this.raceStarted = false;
      this.resetCamera(false);
      this.stop();
      // positionSprite exists only after load stage 5. A leaderId of 0 stops renderHazards from
      // restarting its animation on the first target.
      if(this.positionSprite != null) {
         this.leaderId = 0;
         this.positionSprite.setFrame(this.positionSprite.getFrameCount() - 1);
      }

   }

   /**
    * Needs stage 5 sprites and the stage 0 overlay. Comparing against the previous level means the
    * overlay restarts only when the level rises, not while it holds.
    */
   public final void updateHud(int delta) {
      this.distanceSprite.animate(delta);
      this.positionSprite.animate(delta);
      this.gaugeSprite.animate(delta);
      this.speedDigitSprite.animate(delta);
      if(this.boostTimer > 0) {
         this.overlaySprite.animate(delta);
         this.boostTimer -= delta;
      }

      int level;
      // A combo level increase shows the overlay for 2000 ms, starting from its first frame.
      if((level = this.raceState.comboLevel()) > this.previousComboLevel) {
         this.boostTimer = 2000;
         this.overlaySprite.setFrame(0);
      }

      this.previousComboLevel = level;
   }

   /**
    * Draws the HUD panel, the race progress bar, hazard and checkpoint indicators, the combo badge
    * and the score. Before raceStarted the panel shows the speed; after, a random noise frame.
    */
   public final void renderHud(Graphics graphics) {
      this.hudSprite.setFrame(this.raceStarted?1:0);
      this.hudSprite.draw(graphics, 0, 0);
      if(!this.raceStarted) {
         // Speed is the ship's magnitude scaled by 30 and shifted to an integer.
         int speed = this.raceState.magnitude * 30 >> 12;
         short[] data = this.hudSprite.getData();
         // Digit positions come from the HUD sprite's frame data: after one header short, each of
         // the 3 points takes 5 shorts, with x and y at the second and third.
         int cursor = this.hudSprite.getFrameOffset() + 1;

         for(int digit = 0; digit != 3; ++digit) {
            ++cursor;
            short digitX = data[cursor++];
            short digitY = data[cursor++];
            cursor += 2;
            // Digit 0 is hundreds, 1 tens and 2 units. A speed of 187 shows 1, 8, 7. A speed of
            // 310 shows 3 and then the speedDigitSprite for the last two digits, as 310 passes the
            // 305 and 290 thresholds.
            if(speed >= LAP_TIMES[digit]) {
               this.speedDigitSprite.draw(graphics, digitX, digitY);
            } else {
               int value = speed;

               for(int shift = 0; shift != 3 - digit - 1; ++shift) {
                  value /= 10;
               }

               this.hudDigitSprite.setFrame(value % 10);
               this.hudDigitSprite.draw(graphics, digitX, digitY);
            }
         }
      } else {
         this.numberSprite.setFrame(Math.abs(FixedMath.nextRandom()) % this.numberSprite.getFrameCount());
         this.numberSprite.draw(graphics, FixedMath.nextRandom() % this.hudSprite.getWidth(), FixedMath.nextRandom() % this.hudSprite.getHeight());
      }

      // The progress bar is tiled from the HUD panel's right edge to just left of the score area
      // with start, middle and end pieces of equal width.
      int slotWidth = this.posSlotMiddle.getWidth();
      int barStart = this.hudSprite.getWidth() + (slotWidth >> 1);
      int barEnd = Screen.getWidth() - this.timerSprite.getPivotX() - (this.timerSprite.getWidth() >> 2) - this.lapSprite.getWidth() * 5 - (slotWidth >> 1);
      int slotX = barStart;
      int slots = (barEnd - barStart) / slotWidth;
      this.posSlotStart.draw(graphics, slotX, 0);

      for(int slot = 0; slot != slots - 1; ++slot) {
         slotX += slotWidth;
         this.posSlotMiddle.draw(graphics, slotX, 0);
      }

      this.posSlotEnd.draw(graphics, barEnd - slotWidth, 0);
      int startX = Track.xs[8] >> 12;
      int trackLength = (Track.xs[this.raceState.finishIndex] >> 12) - startX;
      int progress = (this.raceState.xs[0] >> 12) - startX;
      // The marker sits at the fraction of the way from track point 8 to the finish line, capped
      // at the bar end: with a 100-pixel bar and progress 250 of 1000, it is 25 pixels in.
      this.posSlotSprite.draw(graphics, barStart + (barEnd - barStart) * Math.min(progress, trackLength) / trackLength, 0);
      this.renderHazards(graphics);
      this.renderCombo(graphics);
      Sprite digitSprite;
      Sprite frameSprite;
      // inRace swaps in the other digit and frame sprites; otherwise the timer frame shows the
      // crash count.
      if(this.inRace) {
         digitSprite = this.lapDigitsSprite;
         frameSprite = this.timerDigitSprite;
      } else {
         digitSprite = this.lapSprite;
         frameSprite = this.timerSprite;
         frameSprite.setFrame(RaceController.crashCount);
      }

      int score = this.raceState.score;
      frameSprite.draw(graphics, Screen.getWidth(), 0);
      int digitX = Screen.getWidth() - frameSprite.getPivotX() - (frameSprite.getWidth() >> 2);
      DCThrill.font.getHeight();

      // Digits are drawn right to left from the frame's left edge, so a score of 0 draws no
      // digits.
      for(; score != 0; score /= 10) {
         digitSprite.setFrame(score % 10);
         digitX -= digitSprite.getWidth();
         digitSprite.draw(graphics, digitX, 0);
      }

   }

   /**
    * Mode 0, or a crashed ship, draws nothing. Mode 1 uses the lap digit sprite with frame set
    * from the crash count; other modes draw the gauge sprite at the stored positions.
    */
   public final void renderSprites(Graphics graphics, int mode) {
      int baseX = this.cameraX >> 12;
      int baseY = this.cameraY >> 12;
      if(mode != 0 && !this.raceState.isCrashed()) {
         if(mode == 1) {
            this.gaugeSprite.setFrame(0);

            // boosterCount / 2 must not exceed 4, the size of sparkXs. Mode 1 takes a fresh
            // position snapshot; other non-zero modes draw at the last snapshot.
            for(int marker = 0; marker != this.raceState.boosterCount / 2; ++marker) {
               if(mode == 1) {
                  this.lapDigitSprite.setFrame(RaceController.crashCount);
                  this.sparkXs[marker] = this.raceState.xs[marker];
                  this.sparkYs[marker] = this.raceState.ys[marker];
               }

               this.lapDigitSprite.draw(graphics, baseX + (this.sparkXs[marker] - this.raceState.followX >> 12), baseY + (this.sparkYs[marker] - this.raceState.followY >> 12));
            }
         } else {
            for(int marker = 0; marker != this.raceState.boosterCount / 2; ++marker) {
               this.gaugeSprite.draw(graphics, baseX + (this.sparkXs[marker] - this.raceState.followX >> 12), baseY + (this.sparkYs[marker] - this.raceState.followY >> 12));
            }
         }
      }

   }

   /**
    * Prepares the car-select screen: the stat bars restart from zero and grow toward the current
    * car's values, and the car and label sprites switch to the current car's animation. Needs
    * stage 0 and 1 sprites.
    */
   public final void reset() {
      this.globalTime = 0;

      for(int item = 0; item != TRACK_ITEM_COUNT; ++item) {
         this.displayedPercents[item] = 0;
      }

      this.refreshTargets();
      this.lastTime = 0;
      this.leftPressed = false;
      this.rightPressed = false;
      this.carSprite.setAnimation(Game.startLevel, -1, false);
      this.labelFont.setAnimation(Game.startLevel, -1, false);
      this.statusText = new StringBuffer().append(Screen.getString(16)).append(" ").append(Game.levelLabels[Game.difficulty][Game.selection]).toString();
      Game.refresh();
   }

   /**
    * A car beyond Game.unlockedCars gets empty bars.
    */
   private void refreshTargets() {
      for(int item = 0; item != TRACK_ITEM_COUNT; ++item) {
         if(Game.startLevel <= Game.unlockedCars) {
            this.targetPercents[item] = Constants.carStats[Game.startLevel][item];
         } else {
            this.targetPercents[item] = 0;
         }
      }

   }

   /**
    * Draws the upcoming hazard warning, the nearest checkpoint marker and the target indicator
    * along the bottom of the screen, and sets warningLevel and warningShown for other code to
    * read.
    */
   private void renderHazards(Graphics graphics) {
      int screenWidth = Screen.getWidth();
      int nearest = Integer.MAX_VALUE;
      int playerIndex = RaceController.car.segments[0];
      int hazardCount = Track.hazards[0].length;
      int next = 0;

      // Counting hazards behind the player gives the index of the next one only while
      // Track.hazards[1] is in ascending order.
      for(int hazard = 0; hazard < hazardCount; ++hazard) {
         if(Track.hazards[1][hazard] < playerIndex) {
            ++next;
         }
      }

      if(next < hazardCount) {
         switch(Track.hazards[0][next]) {
         case 31:
            this.warningLevel = 2;
            break;
         case 32:
            this.warningLevel = 1;
            break;
         case 33:
            this.warningLevel = 0;
            break;
         default:
            this.warningLevel = -1;
         }

         this.warningShown = false;
         int distance;
         // The icon is drawn only for a known hazard ahead in x. Its offset from centre is
         // screenWidth times the distance divided by 1000, using a long product. A width of 240
         // and a distance of 409600 place it 24 pixels right of centre.
         if((distance = Track.xs[Track.hazards[1][next]] - this.raceState.xs[0]) > 0 && this.warningLevel != -1) {
            nearest = Track.hazards[1][next];
            int iconX = (Screen.getWidth() >> 1) + ((int)((long)screenWidth * distance / 1000L) >> 12);
            this.speedSprite.setFrame(this.warningLevel);
            this.speedSprite.draw(graphics, iconX, Screen.getHeight() - this.speedSprite.getHeight());
            // warningShown is set only when the icon lies fully inside the right screen edge.
            if(iconX < Screen.getWidth() - this.speedSprite.getWidth()) {
               this.warningShown = true;
            }
         }
      } else {
         this.warningLevel = -1;
      }

      int closest = Integer.MAX_VALUE;

      // Picks the closest checkpoint ahead in x, and lowers nearest to it when it comes before the
      // hazard.
      for(int index = 0; index < RaceController.recentCheckpoints.length; ++index) {
         int checkpoint;
         int distance;
         if((checkpoint = RaceController.recentCheckpoints[index]) > playerIndex && (distance = Track.xs[checkpoint] - this.raceState.xs[0]) > 0 && distance < closest) {
            closest = distance;
            nearest = Math.min(checkpoint, nearest);
         }
      }

      // The checkpoint marker appears only within 4096000 units (1000 pixels) ahead.
      if(closest < 4096000) {
         this.distanceSprite.draw(graphics, (Screen.getWidth() >> 1) + (screenWidth * closest / 1000 >> 12), Screen.getHeight() - this.speedSprite.getHeight());
      }

      // Restart the indicator animation whenever the nearest target changes.
      if(this.leaderId != nearest && this.leaderId != 0) {
         this.positionSprite.setFrame(0);
      }

      this.leaderId = nearest;
      this.positionSprite.draw(graphics, Screen.getWidth() >> 1, Screen.getHeight() - this.speedSprite.getHeight());
   }

   /**
    * Shows the combo badge, a rising combo label and the overlay for as long as boostTimer runs,
    * from combo level 2 on. The badge comes from comboKind: rankSprite for 1, rankDigitSprite
    * otherwise.
    */
   private void renderCombo(Graphics graphics) {
      int level = this.raceState.comboLevel();
      if(this.boostTimer > 0 && level > 1) {
         Sprite badge = this.raceState.comboKind == 1?this.rankSprite:this.rankDigitSprite;
         badge.draw(graphics, badge.getWidth(), Screen.getHeight() - badge.getHeight());
         int baseX = this.cameraX >> 12;
         int baseY = this.cameraY >> 12;
         int labelHeight = this.comboLabel.getHeight();
         int halfHeight = Screen.getHeight() >> 1;
         // The combo label rises from the car to half the screen height over 2000 ms. At 1000 ms
         // left, the rise is a quarter of the height.
         int rise = halfHeight - halfHeight * this.boostTimer / 2000;
         int labelX = baseX + (this.raceState.xs[0] - this.raceState.followX >> 12);
         int labelY = baseY + (this.raceState.ys[0] - this.raceState.followY >> 12) - labelHeight;
         // Combo level 2 uses frame 0.
         this.comboLabel.setFrame(level - 2);
         this.comboLabel.draw(graphics, labelX, labelY - rise);
         this.overlaySprite.draw(graphics, badge.getWidth(), Screen.getHeight() - badge.getHeight());
         // The overlay is drawn at the badge and at the label's starting point, not at its risen
         // position.
         this.overlaySprite.draw(graphics, labelX, labelY);
      }

   }

   /**
    * Loads sprites for one stage; skip suppresses stages 4 and 5 only. Null checks mean most
    * sprites load once however often a stage is called, but stage 1 builds a new car sprite on
    * every call. Stages 2 and 3 load nothing.
    */
   public final void loadResources(int stage, boolean skip) {
      switch(stage) {
      case 2:
         break;
      case 4:
         if(!skip) {
            if(this.bannerSprite == null) {
               this.bannerSprite = new Sprite(Resources.load(65613, false), true);
               this.prevArrow = new Sprite(Resources.load(65619, false), true);
               this.nextArrow = new Sprite(Resources.load(65615, false), true);
               this.selectedArrow = new Sprite(Resources.load(65589, false), true);
               this.selectedArrowB = new Sprite(Resources.load(65622, false), true);
               int[] itemIds = new int[]{65595, 65620};

               for(int item = 0; item != TRACK_ITEM_COUNT; ++item) {
                  this.itemSprites[item] = new Sprite(Resources.load(itemIds[item], false), false);
               }

               // The stat bar rectangle (x, y, width, height) is read from the first item sprite's
               // frame data, 2 shorts after its frame offset, and is shared by every bar.
               short[] data = this.itemSprites[0].getData();
               int cursor = this.itemSprites[0].getFrameOffset() + 2;
               this.itemX = data[cursor++];
               this.itemY = data[cursor++];
               this.itemWidth = data[cursor++];
               this.itemHeight = data[cursor];
            }

            if(this.tickSprite == null) {
               this.tickSprite = new Sprite(Resources.load(65586, false), false);
               this.rulerEndSprite = new Sprite(Resources.load(65596, false), false);
               this.horizontalGrid = new Sprite(Resources.load(65611, false), false);
               this.verticalGrid = new Sprite(Resources.load(65599, false), false);
               this.trackMarker = new Sprite(Resources.load(65612, false), true);
            }
         }
         break;
      case 5:
         if(!skip) {
            if(this.timerSprite == null) {
               this.timerSprite = new Sprite(Resources.load(65585, false), false);
               this.timerDigitSprite = new Sprite(Resources.load(65582, false), false);
            }

            if(this.rankSprite == null) {
               this.rankSprite = new Sprite(Resources.load(65606, false), false);
               this.rankDigitSprite = new Sprite(Resources.load(65605, false), false);
               this.speedSprite = new Sprite(Resources.load(65593, false), false);
               this.lapDigitSprite = new Sprite(Resources.load(65617, false), false);
               this.gaugeSprite = new Sprite(Resources.load(65625, false), false);
               this.lapSprite = new Sprite(Resources.load(65600, false), false);
               this.lapDigitsSprite = new Sprite(Resources.load(65583, false), false);
               this.distanceSprite = new Sprite(Resources.load(65603, false), true);
               this.positionSprite = new Sprite(Resources.load(65614, false), false);
               // Starting on the last frame keeps the target indicator showing its end state until
               // renderHazards restarts it.
               this.positionSprite.setFrame(this.positionSprite.getFrameCount() - 1);
               this.hudSprite = new Sprite(Resources.load(65602, false), false);
               this.hudDigitSprite = new Sprite(Resources.load(65616, false), false);
               this.speedDigitSprite = new Sprite(Resources.load(65584, false), true);
               this.posSlotSprite = new Sprite(Resources.load(65607, false), false);
               this.posSlotStart = new Sprite(Resources.load(65608, false), false);
               this.posSlotMiddle = new Sprite(Resources.load(65609, false), false);
               this.posSlotEnd = new Sprite(Resources.load(65610, false), false);
            }

            if(this.rankSprite == null && this.rankDigitSprite == null) {
               this.rankSprite = new Sprite(Resources.load(65606, false), false);
               this.rankDigitSprite = new Sprite(Resources.load(65605, false), false);
            }
         }
         break;
      case 0:
         if(this.labelFont == null) {
            int[] labelIds = new int[]{65624, 65618, 65588};
            this.labelFont = new Sprite(Resources.loadSet(labelIds, false), false);
            this.comboLabel = new Sprite(Resources.load(65594, false), false);
            this.overlaySprite = new Sprite(Resources.load(65597, false), false);
            this.overlaySprite.setAnimation(0, 1, true);
         }

         if(this.particles == null) {
            // 16 particle rows of 6 ints, in the layout described at the field.
            this.particles = new int[16][];

            for(int index = 0; index != 16; ++index) {
               this.particles[index] = new int[6];
            }

            this.sparkFrames = new int[4][];

            for(int car = 0; car != 4; ++car) {
               this.sparkFrames[car] = new int[2];

               for(int flame = 0; flame != 2; ++flame) {
                  // The absolute value keeps each flame index at 0 or 1.
                  this.sparkFrames[car][flame] = Math.abs((FixedMath.nextRandom() >> 5) % 2);
               }
            }
         }

         if(this.numberSprite == null) {
            this.numberSprite = new Sprite(Resources.load(65623, false), true);
         }
         break;
      case 1:
         int[][] carIds = new int[][]{{65587, 65591, 65598}, {-1, -1, -1}, {-1, -1, -1}};
         // Only the first row of ids is loaded.
         this.carSprite = new Sprite(Resources.loadSet(carIds[0], false), true);
         if(this.offsetX == null) {
            this.offsetX = new int[32][];
            this.offsetY = new int[32][];

            // Read the two exhaust anchor points of each rotation frame.
            for(int sector = 0; sector != 32; ++sector) {
               this.offsetX[sector] = new int[2];
               this.offsetY[sector] = new int[2];
               this.carSprite.setFrame(sector);
               short[] data = this.carSprite.getData();
               // Each anchor record is a slot, an x, a y and 2 skipped shorts. The slot chooses
               // the column, so the record order does not matter, but each slot must be 0 or 1.
               int cursor = this.carSprite.getFrameOffset() + 1;

               for(int point = 0; point != 2; ++point) {
                  short slot = data[cursor++];
                  short pointX = data[cursor++];
                  short pointY = data[cursor++];
                  cursor += 2;
                  this.offsetX[sector][slot] = pointX;
                  this.offsetY[sector][slot] = pointY;
               }
            }

            int[] particleIds = new int[]{65592, 65601, -1};
            this.particleSprite = new Sprite(Resources.loadSet(particleIds, false), false);
         }

         if(this.footerSprite == null) {
            this.footerSprite = new Sprite(Resources.load(65621, false), false);
         }

         if(this.lockedSprite == null) {
            this.lockedSprite = new Sprite(Resources.load(65604, false), false);
         }
      case 3:
      }

   }

   /**
    * Hides the hazard warning until renderHazards sets a level again.
    */
   public final void clearWarning() {
      this.warningLevel = -1;
   }

   /**
    * Needs the stage 4 sprites.
    */
   public final void advanceTime(int delta) {
      this.globalTime += delta;
      this.bannerSprite.animate(delta);
      this.prevArrow.animate(delta);
      this.nextArrow.animate(delta);
      this.trackMarker.animate(delta);
   }

   /**
    * Draws the car-select screen: a gradient panel with the selected car on a turntable, the stat
    * bars, a ruler strip with a scrolling minimap, the world or level title, the status line and
    * the medal footer. The area below bottom is filled last, after the minimap's clip is undone.
    */
   public final void renderTrack(Graphics graphics, int top) {
      int bottom = Screen.getHeight() - Screen.bannerHeight();
      int panelTop = top;
      int panelBottom = Math.max(bottom >> 1, panelTop + (this.itemSprites[0].getHeight() << 1));
      Painter.fillGradient(graphics, 0, panelTop, Screen.getWidth(), panelBottom, 8057849, 2642088, 2);
      int carX = Screen.getWidth() >> 2;
      int carY = top + (panelBottom - top >> 1);
      this.bannerSprite.draw(graphics, carX, carY);
      if(!Game.selectionLocked) {
         Sprite arrow = this.leftPressed?this.selectedArrow:this.prevArrow;
         arrow.draw(graphics, carX, carY);
         arrow = this.rightPressed?this.selectedArrowB:this.nextArrow;
         arrow.draw(graphics, carX, carY);
      }

      int cycle = Track.pointCount * 30;
      // Steps through track points at 30 units of globalTime per point and wraps, e.g. 200 points
      // give a cycle of 6000, and a time of 3000 picks point 100.
      int point = this.globalTime % cycle * Track.pointCount / cycle % Track.pointCount;
      int sector = sectorFromAngle(Track.headings[point]);
      // The car turns to match that point's heading and circles 7 pixels around the panel
      // position, e.g. sector 8 gives 90 degrees.
      int degrees = sector * 360 / 32;
      int bobX = carX + (FixedMath.cos(-degrees) * 7 >> 12);
      int bobY = carY + (FixedMath.sin(-degrees) * 7 >> 12);

      for(int flame = 0; flame != 2; ++flame) {
         this.particleSprite.setAnimation(flame, -1, false);
         this.particleSprite.setFrame(sector);
         this.particleSprite.draw(graphics, bobX + this.offsetX[sector][flame], bobY + this.offsetY[sector][flame]);
      }

      this.carSprite.setFrame(sector);
      this.carSprite.draw(graphics, bobX, bobY);
      // The lock overlay covers cars beyond the unlocked count.
      if(Game.startLevel > Game.unlockedCars) {
         this.lockedSprite.draw(graphics, Screen.getWidth() >> 2, top + (panelBottom - top >> 1));
      }

      this.smoothTargets();
      int rowHeight = this.itemSprites[0].getHeight();
      int rowX = Screen.getWidth() >> 1;
      // Bars are stacked and centred vertically in the panel, one item sprite height apart.
      int rowY = top + (panelBottom - top >> 1) - (rowHeight * TRACK_ITEM_COUNT >> 1);

      for(int item = 0; item != TRACK_ITEM_COUNT; ++item) {
         graphics.setColor(3355494);
         graphics.fillRect(rowX + this.itemX, rowY + this.itemY, this.itemWidth, this.itemHeight);
         // Bar colour fades between two colours by its percent, and its width is that percent of
         // the bar rectangle.
         graphics.setColor(FixedMath.lerpColor(16711680, '\uff00', this.displayedPercents[item], 100));
         graphics.fillRect(rowX + this.itemX, rowY + this.itemY, this.itemWidth * this.displayedPercents[item] / 100, this.itemHeight);
         this.itemSprites[item].draw(graphics, rowX, rowY);
         rowY += rowHeight;
      }

      graphics.setColor(3355494);
      graphics.fillRect(0, panelBottom, Screen.getWidth(), bottom);
      int margin = this.footerSprite.getHeight() >> 1;

      for(int tickX = 0; tickX < Screen.getWidth(); tickX += this.tickSprite.getWidth()) {
         this.tickSprite.draw(graphics, tickX, panelBottom);
         this.rulerEndSprite.draw(graphics, tickX, bottom - this.rulerEndSprite.getHeight());
      }

      this.renderTrackView(graphics, panelBottom + margin, bottom);
      // The level title is used only when the first level of its world (selection / 11 * 11) is
      // unlocked; otherwise the world name is shown.
      this.trackTitle = Game.unlocked[Game.difficulty][Game.selection / 11 * 11]?Game.tierName(Game.difficulty, Game.selection):Game.worldName(Game.difficulty);
      DCThrill.font.drawString(graphics, this.trackTitle, margin, panelBottom + margin, 20);
      DCThrill.font.drawString(graphics, this.statusText, margin, bottom - margin - (DCThrill.font.getHeight() >> 1) - (this.footerSprite.getHeight() >> 1), 20);
      this.footerSprite.setFrame(Game.medalFrame(Game.difficulty, Game.selection));
      this.footerSprite.draw(graphics, Screen.getWidth() - this.footerSprite.getWidth() - margin, bottom - this.footerSprite.getHeight() - margin);
      graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
      graphics.setColor(2642088);
      graphics.fillRect(0, bottom, Screen.getWidth(), Screen.getHeight());
   }

   /**
    * Within 300 units of lastTime, each call moves a bar by the elapsed fraction of its remaining
    * distance, so the closing speeds up toward the end; from 300 on, bars snap to the target. At
    * 150 units a bar going from 0 to 80 gains 40.
    */
   private void smoothTargets() {
      for(int item = 0; item != TRACK_ITEM_COUNT; ++item) {
         if(this.globalTime - this.lastTime < 300) {
            this.displayedPercents[item] += (this.targetPercents[item] - this.displayedPercents[item]) * (this.globalTime - this.lastTime) / 300;
         } else {
            this.displayedPercents[item] = this.targetPercents[item];
         }
      }

   }

   /**
    * Action 0 with '4' or '6' steps the car selection down or up with wrap-around and lights the
    * arrow; action 1 clears the arrow.
    */
   public final void onKey(int action, int key) {
      if(action == 0) {
         if(key == '4') {
            if(Game.startLevel == 0) {
               Game.startLevel = Game.carCount - 1;
            } else {
               --Game.startLevel;
            }

            this.leftPressed = true;
         } else if(key == '6') {
            if(Game.startLevel == Game.carCount - 1) {
               Game.startLevel = 0;
            } else {
               ++Game.startLevel;
            }

            this.rightPressed = true;
         }

         // smoothTargets runs before new targets are set, so the blend toward the new car starts
         // from the bars as currently shown, and lastTime restarts the 300-unit window.
         this.smoothTargets();
         this.refreshTargets();
         this.lastTime = this.globalTime;
         // The rotation frame is kept across the animation change so the turntable car does not
         // jump.
         int frame = this.carSprite.getFrame();
         this.carSprite.setAnimation(Game.startLevel, -1, false);
         this.carSprite.setFrame(frame);
         this.labelFont.setAnimation(Game.startLevel, -1, false);
      } else if(action == 1) {
         if(key == '4') {
            this.leftPressed = false;
         } else if(key == '6') {
            this.rightPressed = false;
         }
      }

   }

   // Draws the scrolling minimap of the track between the given rows.
   private void renderTrackView(Graphics graphics, int top, int bottom) {
      graphics.setClip(0, top, Screen.getWidth(), bottom - top);
      // The track line is drawn relative to a baseline three quarters of the way down the area.
      int baseline = bottom - (bottom - top >> 2);
      int cycle = Track.pointCount * 30;
      int current = this.globalTime % cycle * Track.pointCount / cycle % Track.pointCount;
      int first = current - 30;
      int last = current + 30;
      if(last >= Track.pointCount) {
         last = Track.pointCount - 1;
      }

      if(first < 0) {
         first = 0;
      }

      // The view centre is the average x over up to 160 points around the window start and the
      // average y over the 30 points after it, with coordinates scaled to pixels divided by 14.
      int xFrom = first - 80;
      int xTo = first + 80;
      int yFrom = first;
      int yTo = first + 30;
      int xPadding = 0;
      if(xFrom < 0) {
         xPadding = xFrom;
         xFrom = 0;
      }

      if(yFrom < 0) {
         yFrom = 0;
      }

      if(xTo > Track.pointCount - 1) {
         xTo = Track.pointCount - 1;
      }

      if(yTo > Track.pointCount - 1) {
         yTo = Track.pointCount - 1;
      }

      int xSpan = xTo - xFrom;
      int ySpan = yTo - yFrom;
      int xSum = xPadding * 80;
      int ySum = 0;

      for(; xFrom < xTo; ++xFrom) {
         xSum += (Track.xs[xFrom] >> 12) / 14;
      }

      for(int index = yFrom; index < yTo; ++index) {
         ySum += (Track.ys[index] >> 12) / 14;
      }

      int centerX = xSum / xSpan;
      int centerY = ySum / ySpan;
      int width = Screen.getWidth();
      int height = Screen.getHeight();
      // Scrolling puts the centre a quarter of the width from the left, and the grid sprites
      // scroll by the same amounts modulo their size.
      int scrollX = centerX - width / 4;
      int scrollY = centerY + height / 8;
      int columnHeight = this.verticalGrid.getHeight();
      int columns = height / columnHeight + 1;
      int rowWidth = this.horizontalGrid.getWidth();
      int rows = width / rowWidth + 2;
      int axisX = width / 9;
      int axisY = height * 6 / 7;

      for(int column = 0; column < columns; ++column) {
         this.verticalGrid.draw(graphics, axisX, column * columnHeight - scrollY % columnHeight);
      }

      for(int row = 0; row < rows; ++row) {
         this.horizontalGrid.draw(graphics, row * rowWidth - scrollX % rowWidth, axisY);
      }

      int offsetY = baseline - scrollY;
      graphics.setColor(10079487);
      int endX = (Track.xs[Track.pointCount - 1] >> 12) / 14 - scrollX;
      int startX;
      // Start and end markers are drawn only right of the vertical axis line and on screen.
      if((startX = (Track.xs[0] >> 12) / 14 - scrollX) > axisX) {
         graphics.fillRect(startX - 1, (Track.ys[0] >> 12) / 14 + offsetY - 4, 2, 8);
      }

      if(endX < width) {
         graphics.fillRect(endX, (Track.ys[Track.pointCount - 1] >> 12) / 14 + offsetY - 4, 2, 8);
      }

      // The drawn window is widened by 10 points each side of the one used for centring.
      first -= 10;
      last += 10;
      if(first < 0) {
         first = 0;
      }

      if(last > Track.pointCount - 1) {
         last = Track.pointCount - 1;
      }

      graphics.setColor(10079487);
      int markerX = 0;
      int markerY = 0;

      // Each non-gap point draws a 2-pixel segment to the next point when that point lies right of
      // the axis. The marker stays at 0, 0 when the current point is a gap.
      for(; first < last; ++first) {
         if(!Track.isGap(first)) {
            int fromX = (Track.xs[first] >> 12) / 14 - scrollX;
            int fromY = (Track.ys[first] >> 12) / 14;
            int toX;
            if((toX = (Track.xs[first + 1] >> 12) / 14) - scrollX > axisX) {
               int toY = (Track.ys[first + 1] >> 12) / 14 + offsetY;
               graphics.drawLine(fromX, fromY + offsetY, toX - scrollX, toY);
               graphics.drawLine(fromX, fromY + offsetY + 1, toX - scrollX, toY + 1);
            }

            if(first == current) {
               markerX = fromX;
               markerY = fromY + offsetY - 4;
            }
         }
      }

      this.trackMarker.draw(graphics, markerX, markerY);
   }
}
