/*
 * Runs a turn-based maze game as a MIDlet: a loop thread in ImageView steps a state machine held
 * in gs, paints synchronously and sleeps about 50 ms per pass. Key presses arrive on the event
 * thread and reach that loop through an eight-slot ring buffer. A maze is carved by recursive
 * backtracking, then the player and a chasing dragon take turns, with bumped walls drawn on the
 * map and the dragon breaking a wall after being blocked repeatedly. The three best move counts
 * persist in a record store, and most state lives in static fields shared by the MIDlet, the
 * canvas and its thread.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DragonMaze extends MIDlet
{
	// key ring buffer: storage, write index, read index, last key read
	public static byte[] kb;
	public static byte ki, ko;
	public static byte k;
	public static Thread DragonMazeThread; 
	public static Display display;
	public static ImageView iv; 
	public static int systemExit;
	public static DragonMaze iDragonMaze;
	public static byte bgdraw=1;
	public static Image Title;
	public static int SCREEN_WIDTH, SCREEN_HEIGHT;
	/**
	 * Indexed [x][y]; besides the passage bits, bit 1 marks a cell visited by carve, 0x20 a wall
	 * below the cell found by the player and 0x40 a wall to its right found by the player.
	 */
	public static byte maze[][];
	// maze size, player position / blink counter / move count, exit position
	public static byte mw, mh;
	/**
	 * A nonzero pb makes paint blink the player and holds the game in states 30 and 40 until paint
	 * counts it down; in states 60 and 70 run reuses it as an exit countdown.
	 */
	public static byte px, py, pb;
	public static int pm;
	public static byte ex, ey;
	// dragon position, blink counter and anger
	public static byte dx, dy, db, da;
	// carving start cell and screen origin of the maze
	public static byte sx, sy, ox, oy;
	public static int frame;
	public static long time;
	public static Font font;
	public static Random Rand;
	/**
	 * Game state read by run and paint: 0 title, 5 story, 10 directions, 20 waiting for a player
	 * move, 30 player blinking, 40 exit reached, 50 caught, 60 win screen, 70 loss screen.
	 */
	public static byte gs;
	public static boolean loadScores;
	public static RecordStore Save;
	public static byte[] data;
	/**
	 * Best three move counts, smallest first; 0x1000000 marks an empty slot, which the win screen
	 * hides.
	 */
	public static int hsc[];
	
	public DragonMaze()
	{
		Rand=new Random(); 
		iv=new ImageView(this);
		
		display=Display.getDisplay(this); 
		display.setCurrent(iv); 
		iDragonMaze=this;
	}
	
	public void destroyApp(boolean unconditional)
	{
		// The game loop checks systemExit on each pass, so setting it before join lets the loop
		// thread end; the interrupt wakes it from serviceRepaints when this runs on the event
		// thread that would paint. Joining is skipped when this runs on the loop thread itself,
		// which would otherwise wait forever.
		systemExit=1;
		if(DragonMazeThread != null)
		{ if(DragonMazeThread != Thread.currentThread())
			{ DragonMazeThread.interrupt();
				try { DragonMazeThread.join();}
				catch(InterruptedException ie) {}
			}
			DragonMazeThread=null;
		}
		display=null;
		iv=null;
	}
	protected void pauseApp()
	{
		bgdraw=1;
		// Pausing stops the loop thread, interrupted as in destroyApp; startApp then calls init,
		// which clears the key buffer, and starts a new thread.
		systemExit=1;
		if(DragonMazeThread != null)
		{ DragonMazeThread.interrupt();
			try { DragonMazeThread.join();}
			catch(InterruptedException ie) {}
			DragonMazeThread=null;
		}
	}
	/**
	 * systemExit is cleared before the thread starts because pauseApp and destroyApp leave it at
	 * 1, and the loop in run would otherwise end at once.
	 */
	protected void startApp ()
	{
		init();
		systemExit=0; 
		DragonMazeThread=new Thread(iv); 
		DragonMazeThread.setPriority(Thread.MAX_PRIORITY);
		DragonMazeThread.start();
	}
	
	/**
	 * Eight slots addressed with &7 so indexes wrap; the buffer is empty when both indexes are
	 * equal.
	 */
	public static void init()
	{
		kb=new byte[8]; 
		ki=0; ko=0; k=0;
	}
	
	/**
	 * Leaves k at 0 when no key waits, which every state in run treats as no input; otherwise
	 * takes the oldest key and advances ko, wrapping at 8.
	 */
	public static void read()
	{
		if(ki == ko)
		{ k=0; return;}
		k=kb[ko]; ko=(byte)(++ko&7);
	}
	
	/**
	 * Advances ki first and undoes it if it would meet ko, so one slot stays free and at most
	 * seven keys wait; a key on a full buffer is dropped. Example: ko=0, ki=7 makes ki 0, equal to
	 * ko, so ki returns to 7 and the key is lost.
	 */
	public static void in(byte key)
	{
		byte index=ki; 
		ki=(byte)(++ki&7);
		if(ki == ko)
		{ ki=index; 
			return;
		}
		kb[index]=key;
	}
	
	static class ImageView extends Canvas implements Runnable
	{
		private final DragonMaze game;
		
		public ImageView(DragonMaze game)
		{ this.game=game;
			// Height is fixed at 160 rather than read from the canvas; every screen clears and
			// clips to it, and the maze layout fits inside it.
			SCREEN_WIDTH=getWidth();
			SCREEN_HEIGHT=160;
			mazeDraw = false;
		}
		
		// carves passages by recursive backtracking; bit 2 = open south, bit 4 = open east
		public void carve(byte x, byte y)
		{ maze[x][y] |= 1;
			while(true)
			{ int openDirs = 0;
				if(y != 0 && (maze[x][y - 1]&1) == 0)
				{ openDirs |= 1;
				}
				if(y != mh - 1 && (maze[x][y + 1]&1) == 0)
				{ openDirs |= 2;
				}
				if(x != mw - 1 && (maze[x + 1][y]&1) == 0)
				{ openDirs |= 4;
				}
				if(x != 0 && (maze[x - 1][y]&1) == 0)
				{ openDirs |= 8;
				}
				if(openDirs == 0)
				{ return;
				}
				// Retries random values 0 to 3 until 1<<dir hits a set bit, so the chosen
				// neighbour is unvisited; openDirs is nonzero here, so a hit exists.
				int dir;
				do
				{ dir= Rand.nextInt()&3;
				}while ((openDirs & (1<<dir)) == 0);
				switch(dir)
				{ 
				// North and west open the wall stored in the neighbour, since each cell records
				// only its south and east sides. After the recursive call returns the loop retries
				// from this cell, which gives the backtracking; depth can reach one call per cell,
				// 108 for a 9 by 12 maze.
				case 0:
					maze[x][y - 1] |= 2;
					carve(x, (byte)(y - 1));
					break;
				case 1:
					maze[x][y] |= 2;
					carve(x, (byte)(y + 1));
					break;
				case 2:
					maze[x][y] |= 4;
					carve((byte)(x + 1), y);
					break;
				case 3:
					maze[x - 1][y] |= 4;
					carve((byte)(x - 1), y);
					break;
				}
			}
		}
		
		/**
		 * Draws only when run has set redraw, so a repaint requested by the platform on its own
		 * paints nothing.
		 */
		public void paint(Graphics g)
		{ if(redraw)
		{ redraw=false;
			if(gs == 0)
			{
				g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
				g.drawImage(Title,0,0,Graphics.TOP|Graphics.LEFT);
			}
			else if(gs == 5) 
			{ g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
				g.setColor(0);
				g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)); 
				g.setColor(0xf00000); 
				g.drawString("Dragon Maze", SCREEN_WIDTH >> 1,5, Graphics.TOP | Graphics.HCENTER); 
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)); 
				g.setColor(0xf0f0f0);
				g.drawString("You were exploring an", SCREEN_WIDTH >> 1,20, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("underground labyrinth", SCREEN_WIDTH >> 1,34, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("when your torch blew", SCREEN_WIDTH >> 1,48, Graphics.TOP | Graphics.HCENTER);
				g.drawString("out. What's worse, a", SCREEN_WIDTH >> 1,62, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("dragon followed you", SCREEN_WIDTH >> 1,76, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("into the caves. You", SCREEN_WIDTH >> 1,90, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("must find your way", SCREEN_WIDTH >> 1,104, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("to the exit before", SCREEN_WIDTH >> 1,118, Graphics.TOP | Graphics.HCENTER);
				g.drawString("the dragon finds you!", SCREEN_WIDTH >> 1,132, Graphics.TOP | Graphics.HCENTER);
			}
			else if(gs == 10) 
			{ g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
				g.setColor(0);
				g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT); 
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)); 
				g.setColor(0xf00000); 
				g.drawString("Directions", SCREEN_WIDTH >> 1,5, Graphics.TOP | Graphics.HCENTER); 
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)); 
				g.setColor(0xf0f0f0);
				g.drawString("You are blue, the exit", SCREEN_WIDTH >> 1,20, Graphics.TOP | Graphics.HCENTER);
				g.drawString("is green, & the dragon", SCREEN_WIDTH >> 1,34, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("is red. If you bump", SCREEN_WIDTH >> 1,48, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("into a wall, it shows", SCREEN_WIDTH >> 1,62, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("up on your map. When", SCREEN_WIDTH >> 1,76, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("the dragon bumps into", SCREEN_WIDTH >> 1,90, Graphics.TOP | Graphics.HCENTER);
				g.drawString("a wall he gets angry.", SCREEN_WIDTH >> 1,104, Graphics.TOP | Graphics.HCENTER);
				g.drawString("If he gets too angry", SCREEN_WIDTH >> 1,118, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("he knocks the wall", SCREEN_WIDTH >> 1,132, Graphics.TOP | Graphics.HCENTER);
				g.drawString("down & calms down.", SCREEN_WIDTH >> 1,146, Graphics.TOP | Graphics.HCENTER);
			}
			else if(gs == 60) 
			{ g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
				g.setColor(0);
				g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT); 
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)); 
				g.setColor(0xf00000); 
				g.drawString("You Win", SCREEN_WIDTH >> 1,10, Graphics.TOP | Graphics.HCENTER); 
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)); 
				g.setColor(0xf0f0f0);
				g.drawString("You exited the caves", SCREEN_WIDTH >> 1,30, Graphics.TOP | Graphics.HCENTER);
				g.drawString("before the dragon", SCREEN_WIDTH >> 1,44, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("could catch you!", SCREEN_WIDTH >> 1,58, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("It took you " + pm + " moves.", SCREEN_WIDTH >> 1,80, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("Best Scores", SCREEN_WIDTH >> 1,100, Graphics.TOP | Graphics.HCENTER); 
				g.drawString(" " + hsc[0] + " ", SCREEN_WIDTH >> 1,116, Graphics.TOP | Graphics.HCENTER);
				if(hsc[1] < 0x1000000)
					g.drawString(" " + hsc[1] + " ", SCREEN_WIDTH >> 1,130, Graphics.TOP | Graphics.HCENTER);
				if(hsc[2] < 0x1000000)
					g.drawString(" " + hsc[2] + " ", SCREEN_WIDTH >> 1,144, Graphics.TOP | Graphics.HCENTER);
			}
			else if(gs == 70) 
			{ g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
				g.setColor(0);
				g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT); 
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)); 
				g.setColor(0xf00000); 
				g.drawString("You Loose", SCREEN_WIDTH >> 1,30, Graphics.TOP | Graphics.HCENTER); 
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)); 
				g.setColor(0xf0f0f0);
				g.drawString("The dragon caught you!", SCREEN_WIDTH >> 1,60, Graphics.TOP | Graphics.HCENTER); 
				g.drawString("He said you tasted", SCREEN_WIDTH >> 1,74, Graphics.TOP | Graphics.HCENTER);
				g.drawString("like chicken!", SCREEN_WIDTH >> 1,88, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{ g.setColor(0);
				g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
				g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
				
				// Cells sit on a 12 pixel pitch, an 8 pixel square plus a 4 pixel gap, and the
				// grey frame fills the gap ring around the grid. With ox=8, oy=10 and 9 by 12
				// cells it spans x 4 to 116 and y 6 to 154.
				g.setColor(0xc0c0c0);
				g.fillRect(ox-4,oy-4,mw*12+4,4);
				g.fillRect(ox-4,oy,4,mh*12);
				g.fillRect(ox-4,mh*12+oy-4,mw*12+4,4);
				g.fillRect(mw*12+ox-4,oy,4,mh*12);
				for(int x = 0; x < mw; ++x)
				{ for(int y = 0; y < mh; ++y)
				{ if((maze[x][y]&0x20) != 0 && (maze[x][y]&2) == 0)
				{ g.fillRect(x*12+ox-4,y*12+8+oy,16,4);
				}
				if((maze[x][y]&0x40) != 0 && (maze[x][y]&4) == 0)
				{ g.fillRect(x*12+8+ox,y*12+oy-4,4,16);
				}
				}
				}
				g.setColor(0xf000);
				g.fillRect(ox+ex*12,oy+ey*12,8,8);
				g.setColor(0xf0);
				// While pb is nonzero the square is hidden on frames where bit 1 of frame is set,
				// two hidden then two shown, and pb drops only on shown frames; pb=10 thus lasts
				// about 20 frames.
				if(pb != 0)
				{ if((frame&2) == 2)
				{ g.setColor(0);
				}
				else
				{ g.setColor(0xf0);
					pb--;
				}
				}
				g.fillRect(ox+px*12,oy+py*12,8,8);
				g.setColor(0xf00000);
				// Same blink for the dragon counted by db; db=6 lasts about 12 frames.
				if(db != 0)
				{ if((frame&2) == 2)
				{ g.setColor(0);
				}
				else
				{ g.setColor(0xf00000);
					db--;
				}
				}
				g.fillRect(ox+dx*12,oy+dy*12,8,8);
			}
		}
	}
	
	/**
	 * Always 9 by 12, carved from the top-left cell, so every cell is reachable.
	 */
	public void makeMaze()
	{ mw=9;
		mh=12;
		maze=new byte[mw][mh];
		// px and py serve as loop counters here; the corner switch below assigns them real values,
		// since nextInt()&3 yields only 0 to 3.
		for(px =0; px < mw; ++px)
		{ for(py=0; py < mh; ++py)
		{ maze[px][py]=0;
		}
		}
		sx = 0;
		sy = 0;
		carve(sx, sy);
		ox = 8;
		oy = 10;
		// Player and exit go in opposite corners chosen at random, and the dragon starts on the
		// exit.
		switch(Rand.nextInt()&3) 
		{ 
		case 0:
			px = (byte)(mw-1);
			py = (byte)(mh-1);
			ex = 0;
			ey = 0;
			break;
		case 1:
			px = 0;
			py = 0;
			ex = (byte)(mw-1);
			ey = (byte)(mh-1);
			break;
		case 2:
			px = 0;
			py = (byte)(mh-1);
			ex = (byte)(mw-1);
			ey = 0;
			break;
		case 3:
			px = (byte)(mw-1);
			py = 0;
			ex = 0;
			ey = (byte)(mh-1);
			break;
		default:
		 break;
		}// end switch
			
		dx = ex;
		dy = ey;
		
	}
	
	/**
	 * Runs once after each player move. A free step resets da to 0; each blocked attempt raises da
	 * and sets db=6 to blink, and the sixth blocked attempt in a row opens that wall and steps
	 * through.
	 */
	public void dragonTurn()
	{
		// pb=10 makes the player blink, and state 40 waits for it to end before scoring.
		if(px == ex && py == ey)
		{ pb = 10;
			gs = 40;
			return;
		}
		// A player who steps onto the dragon is caught before the dragon moves.
		if(px == dx && py == dy)
		{ db = 6;
			gs = 50;
			return;
		}
		// The dragon first tries a free step along the axis with the smaller distance, if that
		// distance is not zero, then steps along the other axis, getting angry when blocked; a
		// positive rel value means the dragon lies to the right of or below the player.
		int relX = dx - px;
		// Example: dragon at (5,2), player at (1,3) gives relX=4, relY=-1; |relX| is larger, so
		// the dragon steps south if that passage is open, otherwise west.
		int relY = dy - py;
		// Every step, free or forced, goes toward the player: west only when relX>0, north only
		// when relY>0, east and south only when the value is negative, so dx and dy never leave
		// the grid.
		if(Math.abs(relX) > Math.abs(relY))
		{ if(relY > 0)
		{ if((maze[dx][dy - 1]&2) != 0)
		{ dy--;
			da = 0;
		}
		else if(relX > 0)
		{ if((maze[dx - 1][dy]&4) != 0)
		{ dx--;
			da= 0;
		}
		else
		{ db = 6;
			// da counts blocked attempts in a row across all directions, so five blocked turns
			// leave 5 and the sixth reaches 6; db=6 also stops state 20 reading keys until the
			// blink ends.
			if(++da == 6)
			{ maze[dx - 1][dy] |= 4;
				da = 0;
				dx--;
			}
		}
		}
		else
		{ if((maze[dx][dy]&4) != 0)
		{ dx++;
			da = 0;
		}
		else
		{ db = 6;
			if(++da == 6)
			{ maze[dx][dy] |= 4;
				da = 0;
				dx++;
			}
		}
		}
		}
		else
		{ if(relY < 0 && (maze[dx][dy]&2) != 0)
		{ dy++;
			da = 0;
		}
		else if(relX > 0)
		{ if((maze[dx - 1][dy]&4) != 0)
		{ dx--;
			da = 0;
		}
		else
		{ db = 6;
			if(++da == 6)
			{ maze[dx - 1][dy] |= 4;
				da = 0;
				dx--;
			}
		}
		}
		else
		{ if((maze[dx][dy]&4) != 0)
		{ dx++;
			da = 0;
		}
		else
		{ db = 6;
			if(++da == 6)
			{ maze[dx][dy] |= 4;
				da = 0;
				dx++;
			}
		}
		}
		}
		}
		else
		{ if(relX > 0)
		{ if((maze[dx - 1][dy]&4) != 0)
		{ dx--;
			da = 0;
		}
		else if(relY > 0)
		{ if((maze[dx][dy - 1]&2) != 0)
		{ dy--;
			da = 0;
		}
		else
		{ db = 6;
			if(++da == 6)
			{ maze[dx][dy - 1] |= 2;
				da = 0;
				dy--;
			}
		}
		}
		else
		{ if((maze[dx][dy]&2) != 0)
		{ dy++;
			da = 0;
		}
		else
		{ db = 6;
			if(++da == 6)
			{ maze[dx][dy] |= 2;
				da = 0;
				dy++;
			}
		}
		}
		}
		else
		{ if(relX < 0 && (maze[dx][dy]&4) != 0)
		{ dx++;
			da = 0;
		}
		else
		{ if(relY > 0)
		{ if((maze[dx][dy - 1]&2) != 0)
		{ dy--;
			da = 0;
		}
		else
		{ db = 6;
			if(++da == 6)
			{ maze[dx][dy - 1] |= 2;
				da = 0;
				dy--;
			}
		}
		}
		else
		{ if((maze[dx][dy]&2) != 0)
		{ dy++;
			da = 0;
		}
		else
		{ db = 6;
			if(++da == 6)
			{ maze[dx][dy] |= 2;
				da = 0;
				dy++;
			}
		}
		}
		}
		}
		}
		// A catch is checked again after the dragon moves; the player reaching the exit is checked
		// first, so reaching it wins even when the dragon is adjacent.
		if(px == dx && py == dy)
		{ db = 6;
			gs = 50;
		}
	}
	
	/**
	 * k codes 1 up, 2 down, 3 left, 4 right come from keyPressed; k=0 changes nothing, so state 20
	 * keeps polling. Any direction key counts a move and passes the turn through state 30, even a
	 * bump into a wall or the border.
	 */
	public void playerTurn()
	{ 
		if(k == 1)
		{ if(py > 0)
		{ if((maze[px][py - 1]&2) != 0)
		{ py--;
		}
		else
		{ maze[px][py - 1] |= 0x20;
			pb = 10;
		}
		}
		else
		{ pb = 10;
		}
			gs = 30;
			pm++;
		}
		else if(k == 2)
		{ if(py < mh - 1)
		{ if((maze[px][py]&2) != 0)
		{ py++;
		}
		else
		{ maze[px][py] |= 0x20;
			pb = 10;
		}
		}
		else
		{ pb = 10;
		}
			gs = 30;
			pm++;
		}
		else if(k == 3)
		{ if(px > 0)
		{ if((maze[px - 1][py]&4) != 0)
		{ px--;
		}
		else
		{ maze[px - 1][py] |= 0x40;
			pb = 10;
		}
		}
		else
		{ pb = 10;
		}
			gs = 30;
			pm++;
		}
		else if(k == 4)
		{ if(px < mw - 1)
		{ if((maze[px][py]&4) != 0)
		{ px++;
		}
		else
		{ maze[px][py] |= 0x40;
			pb = 10;
		}
		}
		else
		{ pb = 10;
		}
			gs = 30;
			pm++;
		}
	}
	
	/**
	 * Each start resets gs to 0 and loadScores, so resuming after a pause shows the title again
	 * and reloads the scores.
	 */
	public void run() 
	{ 
		font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		loadScores=true;
		redraw=true;
		bgdraw = 1;
		try 
		{
			Title=Image.createImage("/dragon.png");
		} 
		catch(IOException io) 
		{
			System.out.println("Error: Could not load image");
		} //end try
		gs = 0;
		mazeDraw = true;
		frame = 0;
		time = 0;
		while(systemExit == 0)
		{ switch(gs)
		{ 
		case 0:
			if(loadScores)
			{ loadScores=false;
				data = new byte[4];
				try {
					// A new store gets three records of bytes 1,0,0,0, which decode big-endian to
					// 0x1000000, the empty-slot mark; later runs read them back as ids 1 to 3.
					Save = RecordStore.openRecordStore("DMSave", true);
					if(Save.getNumRecords() == 0) {
						data[0] = 1;
						data[1] = 0;
						data[2] = 0;
						data[3] = 0;
						hsc = new int[4];
						for(int i = 0; i != 3; ++i) {
							Save.addRecord(data, 0, 4);
							hsc[i] = 0x1000000;
						}
					} else {
						hsc = new int[4];
						for(int i = 0; i != 3; ++i) {
							data = Save.getRecord(i + 1);
							hsc[i] = 0;
							// big-endian score, bytes read as unsigned
							for(int j = 0; j < 4; ++j) {
								// Example: a byte of -1 becomes 255 before shifting, and bytes
								// 0,0,1,44 decode to 256+44=300.
								int tmp = data[j];
								if(data[j] < 0)
									tmp = (tmp + 256);
								hsc[i] |= (tmp << (8 * (3 - j)));
							}
						}
					}
				} catch(RecordStoreException rse) {
				}
			}
			
			read(); 
			if(k != 0)
			{
				gs = 5;
			}
			break;
		case 5:
			read(); 
			if(k != 0)
			{ gs = 10;
			}
			break;
		case 10:
			read(); 
			if(k != 0)
			{ gs = 20;
				makeMaze();
				pb = 0;
				db = 0;
				pm = 0;
			}
			break;
		// Keys are read only after the dragon stops blinking; presses made during the blink wait
		// in the buffer.
		case 20:
			if(db == 0)
			{ read();
				playerTurn();
			}
			break;
		// The dragon moves only after the player's blink, counted down in paint, has ended.
		case 30:
			if(pb == 0)
			{ gs = 20;
				dragonTurn();
			}
			break;
		case 40:
			if(pb == 0)
			{ gs = 60;
				pb = 120;
				// Fewer moves rank higher and a tie does not displace a score. Example: scores 20,
				// 30, empty and pm=25 become 20, 25, 30.
				if(pm < hsc[0]) {
					hsc[2] = hsc[1];
					hsc[1] = hsc[0];
					hsc[0] = pm;
				} else if(pm < hsc[1]) {
					hsc[2] = hsc[1];
					hsc[1] = pm;
				} else if(pm < hsc[2]) {
					hsc[2] = pm;
				}
				try 
				{ 
					// Each score is written back big-endian, the reverse of the decoding at load.
					data[3] = (byte)(hsc[0] & 0xFF);
					data[2] = (byte)((hsc[0] >> 8) & 0xFF);
					data[1] = (byte)((hsc[0] >> 16) & 0xFF);
					data[0] = (byte)((hsc[0] >> 24) & 0xFF);
					Save.setRecord(1,data,0,4); 
					data[3] = (byte)(hsc[1] & 0xFF);
					data[2] = (byte)((hsc[1] >> 8) & 0xFF);
					data[1] = (byte)((hsc[1] >> 16) & 0xFF);
					data[0] = (byte)((hsc[1] >> 24) & 0xFF);
					Save.setRecord(2,data,0,4);
					data[3] = (byte)(hsc[2] & 0xFF);
					data[2] = (byte)((hsc[2] >> 8) & 0xFF);
					data[1] = (byte)((hsc[2] >> 16) & 0xFF);
					data[0] = (byte)((hsc[2] >> 24) & 0xFF);
					Save.setRecord(3,data,0,4); 
				} catch(RecordStoreException rse) {
				}
			}
			break;
		case 50:
			if(db == 0)
			{ gs = 70;
				pb = 120;
			}
			break;
		case 60:
		case 70:
			// pb counts loop passes here, 120 of at least 50 ms each, before the MIDlet ends
			// itself; destroyApp sets systemExit, so the while loop stops after this pass.
			pb--;
			if(pb == 0) {
				game.destroyApp(true);
				game.notifyDestroyed();
			}
			break;
		default:
			break;
		}
		// serviceRepaints blocks until paint has run, so each pass paints once with the state just
		// set, and redraw lets that paint through.
		redraw=true;
		repaint(); 
		serviceRepaints();
		
		try
		{ Thread.sleep(50);
		}
		catch(Exception e) {}
		
		++frame;
		}//end while
	}//end run()
	
	/**
	 * Game actions are tried first so a direction pad works; number keys 2, 4, 6 and 8 are a
	 * fallback giving the same codes, and other keys are ignored.
	 */
	protected void keyPressed(int key)
	{
		switch (getGameAction(key)) 
		{
		case Canvas.UP:
			in((byte)1);
			return;
		case Canvas.LEFT:
			in((byte)3);
			return;
		case Canvas.RIGHT:
			in((byte)4);
			return;
		case Canvas.DOWN:
			in((byte)2);
			return;
		} //end switch
		switch(key) 
		{
		case Canvas.KEY_NUM2:
			in((byte)1);
			return;
		case Canvas.KEY_NUM4:
			in((byte)3);
			return;
		case Canvas.KEY_NUM6:
			in((byte)4);
			return;
		case Canvas.KEY_NUM8:
			in((byte)2);
			return;
		} //end switch
	}
	private boolean redraw;
	private boolean mazeDraw;
	}// end class ImageView
} // end class DragonMaze
