/*
 * Searches random coefficient sets for a chaotic 3D map and shows the density of its orbit in an
 * AWT window. Pick fills `at` with random coefficients and runs a short trial orbit. It rejects
 * runs that give NaN, settle at a fixed point or diverge, then iterates the full count into
 * `image`, which the Screen canvas paints. Tweak, Load and the iteration choice reuse the current
 * `t`, `pn` and `at` and redraw. The save buttons write those values, or a 3D density volume built
 * from the bounds of the last run. All of this work runs inside the button and choice handlers and
 * shares the coordinate fields.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Attractor extends Frame implements ActionListener,ItemListener
{
	public int screenSize=600;
	public int volumeSize=300;
	public int scale=100;
	public int t,pn;
	public int iterations;
	/**
	 * Hit counts indexed [x pixel][z pixel]; iterate caps them at 255 so Screen can use them
	 * directly as gray levels.
	 */
	public int [][] image=new int[screenSize][screenSize];
	/**
	 * x,y,z hold the current point; calculatePoint writes the next one into newx,newy,newz, and
	 * the caller copies it back.
	 */
	public double x,y,z,newx,newy,newz;
	/**
	 * Bounds of every point computed since the last iterate call; save_df3 scales its volume from
	 * them.
	 */
	public double xmax,xmin,ymax,ymin,zmax,zmin;
	/**
	 * Coefficients for the selected equation; the length must equal pn for type t, or
	 * calculatePoint indexes past the end.
	 */
	public double at[];

	/**
	 * The window is 50 pixels taller than the square canvas, leaving room for the two rows of
	 * controls.
	 */
	public Dimension wsize=new Dimension(screenSize,screenSize+50);
	public TextField stat;
	public Choice type,iterat;
	public Button pick,tweak,save_df,save_values,load_values,save_txt;
	public Screen s;
	public Thread att;

	public boolean rejected;

	public Attractor()
	{
		pick=new Button("Pick");
		tweak=new Button("Tweak");
		save_df=new Button("Save DF3");
		save_values=new Button("Save values");
		load_values=new Button("Load values");
		save_txt=new Button("Save values as text");

		type=new Choice();
		type.add("Lorenz");
		type.add("Lorenz84");
		type.add("Pickover");
		type.add("Poly A");
		type.add("Poly B");
		type.add("Poly C");

		iterat=new Choice();
		iterat.add("10 K");
		iterat.add("100 K");
		iterat.add("1 M");
		iterat.add("5 M");
		iterat.add("10 M");
		iterat.add("50 M");
		iterat.add("100 M");
		iterat.add("500 M");
		// Index 1 is "100 K", so iterations starts at 100000 before any plot.
		iterat.select(1);
		setIterations();

		stat=new TextField("i",3);
		stat.setEditable(false);
		stat.setBackground(SystemColor.control);

		// Every later plot assigns a new array to image, so each one must be handed over through
		// setImage.
		s=new Screen(screenSize,screenSize,image);

		pick.addActionListener(this);
		tweak.addActionListener(this);
		save_df.addActionListener(this);
		save_values.addActionListener(this);
		load_values.addActionListener(this);
		save_txt.addActionListener(this);
		iterat.addItemListener(this);

		Panel controls=new Panel(new FlowLayout());
		controls.add(pick);
		controls.add(tweak);
		controls.add(type);
		controls.add(iterat);
		controls.add(stat);

		Panel buttons=new Panel(new FlowLayout());
		buttons.add(save_values);
		buttons.add(load_values);
		buttons.add(save_df);
		buttons.add(save_txt);

		Panel bottom=new Panel(new BorderLayout());
		bottom.add(controls,"North");
		bottom.add(buttons,"South");

		setLayout(new BorderLayout());
		add(s,"Center");
		add(bottom,"South");

		this.setBackground(SystemColor.control);
		this.setTitle("Strange attractors");
		this.setResizable(false);

		this.addWindowListener(new WindowAdapter()
			{
			public void windowClosing(WindowEvent e)
				{
				System.exit(0);
				}
			}
		);	
	} // Constructor


	public Dimension getPreferredSize()
	{
	return wsize;
	}


	public Dimension getMinimumSize()
	{
	return wsize;
	}


	public void plotNewAttractor()
	{
	setIterations();

	image=new int [screenSize][screenSize];

	t=type.getSelectedIndex();
	// pn is how many coefficients the matching case in calculatePoint reads; for example, Poly C
	// uses at[0] to at[17].
	switch (t)
		{
		case 0: pn=4;  break; // Lorenz
		case 1: pn=5;  break; // Lorenz84
		case 2: pn=4;  break; // Pickover
		case 3: pn=3;  break; // Poly A
		case 4: pn=6;  break; // Poly B
		case 5: pn=18; break; // Poly C
		}

	double nx,ny,nz,dx,dy,dz;

	stat.setText("s..");

	// There is no attempt limit; the loop repeats until one coefficient set passes all three
	// tests.
	do //  keep trying until we find an attractor
		{
		rejected=false;
		at=new double [pn];
		for (int i=0;i<pn;i++)
			{
			// The cast truncates toward zero, so 137.9 becomes 137, giving 1.37, and -0.5 becomes
			// 0, giving 0.0; values run from -2.00 to 1.99 in steps of 0.01.
			at[i]=(int)(Math.random()*400-200)/100.;  // multiples of 0.01 between -2 and 2
			}

		resetCoords();
		// A 1000-step warm-up lets the orbit settle before it is tested; the trial also writes
		// into image.
		iterate(1000);

		// Grab the position
		nx=newx;  ny=newy;  nz=newz;

		// Iterate one more time and see how much it changed
		iterate(1);
		dx=newx-nx;  dy=newy-ny;  dz=newz-nz;

		// Is it a valid attractor? Try rejecting obvious non-attractors (fixed points, NaNs and divergence)
		if (Double.isNaN(newx)| Double.isNaN(newy)| Double.isNaN(newz)) rejected=true;
		// A step shorter than 1e-6 after the warm-up is taken to mean the orbit has stopped at a
		// fixed point.
		if (Math.sqrt(dx*dx+dy*dy+dz*dz)<.000001) rejected=true;
		// NaN fails every comparison, which is why NaN is tested on its own line above.
		if ((Math.abs(newx)>1000000)|(Math.abs(newy)>1000000)|(Math.abs(newz)>1000000)) rejected=true;

		if (rejected==false)
			{
			// Clears the counts left by the trial run so that only the full run is plotted.
			image=new int [screenSize][screenSize];
			iterate(iterations);
			}

		} while (rejected==true);

	s.setImage(image);

	stat.setText("i");
	}


	public void resetCoords()
	{
	x=0;
	y=0;
	z=0;
	// For Lorenz, the origin maps to itself, so a random start within ±0.05 is needed to leave it;
	// the other types start at exactly 0.
	if (((t==0)|(t==1))) //  initialise within the range -0.05 to +0.05
		{
		x=(Math.random()*.1)-.05;
		y=(Math.random()*.1)-.05;
		z=(Math.random()*.1)-.05;
		}
	}


	public void setIterations()
	{
	// The case indices follow the order of the labels added to iterat.
	switch(iterat.getSelectedIndex())
		{
		case 0: iterations=10000;  break;
		case 1: iterations=100000; break;
		case 2: iterations=1000000; break;
		case 3: iterations=5000000; break;
		case 4: iterations=10000000; break;
		case 5: iterations=50000000; break;
		case 6: iterations=100000000; break;
		case 7: iterations=500000000; break;
		}
	}


	public void tweakCurrentAttractor()
	{
	// Nothing can be tweaked before a Pick or a Load has set the coefficients.
	if (at==null) return;
	setIterations();
	for(int p=0;p<pn;p++)
		{
		// Each coefficient moves up 0.005 with a 30% chance, moves down with a 30% chance, or
		// stays the same; the result is not re-tested for NaN or divergence.
		double rand=Math.random();
		if (rand<0.3) at[p]+=0.005;
		if (rand>0.7) at[p]-=0.005;
		}
	resetCoords();
	image=new int[screenSize][screenSize];
	iterate(iterations);
	s.setImage(image);
	}


	public void iterate(int loops)
	{
	// The bounds restart at 0 rather than at the first point, so they always include the origin.
	xmax=0;
	ymax=0;
	zmax=0;
	xmin=0;
	ymin=0;
	zmin=0;

	for (int i=0;i<loops;i++) // number of iterations
		{
		calculatePoint();
		if (validPoint())
			{
			// x maps to the column and z to the row, while y is not drawn; with scale 100,
			// newx=1.234 lands at 123+300=423.
			int x1=(int)Math.round(newx*scale)+screenSize/2;
			int y1=(int)Math.round(newz*scale)+screenSize/2;
			image[x1][y1]++; // Increment the plot array
			}
		// The point is carried forward even when it falls off screen, so the orbit itself is never
		// cut short.
		x=newx;  y=newy;  z=newz; // Recalibrate coordinates
		}
	for (int i=0;i<screenSize;i++) for (int j=0;j<screenSize;j++) if (image[i][j]>255) image[i][j]=255;
	}


	public void calculatePoint()
	{
	switch (t)
		{
	// Strange attractor equations
	case 0: // Lorenz
		// Each case reads only x,y,z and never newx, so the order of the three assignments does
		// not matter.
		newx=x+at[0]*at[3]*(y-x);
		newy=y+at[3]*(at[1]*x-y-z*x);
		newz=z+at[3]*(x*y-at[2]*z);
		break;
	case 1: // Modified Lorenz
		newx=x+at[4]*(-at[0]*x-y*y-z*z+at[0]*at[2]);
		newy=y+at[4]*(-y+x*y-at[1]*x*z+at[3]);
		newz=z+at[4]*(-z+at[1]*x*y+x*z);
		break;
	case 2: // Pickover
		newx=Math.sin(at[0]*y)-z*Math.cos(at[1]*x);
		newy=z*Math.sin(at[2]*x)-Math.cos(at[3]*y);
		newz=Math.sin(x);
		break;
	case 3: // Polynomial A
		newx=at[0]+(y-(z*y));
		newy=at[1]+(z-(x*z));
		newz=at[2]+(x-(y*x));
		break;
	case 4: // Polynomial B
		newx=at[0]+(y-(z*(at[1]+y)));
		newy=at[2]+(z-(x*(at[3]+z)));
		newz=at[4]+(x-(y*(at[5]+x)));
		break;
	case 5: // Polynomial C
		newx=at[0]+(x*(at[1]+(at[2]*x)+(at[3]*y)))+(y*(at[4]+(at[5]*y)));
		newy=at[6]+(y*(at[7]+(at[8]*y)+(at[9]*z)))+(z*(at[10]+(at[11]*z)));
		newz=at[12]+(z*(at[13]+(at[14]*z)+(at[15]*x)))+(x*(at[16]+(at[17]*x)));
		break;
		}

		// The bounds grow on every step, including steps that validPoint later rejects.
		if (newx>xmax) xmax=newx;
		if (newx<xmin) xmin=newx;
		if (newy>ymax) ymax=newy;
		if (newy<ymin) ymin=newy;
		if (newz>zmax) zmax=newz;
		if (newz<zmin) zmin=newz;
	}


	public boolean validPoint()
	{
	boolean ok=true;

	// The rounded offset must lie strictly inside ±300 so that the index stays in 0..599; for
	// example, newx=2.994 gives 599, but 2.995 rounds to 300 and is dropped.
	if (Math.abs(Math.round(newx*scale))>=screenSize/2) ok=false;
	if (Math.abs(Math.round(newz*scale))>=screenSize/2) ok=false;

	return ok;
	}


	public void saveValues(int as_text)
	{
	if (at==null) return;
	FileDialog fd=new FileDialog(this,"Save values",FileDialog.SAVE);
	fd.setVisible(true);
	if (fd.getFile()!=null)
		{
		File file=new File(fd.getDirectory()+fd.getFile());
		try (DataOutputStream dos=new DataOutputStream(new FileOutputStream(file))) {
		// Binary layout: the int t, the int pn, then pn doubles, all big-endian as
		// DataOutputStream writes them.
		if (as_text==0) // Binary
			{
			dos.writeInt(t);
			dos.writeInt(pn);
			for (int i=0;i<pn;i++) dos.writeDouble(at[i]);
			}
		if (as_text==1) // Text
			{
			// The text form puts each value in decimal on its own line ending in byte 10;
			// loadValues cannot read it back.
			dos.writeBytes(String.valueOf(t)); dos.write(10);
			dos.writeBytes(String.valueOf(pn)); dos.write(10);
			for (int i=0;i<pn;i++) { dos.writeBytes(String.valueOf(at[i])); dos.write(10); }
			}
		}
		catch (IOException e) { e.printStackTrace(); }
		}
	}


	public void loadValues()
	{
	FileDialog fd=new FileDialog(this,"Load values",FileDialog.LOAD);
	fd.setVisible(true);
	if (fd.getFile()!=null)
		{
		File file=new File(fd.getDirectory()+fd.getFile());
		try (DataInputStream dis=new DataInputStream(new FileInputStream(file))) {
		int ft=dis.readInt();
		// A text values file starts with a digit's code, so its first int is far past the last type.
		if ((ft<0)|(ft>=type.getItemCount())) throw new IOException("Not a binary values file: "+file);
		int fn=dis.readInt();
		double[] fa=new double[fn];
		for (int i=0;i<fn;i++) fa[i]=dis.readDouble();
		// The fields are assigned only after the whole file is read, so a failed read leaves the
		// current attractor in place.
		t=ft;  pn=fn;  at=fa;
		}
		catch (IOException e) { e.printStackTrace(); return; }
		type.select(t);
		resetCoords();

		// Plot, update and display
		image=new int [screenSize][screenSize];
		// The loaded set is plotted without the rejection tests that Pick applies.
		iterate(iterations);
		s.setImage(image);
		}
	}


	public void save_df3()
	{
	if (at==null) return;
	FileDialog fd=new FileDialog(this,"Save DF3",FileDialog.SAVE);
	fd.setVisible(true);
	if (fd.getFile()!=null)
		{
		System.out.println("Opening file...");
		File file=new File(fd.getDirectory()+fd.getFile());
		try (DataOutputStream dos=new DataOutputStream(new FileOutputStream(file))) {

		// Prepare for scaling to a volume
		double xrange=xmax-xmin;
		double yrange=ymax-ymin;
		double zrange=zmax-zmin;
		double range=Math.max(Math.max(xrange,yrange),zrange);
		// The longest side fills 95% of the 300 cells; for example, a range of 4 gives escale
		// 0.95*75=71.25.
		double escale=0.95*(volumeSize/range);
		double xcentre=xmin+(xrange/2);
		double ycentre=ymin+(yrange/2);
		double zcentre=zmin+(zrange/2);

		// Points centred in a cubic volume of volumeSize per side
		int x1,y1,z1;
		// 300³ ints is 27,000,000 cells, about 108 MB.
		int [][][] volume=new int [volumeSize][volumeSize][volumeSize];

		// Build the volume space
		System.out.println("Building attractor...");
		// The orbit continues from where the last plot left off, not from a reset start.
		for (int i=0;i<iterations;i++)
			{
			calculatePoint();

			// The cast truncates toward zero, so offsets between -1 and 1 fall into the same cell.
			x1=(int)((newx-xcentre)*escale)+(volumeSize/2);
			y1=(int)((newy-ycentre)*escale)+(volumeSize/2);
			z1=(int)((newz-zcentre)*escale)+(volumeSize/2);

			// The orbit runs on past the bounds it was scaled by; points that leave the volume are dropped.
			if ((x1>=0)&(x1<volumeSize)&(y1>=0)&(y1<volumeSize)&(z1>=0)&(z1<volumeSize))
				if (volume[x1][y1][z1]<255) volume[x1][y1][z1]++; // Increment the plot array

			x=newx;  y=newy;  z=newz; // Recalibrate coordinates
			}

		// Save the df3 file
		System.out.println("Saving df3...");
		// Write header
		dos.writeChar(volumeSize); dos.writeChar(volumeSize); dos.writeChar(volumeSize);

		// Write density 
		for (int i=0;i<volumeSize;i++) for (int j=0;j<volumeSize;j++) for (int k=0;k<volumeSize;k++) 
			{
			// write keeps only the low 8 bits, which is enough because the counts are capped at
			// 255; cells are written in x, y, z nesting order after the three 16-bit sizes.
			dos.write(volume[i][j][k]);
			}		

		} catch (IOException e) { e.printStackTrace(); }
		// This is printed even when writing failed.
		System.out.println("Done.");
		}
	}


	public void actionPerformed(ActionEvent ae)
	{
		// A Button's action command defaults to its label, so each label picks its handler.
		if (ae.getActionCommand()=="Pick")   plotNewAttractor();
		if (ae.getActionCommand()=="Tweak")  tweakCurrentAttractor();
		if (ae.getActionCommand()=="Save values") saveValues(0);
		if (ae.getActionCommand()=="Load values") loadValues();
		if (ae.getActionCommand()=="Save DF3") save_df3();
		if (ae.getActionCommand()=="Save values as text") saveValues(1);
	}


	/**
	 * Only iterat has this listener; the redraw continues from the current x,y,z without resetting
	 * them.
	 */
	public void itemStateChanged(ItemEvent ie)
	{
	setIterations();
	if (at==null) return;
	image=new int [screenSize][screenSize];
	iterate(iterations);
	s.setImage(image);
	}


		public static void main(String args[])
		{
		Attractor frame=new Attractor();
		frame.pack();
		frame.setLocation(100,100);
		frame.setVisible(true);
		}

}
