/*
 * Shows the activity_page_info layout, and sendValidate moves on to DisplayActivity.
 */
package com.cylafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class PageInfo extends Activity {

        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_info);
    }

    /**
     * Starts DisplayActivity with an explicit Intent and no extras; this screen is not finished,
     * so it stays behind.
     */
    public void sendValidate(View view){
        Intent intent2 = new Intent(this, DisplayActivity.class);
        startActivity(intent2);
     }
}
