/**
 * Runs several scripted enemy behaviours from one Actor subclass: a carrier that hides another
 * actor and later releases it, a spawner that builds new units on request, a timed attacker, a
 * boss with a cycle of attacks, and a stack of linked units. The static updateSpawns only sets
 * ammo on entries of spawners, and each spawner's spawnUnit acts once its ammo is positive, so
 * both must run for units to appear. Children are built by createChild, configured through the
 * camera field, handed to Game.addActor, and then camera is cleared. Stacked units link through
 * rightObject, the base, and leftObject, the unit above. findWaitingUnit reports its result
 * through the static instance.
 */
public final class Monster extends Actor {
	
	/**
	 * Scanned by updateBehavior3 on type 4 levels; null entries are skipped.
	 */
	public static Monster[] others;
	/**
	 * Holds the unit found by findWaitingUnit, or null when the last search found none.
	 */
	static Monster instance = null;
	short[] shortData;
	
	/**
	 * Outside spawner levels, phase 0 copies the target's airTime and state and sets bit 0x80 on
	 * it; phase 1 then runs states 1, 2, 3, 6 and 7, and this actor is removed at the end.
	 */
	private void setupTimedState1() {
		
		// Spawner levels use a different behaviour
		if(Game.levelMode == 2) {
			spawnUnit();
			return;
		}
		
		// The lookup runs only while target is null, so a found target is kept; a targetId of -1
		// means there is nothing to look up.
		if(targetId != -1 && target == null)
			target = Game.findActor(targetId);
		if(target == null)
			return;
		
		switch(phase) {
		
		case 0: 
			// Keep a copy of the target and hide it until it is released
			airTime = target.airTime;
			attackType = target.state;
			target.stateFlags |= 0x80;
			break;
			
		case 1:	
			switch(state) {
			
			case 1:
				updateMotion(isEnemyTurn);
				stateFlags &= ~0x80;
				if(checkFinished())
					setState(2);
				break;
				
			// Release the target at this position
			case 2:
				updateMotion(isEnemyTurn);
				// A preset of 1 forces one release even if the target cannot finish, and it is
				// cleared afterwards so this happens once; each release costs one airJump, so
				// airJumps of 2 gives two releases before state 3.
				if((airJumps > 0 && target.canFinish()) || preset == 1) {
					if(target.kind == 53) {
						// Any roll other than 1 or 2 gives variant 0.
						int roll = Game.random(0, 3);
						if(roll == 1) 
							target.variant = 1;
						else if(roll == 2) 
							target.variant = 2;
						else
							target.variant = 0;
					}
					// The bit set in phase 0 is cleared and 0x10 is set before the target is
					// placed at this actor's position.
					target.stateFlags &= ~0x80;
					target.stateFlags |= 0x10;
					target.posX = posX;
					target.posY = posY;
					target.airTime = airTime;
					target.setState(attackType);
					target.prepare();
					// The tile check runs after prepare and can replace the restored state with
					// 17. Tiles are 24 pixels and +12 samples half a tile lower: posX 50, posY 36
					// reads tile (2, 2).
					if(target.kind == 53 && 
						Game.tileAt(target.posX/24, (target.posY + 12)/24) < 12)
						target.setState(17);
					if(target.kind == 38) {
						target.targetYaw = target.posX;
						target.targetYaw2 = target.posY;
					}
					airJumps--;
					preset = 0;
				}
				// Checked every frame in state 2, so the carrier moves to state 3 as soon as the
				// releases run out.
				if(airJumps <= 0) {
					setState(3);
				}
				break;
				
			case 3:
				if(checkFinished())
					setState(6);
				break;
					
			// Wait until the released target is done
			case 6:
				if(airJumps <= 0 && target.canFinish()) {
					setState(7);
				}
				break;
				
			case 7:
				if(checkFinished()) {
					// The carrier removes itself only after the released target can finish and its
					// own animation ends.
					Game.removeActor(this);
				}
				break;
				
			}
			break;
		}
	}
	
	/**
	 * Stays idle while ammo is 0; an ammo of 1 requests a regular unit and 2 requests the boss.
	 * The states run 0, 1, 2, 3 and back to 0, and ammo is cleared only at the end.
	 */
	private void spawnUnit() {
		if(ammo <= 0)
			return;
		switch(state) {
		
		case 0:
			// Falls through so state 1 work starts on the same frame.
			setState(1);
			// fall through
		case 1:
			updateMotion(isEnemyTurn);
			stateFlags &= ~0x80;
			if(checkFinished())
				setState(2);
			break;
			
		case 2:
			updateMotion(isEnemyTurn);
			
			// Pick the unit to create from the spawn request and variant
			if(ammo == 2) {
				// An ammo of 2 overrides variant. Variants 1 and 2 give kind 27, 3 and 4 give kind
				// 53, 5 gives kind 38; any other variant returns while still in state 2, so the
				// request is retried next frame.
				createChild(34, 19, 12, 100);
			} else if(variant == 1 || variant == 2) {
				createChild(27, 15, 46, 100);
			} else if(variant == 3 || variant == 4) {
				createChild(53, 35, 17, 100);
			}
			else if(variant == 5) {
				createChild(38, 23, 0, 100);
			}
			else
				return;
			
			if(camera.kind == 53) {
				int roll = Game.random(0, 3);
				if(roll == 1) 
					camera.variant = 1;
				else if(roll == 2) 
					camera.variant = 2;
				else
					camera.variant = 0;
			}
			
			camera.stateFlags &= ~0x80;
			camera.stateFlags |= 0x10;
			camera.posX = posX;
			camera.posY = posY;
			camera.prepare();
			// The new unit faces right only when the player is to its right.
			if(Game.player.posX > camera.posX)
				camera.facingRight = true;
			
			if(camera.kind == 34) {
				// Health-like values come from tables indexed by Game.difficulty, so the
				// difficulty must stay within each table.
				camera.airTime = bossHealth[Game.difficulty];
				camera.variant = 0;
				camera.pathCells = new int[6];
				camera.pathCells[4] = 0;
				camera.pathCells[5] = 0;
				camera.actionTimer = 65;
				camera.wallY = 9999;
				camera.jumpRange = 20;
				// preset and bounceCount take the x positions of spawners 0 and 1, the two
				// spawners that updateSpawns can ask for the boss.
				camera.preset = spawners[0].posX;
				camera.bounceCount = spawners[1].posX;
				camera.ammo = 0;
				camera.airJumps = 100;

			} else if(camera.kind == 27) {
				camera.airTime = smallHealth[Game.difficulty];
				camera.variant = 1;
				camera.actionTimer = 50;
				camera.wallY = -1;
				camera.jumpRange = 150;
			} else if(camera.kind == 53) {
				camera.airTime = swarmHealth[Game.difficulty];
				camera.actionTimer = 40;
				camera.wallY = -1;
				camera.jumpRange = 25;
			} else if(camera.kind == 38) {
				camera.airTime = smallHealth[Game.difficulty];
				camera.targetYaw = camera.posX;
				camera.targetYaw2 = camera.posY;
			}
			
			Game.addActor(camera);
			// camera is cleared after the handoff, and state 3 follows, so one request builds only
			// one unit.
			camera = null;
			
			setState(3);
			
			break;
			
		case 3:
			if(checkFinished()) {
				// ammo is cleared only here, so a request stays pending until the whole cycle
				// ends.
				setState(0);
				ammo = 0;
			}
			break;
		}
	}
	
	/**
	 * Removes finished spawned units while keeping the live and total counts, then either asks for
	 * the boss or sends a batch of regular spawn requests each time the cooldown runs out.
	 */
	static void updateSpawns() {
		// Remove finished spawned units
		for(int i = 0; i < Game.actorCount; i++) {
			if(Game.actors[i] == null)
				continue;
			// Only the four kinds that spawnUnit creates are counted.
			if(Game.actors[i].kind == 34 || 
					Game.actors[i].kind == 27 ||
					Game.actors[i].kind == 53 ||
					Game.actors[i].kind == 38) {
				// Removing kind 34 clears bossSpawned, which lets regular spawning start again.
				if(Game.actors[i].canFinish()) {
					if(Game.actors[i].kind == 34) {
						bossSpawned = false;
						focusSprite = null;
					}
					else
						liveSpawnCount--;
					Game.removeActor(Game.actors[i]);
				}
			}
		}
		
		// Spawner 4's x splits the arena: with the player to its right, spawner 0 gets the boss
		// request, otherwise spawner 1.
		int splitX = spawners[4].posX;
		
		if(bossSpawned)
			return;
		// The total can pass 30: at 29, a batch of two reaches 31 before this check stops regular
		// spawning.
		if(totalSpawnCount >= 30) {
			// Enough units spawned: once all are gone, request the boss
			if(liveSpawnCount <= 0) {
				if(Game.player.posX > splitX)
					spawners[0].ammo = 2;
				else
					spawners[1].ammo = 2;
				bossSpawned = true;
				liveSpawnCount = 0;
				totalSpawnCount = 0;
			}
		}
		else {
			if(spawnCooldown <= 0) {
				// The cap is checked before a batch, so 2 live units plus a batch of 2 gives 4.
				if(liveSpawnCount >= 3)
					return;
				int num = Game.random(0, 2) + 1;
				int lastIdx = -1;
				for(; num > 0; num--) {
					int idx = Game.random(0, 5);
					// Only a repeat of the previous index is skipped, and a skipped draw still
					// uses up num, so a batch can be smaller than num.
					if(idx != lastIdx) {
						spawners[idx].ammo = 1;
						totalSpawnCount++;
						liveSpawnCount++;
						lastIdx = idx;
					}
				}
				
				// Set to 75 and counted down to 0, so batches are 76 calls apart.
				spawnCooldown = 75;
			}
			else
				spawnCooldown--;
		}
		
	}
	
	/**
	 * Cycles 1 (wait) to 2 (attack until the animation ends) to 4 (attack while counting down from
	 * preset) to 3 (attack until the frame matches) and back to 1 with delta taken from
	 * bounceCount.
	 */
	private void updateTimedState() {
		switch(state) {
		case 1:
		case 6:
			// Leaving on delta < 0 means a delta of d waits d + 1 frames.
			delta--;
			if(delta < 0)
				setState(2);
			break;
		case 2:
		case 7:
			tryAttack();
			if(checkFinished()) {
				delta = preset;
				setState(4);
			}
			break;
		
		case 3:
		case 8:
			if(!checkFinished())
				tryAttack();
			// Leaves state 3 on frames where frameCount % variant equals animFrame: variant 60 and
			// animFrame 10 match frames 10, 70, 130.
			if(Game.frameCount % variant == animFrame) {
				delta = bounceCount;
				setState(1);
			}
			break;
			
		case 4:
		case 9:
			tryAttack();
			delta--;
			if(delta < 0)
				setState(3);
			break;
		}
		
		// States 6..9 are the alternate set of states 1..4
		if(ammo == 1 && state < 5)
			state += 5;
	}
	
	/**
	 * attackCooldown rises on every call, hit or not, and a hit needs it above 30, so hits are at
	 * least 31 calls apart. The enemy is the partner on the enemy's turn, otherwise the player.
	 */
	private void tryAttack() {
		// Bounds are refreshed first so the overlap test uses the current position.
		updateBounds();
		
		attackCooldown++;
		Actor enemy = isEnemyTurn ? Game.partner : Game.player;
		if(attackCooldown > 30) {
			if(overlaps(hitBox, enemy.bounds)) {
				attackCooldown = 0;
				enemy.onEvent(4, isEnemyTurn ? 14 : 5, 0, this);
			}
		}
	}
	
	
	/**
	 * Handles taps outside states 2 to 5, runs the boss state machine, where chooseNextAction
	 * picks each new attack, and on type 4 levels takes damage from idle thrown units.
	 */
	private void updateBehavior3() {
		
		if(state < 2 || state > 5) {
			hasInput = onTap();
			if(hasInput) {
				Game.selectedActor = this;
			
				if(airTime > 0)
					Game.bossHudState = 1;
			}
		}
			

		switch(state) {
			
		
		case 0:
			// With cameraZ 0, a posY2 of -160 gives 20 and triggers; -240 gives 30 and waits.
			if((posY2 - (Game.cameraZ >> 8)) / -8 <= 25) {
				stateFlags |= 0x10;
				posY2 = -200 + (Game.cameraZ >> 8);
				
				// Type 4 levels set bossState 1 and load the event values, then break before
				// chooseNextAction; other levels set bossState 2 and start attacking at once.
				if(Game.levelTypes[Game.levelIndex] == 4) {
					Game.bossState = 1;
					Game.eventStep = 0;
					Game.eventValues[0] = Game.getValue(3, 2);
					Game.eventValues[1] = Game.getValue(3, 5);
					break;
				}
				
				Game.bossState = 2;
				
				chooseNextAction();
			}
			break;
			
		// Follow the linked actor until the animation ends
		case 2:
		case 3:
			
			if(target != null) {
				posX = target.posX;
				posY = target.posY;
			}
			
			// The launch velocities saved in preset, bounceCount and ammo are applied, and target
			// is cleared so the actor stops following.
			if(checkFinished()) {
				velX = preset;
				velY = bounceCount;
				accelX = ammo;
				target = null;
				setState(4);
			}
			break;
		
		case 4:
			delta++;
			if(overlaps(bounds, Game.player.bounds)) {
				accelX = 0;
				velY = 0;
				velX = 0;
				Game.player.onEvent(44, 0, 0, this);
				setState(5);
			} else if(posY - Game.scrollY > 360) {
				Game.removeActor(this);
			}
			break;
		
		case 5:
			if(checkFinished() || posY - Game.scrollY > 360)
				Game.removeActor(this);
			break;
			 
		// Track the player horizontally and fire missiles
		case 6:
			// A dead zone of 4 pixels on either side stops the chase: posX 100 with the player at
			// 102 gives velX 0.
			if(posX <= (Game.player.posX - 4))
				velX = 1024;
			else if(posX >= (Game.player.posX + 4))
				velX = -1024;
			else
				velX = 0;
			if(animFrame2 == 1 && animFrame3 == 0) {
				createChild(61, 42, 2, cameraOffset + 1);
				camera.airJumps = 16;
				// The missile covers the gap in 16 steps: a horizontal gap of 64 gives (64 << 8) /
				// 16 = 1024.
				camera.preset = ((Game.player.posX - posX) << 8) / 16;
				camera.bounceCount = ((Game.player.posY - posY) << 8) / 16;
				camera.ammo = ((Game.player.posY2 - posY2) << 8) / 16;
				camera.delta = 0;
				camera.target = this;
				camera.stateFlags |= 0x10;
				Game.addActor(camera);
				camera = null;
			}
			if(paused) {
				// attackType starts at 0 and restarts the state at 0, 1, 2 and 3, so state 6 runs
				// five times before a new action. state is set to -1 first, so the call does not
				// come from state 6.
				if(attackType < 4) {
					state = -1;
					setState(6);
					attackType++;
				}
				else
					chooseNextAction();
			}
			break;
			
		// Sweep across the arena dropping missiles
		case 7:
			// A missile falls straight down every 13 counts, counting from delta 0, aimed to reach
			// the player in 26 steps.
			if(delta % 13 == 0) {
				createChild(61, 42, 3, cameraOffset + 1);
				camera.airJumps = 26;
				camera.preset = 0;
				camera.bounceCount = ((Game.player.posY - posY) << 8) / 26;
				camera.ammo = ((Game.player.posY2 - posY2) << 8) / 26;
				camera.delta = 0;
				camera.stateFlags |= 0x10;
				Game.addActor(camera);
				camera = null;
			}
			
			
			delta++;
			
			// Type 4 levels sweep to 10 pixels short of the map's right edge instead of
			// arenaRight.
			int maxX = arenaRight;
			if(Game.levelTypes[Game.levelIndex] == 4) {
				maxX = Game.mapWidth - 10;
			}
			if((velX > 0 && posX >= maxX) ||
					(velX < 0 && posX <= arenaLeft))
				chooseNextAction();
			
			break;
			
		case 8:
			if(checkFinished()) {
				setState(11);
				// airJumps holds the player's x at this moment, for the strike in state 11.
				airJumps = Game.player.posX;
			}
			break;
			
		case 9:
			if(checkFinished()) {
				setState(8);
				posX = Game.player.posX;
			}
			break;
			
		case 10:
			if(checkFinished()) {
				spawnEffect();
				setState(21);
			}
			break;
			
		case 11:
			if(checkFinished()) {
				setState(12);
				createChild(61, 42, 13, 99);
				// The strike appears at the saved x and the player's y, facing the player.
				camera.posX = airJumps;
				camera.posY = Game.player.posY;
				camera.facingRight = camera.posX <= Game.player.posX;
				setParent(camera);
				camera = null;
				delta = 0;
				
			}
			break;
		
		case 12:
			delta++;
			// Moves for counts 5 to 19, 15 frames of 4 pixels, 60 pixels in all.
			if(delta >= 5 && delta < 20)
				target.posX += (target.facingRight ? 4 : -4);
			
			if(containsPoint(target.posX, target.posY, Game.player.bounds))
				Game.player.onEvent(44, 0, 0, this);
			
			if(delta >= 25) {
				setParent((Actor)null);
				
				int numAttacks = 1;
				// With attackType starting at 0, type 4 levels run the strike three times, other
				// levels twice.
				if(Game.levelTypes[Game.levelIndex] == 4) 
					numAttacks = 2;
				if(attackType < numAttacks) {
					setState(9);
					attackType++;
				}
				else
					chooseNextAction();
			}
			break;
		
		case 15:
			delta++;
			// Starting from delta 0, this waits 8 frames, then sweeps right from the left part of
			// the screen and left otherwise.
			if(delta > 7) {
				setState(7);
				delta = 0;
				
				if(posX - Game.scrollX < 320)
					velX = 1280;
				else
					velX = -1280;
			}
			break;
			
		// Move in front of the player
		case 16:
			// Beyond 40 pixels it moves toward the player at 3072; within 40 it stops.
			if(Math.abs(posX - Game.player.posX) > 40) {
				velX = posX > Game.player.posX ? -3072 : 3072;
			}
			else
				velX = 0;
			break;
			
		case 17:
			if(checkFinished()) {
				setState(18);
				velY = 0;
				posY = Game.partner.posY;
			}
			break;
			
		case 18:
			if(checkFinished()) {
				setState(19);
			}
			break;
			
		case 19:
			delta++;
			if(overlaps(bounds, Game.player.hitBox)) {
				// Every frame of contact deducts the difficulty's speedTable value; at 0 or below,
				// the defeat path runs: state 10, then an effect, then state 21 removes the boss.
				airTime -= speedTable[Game.difficulty];
				spawnLoot();
				Game.playSound(26);
				if(airTime <= 0) {
					Game.setPhase(0);
					setState(10);
					Game.bossHudState = 0;
				}
			}
			
			// After 151 frames the boss rises back up in state 20.
			if(delta > 150) {
				delta = 0;
				setState(20);
			}
			break;
			
		case 20:
			if(posY > restY) {
				// Rises 20 per frame, then snaps to exactly restY before the next action.
				posY -= 20;
			}
			else {
				posY = restY;
				chooseNextAction();
			}
			break;
			
		case 21:
			if(checkFinished()) {
				Game.removeActor(this);
				Game.bossState = 0;
			}
			break;
		}
		
		// On type 4 levels, idle thrown units damage this monster on contact
		if(Game.levelTypes[Game.levelIndex] == 4 && (state < 2 || state > 5)) {
			// Only units in state 0 with bit 0x10 count, and the break limits damage to one unit
			// per frame; the unit that hit is stopped, set to state 1 and placed just above in
			// posY2.
			for(int i = 0; i < others.length; i++) {
				if(others[i] == null || others[i].state != 0 || 
					(others[i].stateFlags & 0x10) == 0)
					continue;
				if(collidesWith(others[i])) {
					airTime -= speedTable[Game.difficulty];
					others[i].setState(1);
					others[i].posY2 = posY2 + 1;
					others[i].velX = 0;
					others[i].velY = 0;
					others[i].accelX = 0;
					
					Game.playSound(26);
					if(airTime <= 0) {
						Game.setPhase(0);
						setState(10);
						Game.bossHudState = 0;
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Type 4 levels start with action 0 and then redraw until the action changes. Other levels
	 * alternate action 0 with a random one, and variant counts the choices.
	 */
	public final void chooseNextAction() {	
		int nextAction = currentAction;
		if(Game.levelTypes[Game.levelIndex] == 4) {
			// Never repeat the previous action
			if(currentAction == -1)
				nextAction = 0;
			else
				do {
					nextAction = Game.random(0, 3);
				}while(nextAction == currentAction);
		}
		else {
			// When the count reaches 4 after action 1 or 2, the count resets and the boss moves to
			// state 16 with the partner in 63, instead of starting an action.
			if(variant == 4 && (currentAction == 1 || currentAction == 2)) {
				variant = 0;
				delta = 0;
				setState(16);
				Game.partner.setState(63);
				return;
			}
			
			if(currentAction == 0)
				nextAction = Game.random(1, 3);
			else
				nextAction = 0;
			
			variant++;
			
			Game.partner.delta = 0;
			// Unless the partner is already in state 61 or 64, it is kept between scrollX and
			// scrollX + 640, moved to the player's y, dropped to the ground and set to state 64.
			if(Game.partner.state != 61 && Game.partner.state != 64) {
				if(Game.partner.posX <= (arenaLeft + arenaRight) / 2)
					retreatX = arenaLeft + 30;
				else
					retreatX = arenaRight - 30;
				if(Game.partner.posX > Game.scrollX + 640)
					Game.partner.posX = Game.scrollX + 640;
				else if(Game.partner.posX < Game.scrollX)
					Game.partner.posX = Game.scrollX;
				Game.partner.posY = Game.player.posY;
				Game.partner.dropToGround();
				Game.partner.setState(64);
			}
		}
		
		currentAction = nextAction;
		
		// An action outside 0 to 2 leaves the state unchanged.
		if(currentAction == 0) { 
			setState(6);
			attackType = 0;
		}
		else if(currentAction == 1) {
			setState(15);
			
			int hudOffset = 0;
			if(Game.levelTypes[Game.levelIndex] == 4) {
				hudOffset = (posX <= Game.mapWidth / 2) ? 10 : Game.mapWidth - 10;
			}
			else
				hudOffset = (posX <= (arenaLeft + arenaRight) / 2) ? arenaLeft : arenaRight;
			
			// Reaches the edge in 7 steps: edge 10 from posX 80 gives ((10 - 80) << 8) / 7 =
			// -2560.
			velX = ((hudOffset - posX) << 8) / 7;
			delta = 0;
		}
		else if(currentAction == 2) {
			setState(9);
			velX = 0;
			attackType = 0;
		}
	}
	
	/**
	 * Units created or relinked in this pass carry the current updateId and are skipped. Phase 0
	 * waits, phase 1 builds or grows the stack, phase 2 shrinks it and phase 3 holds; the base's
	 * variant drives the shared animation.
	 */
	private void updateSquad() {
		
		// Already updated in this pass
		if(laneIndex == Game.updateId) {
			return;
		}
		
		// States 5 and 7 pass control entirely to advanceOnEnemy.
		if(state == 5 || state == 7) {
			advanceOnEnemy();
			return;
		}
		
		if(phase == 0) {
			// The animation counts up only while delta is 15 or less, and variant -1 marks it as
			// stopped.
			if(delta > 15)
				variant = -1;
			else
				variant++;
			
			if(delta <= 0) {
				ammo = 0;
				phase = 1;
				stateFlags |= 0x10;
			}
			else
				delta--;
		}
		else if(phase == 1) {
			if(rightObject == this)
				variant++;
			
			switch(state) {
			case 0:
				setState(1);
				break;
			
			case 1:
				if(checkFinished()) {
					setState(3);
					// The base becomes its own rightObject and builds two units: the first, in
					// phase 1 with delta 2, can grow the stack, and the second, in phase 3, sits
					// on top.
					rightObject = this;
					phase = 3;
					
					// Stack two more units on top of this one
					updateBounds();
					Actor parent = null;
					
					createChild(65, 43, 2, cameraOffset);
					camera.stateFlags = stateFlags;
					camera.airJumps = airJumps;
					camera.attackType = attackType + 1;
					camera.posX = posX;
					// Heights come from bounds[3] - bounds[1]: a base of height 30 at y 200 puts
					// the first unit at 170, and if that unit is 20 high the top one goes to 150.
					camera.posY = posY - (bounds[3] - bounds[1]);
					camera.phase = 1;
					camera.rightObject = this;
					camera.delta = 2;
					camera.laneIndex = Game.updateId;
					Game.addActor(camera);
					parent = camera;
					int[] firstBounds = camera.updateBounds();
					leftObject = camera;
					camera = null;
					
					createChild(65, 43, 4, cameraOffset);
					camera.stateFlags = stateFlags;
					camera.airJumps = airJumps;
					camera.attackType = attackType + 2;
					camera.posX = posX;
					camera.posY = posY - (bounds[3] - bounds[1]) - (firstBounds[3] - firstBounds[1]);
					camera.phase = 3;
					camera.rightObject = this;
					camera.leftObject = null;
					camera.delta = 0;
					camera.laneIndex = Game.updateId;
					Game.addActor(camera);
					parent.leftObject = camera;
					camera = null;
				}
				
				break;
				
			// Grow the stack one unit at a time
			case 2:
				if(delta <= 0) {
					updateBounds();
					// attackType is a unit's place in the stack, so airJumps caps the height; the
					// new unit pushes the unit above up by its own height, and this unit then
					// holds in phase 3.
					if(attackType < airJumps) {
						createChild(65, 43, 2, cameraOffset);
						camera.stateFlags = stateFlags;
						camera.airJumps = airJumps;
						camera.attackType = attackType + 1;
						camera.posX = posX;
						camera.posY = posY - (bounds[3] - bounds[1]);
						camera.updateBounds();
						leftObject.posY -= (camera.bounds[3] - camera.bounds[1]);
						camera.phase = 1;
						camera.rightObject = rightObject;
						camera.leftObject = leftObject;
						camera.delta = 2;
						camera.animFrame2 = animFrame2;
						camera.laneIndex = Game.updateId;
						Game.addActor(camera);
						leftObject = camera;
						camera = null;
						phase = 3; 
					}
					else {
						phase = 2;
						// With the stack full, shrinking starts after the base's preset delay.
						delta = rightObject.preset;
					}
				}
				else
					delta--;
				break;
			}
		}
		else if(phase == 2) {
			rightObject.variant = -1;
			
			switch(state) {
			// Shrink the stack: unlink this unit and drop the one above
			case 2:
				if(delta <= 0) {
					updateBounds();
					Actor right = rightObject;
					// Walks up from the base to the unit below this one, gives it phase 2, links
					// it past this unit, and drops the unit above by this unit's height; this unit
					// must be in the chain.
					while(right.leftObject != this)
						right = right.leftObject;
					right.phase = 2;
					right.delta = 2;
					right.leftObject = leftObject;
					right.laneIndex = Game.updateId;
					leftObject.posY += (bounds[3] 
					                          - bounds[1]);
					Game.removeActor(this);
				}
				else
					delta--;
				break;
			case 3:
				// Removes the unit above and returns to phase 0, waiting bounceCount frames before
				// building again.
				Game.removeActor(leftObject);
				
				setState(0);
				phase = 0;
				delta = bounceCount;
				break;
			}
		}
		else if(phase == 3) {
			if(rightObject == this && variant != -1) {
				variant++;
			}
			
			switch(state) {
			case 3:
				// After the countdown the base's ammo is cleared, allowing hits again.
				if(delta <= 0)
					rightObject.ammo = 0;
				else
					delta--;
				break;
			}
		}
		
		// The base's ammo is shared by the whole stack: a hit sets it to 1, which stops further
		// hits from any unit until it is cleared, after 12 frames if the base is holding in phase
		// 3.
		if(rightObject != null && rightObject.phase != 0 && rightObject.ammo == 0) {
			Actor enemy = Game.player;
			if(isEnemyTurn)
				enemy = Game.partner;
			updateBounds();
			if(overlaps(bounds, enemy.bounds)) {
				rightObject.ammo = 1;
				if(rightObject.phase == 3)
					rightObject.delta = 12;
				enemy.onEvent(42, isEnemyTurn ? 14 : 5, 0, this);
			}
		}
		
		if(rightObject == this) {
			// Wraps the shared frame at the length of sequence 44 in animation set 6.
			if(variant >= Game.animSets[6].getFrameCount(44))
				variant = 0;
		}
	}
	
	/**
	 * Does nothing while variant is 0; otherwise it climbs 3 pixels per frame, or 6 when more than
	 * 200 below the player, unless freezeTimer is running.
	 */
	private void advanceOnEnemy() {	
		if(variant == 0)
			return;
		
		if(phase == 0) {
			phase = 1;
			stateFlags |= 0x10;
		}
		else if(phase == 1) {
			int offset = 3;
			if(posY - Game.player.posY > 200)
				offset = 6;
			if(Game.freezeTimer <= 0)
				posY -= offset;
		}
		
		updateBounds();
		if(delta <= 0) {
			if(overlaps(bounds, Game.player.bounds)) {
				Game.player.onEvent(42, 5, 0, this);
				// Counting down from 6 to 0 puts hits at least 7 calls apart.
				delta = 6;
			}
		}
		else
			delta--;
		
		// Sets the player to state 49 once the player's lower bound is below this unit's y.
		if(Game.player.bounds[3] > posY)
			Game.player.setState(49);
	}
	
	/**
	 * Takes the first kind 65 actor in state 5 or 7 and phase 1.
	 */
	static boolean findWaitingUnit() {
		for(int i = 0; i < Game.actorCount; i++) {
			if(Game.actors[i] == null)
				continue;
			if(Game.actors[i].kind == 65) {
				if(Game.actors[i].state != 5 && Game.actors[i].state != 7)
					continue;
				if(Game.actors[i].phase != 1)
					continue;
				instance = Game.actors[i];
				return true;
			}
		}
		
		instance = null;
		return false;
	}

}
