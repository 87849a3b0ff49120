/*
 * Activity whose onCreate calls the superclass first, then sets layout
 * blm_com_zallerio_driver_e4_activity_e4 as its entire content view.
 */
package com.zallerio.driver.e4;

import android.app.Activity;
import android.os.Bundle;

import com.zallerio.driver.R;

public class E4Activity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blm_com_zallerio_driver_e4_activity_e4);
    }

}
