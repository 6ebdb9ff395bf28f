package com.galtatra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * The launcher: opens the menu and finishes. A student registration link that opened the app is
 * handed on to the menu, which shows the subscription dialog on it.
 */
public class GaltaTraVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, GaltatraFrameActivity.class);
        Uri link = getIntent().getData();
        // A plain launch has no data, so no extra is added and the menu opens as usual.
        if (link != null) {
            intent.putExtra("registerStudentUrlKey", link.toString());
        }
        startActivity(intent);
        // Finished at once, so Back from the menu does not come back to this activity.
        finish();
    }
}
