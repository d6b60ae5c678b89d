/*
 * Hosts a WebAppFragment built from the launching intent's extras and routes the back key to it.
 * The fragment is created only when extras exist; otherwise the container stays empty and back
 * behaves normally.
 */
package com.melvalor.appbuild.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.fragment.WebAppFragment;

public class WebAppActivity extends BaseToolBarActivity {

    private WebAppFragment webAppFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_app);
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            webAppFragment = new WebAppFragment();
            webAppFragment.setArguments(bundle);
            // The whole extras bundle becomes the fragment's arguments. The state-loss-tolerant
            // commit lets the replace go through even if state was already saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, webAppFragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Whether back leaves the screen is then up to the fragment.
        if (webAppFragment != null) {
            webAppFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
