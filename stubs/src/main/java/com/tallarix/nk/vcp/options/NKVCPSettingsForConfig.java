/* Stand-in for the host program's class: com.tallarix.nk.vcp.options.NKVCPSettingsForConfig (an NK router's settings). */
package com.tallarix.nk.vcp.options;

public class NKVCPSettingsForConfig {

    private final String name;

    public NKVCPSettingsForConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
