/*
 * Boots the DragonMaze MIDlet headless in MicroEmulator, presses keys straight into its canvas and
 * checks its static game state, scores and record store. Each test starts from a fresh launch, and
 * the teardown destroys it unless the game loop has already ended. Tests usually write cells,
 * positions or counters directly before a key so that the outcome is fixed. The helpers
 * synchronise with the game thread by polling: waitFor for a condition, pass for a finished frame,
 * turn for a whole move.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator with no window; keys go through its canvas.
public class DragonMazeTest
{
	@Before
	public void start()
	{
		// hsc is static and outlives a run, so clearing it makes the wait below see scores loaded
		// by this launch rather than the last one.
		DragonMaze.hsc = null;
		Headless.main(new String[] {"--usesystemclassloader", "DragonMaze"});
		// frame > 1 means at least one full pass of the loop has completed since launch.
		waitFor(() -> DragonMaze.DragonMazeThread != null && DragonMaze.hsc != null && DragonMaze.frame > 1);
	}

	@After
	public void stop() throws Exception
	{
		// A null thread means the game has already ended on its own, as after being caught, so
		// there is nothing to destroy.
		if(DragonMaze.DragonMazeThread != null)
			host().destroyApp(true);
	}

	/**
	 * Gives the lifecycle calls (startApp, pauseApp, destroyApp) the emulator would make on the
	 * phone's behalf.
	 */
	static MIDletAccess host()
	{
		return MIDletBridge.getMIDletAccess(DragonMaze.iDragonMaze);
	}

	static void waitFor(BooleanSupplier done)
	{
		// The assert fails the test after 15 seconds instead of letting it spin forever.
		long end = System.currentTimeMillis() + 15000;
		while(!done.getAsBoolean())
		{ assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(5);}
			catch(InterruptedException ie) {}
		}
	}

	// waits until the loop has finished the pass it is in
	static void pass()
	{
		// Any later frame value proves the pass in progress has finished, whichever point of it
		// the loop was at.
		int f = DragonMaze.frame;
		waitFor(() -> DragonMaze.frame > f);
	}

	static void key(int code)
	{
		// Runs on the test thread; the key only lands in the ki/ko ring, and the loop acts on it
		// later.
		DragonMaze.iv.keyPressed(code);
	}

	static void toMaze()
	{
		// Each direction key advances the title states 0 → 5 → 10 → 20, so three presses reach the
		// maze.
		for(int i = 0; i != 3; ++i)
			key(Canvas.KEY_NUM8);
		waitFor(() -> DragonMaze.gs == 20);
		pass();
	}

	// one move: the key, then the dragon's reply
	static void turn(int code)
	{
		int moves = DragonMaze.pm;
		key(code);
		// pm rises as the key is taken, and the wait also requires that the state has left 30.
		waitFor(() -> DragonMaze.pm == moves + 1 && DragonMaze.gs != 30);
		pass();
	}

	static byte[] record(int id) throws Exception
	{
		return DragonMaze.Save.getRecord(id);
	}

	@Test
	public void startShowsTitleAndCreatesEmptyScores() throws Exception
	{
		assertEquals(0, DragonMaze.gs);
		assertEquals(3, DragonMaze.Save.getNumRecords());
		for(int i = 0; i != 3; ++i)
		{ assertEquals(0x1000000, DragonMaze.hsc[i]);
			assertArrayEquals(new byte[] {1, 0, 0, 0}, record(i + 1));
		}
	}

	@Test
	public void directionKeysLeadThroughIntroToGame()
	{
		// Key 5 is not a direction, so the title must stay put.
		key(Canvas.KEY_NUM5);
		pass();
		assertEquals(0, DragonMaze.gs);
		key(Canvas.KEY_NUM2);
		waitFor(() -> DragonMaze.gs == 5);
		key(Canvas.KEY_NUM4);
		waitFor(() -> DragonMaze.gs == 10);
		key(Canvas.KEY_NUM6);
		waitFor(() -> DragonMaze.gs == 20);
	}

	@Test
	public void newMazeIsASpanningTreeWithPlayerAndExitInOppositeCorners()
	{
		toMaze();
		int w = DragonMaze.mw, h = DragonMaze.mh, passages = 0;
		assertEquals(9, w);
		assertEquals(12, h);
		byte[][] m = DragonMaze.maze;
		boolean[][] seen = new boolean[w][h];
		// Cells are pushed as x*h + y and split back with / and %.
		int[] stack = new int[w * h];
		int n = 0, reached = 1;
		seen[0][0] = true;
		stack[n++] = 0;
		while(n != 0)
		{ int x = stack[--n] / h, y = stack[n] % h;
			assertTrue((m[x][y]&1) != 0);
			// Bit 2 opens a cell to y+1 and bit 4 to x+1; the ways back are read from the
			// neighbour's bits.
			int[][] next = {{x, y + 1, m[x][y]&2}, {x + 1, y, m[x][y]&4},
				{x, y - 1, y > 0 ? m[x][y - 1]&2 : 0}, {x - 1, y, x > 0 ? m[x - 1][y]&4 : 0}};
			for(int[] c : next)
				if(c[2] != 0 && !seen[c[0]][c[1]])
				{ seen[c[0]][c[1]] = true;
					reached++;
					stack[n++] = c[0] * h + c[1];
				}
			passages += ((m[x][y]&2) != 0 ? 1 : 0) + ((m[x][y]&4) != 0 ? 1 : 0);
		}
		assertEquals(w * h, reached);
		// Reaching all 108 cells of 9 × 12 with exactly 107 passages means the maze is connected
		// with no loop.
		assertEquals(w * h - 1, passages);
		assertTrue(DragonMaze.ex == 0 || DragonMaze.ex == w - 1);
		assertTrue(DragonMaze.ey == 0 || DragonMaze.ey == h - 1);
		assertEquals(w - 1 - DragonMaze.ex, DragonMaze.px);
		assertEquals(h - 1 - DragonMaze.ey, DragonMaze.py);
		assertEquals(DragonMaze.ex, DragonMaze.dx);
		assertEquals(DragonMaze.ey, DragonMaze.dy);
	}

	@Test
	public void playerMovesThroughPassagesAndBumpsIntoWalls()
	{
		toMaze();
		byte[][] m = DragonMaze.maze;
		// player mid-maze, east open, north and south shut; the dragon far off on the exit
		DragonMaze.px = 4;
		DragonMaze.py = 6;
		// 5 = 1 | 4: east open, south shut; m[4][5] = 1 shuts the way north.
		m[4][6] = 5;
		m[4][5] = 1;
		turn(Canvas.KEY_NUM6);
		assertEquals(5, DragonMaze.px);
		assertEquals(1, DragonMaze.pm);
		turn(Canvas.KEY_NUM4);
		assertEquals(4, DragonMaze.px);
		turn(Canvas.KEY_NUM2);
		turn(Canvas.KEY_NUM8);
		assertEquals(4, DragonMaze.px);
		assertEquals(6, DragonMaze.py);
		assertEquals(4, DragonMaze.pm);
		// After the bumps against (4, 5), both cells on the two sides of that wall carry 0x20.
		assertTrue((m[4][5]&0x20) != 0);
		assertTrue((m[4][6]&0x20) != 0);
		// the edge of the maze
		DragonMaze.px = 0;
		int moves = DragonMaze.pm;
		key(Canvas.KEY_NUM4);
		waitFor(() -> DragonMaze.pm == moves + 1);
		// A bump still costs a move and sets pb.
		assertTrue(DragonMaze.pb != 0);
		assertEquals(0, DragonMaze.px);
	}

	@Test
	public void dragonChasesKnocksDownWallAndCatchesPlayer()
	{
		toMaze();
		byte[][] m = DragonMaze.maze;
		Thread loop = DragonMaze.DragonMazeThread;
		// the player boxed in at (4, 6); the dragon two cells south, the way east open too
		DragonMaze.px = 4;
		DragonMaze.py = 6;
		DragonMaze.dx = 4;
		DragonMaze.dy = 8;
		m[4][5] = 1;
		m[4][6] = 1;
		// 3 opens (4, 7) south to the dragon; the player's cell has no passage out.
		m[4][7] = 3;
		m[4][8] = 5;
		turn(Canvas.KEY_NUM2);
		assertEquals(4, DragonMaze.dx);
		assertEquals(7, DragonMaze.dy);
		// the dragon two cells east, a passage then a wall between; the ways south are open
		DragonMaze.dx = 6;
		DragonMaze.dy = 6;
		DragonMaze.da = 0;
		// 7 opens (5, 6) east and south; (4, 6) still has no bit 4, so a wall stands between
		// dragon and player.
		m[5][6] = 7;
		m[6][6] = 3;
		turn(Canvas.KEY_NUM2);
		assertEquals(5, DragonMaze.dx);
		// At the wall the dragon stays put for five replies while da counts 1 to 5.
		for(int i = 1; i != 6; ++i)
		{ turn(Canvas.KEY_NUM2);
			assertEquals(i, DragonMaze.da);
			assertEquals(5, DragonMaze.dx);
		}
		key(Canvas.KEY_NUM2);
		// State 50, caught, may already have given way to 70 when polled.
		waitFor(() -> DragonMaze.gs == 50 || DragonMaze.gs == 70);
		assertEquals(4, DragonMaze.dx);
		assertEquals(0, DragonMaze.da);
		assertTrue((m[4][6]&4) != 0);
		waitFor(() -> DragonMaze.gs == 70);
		waitFor(() -> DragonMaze.DragonMazeThread == null);
		assertEquals(1, DragonMaze.systemExit);
		// the MIDlet is closed; MicroEmulator interrupts the threads a closed MIDlet left waiting
		loop.interrupt();
		waitFor(() -> !loop.isAlive());
	}

	@Test
	public void playerSteppingOntoTheDragonIsCaught()
	{
		toMaze();
		// the dragon one cell east of the player, the way open between them and on past him
		DragonMaze.px = 4;
		DragonMaze.py = 6;
		DragonMaze.dx = 5;
		DragonMaze.dy = 6;
		DragonMaze.maze[4][6] = 5;
		DragonMaze.maze[5][6] = 5;
		key(Canvas.KEY_NUM6);
		waitFor(() -> DragonMaze.pm == 1 && DragonMaze.gs != 30);
		assertEquals(50, DragonMaze.gs);
		assertEquals(5, DragonMaze.dx);
	}

	@Test
	public void winningEntersSortedBestScoresAndSavesThem() throws Exception
	{
		toMaze();
		byte[][] m = DragonMaze.maze;
		// one step east to the exit
		DragonMaze.ex = 5;
		DragonMaze.ey = 6;
		DragonMaze.px = 4;
		DragonMaze.py = 6;
		m[4][6] |= 4;
		// This move makes 0x12345, which sorts between 5 and 0x20000 and pushes the empty
		// 0x1000000 out; hsc[3] stays untouched.
		DragonMaze.pm = 0x12344;
		DragonMaze.hsc = new int[] {5, 0x20000, 0x1000000, 0};
		key(Canvas.KEY_NUM6);
		waitFor(() -> DragonMaze.gs == 60);
		pass();
		assertArrayEquals(new int[] {5, 0x12345, 0x20000, 0}, DragonMaze.hsc);
		// Each of the three best scores goes into records 1 to 3 as four big-endian bytes.
		assertArrayEquals(new byte[] {0, 0, 0, 5}, record(1));
		assertArrayEquals(new byte[] {0, 1, 0x23, 0x45}, record(2));
		assertArrayEquals(new byte[] {0, 2, 0, 0}, record(3));
	}

	@Test
	public void pauseStopsLoopAndResumeStartsOverOnTitleWithSavedScores() throws Exception
	{
		key(Canvas.KEY_NUM8);
		waitFor(() -> DragonMaze.gs == 5);
		Thread loop = DragonMaze.DragonMazeThread;
		// the phone pauses from its event thread, busy meanwhile, so the loop waits there to paint
		DragonMaze.display.callSerially(() -> {
			try { Thread.sleep(200);}
			catch(InterruptedException ie) {}
			host().pauseApp();
		});
		waitFor(() -> DragonMaze.DragonMazeThread == null);
		assertFalse(loop.isAlive());
		// keys pressed meanwhile fill the ring, which holds seven
		for(int i = 0; i != 9; ++i)
			key(Canvas.KEY_NUM8);
		// Eight slots with one kept free: nine presses leave seven.
		assertEquals(7, (DragonMaze.ki - DragonMaze.ko)&7);
		DragonMaze.Save.setRecord(1, new byte[] {0, 0, (byte)0x80, (byte)0xff}, 0, 4);
		host().startApp();
		// Resuming reloads the scores from the store, so hsc[0] reflects the record written while
		// paused.
		waitFor(() -> DragonMaze.DragonMazeThread != null && DragonMaze.hsc[0] == 0x80ff);
		pass();
		assertEquals(0, DragonMaze.gs);
		assertTrue(DragonMaze.DragonMazeThread.isAlive());
	}
}
