// Stand-in for the Sophon security SDK: what the app hands the SDK, with the callback it reports to.
package com.sophon.securitydefence.service;

import unnamed.ModeInfo;
import unnamed.ModelAttributes;
import unnamed.SecurityServiceCallback;

public class SecurityDefenceDelegate {
    public final ModelAttributes modelAttributes;
    public final ModeInfo modeInfo;
    public final SecurityServiceCallback callback;

    public SecurityDefenceDelegate(ModelAttributes modelAttributes, ModeInfo modeInfo, SecurityServiceCallback callback) {
        this.modelAttributes = modelAttributes;
        this.modeInfo = modeInfo;
        this.callback = callback;
    }
}
