/*
 * Runs one race on a shared static ship and track view. handleCommand prepares the race: it sets
 * up cars and boosters, creates the scene, advances the track and loads resources. startRace,
 * restartRace and resetRace then build a new Ship and attach it to that scene. Each frame,
 * updateRace turns the elapsed milliseconds into fixed 20 ms physics steps and reports the race
 * status, and paint draws the result. Steering is stored as 2-bit codes in inputBits, written
 * during recording and autoplay and read back in countdown and replay. Command 1 must run before
 * any start, reset, resource load or paint, because these all use scene.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceController {
    /**
     * Created by command 1 and kept across later commands. Until then, every method that touches
     * scene fails.
     */
    public static TrackView scene;
    /**
     * Replaced by each start, restart or reset. Most of updateRace, paint and the query methods
     * assume it exists.
     */
    public static Ship car;
    /**
     * Holds one of the MODE_ constants. updateRace moves it from MODE_INIT to recording to
     * autoplay, and startRace chooses countdown or replay.
     */
    public static int mode = 0;
    /**
     * Milliseconds since the last mode change. updateRace adds each frame's dt, and the autoplay
     * timeout reads it.
     */
    private static int modeTime = 0;

    /**
     * Each byte holds four 2-bit steering codes, so 2250 bytes cover 9000 steps. At 20 ms per step
     * that is 180000 ms of input.
     */
    private static byte[] inputBits = new byte[2250];
    /**
     * Slot index shared by writeBits and the reader in updateRace. It is reset to 0 whenever a
     * race starts or recording is reset.
     */
    private static int bitPos;

    // 当前帧的转向输入
    private static boolean steerLeft;
    private static boolean steerRight;

    public static Sprite sound;
    /**
     * Set by command 0 and passed to every new Ship. Set them before starting a race, or the ship
     * gets whatever the previous command 0 left.
     */
    private static int trainCars;
    private static int boosterCount;

    /**
     * Newest checkpoint first. Command 0 fills it with -1 to mark empty entries, and each finished
     * race in game type 1 pushes one segment index to the front.
     */
    public static int[] recentCheckpoints = new int[3];
    /**
     * Written only inside updateRace's end check. It becomes isCrashed() at the frame where
     * isDone() first holds.
     */
    public static boolean raceOver = false;

    // 记录指标 / 信息统计
    public static int raceTime;
    public static int distance;
    /**
     * Counts 20 ms for each counted step taken while aloft, in the same steps where raceTime
     * grows.
     */
    private static int airTime;
    public static int bonus;
    public static int lapCount;
    public static int bestLap;
    public static int startBonus;
    public static int peakImpact;
    public static int topSpeed;
    public static int peakDrift;
    public static byte[][] ghostData = new byte[3][33];

    private static int canvasW;
    private static int canvasH;
    /**
     * Set only during recording, to 0, 1 or 2, from how far the score has risen since the current
     * scoring phase began.
     */
    public static int crashCount;

    /**
     * Mode values. MODE_INIT runs no physics steps, and the other four all step the ship but
     * differ in where steering comes from.
     */
    public static final int MODE_INIT = 0;
    private static final int MODE_RECORDING = 1;
    private static final int MODE_COUNTDOWN = 2;
    private static final int MODE_AUTOPLAY = 3;
    private static final int MODE_REPLAY = 4;

    /**
     * Scoring phase during recording. 0 waits for a score gain, 1 lasts while the gain continues,
     * and 2 is a 500 ms cool-down back to 0.
     */
    private static int phase = 0;
    private static int phaseTime = 0;
    private static int phaseStartSpeed = 0;
    /**
     * Grows every recording frame by the score rise plus 100, scaled by dt and shifted right by 8.
     */
    private static int speedAccum = 0;

    public static void initAudio() {
        // Loads resource 65585 into the sprite used for sound. It does not depend on scene or car.
        sound = new Sprite(Resources.load(65585, true), false);
    }

    /**
     * This returns the score only while isCrashed() is false, and 0 otherwise.
     */
    public static final int getScore() {
        int flag = 0;
        if (!car.isCrashed()) {
            flag = car.score;
        }
        return flag;
    }

    // 以 2 bit 为单位写入输入序列；每字节可容纳 4 帧输入
    private static final void writeBits(byte bits) {
        int idx = bitPos >> 2;      // bitPos / 4 => 每 byte 4 个槽位
        int shift = bitPos & 3;     // bitPos % 4 => 选择 byte 内的 2-bit 槽位

        // Once all 9000 slots are used, further writes are dropped and bitPos stops advancing.
        if (idx < inputBits.length) {
            // Bits are ORed in, so the slot must already be zero, which clearInputBits guarantees
            // after a reset. Example: bitPos 6 gives idx 1 and shift 2, so code 2 becomes 0x20 in
            // byte 1.
            inputBits[idx] |= (byte)(bits << (shift << 1));
            bitPos++;
        }
    }

    // 按命令编号分发初始化 / 加载操作
    public static final void handleCommand(int arg, int command, int cars, int boosters, boolean flag) {
        // Every command, whatever its number, first clears the scene warning level to -1 if a
        // scene exists.
        if (scene != null) {
            scene.warningLevel = -1;
        }

        switch (command) {
            case 0:
                trainCars = cars;
                boosterCount = boosters;
                // Marks every recent checkpoint slot as empty, so no earlier race's checkpoints
                // survive into a new session.
                for (int i = 0; i < recentCheckpoints.length; i++) {
                    recentCheckpoints[i] = -1;
                }
                break;

            case 1:
                if (scene == null) {
                    scene = new TrackView();
                }
                break;

            case 2:
                // Advances the track by arg. This happens independently of the scene and car.
                Track.advance(arg);
                break;

            case 3:
                break;

            case 4:
                break;

            case 5:
                // Rewinds recording to its start without building a new ship. The input buffer is
                // cleared, so the next recording writes onto zeros.
                mode = MODE_INIT;
                modeTime = 0;
                bitPos = 0;
                clearInputBits();
                resetPhase();
                break;

            default: {
                // 6 起的命令对应 scene 的资源槽位
                int slot = command - 6;
                // Commands 6 to 11 map to resource slots 0 to 5, and command 12 and above do
                // nothing. Scene must already exist here.
                if (slot < 6) {
                    scene.loadResources(slot, flag);
                }
                break;
            }
        }
    }

    public static final void refreshView() {
        scene.clearWarning();
    }

    private static final void clearInputBits() {
        for (int i = 0; i < inputBits.length; i++) {
            inputBits[i] = 0;
        }
    }

    // 构造“示范回放”输入（全部 0xAA）并立即进入回放模式
    public static final void resetRecording() {
        // 0xAA sets every 2-bit slot to code 2, which the reader decodes as right only, so the
        // demo holds the throttle on every step.
        for (int i = 0; i < inputBits.length; i++) {
            inputBits[i] = (byte)0xaa;
        }
        startRace(true);
    }

    // 启动一局车辆仿真实例；replay=true 时进入示范回放模式
    public static final void startRace(boolean replay) {
        bitPos = 0;
        mode = replay ? MODE_REPLAY : MODE_COUNTDOWN;
        modeTime = 0;
        // The demo always starts at level 0, and a normal race uses Game.startLevel. Both start at
        // the first track point.
        car = new Ship(trainCars, boosterCount, Track.ys[0], replay ? 0 : Game.startLevel);
        scene.attach(car);
    }

    public static final void restartRace() {
        // 与 startRace(false) 的区别：不重置 mode/modeTime/bitPos。
        car = new Ship(trainCars, boosterCount, Track.ys[0], Game.startLevel);
        scene.attach(car);
    }

    public static final void resetRace() {
        bitPos = 0;
        // Clears the buffer so that the next recording's OR writes start from zero.
        clearInputBits();
        mode = MODE_INIT;
        modeTime = 0;
        car = new Ship(trainCars, boosterCount, Track.ys[0], Game.startLevel);
        scene.attach(car);
        // Also drops any unfinished scoring phase, so crashCount logic starts fresh.
        resetPhase();
    }

    // 每帧比赛循环：
    // - mode 决定输入写入、读取与状态切换
    // - 以 20ms 固定步长推进车辆模拟
    // - 之后更新 scene
    public static final int updateRace(int dt) {
        // 返回值语义：
        // 0=继续；1=本局结束；2=车辆完成且 raceOver 成立。
        modeTime += dt;

        // MODE_INIT skips physics entirely, but the camera, scene and HUD below still update each
        // frame.
        if (mode == MODE_AUTOPLAY || mode == MODE_RECORDING || mode == MODE_COUNTDOWN || mode == MODE_REPLAY) {
            Ship ship = car;
            // cursor collects frame time and stepIndex marks simulated time, and the loop runs one
            // 20 ms step while cursor is ahead. Example: cursor 45 and stepIndex 0 run steps at 0,
            // 20 and 40, leaving stepIndex 60 for the next frame.
            ship.cursor += dt;
            // These values are snapshotted before the first step and again after each step. The
            // distance sum measures each step from the last snapshot.
            ship.carsBefore = ship.capacity;
            ship.measuredX = ship.xs[0];
            ship.measuredY = ship.ys[0];

            while (ship.cursor > ship.stepIndex) {
                // Recording stores left as bit 0 and right as bit 1, so pressing both stores code
                // 3 and pressing neither stores 0.
                if (mode == MODE_RECORDING) {
                    boolean left = Game.leftPressed;
                    boolean right = Game.rightPressed;
                    byte bits = 0;
                    if (left) {
                        bits = 1;
                    }
                    if (right) {
                        bits = (byte)(bits | 2);
                    }
                    writeBits(bits);
                    steerLeft = left;
                    steerRight = right;
                } else if (mode != MODE_COUNTDOWN && mode != MODE_REPLAY) {
                    // Autoplay records code 1 each step and steers left, which is the brake, until
                    // it ends.
                    if (mode == MODE_AUTOPLAY) {
                        writeBits((byte)1);
                        steerLeft = true;
                        steerRight = false;
                    } else {
                        steerLeft = false;
                        steerRight = false;
                    }
                } else {
                    // 从输入序列读取一帧；超出序列时默认值为 1
                    byte bits = 1;
                    int pos = bitPos;
                    byte[] data = inputBits;
                    int idx = pos >> 2;
                    int shift = pos & 3;
                    // Past the end of the buffer, bitPos stays put and the code stays 1, so the
                    // ship brakes for the rest of the run.
                    if (idx < data.length) {
                        bitPos++;
                        bits = (byte)(data[idx] >> (shift << 1) & 3);
                    }

                    steerLeft = (bits & 1) != 0;
                    steerRight = (bits & 2) != 0;
                }

                // Right presses the throttle and left the brake.
                ship.throttlePressed = steerRight;
                ship.brakePressed = steerLeft;
                // Counts steps in the current state. Every state change sets it back to 0, so
                // stateTicks * 20 gives milliseconds in that state.
                ship.stateTicks++;
                ship.previousScore = ship.score;
                // In state 1, every car falls freely. Each step adds 448 of gravity, applies drag,
                // moves all cars by the same delta and turns each heading one degree, wrapped at
                // 360.
                if (ship.state == 1) {
                    ship.deltaY += 448;
                    ship.deltaX -= ship.drag * ship.deltaX >> 10;
                    ship.deltaY -= ship.drag * ship.deltaY >> 10;
                    ship.updateMagnitude();

                    for (int k = 0; k < ship.capacity; k++) {
                        ship.xs[k] += ship.deltaX;
                        ship.ys[k] += ship.deltaY;
                        ship.headings[k]++;

                        while (ship.headings[k] > 360) {
                            ship.headings[k] -= 360;
                        }
                    }
                } else if (ship.state == 2) {
                    // state 2 时不做物理更新
                } else {
                    // 轨道跟踪：推进到当前所在的赛道段
                    while (true) {
                        // This moves to the next segment while the car is past its start point. It
                        // reads Track.xs[next + 1], so the track must extend beyond the car. State 3
                        // is entered six points before finishIndex.
                        int next = ship.segments[0] + 1;
                        int dx = Track.xs[next] - ship.xs[0] >> 2;
                        int dy = Track.ys[next] - ship.ys[0] >> 2;
                        int ahead;
                        // With normal (segY, -segX)/len, the direction along the segment is
                        // (-normalY, normalX), so ahead is the next point's distance along the
                        // track. A negative value means that point is behind the car. When aloft
                        // on a segment with normalY below zero, raw dx is used instead.
                        if (ship.aloft && ship.normalY < 0) {
                            ahead = dx;
                        } else {
                            ahead = -(dx * ship.normalY >> 12) + (dy * ship.normalX >> 12);
                        }

                        // Stops once the next point is level with the car or ahead of it.
                        // Otherwise the segment index advances and the normal is recomputed for
                        // the new segment.
                        if ((ahead < 0 ? 1 : 0) == 0) {
                            break;
                        }

                        ship.segments[0]++;
                        int cur = ship.segments[0];
                        int segX = Track.xs[cur + 1] - Track.xs[cur];
                        int segY = Track.ys[cur + 1] - Track.ys[cur];
                        int len = FixedMath.hypot(segX, segY);
                        // normalX and normalY hold the segment's unit normal. Every use
                        // multiplies by one of them and shifts right by 12, so they act as 12-bit
                        // fixed-point factors.
                        ship.normalX = FixedMath.divide(segY, len);
                        ship.normalY = FixedMath.divide(-segX, len);
                    }

                    ship.deltaY += 448;
                    int seg = ship.segments[0];
                    int relX = ship.xs[0] - Track.xs[seg] >> 4;
                    int relY = ship.ys[0] - Track.ys[seg] >> 4;
                    // Signed distance of the lead car from the segment start along the normal. A
                    // value of zero or below counts as touching the track.
                    int height = (relX * ship.normalX >> 12) + (relY * ship.normalY >> 12);
                    ship.onTrack = height <= 0;
                    if (!ship.onTrack) {
                        ship.airSteps++;
                        // airSteps counts airborne steps, and 20 converts them to ms. More than
                        // 300 ms in the air on this orientation sends the ship into state 1.
                        if (ship.normalX <= 0 && ship.normalY >= 0 && ship.airSteps * 20 > 300) {
                            ship.state = 1;
                            ship.stateTicks = 0;

                            for (int k = 0; k < ship.capacity; k++) {
                                ship.render(k, false);
                                ship.boosters[k] = 0;
                            }
                        }
                    } else {
                        // After more than 500 ms airborne, the next contact runs the landing check
                        // below.
                        if (ship.airSteps * 20 > 500) {
                            ship.landingPending = true;
                        }

                        // A gap segment drops the ship into free fall even though it touched.
                        // Setting onTrack false makes the contact code later in this step skip.
                        if (Track.isGap(seg)) {
                            ship.state = 1;
                            ship.stateTicks = 0;

                            for (int k = 0; k < ship.capacity; k++) {
                                ship.render(k, false);
                                ship.boosters[k] = 0;
                            }

                            ship.onTrack = false;
                        }

                        // Reset only after the landing threshold above has read it, so the check
                        // still sees the full airborne time.
                        ship.airSteps = 0;
                    }

                    ship.braking = false;
                    // Being aloft, more than 1200 above the surface, disables thrust and braking.
                    // The heading then follows the velocity instead of the track.
                    ship.aloft = height > 1200;
                    if (!ship.aloft) {
                        int thrust = 0;
                        if (ship.throttlePressed) {
                            // Segments with normalX below -1500, about -0.37 in 12-bit units, use
                            // climbThrust in place of thrust.
                            if (ship.normalX < -1500) {
                                thrust = ship.climbThrust;
                            } else {
                                thrust = ship.thrust;
                            }
                        } else if (ship.brakePressed && ship.normalY < 0) {
                            thrust = -ship.brake;
                            ship.braking = true;
                        }

                        // This branch runs when the velocity points into the surface on a segment
                        // with normalY below zero.
                        if (-ship.normalY * ship.deltaX + ship.normalX * ship.deltaY <= 0 && ship.normalY < 0) {
                            if (Track.isGap(seg)) {
                                ship.state = 1;
                                ship.stateTicks = 0;

                                for (int k = 0; k < ship.capacity; k++) {
                                    ship.render(k, false);
                                    ship.boosters[k] = 0;
                                }
                            } else {
                                // If magnitude is above -crashSpeed, all cars are lost and the
                                // ship enters state 2. Either way, velocity is zeroed, and only
                                // positive thrust is applied again along the track direction.
                                if (ship.magnitude > -ship.crashSpeed) {
                                    while (ship.capacity > 0) {
                                        ship.capacity--;
                                        ship.render(ship.capacity, true);
                                    }

                                    ship.airSteps = 0;
                                    ship.state = 2;
                                    ship.stateTicks = 0;
                                }

                                ship.deltaX = 0;
                                ship.deltaY = 0;
                                ship.magnitude = 0;
                                if (thrust > 0) {
                                    // Thrust acts along the track direction (-normalY, normalX),
                                    // shifted right by 6.
                                    ship.deltaX -= thrust * ship.normalY >> 6;
                                    ship.deltaY += thrust * ship.normalX >> 6;
                                    ship.updateMagnitude();
                                }
                            }
                        } else {
                            ship.deltaX -= thrust * ship.normalY >> 6;
                            ship.deltaY += thrust * ship.normalX >> 6;
                            ship.updateMagnitude();
                            // Once braking has slowed the ship below a magnitude of 5120, velocity
                            // is zeroed, so the ship halts in place.
                            if (ship.magnitude < 5120 && thrust < 0) {
                                ship.deltaX = 0;
                                ship.deltaY = 0;
                                ship.magnitude = 0;
                            }
                        }

                        // On track, the heading blends toward the heading stored at the next track
                        // point. Aloft, it blends toward the direction of travel, using a
                        // different factor.
                        ship.headings[0] = Ship.lerpAngle(
                            Track.headings[ship.segments[0] + 1],
                            ship.headings[0],
                            1024
                        );
                    } else {
                        ship.headings[0] = Ship.lerpAngle(
                            Ship.headingOf(ship.deltaX, ship.deltaY, ship.headings[0]),
                            ship.headings[0],
                            256
                        );
                    }

                    int pushX = 0;
                    int pushY = 0;
                    if (ship.onTrack) {
                        int normalSpeed = (ship.deltaX * ship.normalX >> 12) + (ship.deltaY * ship.normalY >> 12);
                        if (ship.landingPending) {
                            // 重新接触赛道时按法向速度决定收起几节
                            if (normalSpeed < ship.hardLandingSpeed) {
                                // Landing with normal speed below hardLandingSpeed loses every car
                                // and ends in state 2.
                                while (ship.capacity > 0) {
                                    ship.capacity--;
                                    ship.render(ship.capacity, true);
                                }

                                ship.airSteps = 0;
                                ship.state = 2;
                                ship.stateTicks = 0;
                            } else if (normalSpeed < ship.crashSpeed) {
                                // A moderate landing costs one car only if more than one remains.
                                // It also queues a penalty of 200 and records the step for
                                // isTimeExceeded.
                                if (ship.capacity > 1) {
                                    ship.capacity--;
                                    ship.scorePenalty = 200;
                                    ship.render(ship.capacity, true);
                                    ship.carLostStep = ship.stateTicks;
                                } else {
                                    ship.carLostStep = 0;
                                }
                            } else {
                                ship.carLostStep = 0;
                            }

                            ship.landingPending = false;
                        }

                        // Impact adds a sixteenth of the inward normal speed to impact, and a
                        // sixteenth of it is then removed every step.
                        ship.impact -= normalSpeed < 0 ? normalSpeed >> 4 : 0;
                        if (normalSpeed < 1024) {
                            // When normal speed is below 1024, a push of (normalSpeed - 640) is
                            // applied along the normal. It is added after the position update
                            // below, so it only affects the next step.
                            int push = normalSpeed - 640;
                            pushX = 0 - (push * ship.normalX >> 12);
                            pushY = 0 - (push * ship.normalY >> 12);
                        }
                    }

                    // Impact decays by a sixteenth each step, whether or not the ship is on track.
                    // Example: 160 loses 10.
                    ship.impact -= ship.impact >> 4;
                    ship.deltaX -= ship.drag * ship.deltaX >> 10;
                    ship.deltaY -= ship.drag * ship.deltaY >> 10;
                    ship.updateMagnitude();
                    // Position moves by velocity before the push is added, as the push comment
                    // above notes.
                    ship.xs[0] += ship.deltaX;
                    ship.ys[0] += ship.deltaY;
                    ship.deltaX += pushX;
                    ship.deltaY += pushY;

                    if (ship.onTrack) {
                        int cur = ship.segments[0];
                        int offX = ship.xs[0] - Track.xs[cur];
                        int offY = ship.ys[0] - Track.ys[cur];
                        // On segments with normalY below zero, the lead car is put back onto the
                        // previous segment's line. It interpolates along that segment's larger
                        // axis and recomputes the other coordinate. This reads index cur - 1, so
                        // the current segment must be at least 1.
                        if (ship.normalY < 0) {
                            int prevX = Track.xs[cur] - Track.xs[cur - 1];
                            int prevY = Track.ys[cur] - Track.ys[cur - 1];
                            if (Math.abs(prevX) > Math.abs(prevY)) {
                                int ratio = FixedMath.divide(offX, prevX);
                                ship.ys[0] = Track.ys[cur] + FixedMath.multiply(ratio, prevY);
                            } else {
                                int ratio = FixedMath.divide(offY, prevY);
                                ship.xs[0] = Track.xs[cur] + FixedMath.multiply(ratio, prevX);
                            }
                        } else {
                            // On other segments, the car is only pushed out along the normal when
                            // it has sunk below the surface. Cars above it are left alone.
                            int depth = (offX * ship.normalX >> 12) + (offY * ship.normalY >> 12);
                            if (depth < 0) {
                                ship.xs[0] -= depth * ship.normalX >> 12;
                                ship.ys[0] -= depth * ship.normalY >> 12;
                            }
                        }
                    }

                    // 尾迹：距上一采样点足够远时写入新的采样点
                    int trailX = ship.xs[0] - ship.table[ship.lastIndex][0] >> 6;
                    int trailY = ship.ys[0] - ship.table[ship.lastIndex][1] >> 6;
                    int dist = FixedMath.isqrt(trailX * trailX + trailY * trailY);
                    if (dist > 81920) {
                        int oldX = ship.table[ship.lastIndex][0] >> 12;
                        int oldY = ship.table[ship.lastIndex][1] >> 12;
                        ship.lastIndex = (ship.lastIndex + 1) % 5;
                        // The new sample lies 81920 along the line from the old sample toward the
                        // car. Example: dist 163840 gives dist >> 12 = 40 and weight 2048, so it
                        // is placed halfway.
                        int weight = 81920 / (dist >> 12);
                        int rest = 0x1000 - weight;
                        ship.table[ship.lastIndex][0] =
                            (ship.xs[0] >> 12) * weight + oldX * rest;
                        ship.table[ship.lastIndex][1] =
                            (ship.ys[0] >> 12) * weight + oldY * rest;
                        ship.table[ship.lastIndex][2] = ship.segments[0];
                        // Column 5 is the sample's falling speed, column 3 its floor and column 2
                        // its segment.
                        ship.table[ship.lastIndex][5] = 0;
                        int[] entry = ship.table[ship.lastIndex];
                        int groundY;
                        // When aloft, the floor is the track height at the sample's x on the
                        // current segment. If the segment's x run is under 64, fixed large values
                        // are used instead.
                        if (ship.aloft) {
                            int cur = ship.segments[0];
                            int sampleX = ship.table[ship.lastIndex][0];
                            int y0 = Track.ys[cur];
                            int x0 = Track.xs[cur];
                            int y1 = Track.ys[cur + 1];
                            int runX = Track.xs[cur + 1] - x0 >> 6;
                            groundY = runX < 64 ? (runX == 0 ? -16777216 : 16777216)
                                : ((y1 - y0) * ((sampleX - x0) / runX) >> 6) + y0;
                        } else {
                            groundY = ship.table[ship.lastIndex][1];
                        }

                        entry[3] = groundY;
                        // The floor is never above the sample's own y, so clamping below can never
                        // lift the sample.
                        if (ship.table[ship.lastIndex][3] < ship.table[ship.lastIndex][1]) {
                            ship.table[ship.lastIndex][3] = ship.table[ship.lastIndex][1];
                        }

                        // Only the distance past the new sample is left, so the blend below starts
                        // near zero again.
                        dist -= 81920;
                    }

                    // blend goes from 0 to 4096 as dist goes from 0 to 81920, so it is the
                    // fraction of the way toward the next sample. Example: 40960 gives 2048.
                    int blend = dist / 20;
                    int keep = 0x1000 - blend;
                    int slot = ship.lastIndex;
                    int headX = ship.table[slot][0] >> 12;
                    int headY = ship.table[slot][1] >> 12;

                    // Walks back through the ring and puts each following car between two
                    // consecutive samples, using the same blend. This way the cars trail the lead
                    // car smoothly.
                    for (int k = 1; k < ship.capacity; k++) {
                        slot--;
                        if (slot < 0) {
                            slot = 4;
                        }

                        int px = ship.table[slot][0] >> 12;
                        int py = ship.table[slot][1] >> 12;
                        ship.xs[k] = px * keep + headX * blend;
                        ship.ys[k] = py * keep + headY * blend;
                        ship.segments[k] = ship.table[slot][2];
                        headX = px;
                        headY = py;
                    }

                    // Each following car faces the car in front of it.
                    for (int k = 1; k < ship.capacity; k++) {
                        ship.headings[k] = Ship.headingOf(
                            ship.xs[k - 1] - ship.xs[k],
                            ship.ys[k - 1] - ship.ys[k],
                            ship.headings[k]
                        );
                    }

                    // Every sample keeps falling: 448 per step is added to its speed while on
                    // track and 224 while not. It is then clamped to its floor.
                    for (int k = 0; k < ship.table.length; k++) {
                        ship.table[k][5] += (!ship.onTrack ? 224 : 448);
                        ship.table[k][1] += ship.table[k][5];
                        ship.table[k][1] = Math.min(
                            ship.table[k][3],
                            ship.table[k][1]
                        );
                    }

                    // peakImpact records the highest impact across steps. It is reset only when
                    // recording starts.
                    if (ship.impact > peakImpact) {
                        peakImpact = ship.impact;
                    }

                    if (ship.ticks > 0) {
                        // ticks counts down in ms. When it runs out, both combos return to 1.
                        ship.ticks -= 20;
                        if (ship.ticks <= 0) {
                            ship.speedCombo = 1;
                            ship.airCombo = 1;
                        }
                    }

                    if (ship.scorePenalty > 0) {
                        // This is a one-shot penalty scaled by comboLevel(). targetScore is clamped
                        // at zero, and scoreBlocked blocks the impact gain until impact drops to
                        // 500 or below.
                        ship.targetScore -= ship.scorePenalty * ship.comboLevel();
                        ship.scorePenalty = 0;
                        ship.scoreBlocked = true;
                        ship.speedCombo = 1;
                        ship.airCombo = 1;
                        if (ship.targetScore < 0) {
                            ship.targetScore = 0;
                        }
                    } else {
                        if (ship.magnitude >= Constants.heatHigh) {
                            // speedComboCounted gives hysteresis, so speedCombo rises only once per
                            // excursion above heatHigh. It rearms only after magnitude drops to heatLow or
                            // below.
                            if (!ship.speedComboCounted) {
                                ship.speedCombo++;
                                ship.ticks = 5000;
                                ship.speedComboCounted = true;
                                ship.comboKind = 0;
                            }
                        } else if (ship.magnitude <= Constants.heatLow) {
                            ship.speedComboCounted = false;
                        }

                        // airCombo rises once per airborne spell of at least 2000 ms above magnitude
                        // 2048. airComboCounted clears on contact.
                        if (!ship.onTrack && ship.airSteps * 20 >= 2000 && ship.magnitude > 2048) {
                            if (!ship.airComboCounted) {
                                ship.airCombo++;
                                ship.ticks = 5000;
                                ship.airComboCounted = true;
                                ship.comboKind = 1;
                            }
                        } else {
                            ship.airComboCounted = false;
                        }

                        // While impact is above 500 and not blocked, each step adds impact scaled
                        // by heatScale, times boosterCount and comboLevel().
                        if (ship.impact > 500) {
                            if (!ship.scoreBlocked) {
                                int gain = (FixedMath.multiply(ship.impact, Constants.heatScale) >> 12)
                                    * (ship.boosterCount * ship.comboLevel());
                                ship.targetScore += gain;
                            }
                        } else {
                            ship.scoreBlocked = false;
                        }
                    }

                    // score 逐步逼近 targetScore
                    if (ship.targetScore != ship.score) {
                        int diff = ship.targetScore - ship.score;
                        // score closes a quarter of the gap each step, with a minimum step of 1.
                        // Example: a gap of 100 moves by 25, and a gap of 3 moves by 1.
                        int step = Math.max(1, Math.abs(diff) >> 2);
                        if (diff > 0) {
                            ship.score += step;
                        } else {
                            ship.score -= step;
                        }
                    }

                    if (!ship.aloft) {
                        int x = ship.xs[0];
                        // previousX is not updated while aloft, so the first grounded step after a
                        // jump measures from the last grounded x.
                        int moved = x - ship.previousX;
                        ship.previousX = x;
                        // longestStep keeps the largest per-step change in x while not aloft.
                        // peakDrift is that value scaled by Track.scale.
                        if (moved > ship.longestStep) {
                            ship.longestStep = moved;
                            int drift = FixedMath.multiply(ship.longestStep, Track.scale);
                            if (drift > peakDrift) {
                                peakDrift = drift;
                            }
                        }
                    }

                    // index rises while aloft or while impact is above 500, falls otherwise, and
                    // is clamped to 0..20.
                    ship.index += !ship.aloft && ship.impact <= 500 ? -1 : 1;
                    ship.index = Math.min(ship.index, 20);
                    ship.index = Math.max(ship.index, 0);
                    // This applies only from state 0, so brake is multiplied by 5 once per ship.
                    if (ship.state == 0 && ship.segments[0] > ship.finishIndex - 6) {
                        ship.stateTicks = 0;
                        ship.state = 3;
                        ship.brake *= 5;
                    }
                }

                // Follow and spark updates run after every step in every state, including free
                // fall and state 2.
                ship.follow();
                ship.renderer.updateSparks(20);
                ship.stepIndex += 20;
                // Statistics are gathered only in game type 1.
                if (Game.gameType == 1) {
                    // Race time and distance count only while isCrashed() is false. Steps taken
                    // while aloft add to airTime instead.
                    if (!car.isCrashed()) {
                        raceTime += 20;
                        if (!car.aloft) {
                            int travelled = Math.abs(FixedMath.approxHypot(
                                car.measuredX - car.xs[0],
                                car.measuredY - car.ys[0]
                            ));
                            distance += FixedMath.multiply(travelled, Track.scale);
                        } else {
                            airTime += 20;
                        }
                    }
                    // The snapshot is refreshed even when nothing was counted, so the next step
                    // measures only its own movement.
                    car.measuredX = car.xs[0];
                    car.measuredY = car.ys[0];

                    // Only positive values from carsLost() are added to bonus.
                    int gained = car.carsLost();
                    if (gained > 0) {
                        bonus += gained;
                    }
                }
            }
        }

        // Camera and scene update once per frame, however many physics steps ran, including zero.
        scene.resetCamera(true);
        scene.stepCamera(dt);

        scene.update(dt);
        // The HUD is frozen during replay.
        if (mode != MODE_REPLAY) {
            scene.updateHud(dt);
        }

        // Recording only. Phase 0 waits for scoreGain() to turn positive and stores the score.
        // Phase 1 sets crashCount from the rise, for example 150 gives 1. Phase 2 waits 500 ms
        // before returning to 0.
        if (mode == MODE_RECORDING) {
            switch (phase) {
                case 0:
                    if (car.scoreGain() > 0) {
                        phase = 1;
                        phaseTime = 0;
                        phaseStartSpeed = car.score;
                    }
                    break;

                case 1:
                    int rise = car.score - phaseStartSpeed;
                    crashCount = rise > 200 ? 2 : (rise > 100 ? 1 : 0);
                    if (car.scoreGain() <= 0) {
                        phase = 2;
                        phaseTime = 0;
                    }
                    break;

                case 2:
                    if (phaseTime > 500) {
                        phase = 0;
                        phaseTime = 0;
                    }
            }

            // Added after the switch, so the first phase 2 frame tests a phaseTime of 0.
            phaseTime += dt;
            // Example: with the score equal to phaseStartSpeed and dt 40, this adds 100 * 40 >> 8
            // = 15.
            speedAccum += ((100 + car.score) - phaseStartSpeed) * dt >> 8;
        }

        // Because && short-circuits, raceOver is assigned only when isDone() holds. Return 2 then
        // takes priority over every mode.
        if (car.isDone() && (raceOver = car.isCrashed())) {
            if (Game.gameType == 1) {
                int checkpoint = car.segments[0];

                // Shifts entries one place toward the end, dropping the oldest of the three, then
                // stores this race's final segment first.
                for (int k = recentCheckpoints.length - 1; k > 0; k--) {
                    recentCheckpoints[k] = recentCheckpoints[k - 1];
                }

                recentCheckpoints[0] = checkpoint;
            }

            return 2;
        } else {
            // A countdown that is done but where isCrashed() is false ends with 1.
            if (mode == MODE_COUNTDOWN && car.isDone()) {
                return 1;
            }

            switch (mode) {
                case MODE_INIT:
                    // The first steering press in MODE_INIT starts recording. It clears the peak
                    // statistics and, in game type 1, counts one race for this track and level.
                    if (Game.rightPressed || Game.leftPressed) {
                        topSpeed = 0;
                        peakImpact = 0;
                        peakDrift = 0;
                        if (Game.gameType == 1) {
                            Game.raceCounts[Game.trackIndex][Game.startLevel]++;
                        }
                        mode = MODE_RECORDING;
                        modeTime = 0;
                    }
                    return 0;

                case MODE_RECORDING:
                    // When the ship completes, recording switches to autoplay and the game is told
                    // the race has finished.
                    if (car.isComplete()) {
                        mode = MODE_AUTOPLAY;
                        modeTime = 0;
                        Game.finishRace();
                    }
                    return 0;

                case MODE_AUTOPLAY:
                    // Autoplay lasts 5000 ms unless restartFlag cuts it short. score then jumps
                    // to targetScore so no approach remains.
                    if (!Game.restartFlag && modeTime <= 5000) {
                        return 0;
                    }

                    Game.restartFlag = false;
                    Ship ship = car;
                    ship.score = ship.targetScore;
                    modeTime = 0;
                    return 1;

                case MODE_COUNTDOWN:
                case MODE_REPLAY:
                // Countdown and replay end only through the isDone() checks above.
                default:
                    return 0;
            }
        }
    }

    public static final void paint(Graphics graphics) {
        int width = Screen.getWidth();
        int height = Screen.getHeight();

        // These modes draw the full view with sprites and HUD, passing phase to the sprite pass.
        if (mode == MODE_RECORDING || mode == MODE_INIT || mode == MODE_AUTOPLAY) {
            scene.render(graphics);
            canvasW = Screen.getWidth();
            canvasH = Screen.getHeight();
            scene.renderSprites(graphics, phase);
            graphics.setClip(0, 0, canvasW, canvasH);
            scene.renderHud(graphics);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            // Other modes draw letterboxed: black fill, then the scene is clipped to leave a band
            // of height / 8 at top and bottom. Example: height 320 gives band 40 and a 240 pixel
            // tall view starting at y 40.
            int band = height >> 3;
            graphics.setClip(0, band, width, height - (band << 1));
            scene.render(graphics);
            graphics.setClip(0, 0, width, height);
            // Bits 0 to 9 of the clock select the blink, so the letter shows for 512 ms of every
            // 1024 ms.
            if (mode == MODE_COUNTDOWN && (System.currentTimeMillis() & 1023L) > 511L) {
                // 回放时闪烁显示 "R"
                int margin = width >> 5;
                DCThrill.font.drawString(graphics, "R", margin, margin, 20);
            }
        }
    }

    /**
     * speedAccum and phaseStartSpeed are left as they are.
     */
    private static final void resetPhase() {
        phase = 0;
        phaseTime = 0;
    }

    /**
     * True during phases 1 and 2 of the recording scoring cycle.
     */
    public static boolean isPhaseActive() {
        return phase != 0;
    }

    public static boolean isTimeExceeded() {
        boolean result = false;
        // A carLostStep of 0 means no car was lost. Clean and hard landings both clear it.
        Ship ship = car;
        // carLostStep is set when a car is lost on landing. The result is true 500 ms of steps after that.
        if (ship.carLostStep != 0 && (ship.stateTicks - ship.carLostStep) * 20 > 500) {
            result = true;
        }

        return result;
    }

    public static boolean isStalled() {
        boolean result = false;
        Ship ship = car;
        // The result is true after more than 1500 ms of steps in the current state while
        // isCrashed() holds.
        if (ship.isCrashed() && ship.stateTicks * 20 > 1500) {
            result = true;
        }

        return result;
    }

    public static void notifyView(int delta) {
        // Forwards the time to the scene, so scene must exist.
        scene.addTime(delta);
    }

    public static void paintOverlay(Graphics g) {
        // Static call, so it works before any scene is created.
        TrackView.clearBackground(g);
    }
}
