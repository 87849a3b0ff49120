// Stand-in for the AJX engine's view property base: it keeps the attributes that no subclass
// handles.
package com.autonavi.minimap.ajx3.widget.property;

import android.view.View;

import com.autonavi.minimap.ajx3.context.IAjxContext;

import java.util.HashMap;
import java.util.Map;

public class BaseProperty<T extends View> {
    public final T mView;
    public final IAjxContext mAjxContext;
    public final Map<String, Object> attributes = new HashMap<>();

    public BaseProperty(T view, IAjxContext context) {
        mView = view;
        mAjxContext = context;
    }

    public void updateAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
