/*
 * Supplies the two patterns AbstractNameFilter uses to limit parameter names to word characters.
 */
package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.util.AbstractNameFilter;

/**
 * Restricts parameter names to letters, digits and underscores.
 */
public class ParamNameFilter extends AbstractNameFilter {
    /**
     * Matches a whole string of zero or more ASCII letters, digits or underscores;
     * FILTERED_TOKEN_REGEX matches any single character outside that set.
     */
    public static final String FILTER_REGEX         = "^[\\w]*$";
    public static final String FILTERED_TOKEN_REGEX = "[\\W]";

    public ParamNameFilter() {
        super();
        this.regex          = FILTER_REGEX;
        this.filteredTokens = FILTERED_TOKEN_REGEX;
    }
    
}
