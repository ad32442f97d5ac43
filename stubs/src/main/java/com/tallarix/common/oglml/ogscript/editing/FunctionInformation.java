/* Stand-in for the host program's class: com.tallarix.common.oglml.ogscript.editing.FunctionInformation. */
package com.tallarix.common.oglml.ogscript.editing;

public class FunctionInformation {

    private final String name;
    private final String content;
    private final boolean hasReturn;

    /** Created by ScriptInfo for each function it finds. */
    public FunctionInformation(String name, String content, boolean hasReturn) {
        this.name = name;
        this.content = content;
        this.hasReturn = hasReturn;
    }

    public String getName() {
        return name;
    }

    /** The full source text, from "function" to the closing brace. */
    public String getContent() {
        return content;
    }

    /** Whether the body (not counting nested functions) has a "return value". */
    public boolean getHasReturn() {
        return hasReturn;
    }
}
