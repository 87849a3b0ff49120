// Stand-in for the AMap SDK's MapView: a plain view holding one AMap; it renders nothing.
package com.amap.api.maps;

import android.content.Context;
import android.view.View;

public class MapView extends View {
    public final AMap map = new AMap();

    public MapView(Context context) {
        super(context);
    }

    public AMap getMap() {
        return map;
    }
}
