/*
 * Activity whose onCreate calls the superclass first, then sets layout
 * blm_com_zallerio_driver_d3_activity_f5 as its entire content view.
 */
package com.zallerio.driver.d3;

import android.app.Activity;
import android.os.Bundle;

import com.zallerio.driver.R;

public class F5Activity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blm_com_zallerio_driver_d3_activity_f5);
    }

}
