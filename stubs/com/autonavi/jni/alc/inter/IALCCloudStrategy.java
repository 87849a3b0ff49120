// Stand-in for the maker's log-collection SDK interface that the app implements.
package com.autonavi.jni.alc.inter;

public interface IALCCloudStrategy {
    String cloudStrategy();

    int currentNetworkStatus();
}
