/*
 * Hosts the instant-messaging screen, putting one of three list fragments into R.id.container.
 * onCreate checks which of the "chatroom" and "groupchat" webapps the app has, to choose between a
 * two-tab header and a single title. It then picks a starting fragment from that check and from
 * the "which_fragment" extra, and hands it to show(). Tab clicks in onClick restyle both buttons
 * and also call show(), which swaps fragments only when the requested name differs from the
 * fragName field. The static isShowing flag is true only between onResume and onPause.
 */
package com.melvalor.appbuild.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.fragment.IMFriendListFragment;
import com.melvalor.appbuild.fragment.IMGroupListFragment;
import com.melvalor.appbuild.fragment.IMServiceListFragment;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.utils.CommonUtil;

public class IMActivity extends BaseActivity implements View.OnClickListener {

    private Button btnFriendList, btnGroupList;

    /**
     * Name of the fragment now in the container; show() compares against it, and it stays empty
     * until the first successful show() call.
     */
    private String fragName = "";
    private boolean backToMainActivity = false;
    private boolean hasGroupChat = false;

    public static final String FRAGMENT_SERVICE = "custom_service";
    public static final String FRAGMENT_FRIEND = "friend";
    public static final String FRAGMENT_GROUP = "group";

    public static boolean isShowing = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_im);

        btnFriendList = (Button) findViewById(R.id.friend_list);
        btnGroupList = (Button) findViewById(R.id.group_list);

        btnFriendList.setOnClickListener(this);
        btnGroupList.setOnClickListener(this);

        // This local shadows the fragName field, so the choice below leaves the field empty and
        // the first show() call passes its name check whenever the fragment is non-null.
        String fragName = FRAGMENT_FRIEND;

        boolean hasChat = AppData.hasWebapp("chatroom");
        hasGroupChat = AppData.hasWebapp("groupchat");

        // With both webapps, the header shows two tabs labelled with the webapps' titles, and the
        // start stays on the friend list.
        if(hasGroupChat && hasChat) {
            findViewById(R.id.tab_container).setVisibility(View.VISIBLE);
            findViewById(R.id.title).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.friend_list)).setText(AppData.getWebAppBySystitle("chatroom").title);
            ((TextView) findViewById(R.id.group_list)).setText(AppData.getWebAppBySystitle("groupchat").title);
        }else if(hasChat) {
            fragName = FRAGMENT_FRIEND;
            findViewById(R.id.tab_container).setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.title)).setText(AppData.getWebAppBySystitle("chatroom").title);
        }else if(hasGroupChat) {
            fragName = FRAGMENT_GROUP;
            findViewById(R.id.tab_container).setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.title)).setText(AppData.getWebAppBySystitle("groupchat").title);
        }else {
            // Neither webapp is present: a plain title with no text set here, and the friend list
            // as the start.
            findViewById(R.id.tab_container).setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.VISIBLE);
        }

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // The extra overrides the choice above and falls back to it when the key is absent.
            fragName = bundle.getString("which_fragment", fragName);
            backToMainActivity = bundle.getBoolean("back_to_mainactivity", false);
        }

        if(backToMainActivity) setSwipeBackEnable(false);

        if(CommonUtil.isBlank(fragName)) fragName = IMActivity.FRAGMENT_FRIEND;

        Fragment frag = null;

        if(fragName.equals(IMActivity.FRAGMENT_FRIEND)) {
            frag = new IMFriendListFragment();

            // The click is posted, so it runs after onCreate returns. By then show() at the end of
            // onCreate has set fragName to "friend", so the onClick call to show() is ignored and
            // the click only restyles the tabs.
            btnFriendList.post(new Runnable() {
                public void run() {
                    btnFriendList.performClick();
                }
            });

        }else if(fragName.endsWith(FRAGMENT_SERVICE)) {

            // Only the extra can lead here, since the defaults above are "friend" or "group", so
            // bundle is non-null in this branch. The suffix test matches any name ending in
            // "custom_service". The service list gets no tabs.
            findViewById(R.id.tab_container).setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.VISIBLE);
            frag = IMServiceListFragment.newInstance(bundle.getString("article_service_username"), bundle.getString("article_service_nickname"));

        }else if(fragName.endsWith(FRAGMENT_GROUP)) {
            frag = new IMGroupListFragment();

            btnGroupList.post(new Runnable() {
                public void run() {
                    btnGroupList.performClick();
                }
            });
        }

        // If no branch matched, frag is null and show() leaves the container empty.
        show(frag, fragName);
    }

    protected void onResume() {
        super.onResume();

        isShowing = true;
    }

    protected void onPause() {
        super.onPause();

        isShowing = false;
    }

    @Override
    public void onClick(View v) {
        // The pressed tab gets the selected background with white text, and the other tab is reset
        // to its normal background with #33b5e5 text.
        switch (v.getId()) {

            case R.id.friend_list:
                btnFriendList.setBackgroundResource(R.drawable.bg_im_activity_title_nav_left_select);
                btnFriendList.setTextColor(Color.WHITE);

                btnGroupList.setBackgroundResource(R.drawable.bg_im_activity_title_nav_right_normal);
                btnGroupList.setTextColor(Color.parseColor("#33b5e5"));

                show(new IMFriendListFragment(), FRAGMENT_FRIEND);
                break;
            case R.id.group_list:
                btnFriendList.setBackgroundResource(R.drawable.bg_im_activity_title_nav_left_normal);
                btnFriendList.setTextColor(Color.parseColor("#33b5e5"));

                btnGroupList.setBackgroundResource(R.drawable.bg_im_activity_title_nav_right_select);
                btnGroupList.setTextColor(Color.WHITE);

                show(new IMGroupListFragment(), FRAGMENT_GROUP);
                break;
        }
    }

    private void show(Fragment frag, String name) {

        // Null fragments and repeats of the current name are skipped, so clicking the active tab
        // doesn't rebuild its fragment.
        if(frag != null && (!name.equals(fragName))) {

            fragName = name;

            // commitAllowingStateLoss lets the replace run even after state has been saved, at the
            // cost of the change being lost if the activity is later restored.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, frag).commitAllowingStateLoss();
        }
    }

    public void onBackPressed() {
        if(backToMainActivity) {
            // MainActivity is opened first, then the default back handling finishes this screen.
            openActivity(MainActivity.class);
        }

        super.onBackPressed();
    }
}
