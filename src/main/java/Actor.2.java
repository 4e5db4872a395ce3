/**
 * Holds one actor's position, hit boxes and state for a game played on a grid of 24-pixel tiles;
 * posX/posY are pixels and subX/subY carry the same values shifted left by 8 bits. The collision
 * methods read tile ids through Battle.getTile and then move the actor: they push it out of walls,
 * snap it to tile edges, settle it on landing and charge fall damage through handleAction. Several
 * of them call getScreenBounds and then read bounds again, so each test uses the box for the
 * current position. tryAttack checks the primary actor's attack box against this actor and
 * switches both into new states. canHitTarget chooses a per-type area that checkHitArea tests.
 * Static fields such as cachedActor, combo and frameCounter are shared by every actor, and
 * resetState clears them.
 */
public final class Actor {
	public int subX;
	public int subY;
	public int flags;
	public int prevState = -1;
	public int state = -1;
	public int stepCount;
	public int frameTick;
	public int phase2;
	/**
	 * Indexes 0 to 3 are read as left, top, right and bottom pixel edges.
	 */
	public int[] bounds;
	/**
	 * tryAttack treats this box as empty when index 0 equals index 2.
	 */
	public int[] attackBounds;
	public int[] boundsEdge;
	public boolean dirty;
	public Actor target;
	public int velocityX;
	public int velocityY;
	public int posX;
	public int posY;
	public boolean facingLeft;
	public int type;
	public int cooldown;
	public int timer;
	public int health;
	public int counter;
	public int counter2;
	public int mode2;
	/**
	 * tryAttack writes index 4, so the array must hold at least five entries.
	 */
	private int[] boundsBackup;
	public static boolean paused;
	public static int frameCounter;
	// left, top, right, bottom of the area probed by checkHitArea
	private static int[] scratchTiles = new int[4];
	public static Actor ActorBackup;
	public static Actor cachedActor;
	private int centerX;
	private int centerY;
	private int airTime;
	private int groundDistA;
	private int groundDistB;
	private int frontTileL;
	private int frontTileR;
	private int leftCount;
	private int rightCount;
	private int leftSpan;
	private int rightSpan;
	private boolean blockedLeft;
	private boolean blockedRight;
	private boolean hitRight;
	private boolean moved;
	private boolean falling;
	public static int drawCount;
	/**
	 * Fall distance is (posY - fallStartY) / 24 whole rows: damage starts at 6 rows and is full
	 * from 11.
	 */
	private static int fallStartY;
	private static boolean canPressLeft;
	public static boolean gameActive;
	static boolean armed;
	static boolean canBeat;
	public static int difficulty2;
	public static int combo;
	/**
	 * tryAttack sets this to 36, and while it is above zero the random counter in state 7 cannot
	 * fire.
	 */
	private int cooldown2 = 0;
	public static int finalMove;

	// Scans the tile columns just beside the bounds for walls and, when moving, pushes the actor out of them.
	public final void updatePosition(boolean moving) {
		moved = true;
		int span = updateCollisionTiles();
		// Probes the columns one pixel outside each side; the probe stops 12 pixels above the
		// bottom edge, or 24 pixels above it in state 1.
		int left = bounds[0] - 1;
		int right = bounds[2] + 1;
		int top = bounds[1];
		int bottom = bounds[3] - 12;
		if (state == 1) {
			bottom -= 12;
		}
		blockedRight = false;
		hitRight = false;
		blockedLeft = false;
		frontTileL = 0;
		frontTileR = 0;
		if (moving) {
			// While falling, a groundDistA of 10 or more lifts the actor by the span that
			// updateCollisionTiles returns. Otherwise an airTime of 12 or more, but not 23, drops
			// it to just past the next tile boundary. Example: top 50 gives posY += 24 - 2 + 1 =
			// 23.
			if (falling) {
				if (groundDistA >= 10) {
					posY -= span;
				} else if (airTime >= 12 && airTime != 23) {
					blockedLeft = true;
					posY += 24 - top % 24 + 1;
				}
			}
			getScreenBounds();
			left = bounds[0] - 1;
			right = bounds[2] + 1;
			top = bounds[1];
			bottom = bounds[3] - 12;
		}
		int aboveLeft = Battle.getTile(left / 24, top / 24 - 1);
		int aboveRight = Battle.getTile(right / 24, top / 24 - 1);
		// Keeps the highest tile id seen on each side. Ids 18 to 23 or 8 count as a wall, and
		// blockedRight records the left column while hitRight records the right one. The span
		// counts rows from the hit row down to the bottom row, or from the row above the top when
		// the tile above is also a wall. Example: rows 2 to 4 with a hit on row 3 give 2, or 4
		// when the tile above is a wall.
		for (int row = top / 24; row <= bottom / 24; row++) {
			int tileLeft;
			if ((tileLeft = Battle.getTile(left / 24, row)) > frontTileL) {
				frontTileL = tileLeft;
				if (frontTileL >= 18 && frontTileL <= 23 || frontTileL == 8) {
					if (aboveLeft >= 18 && aboveLeft <= 23) {
						leftSpan = bottom / 24 - (top / 24 - 1) + 1;
					} else {
						leftSpan = bottom / 24 - row + 1;
					}
					blockedRight = true;
				}
			}
			int tileRight;
			if ((tileRight = Battle.getTile(right / 24, row)) > frontTileR) {
				frontTileR = tileRight;
				if (frontTileR >= 18 && frontTileR <= 23 || frontTileR == 8) {
					if (aboveRight >= 18 && aboveRight <= 23) {
						rightSpan = bottom / 24 - (top / 24 - 1) + 1;
					} else {
						rightSpan = bottom / 24 - row + 1;
					}
					hitRight = true;
				}
			}
			// Stops at the first row that has a wall, so deeper rows cannot overwrite the span.
			if (blockedRight || hitRight) {
				break;
			}
		}
		if (moving && moved) {
			// A wall on both sides, or on neither, moves nothing. Otherwise the blocked side alone
			// sets the push, whatever velocityX is. Example: left 49 gives posX += 24 - 1 - 1 =
			// 22, which puts the left edge at pixel 72, the start of the next tile.
			if (blockedRight == hitRight) {
				hitRight = false;
				blockedRight = false;
			} else if (velocityX <= 0) {
				if (blockedRight) {
					posX += 24 - (left + 24) % 24 - 1;
					updateCollisionTiles();
				} else {
					// Example: right 74 gives posX -= 2, which leaves the right edge at 71, the
					// last pixel of the tile.
					posX -= right % 24;
					updateCollisionTiles();
				}
			} else if (hitRight) {
				posX -= right % 24;
				updateCollisionTiles();
			} else {
				posX += 24 - (left + 24) % 24 - 1;
				updateCollisionTiles();
			}
		}
		getScreenBounds();
		centerX = bounds[0] + bounds[2] >> 1;
		centerY = bounds[1] + bounds[3] >> 1;
	}

	private boolean canClimb() {
		// groundDistA is tested against the same id ranges as tiles. Climbing also needs a value
		// above 18, fewer than 12 counts on the facing side and no wall flag on that side.
		if (isBlockedTile(groundDistA)) {
			return false;
		}
		if (groundDistA > 18 && (facingLeft && leftCount < 12 && !blockedRight
				|| !facingLeft && rightCount < 12 && !hitRight)) {
			return true;
		}
		return false;
	}

	private boolean isBlockedTile(int tile) {
		// Ids 12 to 17 and 24 to 33 block; 18 to 23 are not in this set.
		if (tile >= 14 && tile <= 17 || tile >= 24 && tile <= 27 || tile >= 12 && tile <= 13
				|| tile >= 28 && tile <= 33) {
			return true;
		}
		return false;
	}

	private boolean isFacingWall() {
		// Horizontal velocity picks the side to check, and facing decides it only when velocityX
		// is zero.
		if (velocityX < 0) {
			return blockedRight;
		}
		if (velocityX > 0) {
			return hitRight;
		}
		if (facingLeft) {
			return blockedRight;
		}
		return hitRight;
	}

	private boolean isPathClear(boolean ahead, int dist) {
		// Checks the column dist tiles beyond the left edge when ahead is true, otherwise beyond
		// the right edge, from one row above the top down to the bottom row. The path is clear
		// only if every id is 19 or more.
		int col = ahead ? (bounds[0] - 1) / 24 - 0 - dist : (bounds[2] + 1) / 24 + 0 + dist;
		int top = bounds[1] / 24 - 1;
		int bottom = bounds[3] / 24;
		for (int row = top; row <= bottom; row++) {
			if (Battle.getTile(col, row) < 19) {
				return false;
			}
		}
		return true;
	}

	// Lands the actor on the tile grid, picks the landing state and applies damage for long falls.
	private void applyFallState(boolean snapped) {
		// The state and previous state are saved here because setState below replaces them before
		// the damage check reads them.
		int st = state;
		int pd = prevState;
		// Puts posY on the last pixel of the tile above the row that holds bounds[3] + 1. Example:
		// bottom 100 gives 101 / 24 * 24 - 1 = 95.
		posY = (bounds[3] + 1) / 24 * 24;
		posY--;
		// Drops one more whole tile when groundDistA is below 12 but groundDistB is not.
		if (groundDistA < 12 && groundDistB >= 12) {
			posY += 24;
		}
		velocityY = 0;
		int zero = 0;
		// Actors of type 2 always land in state 11 and never take fall damage.
		if (type == 2) {
			setState(11);
			velocityX = 0;
			return;
		}
		// Values 24 to 27 only set facing, left for 26 or 27, and keep the current state and
		// velocityX.
		if (groundDistA >= 24 && groundDistA <= 27) {
			facingLeft = groundDistA == 27 || groundDistA == 26;
		} else if ((posY - fallStartY) / 24 >= 4 && facingLeft == velocityX < 0
				&& Math.abs(velocityX) >= 2304 || state == 50) {
			setState(12);
			velocityX = 0;
			if ((posY - fallStartY) / 24 >= 4) {
				counter = 2;
			}
		} else {
			if (state != 15 && state != 25) {
				setState(26);
			} else {
				setState(17);
				canPressLeft = true;
			}
			velocityX = 0;
		}
		int fallRows = (posY - fallStartY) / 24;
		// Landing in state 24 from previous state 51 always costs the full maxBarWidth.
		if (st == 24 && pd == 51) {
			handleAction(21, Battle.maxBarWidth, 0, this);
			return;
		}
		// A snapped landing takes no damage. Damage grows linearly from maxBarWidth/6 at 6 rows to
		// 7/10 of it at 10 rows. Example: width 600 and 8 rows give 100 + (420 - 100) * 2 / 4 =
		// 260.
		if (!snapped && fallRows >= 6) {
			if (fallRows >= 11) {
				handleAction(21, Battle.maxBarWidth, 0, this);
				return;
			}
			int base = Battle.maxBarWidth / 6;
			handleAction(21,
					base + (Battle.maxBarWidth * 7 / 10 - base) * (fallRows - 6) / 4, 0,
					this);
		}
	}

	/**
	 * Charges the same fall damage as applyFallState without landing the actor, and returns true
	 * when a fall of 6 or more rows was charged.
	 */
	public final boolean checkFallDamage() {
		boolean hit = false;
		int rows;
		if ((rows = (posY - fallStartY) / 24) >= 6) {
			hit = true;
			if (rows >= 11) {
				handleAction(21, Battle.maxBarWidth, 0, this);
			} else {
				int base = Battle.maxBarWidth / 6;
				handleAction(21,
						base + (Battle.maxBarWidth * 7 / 10 - base) * (rows - 6) / 4, 0,
						this);
			}
		}
		return hit;
	}

	public final boolean isSolidState() {
		// Only types 0 and 2 have states that count here; every other type returns false.
		if (type == 0) {
			switch (state) {
			case 4:
			case 6:
			case 7:
			case 9:
			case 15:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 50:
			case 76:
			case 117:
			case 118:
				return true;
			default:
				return false;
			}
		} else if (type == 2) {
			switch (state) {
			case 5:
			case 15:
			case 16:
			case 17:
				return true;
			default:
				return false;
			}
		}
		return false;
	}

	final int snapToWall() {
		int result = 0;
		if (type == 0 && isSolidKind(state)) {
			// While rising or still, a tile of id 12 or more at the top edge, or 12 pixels above
			// it, in posX's column moves the actor with fallToFloor and makes the result 99.
			if (velocityY <= 0
					&& (Battle.getTile(posX / 24, bounds[1] / 24) >= 12 || Battle
							.getTile(posX / 24, (bounds[1] - 12) / 24) >= 12)) {
				fallToFloor();
				result = 99;
			}
			int bottomLeft = Battle.getTile(bounds[0] / 24, bounds[3] / 24);
			int bottomRight = Battle.getTile(bounds[2] / 24, bounds[3] / 24);
			int topLeft = Battle.getTile(bounds[0] / 24, bounds[1] / 24);
			int topRight = Battle.getTile(bounds[2] / 24, bounds[1] / 24);
			// A wall corner (ids 18 to 23 or 8) on one side with an open tile (below 12) at the
			// same height on the other side snaps the actor away from the wall. The snap happens
			// only if the actor is not moving into the wall.
			if (velocityX <= 0
					&& ((bottomLeft >= 18 && bottomLeft <= 23 || bottomLeft == 8)
					&& bottomRight < 12
					|| (topLeft >= 18 && topLeft <= 23 || topLeft == 8) && topRight < 12)) {
				snapRight();
			} else if (velocityX >= 0
					&& ((bottomRight >= 18 && bottomRight <= 23 || bottomRight == 8)
					&& bottomLeft < 12
					|| (topRight >= 18 && topRight <= 23 || topRight == 8) && topLeft < 12)) {
				snapLeft();
			}
		}
		return result;
	}

	final void snapRight() {
		// Moves posX so the left edge lands on the start of the next tile, keeping the edge's
		// offset from posX. Example: posX 60 and left 50 give n 0 and posX 82, so the left edge
		// reaches 72.
		int n = (posX - bounds[0]) / 24;
		posX += 24 - bounds[0] % 24 + n * 24;
		subX = posX << 8;
	}

	final void snapLeft() {
		// Example: right 74 and posX 60 give n 0 and posX 57, so the right edge reaches 71.
		int n = (bounds[2] - posX) / 24;
		posX -= bounds[2] % 24 + 1 + n * 24;
		subX = posX << 8;
	}

	final void fallToFloor() {
		// Keeps the gap between posY and the top edge and moves up one pixel at a time until the
		// tile at the top edge has an id of 12 or more.
		int off = posY - bounds[1];
		while (Battle.getTile(posX / 24, (posY - off) / 24) < 12) {
			posY--;
		}
		subY = posY << 8;
	}

	final void snapToGrid() {
		// Rounds to the nearest tile boundary, minus one pixel. Example: 40 gives 52 / 24 * 24 - 1
		// = 47.
		posY = (posY + 12) / 24 * 24 - 1;
		subY = posY << 8;
	}

	// Resolves a hit from the primary actor's attack box against this actor, depending on its type and state.
	private boolean tryAttack(int amount) {
		// With health above 0 the method only sets a reaction state and returns early. Any
		// cooldown it took off is kept, and the bookkeeping at the end is skipped.
		if (isSpecialTile() && (cooldown > 0 || health > 0)) {
			if (Battle.primaryActor.attackBounds[0] != Battle.primaryActor.attackBounds[2]
					&& rectsOverlap(bounds, Battle.primaryActor.attackBounds)) {
				int prevCooldown = cooldown;
				if (cooldown > 0) {
					cooldown -= amount;
				}
				if (health > 0) {
					if (type == 18) {
						setState(7);
					} else if (type == 38) {
						setState(5);
					}
					return true;
				}
				if (type == 18) {
					if (Battle.primaryActor.state == 90) {
						setState(13);
						stepCount = 0;
						frameTick = 0;
						if (cooldown <= 0) {
						}
					} else if (state == 26) {
						if (cooldown <= 0 && Battle.primaryActor.state != 121
								&& Math.abs(posY - Battle.primaryActor.posY) <= 5) {
							// Adding amount back undoes the deduction above. The primary actor is
							// then placed so it meets this actor's near edge, and combo becomes
							// 20.
							cooldown += amount;
							setState(16);
							getScreenBounds();
							Battle.primaryActor.setState(83);
							Battle.primaryActor.getScreenBounds();
							cachedActor = this;
							if (Battle.primaryActor.facingLeft) {
								// Facing left, the primary's left edge is set onto this actor's
								// right edge; facing right, its right edge goes onto this actor's
								// left edge.
								Battle.primaryActor.posX = bounds[2]
										+ (Battle.primaryActor.posX - Battle.primaryActor.bounds[0]);
							} else {
								Battle.primaryActor.posX = bounds[0]
										- (Battle.primaryActor.bounds[2] - Battle.primaryActor.posX);
							}
							combo = 20;
						} else {
							setState(7);
						}
					} else if (state == 7) {
						if (cooldown2 <= 0 && mode2 == 1) {
							if (Battle.randomRange(0, 4) == 0) {
								cooldown += amount;
								setState(25);
								counter2++;
								Battle.primaryActor.setState(68);
								Battle.playSound(8);
							} else {
								setState(7);
							}
						} else if (cooldown <= 0 && Battle.primaryActor.state != 121
								&& Math.abs(posY - Battle.primaryActor.posY) <= 5) {
							cooldown += amount;
							setState(16);
							getScreenBounds();
							Battle.primaryActor.setState(83);
							Battle.primaryActor.getScreenBounds();
							cachedActor = this;
							if (Battle.primaryActor.facingLeft) {
								Battle.primaryActor.posX = bounds[2]
										+ (Battle.primaryActor.posX - Battle.primaryActor.bounds[0]);
							} else {
								Battle.primaryActor.posX = bounds[0]
										- (Battle.primaryActor.bounds[2] - Battle.primaryActor.posX);
							}
							combo = 20;
						} else {
							stepCount = 0;
							frameTick = 0;
							phase2 = 0;
						}
					} else if (state == 24 && stepCount < 6) {
						cooldown += amount;
					} else if (mode2 == 1
							&& Battle.primaryActor.facingLeft == facingLeft
							&& (state != 24 || stepCount < 6)
							&& Battle.randomRange(0, 4) == 0) {
						cooldown += amount;
						setState(25);
						counter2++;
						Battle.primaryActor.setState(68);
						Battle.playSound(8);
					} else if (cooldown <= 0 && Battle.primaryActor.state != 121) {
						cooldown += amount;
						setState(16);
						getScreenBounds();
						Battle.primaryActor.setState(83);
						Battle.primaryActor.getScreenBounds();
						cachedActor = this;
						if (Battle.primaryActor.facingLeft) {
							Battle.primaryActor.posX = bounds[2]
									+ (Battle.primaryActor.posX - Battle.primaryActor.bounds[0]);
						} else {
							Battle.primaryActor.posX = bounds[0]
									- (Battle.primaryActor.bounds[2] - Battle.primaryActor.posX);
						}
						combo = 20;
					} else {
						if (state == 24) {
							cooldown2 = 36;
						}
						setState(7);
					}
				} else if (type == 38) {
					if (state == 9) {
						cooldown += amount;
						Battle.primaryActor.setState(83);
						setState(14);
						combo = 20;
					} else if (state == 10) {
						setState(5);
						boundsBackup[4] = 1;
					} else if (state == 18 || state == 0 || state == 2 || state == 19) {
						counter = 100;
						setState(5);
						timer = 0;
						boundsBackup[4] = 1;
					} else {
						cooldown += amount;
					}
					if (cooldown <= 0) {
					}
				} else if (type == 26) {
					if (Battle.randomRange(0, 4) <= 0 && state != 9 && counter2 == 0) {
						cooldown += amount;
						setState(18);
						counter2 = 1;
					} else if (cooldown > 0) {
						setState(11);
					} else if (Battle.screenTicks % 2 != 0
							&& Battle.getTile(posX / 24 + (facingLeft ? 4 : -4), posY / 24 + 1) >= 12) {
						setState(12);
						posX = Battle.primaryActor.posX;
						posY = Battle.primaryActor.posY;
					} else {
						setState(12);
					}
				}
				// Runs only when this hit lowered cooldown. It clears target and resets counter2
				// once it passes finalMove. If cooldown reached zero or below, it takes amount off
				// once more and calls Battle.addStat(0).
				if (prevCooldown > cooldown) {
					target = null;
					if (type == 18 && counter2 > finalMove) {
						counter2 = 0;
					}
					if (cooldown <= 0) {
						cooldown -= amount;
						Battle.addStat(0);
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean canHitTarget(Actor other) {
		int xMin = 0;
		int yMin = 0;
		int xMax = 0;
		int yMax = 0;
		switch (type) {
		case 18:
			// Types 18, 26 and 38 need the vertical gap to be under 3 rows, that is 71 pixels or
			// less after integer division. Any other type keeps a zero area, which covers only
			// this actor's centre.
			if (Math.abs(posY - other.posY) / 24 > 2) {
				return false;
			}
			xMin = 0;
			xMax = 240;
			yMin = -50;
			yMax = 144;
			break;
		case 26:
			if (Math.abs(posY - other.posY) / 24 > 2) {
				return false;
			}
			xMin = 0;
			xMax = 180;
			yMin = -72;
			yMax = 72;
			break;
		case 38:
			if (Math.abs(posY - other.posY) / 24 > 2) {
				return false;
			}
			xMin = 0;
			xMax = 260;
			yMin = -70;
			yMax = 144;
			break;
		case 50:
			xMin = -250;
			xMax = 250;
			yMin = -300;
			yMax = 300;
			break;
		default:
			break;
		}
		return checkHitArea(other, xMin, yMin, xMax, yMax);
	}

	// Steps tile by tile from this actor's centre towards the other's and reports whether a wall tile lies between.
	private boolean hasLineOfSight(Actor other) {
		int cx = (bounds[0] + bounds[2]) >> 1;
		int cy = (bounds[1] + bounds[3]) >> 1;
		int ox = (other.bounds[0] + other.bounds[2]) >> 1;
		int oy = (other.bounds[1] + other.bounds[3]) >> 1;
		int tileX = cx / 24;
		int otherTileX = ox / 24;
		int tileY = cy / 24;
		int otherTileY = oy / 24;
		int dx = otherTileX - tileX;
		int dy = otherTileY - tileY;
		int stepX;
		if (dx < 0) {
			dx = -dx;
			stepX = -1;
		} else {
			stepX = 1;
		}
		int stepY;
		if (dy < 0) {
			dy = -dy;
			stepY = -1;
		} else {
			stepY = 1;
		}
		if (dx > dy) {
			// Walks the longer axis one tile per step and moves the shorter axis when the error
			// total passes the longer span. The start tile is tested but the target's own tile is
			// not, and ids 18 to 27 count as blocking.
			int err = dx >> 1;
			while (tileX != otherTileX) {
				int tile;
				if ((tile = Battle.getTile(tileX, tileY)) >= 18 && tile <= 23
						|| tile >= 24 && tile <= 27) {
					return true;
				}
				tileX += stepX;
				if ((err += dy) > dx) {
					tileY += stepY;
					err -= dx;
				}
			}
		} else {
			int err = dy >> 1;
			while (tileY != otherTileY) {
				int tile;
				if ((tile = Battle.getTile(tileX, tileY)) >= 18 && tile <= 23
						|| tile >= 24 && tile <= 27) {
					return true;
				}
				tileY += stepY;
				if ((err += dx) > dy) {
					tileX += stepX;
					err -= dy;
				}
			}
		}
		return false;
	}

	// Builds an area around this actor's centre, mirrored by facing, and tests whether the other's centre lies in it.
	private boolean checkHitArea(Actor other, int xMin, int yMin, int xMax, int yMax) {
		int otherX = (other.bounds[0] + other.bounds[2]) >> 1;
		int otherY = (other.bounds[1] + other.bounds[3]) >> 1;
		int ownX = (bounds[0] + bounds[2]) >> 1;
		int ownY = (bounds[1] + bounds[3]) >> 1;
		int x0;
		int x1;
		// Facing right mirrors the x range. Example: type 18 then covers ownX - 240 to ownX
		// instead of ownX to ownX + 240.
		if (facingLeft) {
			x0 = xMin;
			x1 = xMax;
		} else {
			x0 = -xMax;
			x1 = -xMin;
		}
		// scratchTiles is one static array, so every call overwrites the area from the previous
		// call.
		scratchTiles[0] = ownX + x0;
		scratchTiles[1] = ownY + yMin;
		scratchTiles[2] = ownX + x1;
		scratchTiles[3] = ownY + yMax;
		return pointInRect(otherX, otherY, scratchTiles);
	}

	/**
	 * Clears the statics shared by all actors, including the primary actor in Battle; frameCounter
	 * restarts at 1, not 0.
	 */
	public static final void resetState() {
		paused = false;
		frameCounter = 1;
		cachedActor = null;
		ActorBackup = null;
		drawCount = 0;
		Battle.primaryActor = null;
		combo = 0;
	}
}
