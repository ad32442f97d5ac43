/* Stand-in for the host program's class: com.tallarix.common.lnf.UIUtils */
package com.tallarix.common.lnf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Look-and-feel helpers. The icons are placeholders drawn in code (the host's images are not available).
 */
public class UIUtils {
    private static final ImageIcon CLEAR = drawIcon("clear");
    private static final ImageIcon UNDO = drawIcon("undo");
    private static final ImageIcon REDO = drawIcon("redo");
    private static final ImageIcon AUTO_ARRANGE = drawIcon("arrange");
    private static final ImageIcon SHOW = drawIcon("show");
    private static final ImageIcon HIDE = drawIcon("hide");

    public static ImageIcon getClearIcon() {
        return CLEAR;
    }

    public static ImageIcon getUndoIcon() {
        return UNDO;
    }

    public static ImageIcon getRedoIcon() {
        return REDO;
    }

    public static ImageIcon getAutoArrangeIcon() {
        return AUTO_ARRANGE;
    }

    public static ImageIcon getShowImageIcon() {
        return SHOW;
    }

    public static ImageIcon getHideImageIcon() {
        return HIDE;
    }

    /** Classic look, switched on with the system property classicUI=true. */
    public static boolean isClassicUI() {
        return Boolean.getBoolean("classicUI");
    }

    /** Large fonts, switched on with the system property largeFonts=true. */
    public static boolean isLargeFonts() {
        return Boolean.getBoolean("largeFonts");
    }

    public static void formatInsetJPanel(JComponent component) {
        component.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    }

    /**
     * A small "?" button showing the help text as its tooltip and, when clicked, in a message box.
     * The meaning of the two flags is unknown to the stand-in; they are ignored.
     */
    public static JButton createHelpButton(String helpHtml, boolean flag1, boolean flag2) {
        final String html = helpHtml.regionMatches(true, 0, "<html>", 0, 6) ? helpHtml : "<html>" + helpHtml + "</html>";
        final JButton button = new JButton("?");
        button.setMargin(new Insets(0, 2, 0, 2));
        button.setPreferredSize(new Dimension(20, 20));
        button.setToolTipText(html);
        button.addActionListener(e -> JOptionPane.showMessageDialog(button, new JLabel(html), "Help", JOptionPane.PLAIN_MESSAGE));
        return button;
    }

    private static ImageIcon drawIcon(String kind) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(2));
        if ("clear".equals(kind)) {
            g.drawLine(4, 4, 11, 11);
            g.drawLine(11, 4, 4, 11);
        } else if ("undo".equals(kind)) {
            g.drawArc(4, 4, 9, 8, -90, 270);
            g.fillPolygon(new int[] { 1, 7, 4 }, new int[] { 8, 8, 4 }, 3);
        } else if ("redo".equals(kind)) {
            g.drawArc(3, 4, 9, 8, -90, -270);
            g.fillPolygon(new int[] { 15, 9, 12 }, new int[] { 8, 8, 4 }, 3);
        } else if ("arrange".equals(kind)) {
            g.fillRect(2, 2, 5, 5);
            g.fillRect(9, 2, 5, 5);
            g.fillRect(2, 9, 5, 5);
            g.fillRect(9, 9, 5, 5);
        } else {
            // a panel outline; "show" has its side panel filled in
            g.setStroke(new BasicStroke(1));
            g.drawRect(1, 2, 13, 11);
            if ("show".equals(kind)) {
                g.fillRect(1, 2, 5, 11);
            }
        }
        g.dispose();
        return new ImageIcon(image);
    }
}
