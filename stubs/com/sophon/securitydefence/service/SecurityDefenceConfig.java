// Stand-in for the Sophon security SDK: the settings init is started with.
package com.sophon.securitydefence.service;

import com.sophon.securitydefence.bean.ASRSampleInfo;
import com.sophon.securitydefence.bean.AudioRecorderAttributes;

public class SecurityDefenceConfig {
    public final AudioRecorderAttributes attributes;
    public final SecurityDefenceDelegate delegate;
    public final ASRSampleInfo asrSampleInfo;
    public final String storageDir;

    public SecurityDefenceConfig(AudioRecorderAttributes attributes, SecurityDefenceDelegate delegate,
                                 ASRSampleInfo asrSampleInfo, String storageDir) {
        this.attributes = attributes;
        this.delegate = delegate;
        this.asrSampleInfo = asrSampleInfo;
        this.storageDir = storageDir;
    }
}
