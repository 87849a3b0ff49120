// Stand-in for the AJX engine's page context (the maker's script engine, which the host hands in).
package com.autonavi.minimap.ajx3.context;

import android.content.Context;
import android.view.View;

import com.autonavi.minimap.ajx3.core.EventInfo;

public interface IAjxContext {
    Context getNativeContext();

    long getId();

    DomTree getDomTree();

    void invokeJsEvent(EventInfo eventInfo);

    interface DomTree {
        long getNodeId(View view);
    }
}
