// Stand-in for the AJX engine's event to the JS side: a name, the node it is for, and its content.
package com.autonavi.minimap.ajx3.core;

import java.util.HashMap;
import java.util.Map;

public final class EventInfo {
    public final String eventName;
    public final long nodeId;
    public final Map<String, String> content;

    EventInfo(Builder builder) {
        eventName = builder.eventName;
        nodeId = builder.nodeId;
        content = builder.content;
    }

    public static final class Builder {
        private String eventName;
        private long nodeId;
        private final Map<String, String> content = new HashMap<>();

        public Builder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Builder setNodeId(long nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public Builder addContent(String key, String value) {
            content.put(key, value);
            return this;
        }

        public EventInfo build() {
            return new EventInfo(this);
        }
    }
}
