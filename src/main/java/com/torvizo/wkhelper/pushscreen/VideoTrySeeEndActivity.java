package com.torvizo.wkhelper.pushscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.torvizo.wkhelper.R;

/**
 * The card shown when a video's trial time is over; its button (or BACK) closes it.
 */
public class VideoTrySeeEndActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_try_see_end);
        View button = findViewById(R.id.i_know);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        button.requestFocus();
    }
}
