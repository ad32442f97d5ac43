package com.tallarix.common.visuallogic.sidepanels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

import org.junit.jupiter.api.Test;

/** The rule of the variable name field, as NewVarDialog sets it on its text field. */
public class VariableNameFilterTest {

    static String typed(String text) {
        JTextField field = new JTextField();
        ((AbstractDocument) field.getDocument()).setDocumentFilter(new VariableNameFilter());
        // setText passes through the document filter, so getText shows what the filter kept.
        field.setText(text);
        return field.getText();
    }

    @Test
    public void namesFollowTheRuleOfTheDialog() {
        assertEquals("$count_2", typed("$count_2"));
        // A leading digit drops the whole text.
        assertEquals("", typed("2count"));
        // A space alone is removed.
        assertEquals("mycount", typed("my count"));
    }
}
