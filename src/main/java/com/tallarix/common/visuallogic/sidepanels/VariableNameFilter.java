package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.util.AbstractNameFilter;

/**
 * Restricts variable names to letters, digits, dollar signs and underscores,
 * not starting with a digit.
 */
public class VariableNameFilter extends AbstractNameFilter {
    public static final String FILTER_REGEX         = "^([A-Za-z_$][\\w$]*)?$";
    public static final String FILTERED_TOKEN_REGEX = "[^\\w$]";

    public VariableNameFilter() {
        super();
        this.regex          = FILTER_REGEX;
        this.filteredTokens = FILTERED_TOKEN_REGEX;
    }

}
