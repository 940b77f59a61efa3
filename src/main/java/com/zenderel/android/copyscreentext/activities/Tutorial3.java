/*
 * Last tutorial page: Previous returns to Tutorial2, and Next, having no page after it, just
 * closes the tutorial.
 */
package com.zenderel.android.copyscreentext.activities;

import android.app.Activity;
import android.os.Bundle;

import com.zenderel.android.copyscreentextfull.R;

public class Tutorial3 extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tutorial_3);
        
        Tutorial1.setupViews(this, Tutorial2.class, null);
    }
}
