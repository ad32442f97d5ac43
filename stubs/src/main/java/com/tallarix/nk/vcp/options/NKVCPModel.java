/* Stand-in for the host program's class: com.tallarix.nk.vcp.options.NKVCPModel (the NK router settings). */
package com.tallarix.nk.vcp.options;

public class NKVCPModel {

    private static final NKVCPModel DEFAULT = new NKVCPModel();

    public static NKVCPModel getDefault() {
        return DEFAULT;
    }

    /** No NK routers are configured in this stand-in, so no context id has settings. */
    public NKVCPSettingsForConfig getSettings(String id) {
        return null;
    }
}
