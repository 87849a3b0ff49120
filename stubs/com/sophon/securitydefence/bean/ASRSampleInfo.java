// Stand-in for the Sophon security SDK (outside code that can't be had): whether ASR samples are on.
package com.sophon.securitydefence.bean;

public class ASRSampleInfo {
    public boolean enable;
}
