package com.talroza.liarliar;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that only sets up its base state and shows no content of its own.
 */
public class CResult extends Activity 

{
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

}
