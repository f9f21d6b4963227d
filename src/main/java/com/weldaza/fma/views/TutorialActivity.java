/*
 * A one-screen introduction whose done button records through Application that the tutorial was
 * seen and then closes it.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;

/**
 * Tells a new user what the app does; shown once, at the first launch.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.tutorial_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Application) getApplication()).setTutorialViewed();
                finish();
            }
        });
    }
}
