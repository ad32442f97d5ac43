/* Stand-in for the host program's class: com.tallarix.common.oglml.format.swing.ControlFormatter */
package com.tallarix.common.oglml.format.swing;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * Applies OGLML style strings to Swing controls. Only the line border ("bdr:line;bdr#RRGGBB") is applied;
 * other style entries are left to the look and feel.
 */
public class ControlFormatter {
    private static final ControlFormatter DEFAULT = new ControlFormatter();
    private static final Pattern BORDER_COLOR = Pattern.compile("bdr#([0-9a-fA-F]{6})");

    public static ControlFormatter getDefault() {
        return DEFAULT;
    }

    public void formatControl(String style, JComponent component) {
        if (style == null || !style.contains("bdr:line")) {
            return;
        }
        Matcher m = BORDER_COLOR.matcher(style);
        Color color = m.find() ? new Color(Integer.parseInt(m.group(1), 16)) : Color.BLACK;
        component.setBorder(BorderFactory.createLineBorder(color));
    }
}
