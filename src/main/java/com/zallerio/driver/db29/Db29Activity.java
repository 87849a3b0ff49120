/*
 * Activity whose onCreate calls the superclass first, then sets layout
 * blm_com_zallerio_driver_db29_activity_db29 as its entire content view.
 */
package com.zallerio.driver.db29;

import android.app.Activity;
import android.os.Bundle;

import com.zallerio.driver.R;

public class Db29Activity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blm_com_zallerio_driver_db29_activity_db29);
    }

}
