/*
 * Paints a grid of 0–255 counts as gray pixels on a canvas, one point per cell, with the first
 * index as the column.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

public class Screen extends Canvas
{
	public int xSize;
	public int ySize;
	public int[][] image;


	public Screen(int x,int y,int [][] img)
	{
	xSize=x;
	ySize=y;
	image=img;
	}


	public void setImage(int[][] img)
	{
	image=img;
	repaint();
	}


	public void paint(Graphics g)
	{
	for (int a=0;a<xSize;a++) for (int b=0;b<ySize;b++)
		{int v=image[a][b]; g.setColor(new Color(v,v,v)); g.drawLine(a,b,a,b);}
	}
}
