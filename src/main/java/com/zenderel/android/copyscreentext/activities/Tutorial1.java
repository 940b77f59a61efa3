/*
 * Shows the first of three tutorial pages and holds the button wiring all three pages share. Each
 * button opens its target page, if any, and then finishes the current page, so pages replace one
 * another rather than stacking.
 */
package com.zenderel.android.copyscreentext.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenderel.android.copyscreentextfull.R;

public class Tutorial1 extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tutorial_1);
        
        setupViews(this, null, Tutorial2.class);
    }
    
    // Previous opens the page before (none: back where the tutorial began), next the page after (none: the tutorial ends)
    static void setupViews(final Activity page, final Class<?> previousPage, final Class<?> nextPage) {
        // Every tutorial layout needs Button views with ids previous and next; otherwise the cast
        // throws or the listener call fails on null.
        final Button previous = (Button)page.findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        if (previousPage != null)
                                page.startActivity(new Intent(page, previousPage));
                        // finish comes after startActivity, so the next page is launched before
                        // this one closes; with a null target the tutorial simply closes.
                        page.finish();
                }
        });
        
        final Button next = (Button)page.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        if (nextPage != null)
                                page.startActivity(new Intent(page, nextPage));
                        page.finish();
                }
        });
    }
}
