/*
 * Draws one connector between two canvas points as an antialiased, 2 pixel wide cubic curve whose
 * control points depend on the type, then adds a filled arrowhead for types 1, 4, 5 and 6. For
 * types 1 and 4 the constructor pulls dest 10 pixels left, and drawArrowHead puts the triangle's
 * tip back at the original point.
 */
package com.tallarix.common.visuallogic.canvas;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.CubicCurve2D;

public class Line {
	/**
	 * These are the caller's Point objects, so the constructor's shift also moves the caller's
	 * dest.
	 */
	Point source, dest;
	int type;
	public static final int LINE_TYPE_SIDE_TO_SIDE = 1;
	public static final int LINE_TYPE_BOTTOM_TO_TOP = 2;
	public static final int LINE_TYPE_BOTTOM_TO_TOP_TEMP = 5;
	public static final int LINE_TYPE_SIDE_TO_TOP_TEMP = 6;
	public static final int LINE_TYPE_SIDE_TO_TOP = 3;
	public static final int LINE_TYPE_TEMPORARY = 4;

	/**
	 * Draw a line between source node to dest node
	 * 
	 * @param inSource
	 *            source node
	 * @param inDest
	 *            dest node
	 * @param Type
	 *            one of the LINE_TYPE_* constants
	 */
	public Line(Point inSource, Point inDest, int Type) {
		this.source = inSource;
		this.dest = inDest;
		this.type = Type;
		if (Type == LINE_TYPE_SIDE_TO_SIDE || Type == LINE_TYPE_TEMPORARY) {
			// leave room for the arrow head
			dest.x = dest.x - 10;
		}
	}

	public void paint(Graphics2D g2d) {
		int ctrlx1, ctrly1, ctrlx2, ctrly2;
		CubicCurve2D c = new CubicCurve2D.Double();
		// Fallback control points at one and two thirds of the straight segment; they are used
		// only for a type outside the constants, which then draws a straight line.
		ctrlx1 = source.x + (dest.x - source.x) / 3;
		ctrly1 = source.y + (dest.y - source.y) / 3;
		ctrlx2 = source.x + (dest.x - source.x) * 2 / 3;
		ctrly2 = source.y + (dest.y - source.y) * 2 / 3;

		// Horizontal tangents at both ends; when the heights differ, the control points sit 20
		// pixels either side of mid-width, e.g. (0,0) to (100,50) gives (70,0) and (30,50).
		if (type == LINE_TYPE_SIDE_TO_SIDE || type == LINE_TYPE_TEMPORARY) {
			if (source.y == dest.y) {
				ctrlx1 = source.x + (dest.x - source.x) / 2;
				ctrly1 = source.y;
				ctrlx2 = source.x + (dest.x - source.x) / 2;
				ctrly2 = source.y + (dest.y - source.y) * 8 / 8;
			} else {
				ctrlx1 = source.x + (dest.x - source.x) / 2 + 20;
				ctrly1 = source.y;
				ctrlx2 = source.x + (dest.x - source.x) / 2 - 20;
				ctrly2 = source.y + (dest.y - source.y) * 8 / 8;
			}
		}

		// Vertical tangents at both ends, with control points at mid-height plus or minus 20, e.g.
		// (0,0) to (100,100) gives (0,70) and (100,30).
		if (type == LINE_TYPE_BOTTOM_TO_TOP || type == LINE_TYPE_BOTTOM_TO_TOP_TEMP) {
			if (source.x == dest.x) {
				ctrlx1 = source.x;
				ctrly1 = source.y + (dest.y - source.y) / 2;
				ctrlx2 = source.x;
				ctrly2 = source.y + (dest.y - source.y) / 2;
			} else {
				ctrlx1 = source.x;
				ctrly1 = source.y + (dest.y - source.y) / 2 + 20;
				ctrlx2 = source.x + (dest.x - source.x) * 8 / 8;
				ctrly2 = source.y + (dest.y - source.y) / 2 - 20;
			}
		}

		if (type == LINE_TYPE_SIDE_TO_TOP || type == LINE_TYPE_SIDE_TO_TOP_TEMP) {
			// When dest is below source, the second control point sits an eighth of the drop above
			// source, e.g. (0,0) to (80,80) gives (40,0) and (80,-10); otherwise it sits 40 pixels
			// up and left of dest.
			if (dest.y > source.y) {
				ctrlx1 = source.x + (dest.x - source.x) / 2;
				ctrly1 = source.y;
				ctrlx2 = dest.x;
				ctrly2 = source.y - (dest.y - source.y) * 1 / 8;
			} else {
				ctrlx1 = source.x + (dest.x - source.x) / 2;
				ctrly1 = source.y;
				ctrlx2 = dest.x - 40;
				ctrly2 = dest.y - 40;
			}
		}

		c.setCurve(source.x, source.y, ctrlx1, ctrly1, ctrlx2, ctrly2, dest.x, dest.y);
		// The hint and stroke stay set on the caller's Graphics2D after paint returns.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setStroke(new BasicStroke(2));
		g2d.draw(c);
		if (type == LINE_TYPE_SIDE_TO_SIDE || type == LINE_TYPE_TEMPORARY) {
			drawArrowHead(g2d);
		}
		if (type == LINE_TYPE_BOTTOM_TO_TOP_TEMP) {
			drawArrowHeadDown(g2d);
		}
		if (type == LINE_TYPE_SIDE_TO_TOP_TEMP) {
			drawArrowHeadTopToDown(g2d);
		}
	}

	/**
	 * The triangle is 6 pixels high, with its base on dest and its tip 10 pixels to the right.
	 */
	private void drawArrowHead(Graphics2D g2d) {
		Polygon inFlow = new Polygon();
		inFlow.addPoint(dest.x, dest.y + 3);
		inFlow.addPoint(dest.x, dest.y - 3);
		inFlow.addPoint(dest.x + 10, dest.y);
		g2d.setStroke(new BasicStroke(2));
		g2d.fill(inFlow);
		g2d.draw(inFlow);
	}

	private void drawArrowHeadDown(Graphics2D g2d) {
		Polygon inFlow = new Polygon();
		inFlow.addPoint(dest.x + 3, dest.y - 10);
		inFlow.addPoint(dest.x - 3, dest.y - 10);
		inFlow.addPoint(dest.x, dest.y);
		g2d.setStroke(new BasicStroke(2));
		g2d.fill(inFlow);
		g2d.draw(inFlow);
	}

	private void drawArrowHeadTopToDown(Graphics2D g2d) {
		Polygon inFlow = new Polygon();
		inFlow.addPoint(dest.x + 3, dest.y -3); 
		inFlow.addPoint(dest.x - 3, dest.y -3);
		inFlow.addPoint(dest.x, dest.y + 7);
		g2d.setStroke(new BasicStroke(2));
		g2d.fill(inFlow);
		g2d.draw(inFlow);
	}

	public Point getSource() {
		return source;
	}

	public Point getDest() {
		return dest;
	}
}
