package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static long startTime2 = 0L;
	private static long elapsedTicks = 0L;

	public int colorOrange = 0xFFA000;
	public int colorRed = 0xC00080;
	public static byte byteB = -18;

	public static int screenHeight;
	public static int ammo;
	public static int clipRight;
	public static int clipBottom;
	public static Image backgroundImage;
	public boolean isCacheMode = true;
	public boolean gameOver;

	public int timeNow;
	public int stage;
	public int anchor;
	public int colCount;
	public int animFrame;

	public static int hintCost;
	public static int bonusPoints;
	public static int bonusTimer2;
	public static int bonusCount2;
	public static int bonusLevel;
	public boolean bridgeActive;
	public boolean chestOpened;
	public static int bossX;
	public static int eventIndex;
	public int pendingActor;
	public int facing;
	public int cursorC;
	public static int playerPos;
	public static int actionTimer;
	public static int energy;
	public static int actionType;
	public static int lastAction;
	public static int animFrame2;
	public static int gravity;
	public static int terrainType;
	public static int terrainIndex;
	public static int dashSpeed;
	public static int distanceMoved;
	public static int livesLeft;
	public static int bonusTimer;
	public static boolean airborne;
	public static boolean busy;
	public static boolean bonusLevel2;
	public static byte[] animFrames;
	public static byte[] animData;
	public static int[] hitBoxes;
	public static int cooldown;
	public static int gridOffsetY;
	public static int bonusDelay;
	public static boolean isBonusActive;
	public static int cursorFrame;
	public static int decel;
	public static int cameraY;
	public static byte[] unitKinds;
	public static byte[] terrainMap;
	public static byte[] cardLevels;
	public static byte[][] animationTable;
	public static byte[][] animationTableB;
	public static byte[] objectTimers;
	public static byte[] entityHits;
	public static byte[] objectScale;

	public static final byte[] charCodes = {
		6, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62,
		63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73,
		74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84
	};

	public static final byte[] poseSeq81 = {
		86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96,
		97, 98, 99, 100, 101, 100
	};

	public static final byte[] poseSeq82 = {
		7, 7, 8, 7, 8, 7, 8, 8, 8, 0, 0, 6,
		4, 5, 5, 4, 6, 1, 2, 3, 12, 13, 14, 15, 16,
		12, 13, 14, 15, 16, 91
	};

	public static final byte[] edgeCodes = {
		0, 91
	};

	// Animation tables; their contents are assigned in the class's static initializer
	public static final byte[] patternTable01;
	public static final byte[] patternTable02;
	public static final byte[] patternTable03;
	public static final byte[] patternTable04;
	public static final byte[] kindMapA;
	public static final byte[] patternTable06;
	public static final byte[] patternTable07;
	public static final byte[] patternTable08;
	public static final byte[] patternTable09;
	public static final byte[] patternTable10;
	public static final byte[] patternTable11;
	public static final byte[] patternTable12;
	public static final byte[] patternTable13;
	public static final byte[] patternTable14;
	public static final byte[] patternTable15;
	public static final byte[] patternTable16;
	public static final byte[] patternTable17;
	public static final byte[] kindMapN;
	public static final byte[] patternTable19;
	public static final byte[] kindMapP;
	public static final byte[] patternTable21;
	public static final byte[] patternTable22;
	public static final byte[] patternTable23;
	public static final byte[] patternTable24;
	public static final byte[] patternTable25;
	public static final byte[] patternTable26;
	public static final byte[] patternTable27;
	public static final byte[] patternTable28;
	public static final byte[] patternTable29;
	public static final byte[] patternTable30;
	public static final byte[] patternTable31;
	public static final byte[] patternTable32;
	public static final byte[] patternTable33;
	public static final byte[] patternTable34;
	public static final byte[] patternTable35;
	public static final byte[] patternTable37;
	public static final byte[] patternTable38;
	public static final byte[] kindMapAf;
	public static final byte[] patternTable39;
	public static final byte[] patternTable40;
	public static final byte[] patternTable41;
	public static final byte[] patternTable42;
	public static final byte[] patternTable43;
	public static final byte[] patternTable44;
	public static final byte[] patternTable45;
	public static final byte[] patternTable46;
	public static final byte[] patternTable47;
	public static final byte[] patternTable48;
	public static final byte[] patternTable49;
	public static final byte[] patternTable50;
	public static final byte[] patternTable51;
	public static final byte[] patternTable52;
	public static final byte[] patternTable53;
	public static final byte[] patternTable54;
	public static final byte[] patternTable55;
	public static final byte[] patternTable56;
	public static final byte[] patternTable57;
	public static final byte[] patternTable58;
	public static final byte[] patternTable59;
	public static final byte[] patternTable60;
	public static final byte[] patternTable61;
	public static final byte[] patternTable62;
	public static final byte[] patternTable63;
	public static final byte[] patternTable64;
	public static final byte[] patternTable65;
	public static final byte[] patternTable66;
	public static final byte[] patternTable67;
	public static final byte[] patternTable68;
	public static final byte[] patternTable69;
	public static final byte[] patternTable70;
	public static final byte[] patternTable71;
	public static final byte[] patternTable72;
	public static final byte[] patternTable73;
	public static final byte[] patternTable74;
	public static final byte[] patternTable75;
	public static final byte[] patternTable76;
	public static final byte[] patternTable77;
	public static final byte[] patternTable78;
	public static final byte[] patternTable79;

	public int nextAction = -1;
	public int[] eventTypes;
	public int[] eventTimes;
	public int[] eventParams;
	public int dragDelta;

	// ============================================================
	// Game Event/Events
	// ============================================================

	public final void processEvents() {
		// Scans the event list from the resume index cameraY up to dragDelta. Entries before
		// cameraY are never looked at again, so the list must be ordered by time for later entries
		// to fire.
		for (int i = cameraY; i < this.dragDelta; ++i)
			if (this.eventTypes[i] >= 0 && this.eventTimes[i] <= this.timeNow + this.animFrame + gravity) {
				byte type = -1;
				int extra = 0;
				// Each unit type can be reached from up to three event ids; for example 8, 24 and
				// 30 all give type 13. Ids that only set a field (35, 40, 44, 0, 22, 42, 43) leave
				// type at -1, and addUnit is still called with -1.
				if (this.eventTypes[i] == 13) {
					type = 1;
				} else if (this.eventTypes[i] == 14) {
					type = 2;
				} else if (this.eventTypes[i] == 15) {
					type = 3;
				} else if (this.eventTypes[i] == 16) {
					type = 4;
				} else if (this.eventTypes[i] == 17) {
					type = 5;
				} else if (this.eventTypes[i] == 18) {
					type = 6;
				} else if (this.eventTypes[i] == 19) {
					type = 7;
				} else if (this.eventTypes[i] == 20) {
					type = 8;
				} else if (this.eventTypes[i] == 21) {
					type = 9;
				} else if (this.eventTypes[i] == 8 || this.eventTypes[i] == 24 || this.eventTypes[i] == 30) {
					type = 13;
				} else if (this.eventTypes[i] == 9 || this.eventTypes[i] == 25 || this.eventTypes[i] == 31) {
					type = 10;
				} else if (this.eventTypes[i] == 10 || this.eventTypes[i] == 26 || this.eventTypes[i] == 32) {
					type = 11;
				} else if (this.eventTypes[i] == 11 || this.eventTypes[i] == 27 || this.eventTypes[i] == 33) {
					type = 12;
				} else if (this.eventTypes[i] == 12 || this.eventTypes[i] == 28 || this.eventTypes[i] == 34) {
					type = 14;
				} else if (this.eventTypes[i] == 7 || this.eventTypes[i] == 23 || this.eventTypes[i] == 29) {
					type = 0;
				} else if (this.eventTypes[i] == 35) {
					cursorFrame = this.eventTimes[i];
				} else if (this.eventTypes[i] == 39) {
					type = 17;
				} else if (this.eventTypes[i] == 40) {
					bonusPoints = this.eventTimes[i];
				} else if (this.eventTypes[i] == 36) {
					type = 15;
				} else if (this.eventTypes[i] == 44) {
					// Event 44 has an effect only while bridgeActive is set.
					if (this.bridgeActive) {
						bonusPoints = this.eventTimes[i];
					}
				} else if (this.eventTypes[i] == 0) {
					// Puts the bonus point scaleDp(10) past the player's current position and
					// records event id 0 in bonusTimer2.
					bonusPoints = playerPos + scaleDp(10);
					bonusTimer2 = this.eventTypes[i];
				} else if (this.eventTypes[i] == 22) {
					bonusPoints = this.eventTimes[i];
				} else if (this.eventTypes[i] == 42) {
					bonusPoints = this.eventTimes[i];
					bonusTimer2 = this.eventTypes[i];
				} else if (this.eventTypes[i] == 43) {
					// Event 43 has an effect only while chestOpened is set.
					if (this.chestOpened) {
						bonusPoints = this.eventTimes[i];
					}
				} else if (this.eventTypes[i] == 1) {
					type = 19;
				} else if (this.eventTypes[i] == 2) {
					type = 20;
				} else if (this.eventTypes[i] == 3) {
					type = 21;
				} else if (this.eventTypes[i] == 4) {
					type = 22;
				} else if (this.eventTypes[i] == 5) {
					// In stage 2 with colCount 2, this event also places the bonus scaleDp(10)
					// before its own time. The unit type 23 below is set in every case.
					if (this.stage == 2 && this.colCount == 2) {
						bonusPoints = this.eventTimes[i] - scaleDp(10);
						bonusTimer2 = this.eventTypes[i];
					}

					type = 23;
				} else if (this.eventTypes[i] == 6) {
					type = 24;
				} else {
					new StringBuffer()
							.append(" objmake, default============event id=")
							.append(this.eventTypes[i])
							.toString();
				}

				// A negative j means no unit was created, and the kind checks below are skipped.
				// The entry is marked consumed either way.
				int j = addUnit(type, (byte) this.eventTypes[i], this.eventTimes[i],
						this.eventParams[i], (byte) 0);
				// The scan resumes from this index on the next call. The entry itself is skipped
				// because it is set to -1.
				cameraY = i;
				this.eventTypes[i] = -1;
				if (j >= 0) {
					// Units of kind 22, 23 and 24 become pendingActor, and a move is queued that
					// checkArrival releases later. Stage 9 exempts kinds 23 and 24. For kind 24,
					// anchors other than 2 and 3 set pendingActor without queuing a move.
					if (unitKinds[j] == 24) {
						if (this.stage != 9) {
							this.pendingActor = j;
							if (this.anchor == 2) {
								queueMove((byte) 7);
							} else if (this.anchor == 3) {
								queueMove((byte) 1);
							}
						}
					} else if (unitKinds[j] == 23) {
						if (this.stage != 9) {
							this.pendingActor = j;
							queueMove((byte) 6);
						}
					} else if (unitKinds[j] == 22) {
						this.pendingActor = j;
						queueMove((byte) 3);
					}
				}
			}
	}

	// ============================================================
	// Game reset
	// ============================================================

	public final void resetGame() {
		// loadAction(0) installs kindMapA as animFrames, so animFrame2 starts on that table's
		// first entry.
		playerPos = 0;
		actionTimer = 20;
		livesLeft = 1;
		// loseEnergy never leaves energy below 0, so this refills to exactly 100 whenever energy
		// is not negative.
		addEnergy(100);
		gravity = 10;
		gravity = scaleDp(10);
		bonusTimer = 0;
		loadAction((byte) 0);
		animFrame2 = kindMapA[0];
		busy = false;
		bonusLevel2 = false;
		gridOffsetY = 0;
	}

	// ============================================================
	// Distance and energy
	// ============================================================

	public final void addDistance(int delta) {
		distanceMoved += delta;
	}

	/**
	 * Only the upper bound is clamped. A negative argument can take energy below 0.
	 */
	public final void addEnergy(int i) {
		energy += i;
		if (energy > 100)
			energy = 100;
	}

	/**
	 * The vibration happens even when energy is already 0. For example, 30 minus 50 stays at 0.
	 */
	public final void loseEnergy(int i) {
		vibrate2(100);
		energy -= i;
		if (energy <= 0)
			energy = 0;
	}

	/**
	 * Resets the object's timers and hits, then picks its two animation tables by dir (18 to 24)
	 * and style. An unmatched style keeps the tables already stored at index i. A dir outside 18
	 * to 24 only performs the reset.
	 */
	public final void initObject(int i, byte dir, byte style) {
		cardLevels[i] = style;
		objectTimers[i] = 0;
		entityHits[i] = 0;
		if (dir == 18) {
			if (style == 0) {
				animationTable[i] = patternTable53;
				animationTableB[i] = patternTable02;
			} else if (style == 1) {
				animationTable[i] = patternTable54;
				animationTableB[i] = patternTable55;
			} else if (style == 2) {
				animationTable[i] = patternTable56;
				animationTableB[i] = patternTable57;
				this.nextAction = 11;
			} else if (style == 3) {
				animationTable[i] = patternTable58;
				animationTableB[i] = patternTable59;
				this.nextAction = 12;
			} else if (style == 4) {
				animationTable[i] = patternTable60;
				animationTableB[i] = patternTable61;
			}
			return;
		}
		if (dir == 19) {
			if (style == 0) {
				animationTable[i] = patternTable63;
				animationTableB[i] = patternTable03;
			} else if (style == 1) {
				animationTable[i] = patternTable62;
				animationTableB[i] = patternTable03;
			} else if (style == 2) {
				animationTable[i] = patternTable64;
				animationTableB[i] = edgeCodes;
				queueSound(15);
			}
			return;
		}
		if (dir == 20) {
			animationTable[i] = patternTable65;
			if (style == 0) {
				animationTableB[i] = patternTable66;
			} else if (style == 1) {
				animationTableB[i] = patternTable67;
			} else if (style == 2) {
				animationTableB[i] = patternTable68;
			} else if (style == 3) {
				animationTableB[i] = patternTable69;
				queueSound(16);
			} else if (style == 4) {
				animationTableB[i] = patternTable04;
			}
			return;
		}
		if (dir == 21) {
			animationTable[i] = patternTable70;
			if (style == 0) {
				animationTableB[i] = patternTable02;
			} else if (style == 1) {
				// Only this branch writes objectScale; every other branch leaves it unchanged.
				objectScale[i] = 12;
				animationTableB[i] = patternTable71;
				queueSound(17);
			}
			return;
		}
		if (dir == 22) {
			if (style == 0 || style == 2) {
				animationTable[i] = patternTable73;
				animationTableB[i] = patternTable74;
			} else if (style == 1) {
				animationTable[i] = patternTable72;
				animationTableB[i] = patternTable02;
			}
			return;
		}
		if (dir == 23) {
			if (style == 0) {
				animationTable[i] = patternTable75;
				animationTableB[i] = patternTable02;
			} else if (style == 1) {
				animationTable[i] = patternTable76;
				animationTableB[i] = patternTable03;
			} else if (style == 2) {
				animationTable[i] = patternTable77;
				animationTableB[i] = patternTable01;
			}
			return;
		}
		if (dir == 24) {
			animationTable[i] = patternTable78;
			animationTableB[i] = patternTable79;
		}
	}

	/**
	 * Everything is cleared first. An action with no case here (such as 15) ends with null
	 * animFrames, animData and hitBoxes.
	 */
	public final void loadAction(byte action) {
		airborne = false;
		gravity = getActionTime(action);
		dashSpeed = getActionSpeed(action);
		decel = getActionOffset(action);
		gridOffsetY = 0;
		actionType = action;
		lastAction = -1;
		animData = null;
		animFrames = null;
		hitBoxes = null;
		cooldown = 0;
		switch (actionType) {
			case 1:
			case 2:
				airborne = true;
				animFrames = patternTable11;
				animData = patternTable12;
				break;
			case 3:
				airborne = true;
				animFrames = patternTable13;
				animData = patternTable14;
				hitBoxes = new int[7];
				hitBoxes[0] = scaleDp(38);
				hitBoxes[1] = scaleDp(57);
				hitBoxes[2] = scaleDp(74);
				hitBoxes[3] = scaleDp(74);
				hitBoxes[4] = scaleDp(54);
				hitBoxes[5] = scaleDp(36);
				// The last hit box is a fixed 20 and is not passed through scaleDp.
				hitBoxes[6] = 20;
				break;
			case 4:
				airborne = true;
				animFrames = patternTable15;
				animData = patternTable16;
				break;
			case 5:
				airborne = true;
				animFrames = patternTable15;
				animData = patternTable17;
				break;
			case 6:
				airborne = true;
				animFrames = kindMapN;
				animData = patternTable19;
				bonusTimer = 10;
				hitBoxes = new int[3];
				// Each later hit box lies halfway between the previous one and 20. For example,
				// actionTimer 20 gives [30, 25, 20].
				hitBoxes[0] = (actionTimer + 10);
				hitBoxes[1] = (hitBoxes[0] - (hitBoxes[0] - 20) / 2);
				hitBoxes[2] = 20;
				break;
			case 7:
				airborne = true;
				animFrames = kindMapP;
				animData = patternTable21;
				bonusTimer = 16;
				hitBoxes = new int[4];
				// The same halving toward 20 as action 6, but with one more step and each step
				// passed through scaleDp.
				hitBoxes[0] = scaleDp(actionTimer + 10);
				hitBoxes[1] = scaleDp(hitBoxes[0] - (hitBoxes[0] - 20) / 2);
				hitBoxes[2] = scaleDp(hitBoxes[1] - (hitBoxes[1] - 20) / 2);
				hitBoxes[3] = 20;
				break;
			case 8:
				animFrames = patternTable22;
				animData = patternTable23;
				this.nextAction = 9;
				break;
			case 9:
				animFrames = patternTable24;
				animData = patternTable25;
				break;
			case 10:
				animFrames = patternTable26;
				animData = patternTable27;
				break;
			case 11:
				animFrames = patternTable28;
				animData = patternTable29;
				break;
			case 12:
				animFrames = patternTable30;
				animData = patternTable31;
				break;
			case 13:
				animFrames = patternTable32;
				animData = patternTable33;
				break;
			case 14:
				animFrames = patternTable34;
				animData = patternTable35;
				break;
			case 16:
				animFrames = patternTable39;
				animData = patternTable40;
				break;
			case 17:
				animFrames = patternTable41;
				animData = patternTable42;
				break;
			case 18:
				animFrames = patternTable43;
				animData = patternTable44;
				break;
			case 19:
				animFrames = patternTable45;
				animData = patternTable46;
				break;
			case 20:
				animFrames = patternTable47;
				animData = patternTable48;
				hitBoxes = new int[5];
				hitBoxes[0] = (20 + scaleDp(5));
				hitBoxes[1] = (20 + scaleDp(17));
				hitBoxes[2] = (20 + scaleDp(40));
				hitBoxes[3] = (20 + scaleDp(40));
				hitBoxes[4] = (20 + scaleDp(40));
				break;
			case 21:
				// Actions 6 and 7 derive their hit boxes from actionTimer. After this action their
				// first box is based on screenHeight.
				actionTimer = screenHeight;
				animFrames = patternTable49;
				animData = patternTable50;
				bonusTimer = 10;
				addEnergy(100);
				break;
			case 22:
				animFrames = patternTable51;
				animData = patternTable52;
				break;
			case 23:
				airborne = true;
				animFrames = patternTable11;
				animData = patternTable12;
				break;
			case 24:
				airborne = true;
				animFrames = patternTable07;
				animData = patternTable08;
				break;
			case 25:
			case 26:
				airborne = true;
				animFrames = patternTable09;
				animData = patternTable10;
				break;
			case 27:
				animFrames = charCodes;
				animData = frameTable;
				break;
			case 28:
				animFrames = poseSeq81;
				animData = poseSeq82;
				break;
			case 0:
				animFrames = kindMapA;
				animData = patternTable06;
				break;
		}
		// This must run after the switch. While bridgeActive is set it replaces animFrames for
		// every action, and animData for the listed ones; every other action keeps patternTable38.
		if (this.bridgeActive) {
			animFrames = patternTable37;
			animData = patternTable38;
			switch (action) {
				case 1:
				case 2:
				case 3:
				case 24:
				case 25:
				case 26:
					animData = kindMapAf;
					break;
				case 6:
					animData = patternTable19;
					break;
				case 7:
					animData = patternTable21;
					break;
			}
		}
	}

	/**
	 * Unlisted actions default to 10, and action 7 is the only negative time. Every result goes
	 * through scaleDp.
	 */
	public final int getActionTime(int action) {
		int i = 10;
		switch (action) {
			case 13:
				i = 0;
				break;
			case 14:
				i = 0;
				break;
			case 20:
				i = 8;
				break;
			case 22:
				i = 0;
				break;
			case 27:
				i = 0;
				break;
			case 16:
			case 17:
				i = 6;
				break;
			case 12:
				i = 0;
				break;
			case 7:
				i = -10;
				break;
			case 18:
				i = 0;
				break;
			case 9:
				i = 6;
				break;
			case 10:
			case 11:
				i = 6;
				break;
			case 1:
			case 2:
			case 3:
				i = 10;
				break;
			case 6:
				i = 10;
				break;
			case 24:
			case 25:
			case 26:
				i = 10;
				break;
		}
		i = scaleDp(i);
		return i;
	}

	/**
	 * Unlisted actions get speed 0, and action 22 moves backward. While bridgeActive is set,
	 * actions 24 to 26 take the speeds of actions 1 to 3.
	 */
	public final int getActionSpeed(int action) {
		int byte0 = 0;
		switch (action) {
			case 22:
				byte0 = -6;
				break;
			case 20:
				byte0 = 28;
				break;
			case 1:
				byte0 = 10;
				break;
			case 2:
				byte0 = 20;
				break;
			case 3:
				byte0 = 28;
				break;
			case 23:
				byte0 = 10;
				break;
			case 4:
				byte0 = 15;
				break;
			case 5:
				byte0 = 21;
				break;
			case 24:
				byte0 = 5;
				break;
			case 25:
				byte0 = 20;
				break;
			case 26:
				byte0 = 25;
				break;
		}
		if (this.bridgeActive) {
			switch (action) {
				case 1:
				case 24:
					byte0 = 10;
					break;
				case 2:
				case 25:
					byte0 = 20;
					break;
				case 3:
				case 26:
					byte0 = 28;
					break;
			}
		}
		byte0 = scaleDp(byte0);
		return byte0;
	}

	/**
	 * Unlisted actions default to 8. While bridgeActive is set, actions 24 to 26 take the offsets
	 * of actions 1 to 3.
	 */
	public final int getActionOffset(int action) {
		int byte0 = 8;
		switch (action) {
			case 0:
				byte0 = 0;
				break;
			case 14:
				byte0 = 0;
				break;
			case 1:
				byte0 = 4;
				break;
			case 2:
				byte0 = 8;
				break;
			case 3:
				byte0 = 8;
				break;
			case 25:
				byte0 = 8;
				break;
			case 26:
				byte0 = 10;
				break;
			case 20:
				byte0 = 8;
				break;
			case 4:
			case 5:
				byte0 = 6;
				break;
			case 28:
				byte0 = 0;
				break;
			case 6:
			case 7:
				byte0 = 0;
				break;
			case 24:
				byte0 = 2;
				break;
		}
		if (this.bridgeActive) {
			switch (action) {
				case 1:
				case 24:
					byte0 = 4;
					break;
				case 2:
				case 25:
					byte0 = 8;
					break;
				case 3:
				case 26:
					byte0 = 8;
					break;
			}
		}
		byte0 = scaleDp(byte0);
		return byte0;
	}

	/**
	 * The order matters. The airborne state is captured first, behaviour may start a new action,
	 * and terrain is resolved after updateStage. A terminal gameOver skips motion, the landing
	 * payout and the arrival check.
	 */
	public final void updateFrame() {
		if (bonusTimer > 0)
			--bonusTimer;
		isBonusActive = airborne;
		updateBehaviour();
		updateStage();
		// terrainType stays -1 when findNearestUnit returns -1, and updateBehaviour treats -1 as
		// open ground.
		terrainType = -1;
		terrainIndex = findNearestUnit();

		if (terrainIndex != -1)
			terrainType = terrainMap[terrainIndex];

		updateTargets();
		if (this.gameOver)
			return;
		updateMotion();
		updateIdle();
		stepScript();
		// Landing after an airborne action pays out the pending bonus distance
		if (isBonusActive && !airborne && bonusDelay != 0) {
			addDistance(bonusDelay);
			bonusDelay = 0;
		}
		checkArrival();
	}

	public final void checkArrival() {
		// The difference is signed, so an actor that is already behind the player also counts as
		// arrived.
		if (this.pendingActor >= 0 && entityX[this.pendingActor] - playerPos < 20) {
			this.pendingActor = -1;
			flushQueuedMove();
		}
	}

	/**
	 * The early returns run in a fixed order: ending, bonusCount2 of 0, and then input. inputKey
	 * is checked only after the isBossActive replay.
	 */
	public final void updateBehaviour() {
		if (this.endingActive)
			return;
		if (bonusCount2 == 0) {
			return;
		}
		// A flag set during jump-type actions replays inputKey 8 once the player is grounded
		// again.
		if (this.isBossActive && !airborne) {
			inputKey = 8;
			this.isBossActive = false;
		}
		if (inputKey != 8) {
			return;
		}
		switch (actionType) {
			case 1:
			case 2:
			case 3:
			case 24:
			case 25:
			case 26:
				this.isBossActive = true;
				break;

			case 4:
			case 5:
				this.isBossActive = true;
				break;
		}

		if (airborne) {
			return;
		}
		// Below phase 2, input is consumed without starting an action.
		if (this.phase < 2) {
			return;
		}
		// Cleared before choosing an action. The values set below are added to distance on
		// landing, so terrain 19 starts action 4 and pays 50 when it lands.
		bonusDelay = 0;
		if (actionType == 0) {
			switch (terrainType) {
				case -1:
					loadAction((byte) 23);
					break;
				case 21:
					// This fires only when focusOffset is 30 to 110 ahead of the player, and it
					// snaps the player to 90 behind it. For example, focusOffset 500 with
					// playerPos 420 gives a gap of 80, and the player moves to 410.
					if (this.focusOffset - playerPos <= 110 && this.focusOffset - playerPos >= 30) {
						loadAction((byte) 20);
						playerPos = this.focusOffset - 90;
					} else {
						loadAction((byte) 23);
					}

					break;
				case 13:
					loadAction((byte) 1);
					bonusDelay = 10;
					break;
				case 14:
					loadAction((byte) 2);
					bonusDelay = 20;
					break;
				case 15:
					bonusDelay = 30;
					loadAction((byte) 3);
					break;
				case 3:
					if (bonusLevel2) {
						loadAction((byte) 16);
					} else {
						loadAction((byte) 17);
					}

					break;
				case 2:
					if (bonusLevel2) {
						loadAction((byte) 11);
					} else {
						loadAction((byte) 10);
					}

					break;
				case 1:
					loadAction((byte) 9);
					break;
				case 25:
				case 26:
				case 27:
					loadAction((byte) 2);
					break;
				case 9:
				case 10:
				case 11:
					loadAction((byte) 1);
					break;
				case 31:
				case 32:
				case 33:
					loadAction((byte) 3);
					break;
				case 28:
				case 29:
				case 30:
				case 34:
					loadAction((byte) 3);
					break;
				case 16:
					loadAction((byte) 24);
					bonusDelay = 10;
					break;
				case 17:
					loadAction((byte) 25);
					bonusDelay = 20;
					break;
				case 18:
					loadAction((byte) 26);
					bonusDelay = 30;
					break;
				case 19:
					loadAction((byte) 4);
					bonusDelay = 50;
					break;
				case 20:
					loadAction((byte) 5);
					bonusDelay = 100;
					break;
				case 36:
					loadAction((byte) 1);
					bonusDelay = 100;
					break;
				case 23:
				case 24:
					loadAction((byte) 2);
					break;

				// Unknown terrain leaves the current action in place.
				default:
					return;
			}

			return;
		}
		// Fires once: setting attackPhase to 1 blocks a repeat until something resets it. The
		// distance is added whether or not sound is enabled.
		if (actionType == 14 && this.isPaused && this.attackPhase == 0) {
			this.attackPhase = 1;
			addDistance(10);
			if (soundEnabled) {
				soundPlayer.stopSecondary();
				soundPlayer.playOnce(14);
			}
			return;
		}
	}

}
