/*
 * Shows a help screen with the help string in a text view whose links are made clickable, and
 * closes itself when OK is clicked; the activity is its own click listener and dispatches on the
 * view id.
 */
package com.talroza.liarliar;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CHelp extends Activity implements View.OnClickListener

{
	private TextView helpView;
	private Button checkButton;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        
        helpView = (TextView)findViewById(R.id.helpview);
        helpView.setText(R.string.help);
        // This runs after setText because it scans the text the view holds at that moment.
        Linkify.addLinks(helpView, Linkify.ALL);
        
        checkButton = (Button)findViewById(R.id.helpOK);
        checkButton.setOnClickListener(this);
    }
        
    @Override
    public void onStop(){
        super.onStop();


    }
    // onClick
    public void onClick(View v) {
        switch (v.getId()) {
        
        case R.id.helpOK:
                finish();
                break;

        }
}
}
