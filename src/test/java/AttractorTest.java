/*
 * JUnit tests that drive an Attractor window through its AWT controls by dispatching events
 * directly, then inspect its public fields such as t, at, image and iterations. Each test gets a
 * fresh packed, visible window from open, and close disposes it. File tests answer the save and
 * load dialogs from a polling thread in pressWith, write into a temporary folder, and read back
 * the binary, text and df3 output. Other tests call iterate and calculatePoint directly to check
 * each formula, the plotting bounds, and that pick keeps only orbits that neither settle nor blow
 * up.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class AttractorTest
{
	/**
	 * The folder is made fresh for each test and removed after it, so a saved file never carries
	 * over to another test.
	 */
	@Rule
	public TemporaryFolder dir=new TemporaryFolder();

	public Attractor a;


	@Before
	public void open()
	{
	a=new Attractor();
	a.pack();
	a.setLocation(100,100);
	a.setVisible(true);
	}


	@After
	public void close()
	{
	a.dispose();
	}


	public void press(Button b)
	{
	// Component.dispatchEvent runs the listeners on the calling thread, so press returns only
	// after the handler, including any modal dialog it opens, has finished.
	b.dispatchEvent(new ActionEvent(b,ActionEvent.ACTION_PERFORMED,b.getActionCommand()));
	}


	public void pick(int type)
	{
	// Selecting a Choice fires no event, so the type only takes effect when pick is pressed.
	a.type.select(type);
	press(a.pick);
	}


	public void choose(String item)
	{
	a.iterat.select(item);
	// The ItemEvent is dispatched by hand because select alone does not reach the item listener.
	a.iterat.dispatchEvent(new ItemEvent(a.iterat,ItemEvent.ITEM_STATE_CHANGED,item,ItemEvent.SELECTED));
	}


	// Presses b and answers its file dialog, if one opens, with f, or with Cancel when f is null.
	// A dialog hidden while it still opens can show again, so it is answered until press returns.
	public void pressWith(Button b,File f) throws Exception
	{
	Thread answer=new Thread(() ->
		{
		try {
		for (;;)
			{
			for (Window w:Window.getWindows()) if (w instanceof FileDialog && w.isShowing())
				{
				FileDialog fd=(FileDialog)w;
				// Setting the directory and name before hiding makes the dialog return f; hiding
				// it without them acts as Cancel.
				if (f!=null) { fd.setDirectory(f.getParent()+File.separator); fd.setFile(f.getName()); }
				fd.setVisible(false);
				}
			Thread.sleep(50);
			}
		} catch (InterruptedException e) { }
		});
	answer.start();
	press(b);
	// Interrupting ends the sleep loop, and join keeps the thread from outliving the test.
	answer.interrupt();
	answer.join();
	}


	// Checks that every count is 0..255 and gives their sum.
	public int sum(int[][] img)
	{
	int sum=0;
	for (int[] col:img) for (int v:col) { assertTrue(v>=0 && v<=255); sum+=v; }
	return sum;
	}


	// Poly A from the origin plots its first point at (at[0],at[2]).
	public int[][] plot(double px,double pz)
	{
	a.t=3;
	a.at=new double[] {px,0,pz};
	a.x=0;  a.y=0;  a.z=0;
	// A fresh image means only this one step's plot is counted.
	a.image=new int[600][600];
	a.iterate(1);
	return a.image;
	}


	@Test
	public void mainOpensTheWindow() throws Exception
	{
	Attractor.main(new String[0]);
	Attractor w=null;
	// The frame opened by main is the showing one that is not the fixture's own window.
	for (Frame f:Frame.getFrames()) if (f!=a && f.isShowing()) w=(Attractor)f;
	try {
	assertEquals("Strange attractors",w.getTitle());
	// Without a window manager the X server can report the first place for a moment.
	for (int n=0;n<40 && !w.getLocation().equals(new Point(100,100));n++) Thread.sleep(50);
	assertEquals(new Point(100,100),w.getLocation());
	for (Component c:new Component[] {w.s,w.pick,w.tweak,w.type,w.iterat,w.stat,w.save_values,w.load_values,w.save_df,w.save_txt})
		assertTrue(c.isShowing());
	} finally { w.dispose(); }
	}


	@Test
	public void pickDrawsTheChosenType()
	{
	pick(4);
	assertEquals(4,a.t);
	assertEquals(6,a.pn);
	assertEquals(6,a.at.length);
	assertTrue(sum(a.image)>0);
	// The canvas must hold the very same array, not a copy.
	assertSame(a.image,a.s.image);
	}


	@Test
	public void tweakMovesEachCoefficientByAStep()
	{
	press(a.tweak);
	// Tweak with nothing picked yet leaves the coefficients null.
	assertNull(a.at);
	pick(2);
	double[] old=a.at.clone();
	int[][] img=a.image;
	press(a.tweak);
	assertEquals(old.length,a.at.length);
	for (int i=0;i<old.length;i++)
		{
		double d=Math.abs(a.at[i]-old[i]);
		// Each coefficient is either unchanged or moved by exactly 0.005.
		assertTrue(d<1e-12 || Math.abs(d-0.005)<1e-12);
		}
	assertNotSame(img,a.image);
	assertTrue(sum(a.image)>0);
	}


	@Test
	public void iterationsChoiceSetsTheCountAndRedraws()
	{
	assertEquals("5 M",a.iterat.getItem(3));
	choose("1 M");
	assertEquals(1000000,a.iterations);
	assertNull(a.at);
	pick(2);
	int[][] img=a.image;
	choose("10 K");
	assertEquals(10000,a.iterations);
	assertNotSame(img,a.image);
	int n=sum(a.image);
	// The total count is bounded by the 10 K iterations just chosen.
	assertTrue(n>0 && n<=10000);
	}


	@Test
	public void saveValuesWritesTypeCountAndDoubles() throws Exception
	{
	File f=new File(dir.getRoot(),"v.bin");
	pressWith(a.save_values,f);
	// Saving before any pick writes no file.
	assertFalse(f.exists());
	pick(5);
	pressWith(a.save_values,f);
	DataInputStream in=new DataInputStream(new FileInputStream(f));
	assertEquals(5,in.readInt());
	// Layout is the type int, the count int, then count doubles; type 5 has 18, and read giving -1
	// shows nothing follows.
	assertEquals(18,in.readInt());
	for (int i=0;i<18;i++) assertEquals(a.at[i],in.readDouble(),0);
	assertEquals(-1,in.read());
	in.close();
	}


	@Test
	public void saveValuesAsTextWritesOneALine() throws Exception
	{
	pick(3);
	File f=new File(dir.getRoot(),"v.txt");
	pressWith(a.save_txt,f);
	// Text holds the type, the count, then each coefficient as Java prints a double, one per line.
	StringBuilder want=new StringBuilder("3\n3\n");
	for (double v:a.at) want.append(v).append('\n');
	assertEquals(want.toString(),new String(Files.readAllBytes(f.toPath()),"US-ASCII"));
	}


	@Test
	public void loadValuesGivesBackTheSavedAttractor() throws Exception
	{
	pick(2);
	double[] saved=a.at.clone();
	File f=new File(dir.getRoot(),"v.bin");
	pressWith(a.save_values,f);
	pick(5);
	int[][] img=a.image;
	pressWith(a.load_values,f);
	assertEquals(2,a.t);
	assertEquals(2,a.type.getSelectedIndex());
	assertArrayEquals(saved,a.at,0);
	assertNotSame(img,a.image);
	assertTrue(sum(a.image)>0);
	// A text file or a cut one leaves the attractor as it was.
	File g=new File(dir.getRoot(),"v.txt");
	pressWith(a.save_txt,g);
	File h=new File(dir.getRoot(),"cut.bin");
	// 20 bytes keep the 8-byte header, one double and half of the next.
	Files.write(h.toPath(),Arrays.copyOf(Files.readAllBytes(f.toPath()),20));
	img=a.image;
	for (File b:new File[] {g,h})
		{
		pressWith(a.load_values,b);
		assertEquals(2,a.t);
		assertArrayEquals(saved,a.at,0);
		// An unchanged image array shows that no redraw happened.
		assertSame(img,a.image);
		}
	}


	@Test
	public void loadValuesCancelLeavesThePicture() throws Exception
	{
	pressWith(a.load_values,null);
	assertNull(a.at);
	pick(3);
	int[][] img=a.image;
	double x=a.x;
	pressWith(a.load_values,null);
	assertSame(img,a.image);
	// An unchanged x shows that no iteration ran after the cancel.
	assertEquals(x,a.x,0);
	}


	@Test
	public void saveDf3WritesTheVolume() throws Exception
	{
	File f=new File(dir.getRoot(),"v.df3");
	pressWith(a.save_df,f);
	assertFalse(f.exists());
	// From any start this Lorenz orbit runs on past the bounds of its 10 K plot.
	File v=new File(dir.getRoot(),"v.bin");
	DataOutputStream out=new DataOutputStream(new FileOutputStream(v));
	// Type 0 with its 4 coefficients.
	out.writeInt(0);  out.writeInt(4);
	for (double c:new double[] {-1.65,0.7,0.05,-0.01}) out.writeDouble(c);
	out.close();
	choose("10 K");
	pressWith(a.load_values,v);
	pressWith(a.save_df,f);
	DataInputStream in=new DataInputStream(new FileInputStream(f));
	// readChar reads an unsigned big-endian 16-bit value, so the header is three 300 sizes.
	for (int i=0;i<3;i++) assertEquals(300,in.readChar());
	in.close();
	byte[] b=Files.readAllBytes(f.toPath());
	// 6 header bytes plus 300*300*300 = 27,000,000 voxels gives 27,000,006 bytes.
	assertEquals(6+300*300*300,b.length);
	int lit=0;
	for (int i=6;i<b.length;i++) if (b[i]!=0) lit++;
	assertTrue(lit>0);
	}


	@Test
	public void eachFormulaReadsEveryCoefficientUpToPn()
	{
	a.iterat.select(0);
	for (int t=0;t<6;t++)
		{
		pick(t);
		for (int i=0;i<a.pn;i++)
			{
			// Coefficients and coordinates are reset before each trial, so a changed point can
			// only come from at[i] moving from 0.5 to 0.6.
			Arrays.fill(a.at,0.5);
			a.x=.3;  a.y=.2;  a.z=.1;
			a.calculatePoint();
			double[] p={a.newx,a.newy,a.newz};
			a.at[i]=0.6;
			a.calculatePoint();
			assertFalse("type "+t+" at["+i+"]",Arrays.equals(p,new double[] {a.newx,a.newy,a.newz}));
			}
		}
	}


	@Test
	public void validPointKeepsPlotsInsideTheImage()
	{
	// Values inside, just inside, and just past the ±3 edge, plus huge values and NaN.
	double[] v={0,2.99,-2.995,2.995,-3.005,1e9,-1e300,Double.NaN};
	for (double px:v) for (double pz:v)
		{
		int[][] img=plot(px,pz);
		for (int i=0;i<600;i++) for (int j=0;j<600;j++)
			if (img[i][j]>0) assertTrue(i>=1 && i<=599 && j>=1 && j<=599);
		}
	// px 2.99 lands in column 599 and pz -2.995 in row 1, the outermost cells that still count.
	assertEquals(1,plot(2.99,-2.995)[599][1]);
	// Both 2.995 and -3.005 fall outside, so nothing is plotted.
	assertEquals(0,sum(plot(2.995,0))+sum(plot(0,-3.005)));
	}


	@Test
	public void pickKeepsOnlyRealAttractorsAndDrawsOnlyThem()
	{
	a.iterat.select(0);
	for (int t=2;t<6;t++) for (int n=0;n<5;n++)
		{
		// These types start at the origin, so the kept orbit can be run again.
		pick(t);
		int[][] img=a.image;
		a.image=new int[600][600];
		a.resetCoords();
		a.iterate(1000);
		double[] p={a.newx,a.newy,a.newz};
		a.iterate(1);
		// After 1000 steps, one more must move the point at least 1e-6, with no NaN and no
		// coordinate beyond 1e6.
		double d=Math.sqrt(Math.pow(a.newx-p[0],2)+Math.pow(a.newy-p[1],2)+Math.pow(a.newz-p[2],2));
		assertFalse(Double.isNaN(d));
		assertTrue(d>=.000001);
		assertTrue(Math.max(Math.abs(a.newx),Math.max(Math.abs(a.newy),Math.abs(a.newz)))<=1000000);
		a.image=new int[600][600];
		// A full fresh run must reproduce the picked image exactly, so pick draws the kept orbit
		// from the reset start.
		a.iterate(a.iterations);
		assertArrayEquals("type "+t,img,a.image);
		}
	}
}
