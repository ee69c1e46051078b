/*
 * Shows the activity_page_accueil layout, and sendConnect moves on to the PageInfo screen.
 */
package com.cylafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class PageAcceuil extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_accueil);

    }

    /**
     * The public void method taking one View can serve as a layout onClick handler.
     */
    public void sendConnect(View view){
        Intent intent = new Intent(this, PageInfo.class);
        startActivity(intent);
    }

}
