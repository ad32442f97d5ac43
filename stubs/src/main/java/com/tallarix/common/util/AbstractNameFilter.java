/* Stand-in for the host program's class: com.tallarix.common.util.AbstractNameFilter */
package com.tallarix.common.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Keeps a text field's whole text matching {@link #regex}. Text that would break it is inserted with the
 * {@link #filteredTokens} matches removed, or not at all if it still does not match.
 */
public abstract class AbstractNameFilter extends DocumentFilter {
    /** Regex the whole resulting text must match. */
    protected String regex;
    /** Regex of the characters removed from inserted text that does not match. */
    protected String filteredTokens;

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs) throws BadLocationException {
        replace(fb, offset, 0, text, attrs);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        if (text == null) {
            text = "";
        }
        if (!matchesAfter(fb, offset, length, text)) {
            text = filteredTokens == null ? text : text.replaceAll(filteredTokens, "");
            if (!matchesAfter(fb, offset, length, text)) {
                return;
            }
        }
        fb.replace(offset, length, text, attrs);
    }

    private boolean matchesAfter(FilterBypass fb, int offset, int length, String text) throws BadLocationException {
        Document doc = fb.getDocument();
        String current = doc.getText(0, doc.getLength());
        String result = current.substring(0, offset) + text + current.substring(offset + length);
        return regex == null || result.matches(regex);
    }
}
