/* Stand-in for the host program's class: com.tallarix.common.oglml.OGLMLException */
package com.tallarix.common.oglml;

/**
 * Error in processing an OGLML (panel) document.
 */
public class OGLMLException extends Exception {
    private static final long serialVersionUID = 1L;
}
