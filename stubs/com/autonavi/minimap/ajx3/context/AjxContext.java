// Stand-in for the AJX engine's page context: it keeps every event sent to the JS side, and
// numbers the nodes of its DOM in the order they are first asked for.
package com.autonavi.minimap.ajx3.context;

import android.content.Context;
import android.view.View;

import com.autonavi.minimap.ajx3.core.EventInfo;

import java.util.ArrayList;
import java.util.List;

public class AjxContext implements IAjxContext {
    public final List<EventInfo> events = new ArrayList<>();
    private final List<View> nodes = new ArrayList<>();
    private final Context context;
    private final long id;

    public AjxContext(Context context, long id) {
        this.context = context;
        this.id = id;
    }

    @Override
    public Context getNativeContext() {
        return context;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public DomTree getDomTree() {
        return view -> {
            if (!nodes.contains(view)) {
                nodes.add(view);
            }
            return nodes.indexOf(view) + 1;
        };
    }

    @Override
    public void invokeJsEvent(EventInfo eventInfo) {
        events.add(eventInfo);
    }
}
