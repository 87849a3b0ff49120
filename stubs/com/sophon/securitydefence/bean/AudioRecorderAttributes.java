// Stand-in for the Sophon security SDK: the audio format it is handed.
package com.sophon.securitydefence.bean;

public class AudioRecorderAttributes {
    public final int sampleRate;
    public final int channelCount;
    public final int bitsPerSample;

    public AudioRecorderAttributes(int sampleRate, int channelCount, int bitsPerSample) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitsPerSample = bitsPerSample;
    }
}
