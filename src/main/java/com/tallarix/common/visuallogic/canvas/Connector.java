package com.tallarix.common.visuallogic.canvas;

import com.tallarix.common.visuallogic.Block;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JPanel;

/**
 * Represents a connector on the canvas which joins two blocks together or has
 * one end which follows the mouse to create a new link.
 */

public class Connector extends JPanel {
	
	private static final long serialVersionUID = 2574766734172161462L;

	/**
	 * The first block
	 */
	
	protected Block source;
	
	/**
	 * The second block
	 */
	
	protected Block dest; 
	
	/**
	 * The destination point
	 */
	
	protected Point destPoint;
	
	/**
	 * Whether is is a temporary connection or not
	 */
	
	protected Boolean tempConn = false;
	
	/**
	 * The corresponding Line object
	 */
	
	protected Line line;
	
	/**
	 * The color of the line
	 */
	
	protected Color lineColor;
	
	/**
	 * The type of the connection line
	 */
	
	protected int type;
	
	/**
	 * The type of connection of the current connector's source
	 */
	
	private String sourceConnector;
	
	/**
	 * The type of connection of the current connector's destination
	 */
	
	private String destConnector;
	
	/**
	 * Creates a new Connector between two blocks
	 * @param source The source block
	 * @param sourceConnector The type of source Block's connector
	 * @param dest The destination Block
	 * @param destConnector The type of destination Block's connector
	 * @param type The connection type
	 * @param lineColor The line color
	 */
	
	public Connector(Block source, String sourceConnector, Block dest, String destConnector, int type, Color lineColor) {
		// Fixed link: both ends follow their blocks' connector positions, recalculated at each
		// paint.
		this.source = source;
		this.dest = dest;
		this.lineColor = lineColor;
		this.sourceConnector = sourceConnector;
		this.destConnector = destConnector;
		this.type = type;
		tempConn = false;
	}
	
	/**
	 * Creates a new Connector with x- and y- coordinates
	 * @param source The source block
	 * @param sourceConnector The type of source Block's connector
	 * @param x The destination x-coordinate
	 * @param y The destination y-coordinate
	 * @param type The connection type
	 * @param lineColor The line color
	 */
	
	public Connector(Block source, String sourceConnector, int x, int y, int type, Color lineColor) {
		// Temporary link: the end is the free canvas point (x,y), and dest and destConnector stay
		// null.
		this.source = source;
		destPoint = new Point(x, y);
		this.lineColor = lineColor;
		this.sourceConnector = sourceConnector;
		this.type = type;
		tempConn = true;
	}
	
	/**
	 * Converts the Connector object to a readable format
	 * @return A String describing the Connector's source and destination block connection type 
	 */
	
	@Override
	public String toString(){
		// For a temporary link, destConnector is null and prints as "null".
		return "From " + sourceConnector + " to " + destConnector;
	}
	
	/**
	 * Paints the line onto the canvas which represents the connection between two connector types
	 * (e.g. Output and External)
	 * @param g Generic reference to the graphics object
	 */
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);

		/**
		 * Casts object to a Graphics2D object
		 */
		
		Graphics2D g2d = (Graphics2D) g;
		// Rebuilt on every paint so the line follows blocks as they move.
		calculateLine();
		
		if (line != null) {
			g2d.setColor(lineColor);
			line.paint(g2d);
		}
		
	}

	/**
	 * Generates a visual line that connects the source connector to the
	 * destination connector, or to the destination point for a temporary connection
	 */
	
	protected void calculateLine() {
		// Connector locations are relative to their block; adding the block's location gives
		// canvas coordinates. Example: a connector at (5,12) on a block at (100,40) is drawn from
		// (105,52). Without a source or source connector, any earlier line is kept.
		if (source != null && sourceConnector != null) {
			
			
			Point pSource = source.getConnectorLocation(sourceConnector);
			int x1 = pSource.x + source.getLocation().x;
			int y1 = pSource.y + source.getLocation().y;
			int x2;
			int y2;
			
			if (tempConn == false) {
				Point pDest = dest.getConnectorLocation(destConnector);
				x1 = pSource.x + source.getLocation().x;
				x2 = pDest.x + dest.getLocation().x;
				y1 = pSource.y + source.getLocation().y;
				y2 = pDest.y + dest.getLocation().y;
				x2 = pDest.x + dest.getLocation().x;
				y2 = pDest.y + dest.getLocation().y;
				
				
			} else {
				// A temporary end is already in canvas coordinates and is used unchanged.
				Point pDest = destPoint;
				x2 = pDest.x;
				y2 = pDest.y;
			}
			
			line = new Line(new Point(x1, y1), new Point(x2, y2), type);
			
		}
	}

	/**
	 * Sets the line's color 
	 * @param c The line paint color
	 */
	
	public void setLineColor(Color c) {
		lineColor = c;
	}
}
