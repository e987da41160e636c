/*
 * Runs one race: a staged loader brought forward by repeated update calls, then, once stage
 * reaches 7, a per-tick simulation and a pseudo-3D paint of the road. onKey only sets steering,
 * brake, slide and boost flags; update turns them into lateral motion and speed, moves every car
 * along the segment list through advanceCars, handles contacts, AI lane choice and ranking, and
 * drives lap, timer and finish logic. paint reads the same fields, places the cars on screen rows
 * each frame and draws the HUD. It also leaves cameraPos and cameraSegment behind, which the next
 * update uses for its curve look-ahead. checkFinish hands rankedCars to the engine, and the
 * restartPending flag then makes update switch screens.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * All positions, lanes, speeds and timers below are int fixed-point values with 16 fractional
 * bits; a position is compared with segmentEnd[...] << 16, so 65536 is one road unit.
 */
public final class RaceScreen {
	/**
	 * True only after stage 6 has finished and set stage to 7, so callers can tell the race from
	 * the loading screen.
	 */
	public final boolean isLoaded() {
		if(stage == 7) {
			return true;
		}
		return false;
	}

	/**
	 * Holds whatever text updatePositionText built last; it is first filled in loader stage 2.
	 */
	public final TextBuffer getPositionText() {
		return positionText;
	}

	/**
	 * Loader step 0 to 6, or 7 while racing; update and paint both branch on it.
	 */
	private int stage = 0;
	/**
	 * Progress value handed to drawLoading while stage is below 7; the loader raises it from 5 up
	 * to 100.
	 */
	private int stageTimer = 0;
	/**
	 * Set after the first pass of stage 1 creates the sprites; later passes, after restart, reuse
	 * them and only reset race state.
	 */
	private boolean assetsLoaded = false;
	/**
	 * These are static, so they hold the geometry of the last screen that was laid out in stage 2.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private static int centerX;
	private GameScreen engine;
	/**
	 * Set by checkFinish; while it stays true, each update tick asks the engine to change screen.
	 */
	private boolean restartPending = false;

	public RaceScreen() {
		stage = 0;
		stageTimer = 0;
		// stageDelay already holds 20 here, because field initializers run before the constructor
		// body.
		textBuffer = new TextBuffer(stageDelay);
		engine = GameScreen.getInstance();
	}

	/**
	 * HUD layout, worked out in stage 2 from the screen size: hudTop is 40 pixels above the
	 * bottom, and the bar fields are offsets from it.
	 */
	private static int hudTop;
	private static int barRight;
	private static int barTop;
	private static int barBottom;
	private static int lapY;
	private static int timeY;
	private static int rankY;
	private static int messageY;
	private static int barLeft;
	private static int barRow;
	/**
	 * The nitro gauge is a row of maxPips small rectangles drawn leftwards from the bottom-right
	 * corner.
	 */
	private static int maxPips = 10;
	private static int pipWidth = 5;
	private static int pipHeight = 3;
	private static int pipGap = 1;
	private static int pipMargin = 2;
	// Road width in pixels for each of the drawn rows, far to near
	private static final int[] segmentWidths = {
		46, 50, 52, 56, 58, 62, 64, 68, 70, 74,
		76, 80, 82, 86, 88, 92, 94, 98, 100, 104,
		106, 110, 112, 116, 118, 122, 124, 128, 130, 134,
		136, 140, 142, 144, 148, 150, 154, 156, 160, 162,
		166, 168, 172, 174, 178, 180, 184, 186, 190, 192,
		196, 198, 202, 204, 208, 210, 214, 216, 220, 222,
		226, 228, 232, 234
	};
	/**
	 * false until the countdown runs out; update zeroes delta while it is false, so nothing moves.
	 */
	private boolean raceStarted;
	/**
	 * Counts down 2, 1, 0; dropping below zero starts the race.
	 */
	private int countdown;
	private int countdownTimer;
	private short countdownSprite;
	private int countdownSpeed;
	/**
	 * Y position of the countdown sprite in 16.16 pixels; it slides between 1245184 (19 px) and
	 * countdownMaxY.
	 */
	private int countdownY;
	private int countdownMaxY;
	/**
	 * Set by onKey from the key mask and read by update and laneIndex.
	 */
	private boolean steerLeft;
	private boolean steerRight;
	/**
	 * Parallel per-segment arrays loaded in stage 2: curvature, start, end and length in whole
	 * road units, and segmentLimit, the inverse of each length.
	 */
	private int[] segmentCurve;
	private int[] segmentStart;
	private int[] segmentEnd;
	private int[] segmentLength;
	private int[] segmentLimit;
	private int segmentCount;
	/**
	 * Sum of all segment lengths; positions wrap at trackLength << 16.
	 */
	private int trackLength;
	/**
	 * Curvature summed over the next 400 units ahead of the camera, rebuilt each tick.
	 */
	private int targetCurve = 0;
	/**
	 * Horizontal shift of the road centre for each of the 51 rows, index 0 being the farthest.
	 */
	private int[] graphHeights;
	/**
	 * Background scroll in 16.16 pixels, kept in the range 0 to one tile width by wrapCamera.
	 */
	private int scrollOffset = 0;
	/**
	 * For each row, the road distance ahead of the camera at which that row is drawn, index 0
	 * being farthest.
	 */
	private int[] curveTable = null;
	private int trackColor;
	private int lightColor;
	private int darkColor;
	/**
	 * cars is kept in ascending position order for drawing and contacts; activeCars in
	 * lap-then-position order for ranking; rivals in creation order; rankedCars in finishing
	 * order.
	 */
	private Car[] cars = null;
	private Car[] activeCars = null;
	private Car[] rivals = null;
	private Car[] rankedCars;
	/**
	 * Index into cars of the farthest car within view, and the cursor paint moves toward nearer
	 * cars row by row.
	 */
	private int leadIndex = 0;
	private int drawIndex = 0;
	private int rankedCount = 0;
	private Car player = null;
	private Sprite wheelSprite;
	private Sprite sirenSprite;
	/**
	 * Indexed by laneIndex (0 to 4); -1 means no extra frame for that pose.
	 */
	private short[] frameMap;
	/**
	 * Player side velocity, clamped to plus or minus lateralLimit; the other three come from the
	 * engine in initCars.
	 */
	private int lateralSpeed;
	private int lateralAccel;
	private int lateralLimit;
	private int lateralFriction;
	private int gripForce;
	/**
	 * Inverse of gripForce; it scales the curve pull when the player steers into the bend.
	 */
	private int dragFactor;
	/**
	 * True when the player lane is beyond plus or minus 65536, the road edge.
	 */
	private boolean offRoad = false;
	private boolean boosting = false;
	private boolean sirenOn = false;
	private int distanceTravelled;
	private int yawRate = 0;
	/**
	 * Boost budget in step units (196608 is 3.0); a held boost drains it, and setBoost(false)
	 * refills it.
	 */
	private int boostRemaining = 196608;
	private int steerTarget;
	private int steerAngle;
	private Sprite flagSprite;
	private boolean flagLeft = false;
	private int flagX = 0;
	private int flagY = 0;
	private Sprite skidLeftSprite;
	private Sprite skidRightSprite;
	private boolean skidLeft = false;
	private boolean skidRight = false;
	private Sprite crashSprite;
	/**
	 * Per gear, the speed at which drift starts and the inverse of the span up to that gear's top
	 * speed; both are built in initCars.
	 */
	private int[] gearSpeedFloors;
	private int[] gearSpeedScales;
	/**
	 * The player's speed factor in a curve runs from gainA on the outside edge to gainB on the
	 * inside.
	 */
	private int gainA = 52429;
	private int gainB = 85197;
	private TextBuffer scoreText;
	private TextBuffer lapText;
	private TextBuffer lapCountText;
	private TextBuffer rankText;
	private TextBuffer positionText;
	private TextBuffer takedownText;
	private TextBuffer timeLeftText;
	private static final int STAGE_DELAY = 20;
	private int stageDelay = STAGE_DELAY;
	private TextBuffer textBuffer;
	/**
	 * Timed boost still to run; while it is positive, the held-boost drain in update is skipped.
	 */
	private int boostTimer;
	private int turnRate = 0;
	/**
	 * Camera distance along the track (16.16), the segment holding it, and a per-tick random
	 * screen shake in pixels.
	 */
	private int cameraPos = 0;
	private int cameraSegment = 0;
	private int cameraOffset = 0;
	/**
	 * Shake strength in 16.16 pixels: it rises while boosting, up to boostMax, and decays
	 * otherwise.
	 */
	private int boostEnergy = 0;
	private int boostMax = 262144;
	private static int boostCap = 131072;
	/**
	 * Nitro meter from 0 to 6553600 (100.0). Driving refills it, boosting drains it, and takedowns
	 * add 50.
	 */
	private int score;
	private Sprite nitroSprite;
	private Car chaser;
	/**
	 * Overlay frames per laneIndex value for skid marks and the default overlay; -1 hides the
	 * sprite for that pose.
	 */
	private static final short[] skidLeftFrames = {40, 38, 67, 41, -1};
	private static final short[] skidRightFrames = {-1, 39, 68, 42, 43};
	private static final short[] normalFrames = {-1, 0, 2, 1, -1};
	/**
	 * Milliseconds left on the overlay after a rear contact; paint draws frameMap while it is
	 * positive.
	 */
	private int turnTimer;
	private int[] collisionLengths;
	private int[] collisionWidths;
	private int[] carFrames;
	private int[] carDirections;
	private int rivalCount;
	private int chaserCount;
	private int takedowns;
	private int rivalTotal;
	/**
	 * Chase-mode time left in step units; stage 2 sets it to 9830400 (150.0).
	 */
	private int raceTimeLeft;
	private long lapTicks;
	/**
	 * Best player lap in step ticks; -1 means no lap completed yet.
	 */
	private long bestLap = -1L;
	private int lapFlashTimer = 0;
	private boolean lapFlashing = false;
	private int bestFlashTimer = 0;
	private boolean bestFlashing = false;
	private int rankFlashTimer = 0;
	private boolean rankFlashing = false;
	private byte lapTotal;
	private boolean raceFinished;
	private int finishTimer;
	private int raceMode;
	private int trackIndex = -1;
	private int crashTimer;
	private int drift;
	private boolean repaintNeeded;
	private boolean hudDirty;
	/**
	 * Bitmask of resource groups loaded for the current race; stage 3 compares it with the new
	 * mask to decide what to unload.
	 */
	private int imageMask = 0;
	/**
	 * Loader pacing: keyRepeat counts milliseconds down to the next load attempt, and keyStep
	 * indexes the resource pairs.
	 */
	private int keyRepeat;
	private int keyStep;
	private int rivalSprite;
	private int chaserSprite;
	/**
	 * The car just ahead of the player in ranking order and the one just behind; sortRivals sets
	 * both.
	 */
	private Car leaderNode;
	private Car trailerNode;
	private boolean pauseRequested = false;
	/**
	 * Track picked in stage 5; -1 makes stage 5 choose one at random, and finishRace puts it back
	 * to -1.
	 */
	private int trackChoice = -1;

	/**
	 * Indexed by the absolute segment curvature, so curvatures must lie between -3 and 3.
	 */
	private static final int[] curveFactors = {0, 32768, 45875, 58982};

	/**
	 * Reads the lap count from the engine and allocates one graph entry per road row (51).
	 */
	private void loadAssets() {
		lapTotal = engine.getLapCount();
		graphHeights = new int[51];
	}

	/**
	 * Sends the loader back to stage 0. assetsLoaded stays set, so stage 1 resets race state
	 * instead of creating sprites again.
	 */
	public final void restart() {
		stage = 0;
		stageTimer = 0;
	}

	/**
	 * Only records the request while still loading; the first stage-7 update then calls resumeGame
	 * once and clears it.
	 */
	public final void suspend() {
		if(stage != 7) {
			pauseRequested = true;
		}
	}

	/**
	 * Waits half a second, then marks both the full screen and the top bar for repainting.
	 */
	public final void resume() {
		try {
			Thread.sleep(500L);
		} catch(Exception e) {
		}
		repaintNeeded = true;
		hudDirty = true;
	}

	public final void releaseTrack() {
		// The mask 524287 has the low 19 bits set. The track is unloaded only if stage 5 has
		// picked one.
		engine.unloadResourcesFor(524287);
		if(trackIndex >= 0) {
			Assets assets = engine.getResources();
			Assets.unloadTrack(trackIndex, assets);
		}
	}

	/**
	 * While the race is finished, each call also pushes finishTimer on by 65536 through
	 * checkFinish; otherwise it returns 25.
	 */
	public final byte getCode() {
		if(raceFinished) {
			checkFinish(65536);
			return 4;
		}

		return 25;
	}

	public final void requestRedraw() {
		repaintNeeded = true;
		hudDirty = true;
	}

	/**
	 * One tick. During loading it runs one loader stage and returns. During the race it runs, in
	 * order: countdown, steering angle, contacts, boost and score, player lateral motion, car
	 * movement, curve look-ahead, skid state, AI lane choice, finish and flash timers, sprite
	 * animation, re-ranking, and chase-mode timing. delta is in milliseconds: the countdown and
	 * sprite timers use it directly, while physics uses the derived step.
	 */
	public final void update(int delta) {
		if(stage == 7) {
			Car player = this.player;
			if(pauseRequested) {
				engine.resumeGame();
				pauseRequested = false;
			}

			// Countdown before the start: the cars stay put until it runs out
			if(!raceStarted) {
				// Only on the first count does the sprite slide down, clamped at countdownMaxY.
				if(countdown == 2) {
					countdownY += countdownSpeed * delta;
					if(countdownY > countdownMaxY) {
						countdownY = countdownMaxY;
					}
				}

				countdownTimer -= delta;
				if(countdownTimer <= 0) {
					// Each 1500 ms the count drops. Passing below zero releases every car and sets
					// crashTimer to 500, which makes both skid overlays show briefly.
					if(--countdown < 0) {
						raceStarted = true;
						crashTimer = 500;
						for(int i = 0; i < cars.length; i++) {
							cars[i].accelerating = true;
						}
					} else {
						countdownTimer = 1500;
					}
				}

				// Zeroing delta makes step zero, so no car moves and no meter changes during the
				// countdown.
				delta = 0;
			}

			// Physics time step for this tick, derived from delta; every later speed, lane and
			// meter change is scaled by it.
			int step = GameScreen.multiplyFixed(delta << 16, 66);
			drift = 0;
			// Drift grows with how far the speed exceeds the floor of the current gear, and is
			// then capped at 72089.
			if(player.speed > gearSpeedFloors[player.gear]) {
				drift = GameScreen.multiplyFixed(player.speed - gearSpeedFloors[player.gear], gearSpeedScales[player.gear]);
			}

			if(drift > 72089) {
				drift = 72089;
			}

			engine.randomInt(0, 6144);
			if(turnTimer > 0) {
				turnTimer -= delta;
			}

			if(crashTimer > 0) {
				crashTimer -= delta;
			}

			// After the player finishes, every car brakes, and the player shows skid marks until
			// stopped.
			if(player.finished) {
				for(int i = 0; i < rivals.length; i++) {
					rivals[i].braking = true;
				}

				player.braking = true;
				player.setBoosted(false);
				skidLeft = player.speed > 0;
				skidRight = skidLeft;
			}

			int steerGoal;
			// After the finish, the steering angle eases toward 51472, which laneIndex turns into
			// a steered pose.
			if(raceFinished && player.braking) {
				steerGoal = 51472;
			} else {
				steerGoal = 0;
			}

			int steerDelta = steerGoal - steerAngle;
			int steerRate;
			// The angle moves at 80 per second-scaled step once off centre and 200 when starting
			// from zero. The clamp below stops it overshooting steerGoal in either direction.
			if(steerAngle != 0) {
				steerRate = 80;
				if(steerDelta < 0) {
					steerRate = -80;
				}
			} else {
				steerRate = 200;
				if(steerDelta < 0) {
					steerRate = -200;
				}
			}

			steerTarget = steerGoal;
			int steerStep = GameScreen.multiplyFixed(steerRate, delta << 16);
			if(steerRate > 0 && steerStep > steerDelta || steerRate < 0 && steerStep < steerDelta) {
				steerStep = steerDelta;
			}

			steerAngle += steerStep;
			// Because cars is sorted by position, each car only needs checking against the next
			// one. The last car is paired with the first across the finish line, with the gap
			// corrected by one track length.
			for(int i = 0; i < cars.length; i++) {
				int next = (i + 1) % cars.length;
				if(!cars[i].isWrecked() && !cars[next].isWrecked()) {
					Car rear = cars[i];
					Car front = cars[next];
					int gap = front.position - rear.position;
					if(gap < 0) {
						gap += trackLength << 16;
					}

					// Box sizes are indexed by laneIndex for the player and by 2 for others; all
					// five entries set by initCars are equal.
					if(gap <= collisionLengths[rear == this.player ? laneIndex() : 2] + collisionLengths[front == this.player ? laneIndex() : 2]
							&& Math.abs(front.lane - rear.lane) <= collisionWidths[rear == this.player ? laneIndex() : 2] + collisionWidths[front == this.player ? laneIndex() : 2]) {
						// The rear car drops to 49152/65536, three quarters, of the front car's
						// speed.
						rear.speed = GameScreen.multiplyFixed(front.speed, 49152);
						// When the player is the rear car, it falls to the lowest of the first six
						// gears whose top speed covers its new speed, and turnTimer shows the
						// overlay frame for 300 ms.
						if(rear.type == 1) {
							byte band = 0;
							for(byte n = 0; n < 6; n++) {
								if(rear.speed <= this.player.gearSpeeds[n]) {
									band = n;
									break;
								}
							}

							this.player.setGear(band);
							turnTimer = 300;
						}

						// A takedown needs the player and a chaser (type 3) in the same contact,
						// with the player at 3276800 (50.0) or faster.
						if(rear.type == 1 || front.type == 1) {
							Car hitter = null;
							Car chaser = null;
							if(rear.type == 1) {
								hitter = rear;
							} else if(rear.type == 3) {
								chaser = rear;
							}

							if(front.type == 1) {
								hitter = front;
							} else if(front.type == 3) {
								chaser = front;
							}

							if(hitter != null && chaser != null && hitter.speed >= 3276800 && engine.randomInt(0, 99) < 100) {
								boolean wrecked;
								if(chaser.type != 3) {
									wrecked = false;
								} else {
									// A hit counts only when at least 65536 has passed on hitTimer
									// since the last one. A chaser wrecked by this hit is sent to
									// the road edge on its own side, at plus or minus 91750.
									if(chaser.hitTimer >= 65536 && !chaser.isWrecked()) {
										chaser.hits++;
										chaser.hitTimer = 0;
										if(chaser.isWrecked()) {
											if(chaser.lane >= 0) {
												chaser.targetLane = 91750;
											} else {
												chaser.targetLane = -91750;
											}
										}
									}

									wrecked = chaser.isWrecked();
								}

								// A takedown adds 3276800 to the nitro meter, capped at 6553600,
								// flashes the finish banner and turns the siren off.
								if(wrecked) {
									takedowns++;
									updateTakedownText(takedowns);
									rankFlashTimer = 0;
									rankFlashing = true;
									setSiren(false);
									score += 3276800;
									if(score >= 6553600) {
										score = 6553600;
									}
								}

								// Four takedowns end a chase race early.
								if(takedowns == 4 && raceMode == 2 && !raceFinished) {
									finishRace();
								}
							}

							// Any contact involving the player knocks the player sideways. The
							// push grows with the rear car's speed and turnRate, is capped at
							// lateralLimit, and is signed by which car sits further right.
							int push = GameScreen.multiplyFixed(GameScreen.multiplyFixed(rear.speed, turnRate), lateralLimit);
							if(push > lateralLimit) {
								push = lateralLimit;
							}

							if(rear.lane > front.lane) {
								lateralSpeed = push;
							} else {
								lateralSpeed = -push;
							}

							// One flag effect plays per contact, at the midpoint of the two cars.
							// flagLeft makes paint draw it before the player car rather than
							// after.
							if(!flagSprite.active) {
								flagSprite.play(63, true, false);
								flagX = front.screenX + rear.screenX >> 1;
								if(rear.type == 1) {
									flagLeft = true;
									flagY = front.screenY - 12;
								} else {
									flagLeft = false;
									flagY = rear.screenY - 9;
								}
							}

							engine.vibrate(100);
						}
					}
				}
			}

			// Without boost, the meter refills and shake decays at eight times step. With a held
			// boost, boostRemaining and the meter drain, and shake builds at four times step;
			// either reaching zero ends the boost.
			if(!boosting) {
				score += GameScreen.multiplyFixed(36044, step);
				if(score >= 6553600) {
					score = 6553600;
				}

				distanceTravelled += step;
				boostEnergy -= step << 3;
				if(boostEnergy < 0) {
					boostEnergy = 0;
				}
			} else if(boosting && boostTimer <= 0) {
				boostRemaining -= step;
				if(boostRemaining <= 0) {
					setBoost(false);
				}

				score -= GameScreen.multiplyFixed(1091829, step);
				if(score < 0) {
					score = 0;
					setBoost(false);
				}

				boostEnergy += step << 2;
				if(boostEnergy > boostMax) {
					boostEnergy = boostMax;
				}
			}

			// Random horizontal shake between minus and plus the whole-pixel part of boostEnergy;
			// it is zero once the energy is below 65536.
			cameraOffset = engine.randomInt(-(boostEnergy >> 16), boostEnergy >> 16);
			// A timed boost ends the moment boostTimer runs out, independent of the held boost.
			if(boostTimer > 0) {
				boostTimer -= delta;
				if(boostTimer <= 0) {
					player.setBoosted(false);
					boosting = false;
				}
			}

			// Each held direction adds lateralAccel times step, clamped to plus or minus
			// lateralLimit. With neither held, friction pulls the value back to zero without
			// crossing it.
			int maxSteer = lateralLimit;
			if(steerLeft) {
				int accel = GameScreen.multiplyFixed(lateralAccel, step);
				lateralSpeed -= accel;
				if(lateralSpeed < -maxSteer) {
					lateralSpeed = -maxSteer;
				}
			}

			if(steerRight) {
				int accel = GameScreen.multiplyFixed(lateralAccel, step);
				lateralSpeed += accel;
				if(lateralSpeed > maxSteer) {
					lateralSpeed = maxSteer;
				}
			}

			if(!steerLeft && !steerRight) {
				if(lateralSpeed > 0) {
					lateralSpeed -= GameScreen.multiplyFixed(lateralFriction, step);
					if(lateralSpeed < 0) {
						lateralSpeed = 0;
					}
				} else if(lateralSpeed < 0) {
					lateralSpeed += GameScreen.multiplyFixed(lateralFriction, step);
					if(lateralSpeed > 0) {
						lateralSpeed = 0;
					}
				}
			}

			// Below 524288 (8.0) of speed either way, the player cannot move sideways at all.
			if(player.speed > -524288 && player.speed < 524288) {
				lateralSpeed = 0;
			}

			int scaledDt = GameScreen.multiplyFixed(delta << 16, 65);
			// In a bend, the background scrolls by the look-ahead curvature scaled by the player's
			// fraction of top speed.
			if(targetCurve != 0 && player.speed > 0) {
				int speedRatio = GameScreen.multiplyFixed(player.speed, player.inverseTopSpeed);
				wrapCamera(GameScreen.multiplyFixed(GameScreen.multiplyFixed(targetCurve << 12, speedRatio), scaledDt));
			}

			// Cars move before the look-ahead. The look-ahead walks from cameraPos and
			// cameraSegment as the last paint left them.
			advanceCars(step);
			int tgtCurve;
			if(raceStarted) {
				// Sum of the curvature over the next 400 units of road
				int sum = 0;
				int remaining = 400;
				int pos = cameraPos + 32768 >> 16;
				int seg = cameraSegment;
				// Adds curvature times the road covered in each segment until 400 units are used.
				// For example, 100 units left in a curve-2 segment add 200 and leave 300 for the
				// next segment. Wrapping past the last segment moves pos back one lap so the
				// subtraction stays valid.
				while(segmentEnd[seg] - pos < remaining) {
					remaining -= segmentEnd[seg] - pos;
					sum += segmentCurve[seg] * (segmentEnd[seg] - pos);
					pos += segmentEnd[seg] - pos;
					seg++;
					if(seg >= segmentCount) {
						seg -= segmentCount;
						pos -= trackLength;
					}
				}

				tgtCurve = sum + segmentCurve[seg] * remaining;
			} else {
				tgtCurve = 0;
			}

			targetCurve = tgtCurve;
			int remainingCurve = targetCurve;
			// Row 0 gets targetCurve >> 4, and each nearer row keeps 7/8 of the previous sum. For
			// example, 1600 gives 100, then 1400 gives 87, so the far rows bend the most.
			for(int i = 0; i < 51; i++) {
				graphHeights[i] = remainingCurve >> 4;
				remainingCurve = (remainingCurve >> 1) + (remainingCurve >> 2) + (remainingCurve >> 3);
			}

			// After the start, the countdown sprite slides back up until it reaches 19 pixels.
			if(raceStarted && countdownY > 1245184) {
				countdownY -= countdownSpeed * delta;
			}

			if(step > 0) {
				// Steering contributes lateralSpeed as a fraction of lateralLimit. The curve
				// contributes an outward pull that grows with speed and curvature, and steering
				// into the bend cuts the pull by dragFactor and 58982/65536.
				int halfSteer = GameScreen.multiplyFixed(GameScreen.multiplyFixed(GameScreen.divideFixed(lateralSpeed, lateralLimit), 85196), step);
				int curve = segmentCurve[player.segment];
				int pull;
				if(curve == 0) {
					pull = 0;
				} else {
					int scaledSpeed = GameScreen.multiplyFixed(player.speed, 436);
					int force = GameScreen.multiplyFixed(curveFactors[Math.abs(curve)], scaledSpeed);
					pull = curve > 0 ? -force : force;
				}

				int deltaCurve = GameScreen.multiplyFixed(pull, step);
				if(curve < 0 && steerLeft || curve > 0 && steerRight) {
					deltaCurve = GameScreen.multiplyFixed(GameScreen.multiplyFixed(deltaCurve, dragFactor), 58982);
				}

				int yawStep;
				if(curve == 0) {
					yawStep = 14745;
				} else {
					yawStep = 49152;
				}

				// yawRate is zeroed when its sign opposes the wanted pull. It then approaches
				// deltaCurve by yawStep times step, faster in curves (49152) than on straights
				// (14745).
				if(deltaCurve < 0 && yawRate > 0 || deltaCurve > 0 && yawRate < 0) {
					yawRate = 0;
				}

				if(yawRate < deltaCurve) {
					yawRate += GameScreen.multiplyFixed(yawStep, step);
					if(yawRate > deltaCurve) {
						yawRate = deltaCurve;
					}
				} else if(yawRate > deltaCurve) {
					yawRate -= GameScreen.multiplyFixed(yawStep, step);
					if(yawRate < deltaCurve) {
						yawRate = deltaCurve;
					}
				}

				// laneSpeed records this tick's sideways rate so the background can scroll with
				// it. The lane is then clamped to plus or minus 91750; beyond 65536 counts as off
				// road.
				int oldLane = player.lane;
				int newLane = oldLane + halfSteer + yawRate;
				player.laneSpeed = GameScreen.divideFixed(newLane - oldLane, step);
				player.lane = newLane;
				wrapCamera(player.laneSpeed);
				if(player.lane > 91750) {
					player.lane = 91750;
				} else if(player.lane < -91750) {
					player.lane = -91750;
				}

				offRoad = player.lane < -65536 || player.lane > 65536;
			}

			if(!player.finished) {
				// Skid checks run in priority order: stopped, the short crash window after the
				// start, off road on the side the car is on, straight road, and finally any moving
				// car in a curve.
				int curve = segmentCurve[player.segment];
				if(player.speed == 0) {
					skidLeft = false;
					skidRight = false;
				} else if(crashTimer > 0) {
					skidLeft = true;
					skidRight = true;
				} else if(offRoad) {
					if(player.lane < 0) {
						skidLeft = true;
						skidRight = false;
					} else {
						skidLeft = false;
						skidRight = true;
					}
				} else if(curve == 0) {
					skidLeft = false;
					skidRight = false;
				} else {
					int driftDir = yawRate;
					if(curve != 0) {
						boolean skidding = player.speed > 0 && (driftDir >= 0 || curve <= 0) && (driftDir <= 0 || curve >= 0);
						skidLeft = skidding;
						skidRight = skidding;
					}
				}

				// Opponent steering decisions
				for(int i = 0; i < rivalTotal + 1; i++) {
					Car car1 = cars[i];
					// Only rivals (type 2) and chasers (type 3). A chaser wrecked at the road edge
					// just brakes, and one more than 100 units ahead of the player and faster than
					// 60 brakes until the player closes in.
					if(car1.type == 2 || car1.type == 3) {
						if(car1.type == 3) {
							if(car1.isWrecked() && (car1.lane >= 91750 || car1.lane <= -91750)) {
								car1.braking = true;
								continue;
							}

							if(car1.position - player.position > 6553600 && car1.speed > 60 << 16) {
								car1.braking = true;
							} else {
								car1.braking = false;
							}
						}

						// A new target lane is picked once aiTimer passes aiInterval. A wrecked
						// car skips the pick without resetting its timer.
						car1.aiTimer += step;
						if(car1.aiTimer > car1.aiInterval) {
							if(car1.isWrecked()) {
								continue;
							}

							car1.aiTimer = 0;
							// The neighbours are the next and previous entries in the
							// position-sorted cars array, wrapping across its rivalTotal + 1
							// entries.
							int carIndex = i + 1;
							if(carIndex >= rivalTotal + 1) {
								carIndex = 0;
							}

							Car forwardCar = cars[carIndex];
							carIndex = i - 1;
							if(carIndex < 0) {
								carIndex = rivalTotal;
							}

							Car rearCar = cars[carIndex];
							int gap = forwardCar.position - car1.position;
							// A car 67 to 200 units behind another and within half a lane of it
							// moves half a lane to the side it is already on. It switches to the
							// other side if that would pass 58982.
							if(gap > 4390912 && gap < 13107200) {
								int apart = forwardCar.lane - car1.lane;
								if(apart < 0) {
									apart = -apart;
								}

								if(apart < 32768) {
									int lane;
									if(forwardCar.lane < car1.lane) {
										if((lane = forwardCar.lane + 32768) > 58982) {
											lane = forwardCar.lane - 32768;
										}
									} else if((lane = forwardCar.lane - 32768) < -58982) {
										lane = forwardCar.lane + 32768;
									}

									car1.targetLane = lane;
									continue;
								}
							}

							int rearGap = car1.position - rearCar.position;
							// A chaser always aims for the player's current lane.
							if(car1.type == 3) {
								car1.targetLane = player.lane;
								continue;
							}

							// With a car 67 to 200 units behind, behaviour 1 blocks it by taking
							// its lane, and behaviour 2 moves half a lane away from it, capped at
							// plus or minus 58982.
							if(rearGap > 4390912 && rearGap < 13107200) {
								if(car1.behaviour == 1) {
									car1.targetLane = rearCar.lane;
									continue;
								}

								if(car1.behaviour == 2) {
									int lane;
									if(rearCar.lane < car1.lane) {
										if((lane = car1.lane + 32768) > 58982) {
											lane = 58982;
										}
									} else if((lane = car1.lane - 32768) < -58982) {
										lane = -58982;
									}

									car1.targetLane = lane;
									continue;
								}
							}

							// Otherwise the car follows the bend: a quarter lane per unit of
							// curvature, looking one segment ahead on a straight unless locked.
							// With no curve, index plus segment picks one of four fixed lanes;
							// then about plus or minus 6554 of random jitter is added.
							int segCurve = segmentCurve[car1.segment];
							if(segCurve == 0 && !car1.isLocked()) {
								int nextSeg = car1.segment + 1;
								if(nextSeg >= segmentCount) {
									nextSeg -= segmentCount;
								}

								segCurve = segmentCurve[nextSeg];
							}

							car1.targetLane = segCurve << 14;
							if(car1.targetLane == 0) {
								switch(car1.index + car1.segment & 3) {
									case 0:
										car1.targetLane = 39322;
										break;
									case 1:
										car1.targetLane = 19661;
										break;
									case 2:
										car1.targetLane = -19661;
										break;
									default:
										car1.targetLane = -39322;
										break;
								}
							}

							car1.targetLane += engine.randomInt(0, 13107) - 6554;
						}
					}
				}

				// Side speed resets to zero whenever the direction to the target flips, then
				// builds by laneAccel times step. Only wrecked cars may leave plus or minus 58982.
				for(int i = 0; i < rivalTotal; i++) {
					Car rival = rivals[i];
					if(rival.lane < rival.targetLane) {
						if(rival.laneSpeed < 0) {
							rival.laneSpeed = 0;
						} else {
							rival.laneSpeed += GameScreen.multiplyFixed(rival.laneAccel, step);
						}

						rival.lane += GameScreen.multiplyFixed(rival.laneSpeed, step);
					} else if(rival.lane > rival.targetLane) {
						if(rival.laneSpeed > 0) {
							rival.laneSpeed = 0;
						} else {
							rival.laneSpeed -= GameScreen.multiplyFixed(rival.laneAccel, step);
						}

						rival.lane += GameScreen.multiplyFixed(rival.laneSpeed, step);
					}

					if(!rival.isWrecked()) {
						if(rival.lane < -58982) {
							rival.lane = -58982;
						} else if(rival.lane > 58982) {
							rival.lane = 58982;
						}
					}
				}
			}

			// The lap, best-lap and rank banners each show for 131072 (2.0) of step after being
			// triggered.
			checkFinish(step);
			if(lapFlashing) {
				lapFlashTimer += step;
				if(lapFlashTimer >= 131072) {
					lapFlashing = false;
				}
			}

			if(bestFlashing) {
				bestFlashTimer += step;
				if(bestFlashTimer >= 131072) {
					bestFlashing = false;
				}
			}

			if(rankFlashing) {
				rankFlashTimer += step;
				if(rankFlashTimer >= 131072) {
					rankFlashing = false;
				}
			}

			// The wheel sprite animates only while moving, and the effect sprites only while
			// active.
			if(player.speed != 0) {
				wheelSprite.update(delta);
			}

			if(boosting) {
				nitroSprite.update(delta);
			}

			if(sirenOn) {
				sirenSprite.update(delta);
			}

			if(flagSprite.active) {
				flagSprite.update(delta);
			}

			if(skidLeftSprite.active) {
				skidLeftSprite.update(delta);
			}

			if(skidRightSprite.active) {
				skidRightSprite.update(delta);
			}

			if(crashSprite.active) {
				crashSprite.update(delta);
			}

			int oldRank = player.rank;
			// sortRivals first re-ranks and may hold side-by-side cars back. sortByPosition then
			// restores the position order that contacts and paint rely on. Each car's speedFactor
			// then moves 655 per step toward the target that sortRivals just set.
			sortRivals(true);
			sortByPosition();
			for(int i = 0; i < activeCars.length; i++) {
				Car car1 = activeCars[i];
				if(car1.speedFactor < car1.targetSpeedFactor) {
					car1.speedFactor += GameScreen.multiplyFixed(655, step);
					if(car1.speedFactor > car1.targetSpeedFactor) {
						car1.speedFactor = car1.targetSpeedFactor;
					}
				} else if(car1.speedFactor > car1.targetSpeedFactor) {
					car1.speedFactor -= GameScreen.multiplyFixed(655, step);
					if(car1.speedFactor < car1.targetSpeedFactor) {
						car1.speedFactor = car1.targetSpeedFactor;
					}
				}
			}

			if(player.rank != oldRank && !raceFinished) {
				updatePositionText(player.rank + 1);
			}

			// Stays true after checkFinish, so the screen request repeats every tick until the
			// engine switches away.
			if(restartPending) {
				engine.setScreen(player.finished ? 4 : 77);
			}

			// In a chase, the siren starts once the chaser is less than 180 units ahead across the
			// wrap. The clock runs out at zero and ends the race.
			if(raceMode == 2 && !raceFinished) {
				if(!sirenOn && !chaser.isWrecked()) {
					int gap = chaser.position - player.position;
					if(gap < 0) {
						gap += trackLength << 16;
					}

					if(gap < 11796480) {
						setSiren(true);
					}
				}

				raceTimeLeft -= step;
				if(raceTimeLeft <= 0) {
					raceTimeLeft = 0;
					finishRace();
				}

				updateTimeText(raceTimeLeft);
			}
		} else {
			Assets assets = engine.getResources();
			if(stage == 0) {
				stage++;
				// Each loader stage sets stageTimer for the loading bar drawn by paint.
				stageTimer = 5;
			} else if(stage == 1) {
				// A repeat load resets the race flags and meters; the first load creates the seven
				// effect sprites instead.
				if(assetsLoaded) {
					loadAssets();
					flagSprite.active = false;
					setBoost(false);
					restartPending = false;
					raceFinished = false;
					score = 0;
					player.lap = 0;
					player.segment = 0;
					cameraOffset = 0;
					boostEnergy = 0;
					crashTimer = 0;
					offRoad = false;
					skidLeft = false;
					skidRight = false;
					lapFlashing = false;
				} else {
					Assets assets2 = engine.getResources();
					flagSprite = assets2.createSprite();
					wheelSprite = assets2.createSprite();
					sirenSprite = assets2.createSprite();
					nitroSprite = assets2.createSprite();
					skidLeftSprite = assets2.createSprite();
					skidRightSprite = assets2.createSprite();
					crashSprite = assets2.createSprite();
					loadAssets();
					System.gc();
					assetsLoaded = true;
				}

				stage++;
				stageTimer = 10;
			} else if(stage == 2) {
				// Race setup: modes 0 and 1 use three rivals, and mode 2 one chaser plus a 150.0
				// clock. Then the road is read, the layout computed and the cars built.
				rankFlashing = false;
				rankedCount = 0;
				countdownY = 1245184;
				raceMode = engine.getTrackType((byte)engine.getWorldIndex(), (byte)engine.getTrackIndex());
				chaser = null;
				if(raceMode == 0) {
					rivalCount = 3;
					chaserCount = 0;
				} else if(raceMode == 1) {
					rivalCount = 3;
					chaserCount = 0;
				} else if(raceMode == 2) {
					rivalCount = 0;
					chaserCount = 1;
					raceTimeLeft = 9830400;
				}

				takedowns = 0;
				rivalTotal = chaserCount + rivalCount;
				countdownSprite = 48;
				countdownSpeed = 2000;
				countdownMaxY = 2555904;
				int road = engine.getCurrentRoad();
				// The road resource is opened twice: once for the short segment count, then again
				// to skip those two bytes and read a length and curvature int per segment. On
				// IOException the rest of the block is skipped, leaving the segment arrays from
				// before.
				load: {
					try {
						InputStream stream = engine.getResources().openStream(engine.getRoadResource(road));
						DataInputStream dis = new DataInputStream(stream);
						segmentCount = dis.readShort();
						dis.close();
					} catch(IOException ioe) {
						break load;
					}

					GameScreen.sleepBriefly();
					segmentCurve = new int[segmentCount];
					segmentStart = new int[segmentCount];
					segmentEnd = new int[segmentCount];
					segmentLength = new int[segmentCount];
					segmentLimit = new int[segmentCount];
					try {
						InputStream stream = engine.getResources().openStream(engine.getRoadResource(road));
						DataInputStream dis = new DataInputStream(stream);
						dis.skipBytes(2);
						for(int i = 0; i < segmentCount; i++) {
							segmentLength[i] = dis.readInt();
							segmentCurve[i] = dis.readInt();
						}

						dis.close();
					} catch(IOException ioe) {
						break load;
					}

					GameScreen.sleepBriefly();
					// Starts and ends are running sums. For example, lengths 100 and 50 give
					// starts 0 and 100, ends 100 and 150, and a trackLength of 150.
					for(int i = 0; i < segmentCount; i++) {
						if(i == 0) {
							segmentStart[i] = 0;
						} else {
							segmentStart[i] = segmentEnd[i - 1];
						}

						segmentEnd[i] = segmentStart[i] + segmentLength[i];
					}

					trackLength = segmentEnd[segmentCount - 1];
					for(int i = 0; i < segmentCount; i++) {
						segmentLimit[i] = GameScreen.divideFixed(65536, segmentLength[i] << 16);
					}
				}

				// Layout: the speed and progress bars sit in the bottom 40 pixels, and the lap,
				// time and rank lines are offset from frame geometry of asset 49.
				int width = engine.getWidth();
				int height = engine.getHeight();
				screenWidth = width;
				screenHeight = height;
				centerX = 0 + (screenWidth >> 1);
				hudTop = height - 40;
				barRight = engine.getWidth() - 30 - 40 - 5;
				barTop = hudTop + 10;
				barBottom = hudTop;
				barLeft = barRight + 5;
				barRow = barTop;
				lapY = 24 + Assets.frameY(49, 0, 0);
				timeY = 24 + Assets.frameY(49, 0, 1);
				rankY = 24 + Assets.frameY(49, 0, 2);
				messageY = 34 + Assets.frameY(47, 0, 0);
				buildCurveTable();
				// The player starts 20 units (1310720) before the end of the lap, so it crosses
				// the line just after the start.
				Car player = new Car(this);
				player.lane = startAngle(0);
				player.position = (trackLength << 16) - 1310720;
				player.segment = segmentAt(player.position);
				player.nextSegment = player.segment + 1;
				if(player.nextSegment >= segmentCount) {
					player.nextSegment = 0;
				}

				player.type = 1;
				player.index = 999;
				player.speed = 0;
				steerAngle = 0;
				this.player = player;
				// Order matters: rivals need the segments, the car lists need the player and
				// rivals, and initCars needs the car list. sortRivals then reads the
				// collisionWidths that initCars creates.
				createRivals();
				buildRankList();
				initCars();
				sortByPosition();
				sortRivals(false);
				updateLapCountText(1);
				updateTakedownText(0);
				updateTimeText(raceTimeLeft);
				updatePositionText(this.player.rank + 1);
				setSiren(false);
				Assets.prepare();
				startCountdown();
				stage++;
				stageTimer = 15;
			} else if(stage == 3) {
				// Builds the resource mask for this race from the road theme, the selected car and
				// the chaser and rival sprite slots.
				int oldMask = imageMask;
				int mask = 0;
				switch(engine.getRoadTheme(engine.getCurrentRoad())) {
					case 0:
						mask = 1;
						break;
					case 1:
						mask = 2;
						break;
					default:
						break;
				}

				int selectedCar = engine.getSelectedCar();
				mask |= engine.getImageMask(selectedCar);
				frameMap = normalFrames;
				if(chaserCount > 0) {
					int slot = engine.getRoadTheme(engine.getCurrentRoad()) == 0 ? 1 : 2;
					chaserSprite = engine.getRivalSprite(slot);
					mask |= engine.getRivalImageMask(slot);
				}

				if(rivalCount > 0) {
					int mode = raceMode;
					int theme = engine.getRoadTheme(engine.getCurrentRoad());
					int slot = -1;
					if(theme == 0) {
						if(mode == 0) {
							slot = 0;
						} else if(mode == 1) {
							slot = 2;
						}
					} else if(theme == 1) {
						if(mode == 0) {
							slot = 1;
						} else if(mode == 1) {
							slot = 0;
						}
					}

					rivalSprite = engine.getRivalSprite(slot);
					mask |= engine.getRivalImageMask(slot);
				}

				// Unload resources the previous race needed but this one does not
				int dropped = oldMask & ~mask;
				int index = 0;
				// actionTable holds pairs of resource id and mask, ended by a -1 id. A resource is
				// unloaded only if it belonged to the last race's mask and not to this one.
				for(int resource = GameScreen.actionTable[0]; resource != -1; resource = GameScreen.actionTable[++index]) {
					if((GameScreen.actionTable[++index] & dropped) != 0) {
						assets.unload(resource);
					}
				}

				imageMask = mask;
				stage++;
				stageTimer = 20;
				keyRepeat = 64;
				keyStep = 0;
			} else if(stage == 4) {
				// Every 64 ms one pair is tried. A load that reports false is retried on the next
				// attempt, and the bar moves from 20 toward 70 as keyStep nears actionCount.
				if(keyRepeat > 0) {
					keyRepeat -= delta;
				} else {
					int keyIndex = keyStep << 1;
					int resource = GameScreen.actionTable[keyIndex];
					int resourceMask = GameScreen.actionTable[keyIndex + 1];
					boolean pending = false;
					if((resourceMask & imageMask) != 0) {
						pending = !assets.loadAsset(assets, resource);
					}

					if(!pending) {
						keyStep++;
					}

					if(keyStep == engine.actionCount) {
						stageTimer = 70;
						keyRepeat = Integer.MAX_VALUE;
						stage++;
						keyStep = 0;
					} else {
						stageTimer = 20 + 50 * keyStep / engine.actionCount;
						keyRepeat = 64;
					}
				}
			} else if(stage == 5) {
				// The first pass unloads the previous track and loads the chosen one. The next
				// pass moves on to stage 6.
				if(keyStep == 1) {
					stage++;
					stageTimer = 90;
					keyStep = 0;
				} else {
					if(keyStep == 0) {
						if(trackIndex >= 0) {
							Assets.unloadTrack(trackIndex, assets);
						}

						// With no choice left from a previous race, one of tracks 0, 3 or 2 is
						// picked at random.
						if(trackChoice == -1) {
							switch(engine.randomInt(0, 2)) {
								case 0:
									trackChoice = 0;
									break;
								case 1:
									trackChoice = 3;
									break;
								case 2:
									trackChoice = 2;
									break;
								default:
									trackChoice = 0;
									break;
							}
						}

						trackIndex = trackChoice;
						Assets.loadTrack(trackIndex, assets);
						keyStep++;
					}

					stageTimer = 70 + 20 * keyStep;
				}
			} else if(stage == 6) {
				// Final setup: the nitro effect, the three road colours for the theme, the soft
				// keys, and the track starts playing as stage becomes 7.
				nitroSprite.play(62, true, true);
				switch(engine.getRoadTheme(engine.getCurrentRoad())) {
					case 0:
						trackColor = 7183592;
						lightColor = 6850074;
						darkColor = 6389271;
						break;
					case 1:
						trackColor = 15705993;
						lightColor = 11633507;
						darkColor = 9990486;
						break;
					default:
						break;
				}

				engine.setSoftKeys(0, 1);
				stage = 7;
				stageTimer = 100;
				Assets.playTrack(trackIndex);
			}
		}
	}

	/**
	 * Moves every car by delta. It returns true only if every car had already finished when this
	 * call began, and checkFinish relies on that to stop its loop.
	 */
	private boolean advanceCars(int delta) {
		boolean allFinished = true;
		for(int i = 0; i < cars.length; i++) {
			Car car = cars[i];
			if(!car.finished) {
				car.lapTime += delta;
				if(allFinished) {
					allFinished = false;
				}
			}

			if(car.type == 3) {
				car.hitTimer += delta;
				// A wrecked chaser comes back some way ahead of the player
				if(car.isWrecked() && car.hitTimer >= 131072) {
					car.hits = 0;
					RaceScreen owner = car.owner;
					// The car respawns one sixteenth of the track ahead of the player (trackLength
					// << 12). For example, a 1000-unit track puts it 62.5 units ahead.
					car.position = (owner.player.position + (owner.trackLength << 12)) % (owner.trackLength << 16);
					car.segment = owner.segmentAt(car.position);
					car.nextSegment = (car.segment + 1) % owner.segmentCount;
				}
			}

			// Each car's boost lasts 196608 of step, then the timer is reset for next time.
			if(car.boosted) {
				car.boostTime -= delta;
				if(car.boostTime <= 0) {
					car.boostTime = 196608;
					car.setBoosted(false);
				}
			}

			int accelRate = 0;
			int speedCap = 0;
			// Boosting triples the acceleration (196608) and raises the cap to 78643/65536, about
			// 1.2 times top speed.
			if(car.boosted) {
				accelRate = GameScreen.multiplyFixed(car.acceleration, 196608);
				speedCap = GameScreen.multiplyFixed(car.topSpeed, 78643);
			} else if(car.accelerating) {
				accelRate = car.acceleration;
				speedCap = car.topSpeed;
			}

			if(accelRate > 0 && car.speed < speedCap) {
				// Right after a shift up, acceleration is eased in by smoothStep over
				// gearRampTime.
				if(car.gear > 0 && car.gearTime < car.gearRampTime) {
					accelRate = GameScreen.multiplyFixed(accelRate, GameScreen.smoothStep(0, car.gearRampTime, car.gearTime));
				}

				car.speed += GameScreen.multiplyFixed(accelRate, delta);
				if(car.speed > speedCap) {
					car.speed = speedCap;
				}
			}

			// Braking removes 160 units of speed per step unit (10485760) and sliding removes 128,
			// neither going below zero.
			if(car.braking) {
				car.speed -= GameScreen.multiplyFixed(10485760, delta);
				if(car.speed < 0) {
					car.speed = 0;
				}
			} else if(car.sliding) {
				car.speed -= GameScreen.multiplyFixed(8388608, delta);
				if(car.speed < 0) {
					car.speed = 0;
				}
			}

			// At top speed, a rival waits until shiftDelay reaches 16384 before shifting up, while
			// the player (index 999) shifts at once. Dropping below downshiftSpeed shifts down
			// immediately.
			if(car.speed >= car.topSpeed && car.gear < car.maxGear) {
				if(car.index != 999 && car.shiftDelay < 16384) {
					if(car.index != 999) {
						car.shiftDelay += delta;
					}
				} else {
					if(car.gear < car.gearCount - 1) {
						car.setGear((byte)(car.gear + 1));
					}

					car.shiftDelay = 0;
				}
			} else if(car.speed < car.downshiftSpeed && car.gear > 0) {
				if(car.gear > 0) {
					car.setGear((byte)(car.gear - 1));
				}

				if(car.index != 999) {
					car.shiftDelay = 0;
				}
			} else if(car.index != 999 && car.shiftDelay != 0) {
				car.shiftDelay = 0;
			} else {
				car.gearTime += delta;
			}

			// Without boost, speed above the gear's top speed bleeds off by 7864320 times delta.
			if(!car.boosted && car.speed > car.topSpeed && !car.boosted) {
				car.speed -= GameScreen.multiplyFixed(7864320, delta);
			}

			int segSpeed = GameScreen.multiplyFixed(car.speed, car.speedFactor);
			int curve = segmentCurve[car.segment];
			if(car == player && curve != 0) {
				// The player is faster on the inside of a curve
				int gain = gainB - gainA;
				// side maps lane -1..1 to 0..65536, flipped in left-hand curves. For example, lane
				// 0 gives 32768, so the factor is 52429 + 16384 = 68813.
				int side = car.lane + 65536 >> 1;
				if(curve < 0) {
					side = 65536 - side;
				}

				segSpeed = GameScreen.multiplyFixed(segSpeed, gainA + GameScreen.multiplyFixed(side, gain));
			}

			segSpeed = GameScreen.multiplyFixed(segSpeed, 111411);
			car.position += GameScreen.multiplyFixed(segSpeed, delta);
			// A fast car may cross several segments in one call. Passing the last segment wraps
			// position back by one lap and counts the lap.
			while(car.position > segmentEnd[car.segment] << 16) {
				// Leaving a curve for a straight stops the player's sideways slide.
				if(car == player && !car.finished && segmentCurve[car.segment] != 0 && segmentCurve[car.nextSegment] == 0) {
					lateralSpeed = 0;
				}

				car.segment++;
				if(car.segment >= segmentCount) {
					car.segment -= segmentCount;
					car.position -= trackLength << 16;
					if(!car.finished) {
						car.lap++;
						// Lap counting and finishing apply only outside chase mode; the HUD lap
						// number is clamped between 1 and lapTotal.
						if(raceMode != 2) {
							if(car == player) {
								int lapCount = car.lap + 1;
								if(lapCount == 0) {
									lapCount = 1;
								} else if(lapCount > lapTotal) {
									lapCount = lapTotal;
								}

								updateLapCountText(lapCount);
							}

							if(car.lap > 0) {
								car.totalTime += car.lapTime;
							}

							if(car.lap == lapTotal) {
								car.finished = true;
								int pos;
								// Insertion into rankedCars by totalTime: slower finishers already
								// listed shift back one place, so faster times come first.
								for(pos = rankedCount; pos != 0 && rankedCars[pos - 1].totalTime > car.totalTime; pos--) {
									rankedCars[pos] = rankedCars[pos - 1];
								}

								rankedCars[pos] = car;
								if(car == player) {
									updatePositionText(pos + 1);
								}

								rankedCount++;
							}

							// Records the player's lap time for the banner, flags a new best lap,
							// and ends the race when this lap was the last.
							if(car == player && car.lap != 0) {
								lapTicks = car.lapTime;
								lapText = GameScreen.getText(72).formatText(GameScreen.formatLapTime(lapTicks, true));
								if(bestLap == -1L || lapTicks < bestLap) {
									bestLap = lapTicks;
									bestFlashTimer = 0;
									bestFlashing = true;
								}

								lapFlashTimer = 0;
								lapFlashing = true;
								if(car.finished) {
									finishRace();
								}
							}

							if(car.lap > 0) {
								car.lapTime = 0;
							}
						}
					}
				}

				car.nextSegment = car.segment + 1;
				if(car.nextSegment >= segmentCount) {
					car.nextSegment -= segmentCount;
				}
			}
		}

		return allFinished;
	}

	/**
	 * Once finishTimer reaches 196608, outside chase mode it releases the brakes and fast-forwards
	 * everyone in steps 32 times larger until all have finished. In chase mode it takes the
	 * position order as is. Either way it hands the results to the engine and sets restartPending.
	 */
	private void checkFinish(int delta) {
		if(raceFinished) {
			finishTimer += delta;
			if(finishTimer >= 196608) {
				if(raceMode != 2) {
					player.braking = false;
					player.accelerating = true;
					for(int i = 0; i < rivals.length; i++) {
						rivals[i].braking = false;
					}

					// Run the remaining cars to the finish line
					while(!advanceCars(delta << 5)) {
					}
				} else {
					player.finished = true;
					for(int i = 0; i < rankedCars.length; i++) {
						rankedCars[i] = cars[i];
					}
				}

				engine.setResults(rankedCars, 4 == takedowns && raceMode == 2);
				restartPending = true;
			}
		}
	}

	private void updatePositionText(int rank) {
		int chasersAhead = 0;
		// Scans from the leader end of activeCars down to the player, counting chasers ahead. For
		// example, rank 2 with one chaser in front is shown as 1 of rivalCount + 1.
		for(int i = activeCars.length - 1; i >= 0; i--) {
			if(activeCars[i].type == 3) {
				chasersAhead++;
			} else if(activeCars[i] == player) {
				break;
			}
		}

		GameScreen.formatInt(rank - chasersAhead, false, textBuffer);
		textBuffer.append(Assets.separator);
		textBuffer.appendNumber(rivalCount + 1);
		positionText = GameScreen.getText(83).formatText(textBuffer);
		rankText = GameScreen.getText(88).formatText(textBuffer);
		hudDirty = true;
	}

	/**
	 * Rebuilds the lap counter text from the player's current lap.
	 */
	public final void reloadText() {
		updateLapCountText(player.lap + 1);
	}

	private void updateLapCountText(int lap) {
		GameScreen.formatInt(lap, false, textBuffer);
		textBuffer.append(Assets.separator);
		textBuffer.appendNumber(lapTotal);
		lapCountText = GameScreen.getText(48).formatText(textBuffer);
		hudDirty = true;
	}

	private void updateTakedownText(int count) {
		GameScreen.formatInt(count, false, textBuffer);
		textBuffer.append(Assets.separator);
		textBuffer.appendNumber(4);
		takedownText = GameScreen.getText(74).formatText(textBuffer);
		hudDirty = true;
	}

	private void updateTimeText(int time) {
		timeLeftText = GameScreen.getText(73).formatText(GameScreen.formatLapTime(time, true));
		hudDirty = true;
	}

	/**
	 * During the race it draws, in order: background, road rows with car placement, cars far to
	 * near, markers and banners, the countdown, the bottom bar with progress, speed and nitro,
	 * chase meters, and the top bar when it is dirty. While loading it draws only the loading bar.
	 */
	public final void paint(Graphics graphics) {
		if(stage == 7) {
			if(raceFinished && finishTimer >= 196608) {
				return;
			}

			// The camera sits a little behind the player
			cameraPos = player.position - 327680;
			cameraSegment = player.segment;
			while(cameraPos < segmentStart[cameraSegment] << 16) {
				cameraSegment--;
				if(cameraPos < 0) {
					cameraPos += trackLength << 16;
					cameraSegment += segmentCount;
				}
			}

			Assets assets = engine.resources;
			int tileWidth = Assets.frameWidth(65, 0);
			int horizon = 0 + barBottom - 51;
			int roadOffset;
			// Brings the scroll into 0 to one tile width; a second copy one tile to the left fills
			// the gap.
			for(roadOffset = -(scrollOffset >> 16) - cameraOffset; roadOffset < 0; roadOffset += tileWidth) {
			}

			for(; roadOffset >= tileWidth; roadOffset -= tileWidth) {
			}

			int theme = engine.getRoadTheme(engine.getCurrentRoad());
			assets.drawAssetFrame(graphics, 65, theme, roadOffset, horizon);
			if(roadOffset > 0) {
				assets.drawAssetFrame(graphics, 65, theme, roadOffset - tileWidth, horizon);
			}

			graphics.setColor(trackColor);
			int skyHeight = horizon - Assets.frameHeight(65, 0);
			skyHeight -= 19;
			graphics.fillRect(0, 19, screenWidth, skyHeight);

			int wrapLength = trackLength << 16;
			int lightColor = this.lightColor;
			int darkColor = this.darkColor;
			// Picks the car farthest ahead within the view distance curveTable[0]. Placement then
			// walks down the position-sorted array from it toward nearer cars.
			int nearestDistance = -1;
			int nearestIdx = -1;
			for(int i = 0; i < cars.length; i++) {
				int distance = wrappedDistance(cameraPos, cars[i].position);
				if(distance <= curveTable[0] && distance >= nearestDistance) {
					nearestDistance = distance;
					nearestIdx = i;
				}
			}

			leadIndex = nearestIdx;
			drawIndex = leadIndex;
			// The player's lateral offset in pixels at row 19's width, rounded; subtracting it
			// keeps the player near the centre.
			int curveBase = GameScreen.multiplyFixed(player.lane, segmentWidths[19] << 15) + 32768 >> 16;
			// Row i covers the distances between curveTable[i + 1] and curveTable[i], drawn from
			// the top of the road area downward.
			for(int i = 0; i < 51; i++) {
				int roadCenterX = centerX - curveBase + cameraOffset + graphHeights[i];
				int farWidth = curveTable[i];
				int nearWidth = 0;
				if(i < 50) {
					nearWidth = curveTable[i + 1];
				}

				int rowY = 0 + barBottom - (51 - i);
				int distance = cameraPos + nearWidth;
				if(distance > wrapLength) {
					distance -= wrapLength;
				}

				// Stripes alternate every 64 units (bit 22 of the 16.16 distance). Distances of 10
				// to 20 units ahead are painted as the start band, except in chase mode.
				boolean stripe = (distance >> 22 & 1) != 1;
				if(655360 < distance && distance < 1310720 && raceMode != 2) {
					graphics.setColor(16777215);
				} else if(stripe) {
					graphics.setColor(6316128);
				} else {
					graphics.setColor(5263440);
				}

				int w = segmentWidths[i];
				int x = roadCenterX - (w >> 1);
				graphics.fillRect(x, rowY, w, 1);
				graphics.setColor(stripe ? darkColor : lightColor);
				if(x > 0) {
					graphics.fillRect(0, rowY, x, 1);
				}

				if(x + w < 0 + screenWidth) {
					graphics.fillRect(x + w, rowY, screenWidth - x + w, 1);
				}

				// Place the cars that fall within this row
				if(drawIndex >= 0) {
					int first = drawIndex;
					int depth;
					// Only cars within 400 units are placed. Each one falling inside this row's
					// distance band gets its screen position from the row's width and its lane,
					// and the cursor steps to the next nearer car; going all the way round stops
					// the walk.
					if((depth = wrappedDistance(cameraPos, cars[drawIndex].position)) < 26214400) {
						for(; depth > nearWidth && depth <= farWidth; depth = wrappedDistance(cameraPos, cars[drawIndex].position)) {
							Car car = cars[drawIndex];
							car.screenX = roadCenterX + (GameScreen.multiplyFixed(car.lane, segmentWidths[i] << 15) >> 16);
							car.screenY = rowY;
							car.depth = depth;
							if(--drawIndex < 0) {
								drawIndex += cars.length;
							}

							if(first == drawIndex) {
								break;
							}
						}
					}
				}
			}

			int carCount = 0;
			int index = leadIndex;
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			graphics.setClip(0, 0, screenWidth, barBottom);
			// The number of cars placed this frame. They are drawn from the farthest to the
			// nearest so nearer cars cover farther ones.
			if(leadIndex >= 0 && (carCount = leadIndex - drawIndex) <= 0) {
				carCount += cars.length;
			}

			while(carCount > 0) {
				Car car = cars[index];
				carCount--;
				if(--index < 0) {
					index += cars.length;
				}

				// The player is drawn at the screen centre plus shake. The pose from laneIndex
				// chooses the body, overlay, nitro and skid frames.
				if(car.type == 1) {
					int carY = car.screenY;
					int carX = centerX + cameraOffset;
					int lane = laneIndex();
					if(flagSprite.active && flagLeft) {
						flagSprite.draw(graphics, flagX, flagY);
					}

					wheelSprite.play(carFrames[lane], false, true);
					wheelSprite.draw(graphics, carX, carY);
					if(sirenOn) {
						int offsetX = Assets.frameX(wheelSprite.spriteId, wheelSprite.frame, 0);
						int offsetY = Assets.frameY(wheelSprite.spriteId, wheelSprite.frame, 0);
						sirenSprite.draw(graphics, carX + offsetX, carY + offsetY);
					}

					if(!player.finished && (player.braking || turnTimer > 0) && frameMap[lane] != -1 && frameMap != null) {
						assets.drawAssetFrame(graphics, frameMap[lane], wheelSprite.frame, carX, carY);
					}

					if(boosting) {
						nitroSprite.play(carDirections[lane], false, true);
						nitroSprite.draw(graphics, carX, carY);
					}

					if(skidLeft) {
						short frame = skidLeftFrames[lane];
						if(frame >= 0) {
							skidLeftSprite.play(frame, false, true);
							skidLeftSprite.draw(graphics, carX, carY);
						} else {
							skidLeftSprite.active = false;
						}
					}

					if(skidRight) {
						short frame = skidRightFrames[lane];
						if(frame >= 0) {
							skidRightSprite.play(frame, false, true);
							skidRightSprite.draw(graphics, carX, carY);
						} else {
							skidRightSprite.active = false;
						}
					}

					if(flagSprite.active && !flagLeft) {
						flagSprite.draw(graphics, player.screenX, flagY);
					}

					continue;
				}

				// Pick the sprite size from the distance to the camera
				int depth = car.depth + 32768 >> 16;
				int size = depth > 340 ? 0
						: depth > 189 ? 1 : depth > 105 ? 2 : depth > 58 ? 3 : depth > 32 ? 4 : depth > 18 ? 5 : depth > 10 ? 6 : 7;
				// Other cars are shifted by the gap between the player's projected x and the
				// centre, where the player is actually drawn.
				int shift = centerX + cameraOffset - player.screenX;
				int x = car.screenX + shift;
				if(car.type == 3) {
					assets.drawAssetFrame(graphics, chaserSprite, size, x, car.screenY);
					int heightOffset = Assets.frameHeight(chaserSprite, size);
					assets.drawAssetFrame(graphics, 64, 0, x, car.screenY - heightOffset);
					continue;
				}

				assets.drawAssetFrame(graphics, rivalSprite, size, x, car.screenY);
				// A rank label floats over the car just ahead of the player, and over any car on a
				// different lap.
				if(raceStarted && engine.soundEnabled && (car == leaderNode || player.lap != car.lap)) {
					int heightOffset = Assets.frameHeight(rivalSprite, size);
					assets.drawAssetFrame(graphics, 64, 0, x, car.screenY - heightOffset);
					GameScreen.formatInt(car.rank + 1, false, textBuffer);
					GameScreen.drawTextAligned(textBuffer, x, car.screenY - heightOffset - 8, 3);
				}
			}

			graphics.setClip(clipX, clipY, clipWidth, clipHeight);

			// Marker for the car just behind the player
			if(engine.soundEnabled) {
				int markerY = hudTop;
				if(trailerNode != null) {
					int diff = player.position - trailerNode.position >> 16;
					if(diff < 0) {
						diff += trackLength;
					}

					// Shown only when the car behind is within 120 units across the wrap, and at
					// least 5 units behind on the raw positions.
					if(diff <= 120 && player.position - trailerNode.position >= 327680) {
						int relLane = trailerNode.lane - player.lane;
						int offset = GameScreen.multiplyFixed(segmentWidths[50] << 15, relLane) + 32768 >> 16;
						int markerX = (screenWidth >> 1) + offset;
						if(markerX < 0) {
							markerX = 0;
						} else if(markerX >= 0 + screenWidth) {
							markerX = 0 + screenWidth - 1;
						}

						assets.drawAssetFrame(graphics, 64, 0, markerX, markerY);
						if(trailerNode.type != 3) {
							GameScreen.formatInt(trailerNode.rank + 1, false, textBuffer);
							GameScreen.drawTextAligned(textBuffer, markerX, markerY - 8, 3);
						}
					}
				}
			}

			// Lap banner: a special message for the last lap and for the finish, otherwise the lap
			// number, plus the rank and the lap time.
			if((raceStarted || countdown <= 0) && lapFlashing && raceMode != 2) {
				engine.resources.drawAssetFrame(graphics, 49, 0, centerX, 24);
				if(player.lap + 1 == lapTotal) {
					GameScreen.drawTextById(71, centerX + 7, lapY + 10, 17);
				} else if(player.lap == lapTotal) {
					GameScreen.drawTextById(47, centerX + 7, lapY + 10, 17);
				} else {
					scoreText = GameScreen.getText(87).formatNumber(player.lap + 1);
					GameScreen.drawTextAligned(scoreText, centerX + 10, lapY + 10, 17);
				}

				GameScreen.drawTextAligned(rankText, centerX + 12, timeY + 5, 17);
				GameScreen.drawTextAligned(lapText, centerX + 20, rankY - 3, 17);
			}

			if(rankFlashing) {
				drawFinish(graphics);
			}

			// Countdown sprite
			if(!raceStarted || countdownY > 1245184) {
				// Frames 0, 1 and 2 follow the count; frame 3 shows while the sprite slides away
				// after the start.
				int frame = 2 - countdown;
				if(raceStarted) {
					frame = 3;
				}

				engine.resources.drawAssetFrame(graphics, countdownSprite, frame, centerX, countdownY >> 16);
				hudDirty = true;
			}

			if(repaintNeeded) {
				assets.setColor(graphics, 42);
				graphics.fillRect(0, hudTop, engine.getWidth(), 60);
			}

			// Progress bar at the bottom
			int barY = hudTop;
			int barW = barRight - 5;
			assets.setColor(graphics, 47);
			graphics.fillRect(0, barY, screenWidth + 90, engine.getHeight() - barY - 18);
			assets.setColor(graphics, 3);
			graphics.drawLine(0, barY, screenWidth, barY);
			// One tick per lap along a bar barW pixels wide, starting at x = 5.
			int lapWidth = barW / lapTotal;
			assets.setColor(graphics, 9);
			for(int i = 0; i < lapTotal; i++) {
				int lapX = i * lapWidth;
				graphics.drawLine(lapX + 5, barTop, lapX + 5, barTop + 2);
			}

			assets.setColor(graphics, 9);
			graphics.drawLine(5, barTop, barRight, barTop);
			graphics.drawLine(5, barTop - 2, 5, barTop + 2);
			graphics.drawLine(barRight, barTop - 2, barRight, barTop + 2);
			int progressX = -1;
			int lapLength = trackLength;
			int totalDistance = lapLength * lapTotal;
			// A chaser is plotted using the player's lap so it sits beside the player on the bar.
			// In chase mode, progress wraps at the bar's total distance.
			for(int i = 0; i < cars.length; i++) {
				Car car = cars[i];
				int progress;
				if(car.type == 3) {
					progress = (car.position >> 16) + player.lap * lapLength;
				} else {
					progress = (car.position >> 16) + car.lap * lapLength;
				}

				if(progress < 0) {
					progress = 0;
				}

				if(raceMode == 2) {
					progress %= totalDistance;
				}

				// For example, with a 1000-unit track, 3 laps and a 100-pixel bar, progress 1500
				// lands at x = 5 + 50 = 55.
				int markX = 5 + progress * barW / totalDistance;
				if(markX > barRight) {
					markX = barRight;
				}

				if(car == player) {
					progressX = markX;
				} else {
					if(car.type == 3) {
						assets.setColor(graphics, 8);
					} else {
						assets.setColor(graphics, 6);
					}

					graphics.fillRect(markX, barTop - 2, 1, 2);
				}
			}

			assets.setColor(graphics, 16);
			// The player's mark is a small triangle over the bar rather than a 1-pixel tick.
			graphics.drawLine(progressX, barTop - 3 - 1, progressX, barTop - 1);
			for(int arrowDepth = 0; arrowDepth < 3; arrowDepth++) {
				graphics.drawLine(progressX - arrowDepth, barTop - 3 - 1 - arrowDepth, progressX + arrowDepth, barTop - 3 - 1 - arrowDepth);
			}

			// Speedometer
			GameScreen.formatInt(engine.getSpeedDisplay(player.speed), false, textBuffer);
			int textWidth = Bootstrap.textWidth(textBuffer);
			GameScreen.drawTextAligned(textBuffer, barLeft, barRow, 6);
			GameScreen.drawTextById(engine.useKph ? 52 : 51, barLeft + textWidth + 5, barRow, 6);

			// Nitro gauge
			int filled = maxPips * score / 6553600;
			int pipX = screenWidth - pipWidth - pipMargin;
			int pipY = screenHeight - pipHeight - pipMargin;
			for(int i = filled; i < maxPips; i++) {
				graphics.setColor(4473924);
				graphics.fillRect(pipX, pipY, pipWidth, pipHeight);
				pipX -= pipWidth + pipGap;
			}

			for(int i = 0; i < filled; i++) {
				graphics.setColor(16746564);
				graphics.fillRect(pipX, pipY, pipWidth, pipHeight);
				pipX -= pipWidth + pipGap;
			}

			if(raceMode == 2) {
				if(sirenOn) {
					int healthX = engine.getHalfWidth() - 40;
					// The red count grows by 5 per hit: 0 hits give 0 of 20, and 4 hits give all
					// 20.
					int health = 20 - (4 - chaser.hits) * 20 / 4;
					for(int i = 0; i < health; i++) {
						graphics.setColor(16711680);
						graphics.fillRect(healthX + (i << 2), 40, 3, 3);
					}

					for(int i = health; i < 20; i++) {
						graphics.setColor(4473924);
						graphics.fillRect(healthX + (i << 2), 40, 3, 3);
					}
				}

				if(raceFinished) {
					if(takedowns >= 4) {
						drawFinish(graphics);
					} else {
						engine.resources.drawAssetFrame(graphics, 47, 0, centerX, 34);
						GameScreen.drawTextById(68, centerX, messageY - 5, 17);
					}
				}
			}

			// The top bar repaints only when some HUD text changed or the countdown is shown; mode
			// 1 draws no text there.
			if(hudDirty) {
				engine.resources.setColor(graphics, 47);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, 0, engine.getWidth(), 19);
				if(raceMode == 0) {
					GameScreen.drawTextAligned(lapCountText, 3, 18, 36);
				} else if(raceMode == 2) {
					GameScreen.drawTextAligned(timeLeftText, 89, 18, 36);
					GameScreen.drawTextAligned(takedownText, 3, 18, 36);
				}

				hudDirty = false;
			}

			if(repaintNeeded) {
				engine.drawSoftKey(graphics, 1, 73, 0, engine.getHeight(), 20);
			}

			repaintNeeded = false;
		} else {
			engine.drawLoading(graphics, stageTimer);
		}
	}

	/**
	 * action 1 leaves the race at once. The other keys count only after the start: two masks each
	 * steer, 0x2004 toggles boost, and 0x4100 brakes.
	 */
	public final void onKey(int keys, int action) {
		if(action == 1) {
			engine.setScreen(25);
			return;
		}

		if(raceStarted) {
			boolean slide = false;
			steerLeft = (keys & 0x8010) != 0;
			steerRight = (keys & 0x10040) != 0;
			if(offRoad && player.speed > 6553600) {
				slide = true;
			}

			if((keys & 0x2004) != 0) {
				// Boost needs at least 1310720 (20.0) on the meter; braking cancels it. The same
				// key bits, 8196 = 0x2004, are then released.
				if(score >= 1310720) {
					if(player.braking) {
						setBoost(false);
					} else {
						setBoost(true);
					}
				}

				GameScreen.releaseKeyFlag(8196);
			}

			// Off road above 6553600 (100.0) the car slides instead of accelerating; otherwise it
			// accelerates unless a brake key is held.
			if(slide) {
				player.accelerating = false;
				if(offRoad && player.speed > 6553600) {
					player.braking = false;
					player.sliding = true;
					return;
				}

				player.braking = true;
				player.sliding = false;
				return;
			}

			player.braking = (keys & 0x4100) != 0;
			player.sliding = false;
			player.accelerating = !player.braking;
		}
	}

	/**
	 * Turning boost on needs budget left. It fills shake energy unless a timed boost is running
	 * and lets a car that is not locked use every gear. Turning it off refills the budget to
	 * 196608.
	 */
	private void setBoost(boolean on) {
		if(on && boostRemaining > 0) {
			boosting = true;
			if(boostTimer <= 0) {
				boostEnergy = boostCap;
			}

			if(!player.isLocked()) {
				player.maxGear = (byte)(player.gearCount - 1);
				if(player.maxGear < player.gear) {
					player.setGear(player.maxGear);
				}
			}
		} else {
			boosting = false;
			boostTimer = 0;
			boostRemaining = 196608;
		}

		player.setBoosted(boosting);
	}

	private void setSiren(boolean on) {
		if(on) {
			sirenOn = true;
			sirenSprite.play(3, true, true);
			sirenSprite.active = true;
		} else {
			sirenOn = false;
			sirenSprite.active = false;
		}
	}

	/**
	 * The scroll is kept between 0 and one background tile width in 16.16.
	 */
	private void wrapCamera(int delta) {
		scrollOffset += delta;
		int limit = Assets.frameWidth(65, 0) << 16;
		while(scrollOffset < 0) {
			scrollOffset += limit;
		}

		while(scrollOffset >= limit) {
			scrollOffset -= limit;
		}
	}

	private void startCountdown() {
		// A normal race counts 2, 1, 0 at 1500 ms each. A chase race skips to count 0 with 500 ms
		// left, so it starts after half a second.
		if(raceMode != 2) {
			for(int i = 0; i < cars.length; i++) {
				cars[i].accelerating = false;
			}

			raceStarted = false;
			countdown = 2;
			countdownTimer = 1500;
		} else {
			countdown = 0;
			countdownTimer = 500;
			raceStarted = false;
		}

		repaintNeeded = true;
		hudDirty = true;
	}

	/**
	 * Gives each car its own copies of the engine's acceleration, downshift and gear speed tables,
	 * then derives the player tuning. The gear speed table needs at least six entries, since index
	 * 5 is read.
	 */
	private void initCars() {
		GameScreen engine = this.engine;
		lateralFriction = engine.getSteerFriction();
		lateralAccel = engine.getSteerAcceleration();
		lateralLimit = engine.getSteerLimit();
		gripForce = engine.getGrip();
		dragFactor = GameScreen.divideFixed(65536, gripForce);
		for(int i = 0; i < cars.length; i++) {
			Car car = cars[i];
			car.gearCount = engine.getGearCount();
			car.maxGear = (byte)(car.gearCount - 1);
			int[] accelerations = engine.getAccelerations();
			car.accelerations = new int[accelerations.length];
			for(int j = 0; j < car.accelerations.length; j++) {
				car.accelerations[j] = accelerations[j];
			}

			car.acceleration = car.accelerations[car.gear];
			int[] downshifts = engine.getDownshiftSpeeds();
			car.downshiftSpeeds = new int[downshifts.length];
			for(int j = 0; j < car.downshiftSpeeds.length; j++) {
				car.downshiftSpeeds[j] = downshifts[j];
			}

			car.downshiftSpeed = car.downshiftSpeeds[car.gear];
			int[] limits = engine.getGearSpeeds();
			car.gearSpeeds = new int[limits.length];
			for(int j = 0; j < car.gearSpeeds.length; j++) {
				car.gearSpeeds[j] = limits[j];
			}

			car.topSpeed = car.gearSpeeds[car.gear];
			car.inverseTopSpeed = GameScreen.divideFixed(65536, car.gearSpeeds[car.gearCount - 1]);
		}

		score = 6553600;
		lateralSpeed = 0;
		yawRate = 0;
		carFrames = this.engine.getSteerSprites(this.engine.getSelectedCar());
		switch(this.engine.getSelectedCar()) {
			case 0:
				carDirections = new int[] {54, 53, 56, 59, 60};
				break;
			case 2:
				carDirections = new int[] {55, 52, 50, 58, 61};
				break;
			default:
				carDirections = new int[] {54, 51, 62, 57, 60};
				break;
		}

		// turnRate is the inverse of half of gear 5's top speed and sets how hard contacts push
		// sideways.
		turnRate = GameScreen.divideFixed(65536, GameScreen.multiplyFixed(player.gearSpeeds[5], 32768));
		gearSpeedFloors = new int[this.engine.getGearCount()];
		gearSpeedFloors[0] = 0;
		gearSpeedFloors[1] = 0;
		// Drift floors lag two gears behind. For example, gear 3's floor is gear 1's top speed,
		// and each scale is the inverse of the span from floor to top.
		for(int i = 2; i < gearSpeedFloors.length; i++) {
			gearSpeedFloors[i] = player.gearSpeeds[i - 2];
		}

		gearSpeedScales = new int[this.engine.getGearCount()];
		for(int i = 0; i < gearSpeedScales.length; i++) {
			gearSpeedScales[i] = GameScreen.divideFixed(65536, player.gearSpeeds[i] - gearSpeedFloors[i]);
		}

		collisionLengths = new int[] {524288, 524288, 524288, 524288, 524288};
		collisionWidths = new int[] {13606, 13606, 13606, 13606, 13606};
	}

	/**
	 * The exponent falls from 64 to 1 as the index rises, so row 0 gets the largest distance. The
	 * 65536 subtracted is 1.0.
	 */
	private void buildCurveTable() {
		curveTable = new int[51];
		for(int i = 51; i != 0; i--) {
			curveTable[51 - i] = GameScreen.powerFixed(71970, (i << 6) / 51) - 65536;
		}
	}

	/**
	 * Builds rivalTotal cars 20 units before the line, each on its own start lane. The first
	 * chaserCount become chasers placed one sixteenth of the track in. Pace falls with index by a
	 * spread of 0.25 divided by the rival count. aiTimer starts staggered and negative so the
	 * first decisions come a few units of step after the start.
	 */
	private void createRivals() {
		int spread;
		if(rivalCount != 0) {
			spread = GameScreen.divideFixed(16384, rivalCount << 16);
		} else {
			spread = GameScreen.divideFixed(16384, 65536);
		}

		rivals = new Car[rivalTotal];
		for(int i = 0; i < rivalTotal; i++) {
			Car car = new Car(this);
			car.position = (trackLength << 16) - 1310720;
			car.lane = startAngle(i + 1);
			car.targetLane = car.lane;
			car.segment = segmentAt(car.position);
			car.nextSegment = (car.segment + 1) % segmentCount;
			if(i < chaserCount) {
				car.type = 3;
				car.position = trackLength << 12;
				car.segment = segmentAt(car.position);
				car.nextSegment = (car.segment + 1) % segmentCount;
				chaser = car;
			} else {
				car.type = 2;
			}

			car.index = i;
			car.speed = 0;
			car.pace = 49152 + GameScreen.multiplyFixed(rivalTotal - 1 - i << 16, spread);
			car.aiTimer = GameScreen.divideFixed(i << 16, rivalTotal << 15) - (engine.randomInt(3, 12) << 16);
			if(car.type == 3) {
				car.behaviour = 1;
			} else {
				int roll = engine.randomInt(0, 99);
				// Rolls below 10 give behaviour 2, rolls of 10 to 19 give 1, and the rest give 0.
				car.behaviour = roll < 10 ? 2 : roll < 20 ? 1 : 0;
			}

			car.speedFactor = 86508;
			rivals[i] = car;
		}
	}

	/**
	 * Linear search over running segment ends. A distance at or beyond the track's end returns 0.
	 */
	private int segmentAt(int distance) {
		int end = 0;
		for(int i = 0; i < segmentCount; i++) {
			end += segmentLength[i];
			if(end << 16 > distance) {
				return i;
			}
		}

		return 0;
	}

	private static int startAngle(int slot) {
		// Four start lanes, so rivalTotal may not exceed 3; slot 0 is the player.
		return (new int[] {16384, 49152, -16384, -49152})[slot];
	}

	/**
	 * The player goes first in cars, followed by the rivals; activeCars starts as a copy of that
	 * order.
	 */
	private void buildRankList() {
		int length = rivalTotal + 1;
		cars = new Car[length];
		activeCars = new Car[length];
		cars[0] = player;
		for(int i = 1; i < length; i++) {
			cars[i] = rivals[i - 1];
		}

		for(int i = 0; i < length; i++) {
			activeCars[i] = cars[i];
		}

		rankedCars = new Car[cars.length];
	}

	/**
	 * Bubble sort by ascending position, shrinking the scanned range after each pass.
	 */
	private void sortByPosition() {
		boolean sorted = false;
		int length = cars.length - 1;
		while(!sorted) {
			sorted = true;
			for(int i = 0; i < length; i++) {
				if(cars[i + 1].position < cars[i].position) {
					Car car = cars[i];
					cars[i] = cars[i + 1];
					cars[i + 1] = car;
					sorted = false;
				}
			}

			length--;
		}
	}

	/**
	 * Orders activeCars by lap, then position, leader last, and gives rank 0 to the last entry.
	 * With blockOvertakes, a car within 27212 of the car ahead laterally is held one fixed-point
	 * step behind it instead of passing. The car just ahead of the player is then slowed to 55705
	 * (0.85); every other car gets 65536.
	 */
	private void sortRivals(boolean blockOvertakes) {
		boolean sorted = false;
		int length = activeCars.length - 1;
		while(!sorted) {
			sorted = true;
			for(int i = 0; i < length; i++) {
				Car car1 = activeCars[i];
				Car car2 = activeCars[i + 1];
				int car1Distance = car1.position;
				int car2Distance = car2.position;
				int lap1 = car1.lap;
				int lap2 = car2.lap;
				if(lap2 < lap1 || lap2 == lap1 && car2Distance < car1Distance) {
					int lane = Math.abs(car2.lane - car1.lane);
					int threshold1 = collisionWidths[4];
					int threshold2 = collisionWidths[4];
					// A car side by side with the one ahead cannot pass it
					if(blockOvertakes && lane <= threshold1 + threshold2) {
						car1.position = car2.position - 1;
					} else {
						activeCars[i] = car2;
						activeCars[i + 1] = car1;
						sorted = false;
					}
				}
			}

			length--;
		}

		for(int i = 0; i < activeCars.length; i++) {
			activeCars[i].rank = activeCars.length - i - 1;
			if(activeCars[i].type == 1) {
				leaderNode = null;
				if(activeCars[i].rank > 0) {
					leaderNode = activeCars[i + 1];
				}

				trailerNode = null;
				if(i > 0) {
					trailerNode = activeCars[i - 1];
				}
			}

			activeCars[i].targetSpeedFactor = 65536;
		}

		if(leaderNode != null) {
			leaderNode.targetSpeedFactor = 55705;
		}

		if(trailerNode != null) {
			trailerNode.targetSpeedFactor = 65536;
		}
	}

	/**
	 * Distance forward from one position to another, wrapped once so it is not negative when both
	 * lie within one lap.
	 */
	private int wrappedDistance(int from, int to) {
		int distance = to - from;
		if(distance < 0) {
			distance += trackLength << 16;
		}

		return distance;
	}

	private void drawFinish(Graphics graphics) {
		engine.resources.drawAssetFrame(graphics, 47, 0, centerX, 34);
		GameScreen.drawTextById(67, centerX, messageY - 5, 17);
	}

	/**
	 * Starts the finish countdown that checkFinish runs and clears the track choice, so the next
	 * load picks one at random.
	 */
	private void finishRace() {
		raceFinished = true;
		finishTimer = 0;
		engine.setSoftKeys(0, 0);
		trackChoice = -1;
	}

	// Frame of the player's car: 0..4 from hard left to hard right, 4 once finished
	private int laneIndex() {
		// The key sets the base pose: 1 for left, 3 for right, 2 for neither. A nonzero steerAngle
		// then moves it toward 4 when negative or 0 when positive, in steps proportional to the
		// angle's share of steerTarget. For example, base 2 with a positive angle below half the
		// target gives 1, otherwise 0. A base one step away jumps straight to the end pose.
		if(player.finished) {
			return 4;
		}

		int lane = 2;
		if(steerLeft) {
			lane = 1;
		} else if(steerRight) {
			lane = 3;
		}

		int steerAbs = Math.abs(steerAngle);
		if(steerAngle != 0) {
			int steerDir;
			if(steerAngle < 0) {
				steerDir = 4;
			} else {
				steerDir = 0;
			}

			int needed = steerDir - lane;
			int stepsAway = Math.abs(needed);
			int sign = needed > 0 ? 1 : -1;
			int targetAbs = Math.abs(steerTarget);
			if(stepsAway != 1) {
				if(stepsAway == 2) {
					if(steerAbs < targetAbs >> 1) {
						return lane + sign;
					}
					return steerDir;
				}

				if(stepsAway == 3) {
					int third = targetAbs / 3;
					if(steerAbs < third) {
						return lane + sign;
					}
					if(steerAbs < third << 1) {
						return lane + (sign << 1);
					}
					return steerDir;
				}

				if(stepsAway != 4) {
					return lane;
				}

				int quarter = targetAbs >> 2;
				if(steerAbs < quarter) {
					return lane + sign;
				}
				if(steerAbs < quarter << 1) {
					return lane + (sign << 1);
				}
				if(steerAbs < quarter * 3) {
					return lane + sign * 3;
				}
			}

			lane = steerDir;
		}

		return lane;
	}
}
