/* Stand-in for the host program's enum: com.tallarix.common.oglml.ogscript.scripts.ScriptType */
package com.tallarix.common.oglml.ogscript.scripts;

/**
 * Kind of ogScript being edited.
 */
public enum ScriptType {
    TASK,
    API
}
