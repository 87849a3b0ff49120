/*
 * Activity whose onCreate calls the superclass first, then sets layout
 * blm_com_zallerio_driver_cb28_activity_eb30 as its entire content view.
 */
package com.zallerio.driver.cb28;

import android.app.Activity;
import android.os.Bundle;

import com.zallerio.driver.R;

public class Eb30Activity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blm_com_zallerio_driver_cb28_activity_eb30);
    }

}
