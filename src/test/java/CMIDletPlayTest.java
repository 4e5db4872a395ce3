/*
 * Plays CMIDlet's first level through the emulator, mostly starting from CMIDlets.newGame and
 * teleporting with CMIDlets.playerAt to the places listed in the class comment. Key holds are
 * timed with sleeps, so positions are checked as ranges or polled with waitFor rather than read on
 * exact frames. The floor is y 119 and the block top y 71; state 0 is standing and 11 is dead. The
 * last test counts Game.run threads in the whole JVM to spot a second game loop.
 */
import static harness.Emulator.get;
import static harness.Emulator.is;
import static harness.Emulator.key;
import static harness.Emulator.keys;
import static harness.Emulator.num;
import static harness.Emulator.press;
import static harness.Emulator.release;
import static harness.Emulator.set;
import static harness.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Level 1 of the data: ledge at x 96, potion 60, spikes 170, trap 210, checkpoint 240, switch 280, gate 310, swordsman 400, exit 490. */
public class CMIDletPlayTest {

	/**
	 * Reads a field of enemy 0 of the current level, the one the fight test tracks.
	 */
	static int enemy(String field) throws Exception {
		return num("Game", "currentLevel.enemies.0." + field);
	}

	@Test
	public void walksJumpsAndClimbsTheLedge() throws Exception {
		CMIDlets.newGame();
		assertEquals(24, CMIDlets.player("posX"));
		press(-4);
		Thread.sleep(1500);
		release(-4);
		CMIDlets.waitStanding();
		int x = CMIDlets.player("posX");
		// Held right from x 24, the player must stop against the block's side, short of 96.
		assertTrue("stopped by the block at 96: " + x, x > 80 && x < 96);
		key(-1);
		assertTrue("climbed onto the block", waitFor(3000, () -> CMIDlets.player("posY") == 71
				&& CMIDlets.player("state") == 0));
		// Held left from the block top, the player walks off and lands back on the floor at y 119.
		press(-3);
		Thread.sleep(800);
		release(-3);
		assertTrue("fell back to the floor", waitFor(3000, () -> CMIDlets.player("posY") == 119
				&& CMIDlets.player("state") == 0));
		x = CMIDlets.player("posX");
		// Digit 2 jumps; the player last faced left, so the landing must be over 10 px left of the
		// take-off.
		key(50);
		assertTrue("a jump carries the player on", waitFor(2000, () -> CMIDlets.player("state") == 4));
		CMIDlets.waitStanding();
		assertTrue(CMIDlets.player("posX") < x - 10);
	}

	@Test
	public void potionCheckpointDeathAndRespawn() throws Exception {
		CMIDlets.newGame();
		CMIDlets.playerAt(60);
		key(-2);
		// Down at the potion picks it up; reserved holds the health.
		assertTrue("the potion fills health to 5", waitFor(2000, () -> CMIDlets.player("reserved") == 5));
		// From 150, running right reaches the spikes at 170.
		CMIDlets.playerAt(150);
		press(-4);
		assertTrue("the spikes kill a running player", waitFor(3000, () -> CMIDlets.player("state") == 11));
		release(-4);
		// With no checkpoint touched yet, the respawn is at 24 with health back at 3.
		assertTrue("respawn at the start", waitFor(3000, () -> CMIDlets.player("posX") == 24
				&& CMIDlets.player("reserved") == 3));
		CMIDlets.playerAt(240);
		assertTrue(is("Game", "player.active"));
		// 205 is just short of the trap at 210.
		CMIDlets.playerAt(205);
		assertTrue("the trap kills on its first frame", waitFor(3000, () -> CMIDlets.player("state") == 11));
		assertTrue("respawn at the checkpoint", waitFor(3000, () -> CMIDlets.player("posX") == 240));
	}

	@Test
	public void switchOpensTheGateAndTheSwordsmanFights() throws Exception {
		CMIDlets.newGame();
		CMIDlets.playerAt(300);
		press(-4);
		Thread.sleep(1000);
		release(-4);
		CMIDlets.waitStanding();
		// From 300, a 1 s run right must stop before the closed gate.
		assertTrue("the closed gate at 310 blocks", CMIDlets.player("posX") < 310);
		CMIDlets.playerAt(240);
		// 278 puts the player on the switch at 280; rail 0 in state 2 is the open gate.
		CMIDlets.playerAt(278);
		assertTrue("the switch opens the gate", waitFor(2000, () -> num("Game", "currentLevel.rails.0.state") == 2));
		set("Game", "player.reserved", 9); // enough health to outlast his blows on a slow machine
		press(-4);
		assertTrue(waitFor(3000, () -> CMIDlets.player("posX") > 330));
		release(-4);
		// Digit 0 draws the sword, shown as player state 16.
		key(48);
		assertTrue("sword drawn", waitFor(2000, () -> CMIDlets.player("state") == 16));
		assertTrue("the swordsman's health shows", get("Game", "overlay") != null || get("Game", "player.target") != null);
		// For up to 30 s, steer by the gap to the swordsman: over 34 px step right, under 22 step
		// left, else press digit 5; a gap of 40 gives -4 and a gap of 28 gives 53.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
				&& !is("Game", "currentLevel.enemies.0.dead");) {
			int gap = enemy("posX") - CMIDlets.player("posX");
			key(gap > 34 ? -4 : gap < 22 ? -3 : 53);
			Thread.sleep(600);
		}
		assertTrue("the swordsman is beaten", waitFor(3000, () -> is("Game", "currentLevel.enemies.0.dead")));
		// Health under the 9 set above shows he landed at least one blow.
		assertTrue("his blows cost health", CMIDlets.player("reserved") < 9);
	}

	@Test
	public void levelEndShowsTimesThenTheNextLevelThenTheMenu() throws Exception {
		CMIDlets.newGame();
		// 488 touches the exit at 490; state 12 is the level-end screen with the time.
		CMIDlets.playerAt(488);
		assertTrue(waitFor(2000, () -> CMIDlets.state() == 12));
		assertTrue(num("Game", "levelTime") > 0);
		assertTrue("a new best time", waitFor(1000, () -> num("Game", "bestTimes.0") == num("Game", "levelTime")));
		key(53);
		assertEquals(8, CMIDlets.state());
		key(-7);
		// A first finish always sets the best time, then -7 from state 8 leads to level index 1.
		assertTrue(waitFor(3000, () -> CMIDlets.state() == 4 && num("Game", "currentLevelIndex") == 1));
		CMIDlets.playerAt(198);
		assertTrue(waitFor(2000, () -> CMIDlets.state() == 12));
		assertTrue(waitFor(1000, () -> num("Game", "bestTimes.1") == num("Game", "levelTime")));
		keys(53, -7);
		assertTrue("after the last level, the main menu", waitFor(2000, () -> CMIDlets.state() == 3
				&& num("Game", "currentLevelIndex") == 0));

		// The relaunch reads back the stored progress: the finished game saves level index 0.
		CMIDlets.toMenu();
		assertEquals("the finished game was saved", 0, num("Game", "savedLevelIndex"));
		assertTrue("with the last level's best time", num("Game", "bestTimes.1") < 1000000);
	}

	@Test
	public void inGameOptionsPauseAndResume() throws Exception {
		CMIDlets.newGame();
		CMIDlets.playerAt(100);
		// Fire is pressed as the options open and released inside them; the Resume check below
		// needs that release not to leave interactHeld set.
		press(-5);
		key(-7);
		assertTrue(is("Game", "optionsOpen"));
		release(-5);
		keys(-2, -2, -2, -2, -2, -6);
		assertEquals("Restart puts the player back at the start", 24, CMIDlets.player("posX"));
		keys(-7, -6);
		assertFalse("Resume", is("Game", "optionsOpen"));
		assertFalse("fire let go in the options is not held", is("Game", "interactHeld"));
		assertEquals(4, CMIDlets.state());
		keys(-7, 57, 57, -6);
		assertEquals("Pause", 13, CMIDlets.state());
		assertTrue("the curtain closes", waitFor(2000, () -> num("Game", "pauseFade") >= 64));
		key(-7);
		assertEquals(4, CMIDlets.state());
		// Calls hideNotify directly, as when the screen is hidden, to check that a running level
		// pauses.
		harness.Emulator.call("CMIDlet", "gameScreen", "hideNotify");
		assertEquals("hidden mid-level, the game pauses", 13, CMIDlets.state());
		key(-6);
		assertEquals("only the right soft key resumes", 13, CMIDlets.state());
		key(-7);
		keys(-7, -2, -6);
		assertTrue("Main Menu", waitFor(2000, () -> CMIDlets.state() == 3 && get("Game", "currentLevel") == null));

		// Threads of earlier launches stay in the count, so only an equal count after pauseApp and
		// startApp is checked.
		long loops = gameLoops();
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(500);
		assertEquals("a resume starts no second game loop", loops, gameLoops());
	}

	/** Threads in Game.run, of every launch in this JVM. */
	static long gameLoops() {
		// Counts threads whose stack holds a frame of Game.run, matched by class and method name.
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
				.anyMatch(f -> f.getClassName().equals("Game") && f.getMethodName().equals("run"))).count();
	}

	@Test
	public void cheatTypedInTheOptionsSkipsTheLevel() throws Exception {
		CMIDlets.newGame();
		// In the options, * 8 3 5 closes them and sets debugMode; * then ends the level.
		keys(-7, 42, 56, 51, 53);
		assertFalse(is("Game", "optionsOpen"));
		assertTrue(is("CMIDlet", "gameScreen.debugMode"));
		key(42);
		assertTrue(waitFor(2000, () -> CMIDlets.state() == 12));
		keys(53, -7);
		// * 8 4 breaks the code at its third digit, so the options stay open.
		keys(-7, 42, 56, 52);
		assertTrue("a wrong digit breaks the code", is("Game", "optionsOpen"));
	}
}
