/*
 * Base class for the app's fragments. On creation it requires the host activity to implement
 * FragmentCallback, keeps the activity as its context, caches the screen size and copies the
 * stored user's credentials and profile into public fields. On each start it reports itself to the
 * host through onFragmentSelected. Subclasses supply handleBackPressed; in the subclasses here,
 * true means the fragment dealt with the press itself.
 */
package com.galberex.hp.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galberex.hp.SQLiteManager.dao2.O2obUserManager;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.core.callback.FragmentCallback;
import com.galberex.hp.util.ScreenUtils;

public abstract class BaseFragment extends Fragment {
    public Context context;

    public Activity activity;

    public String username;
    public String password;
    public String userType;
    public String nickname;
    public int screenWidth;
    public int screenHeight;

    protected FragmentCallback backHandler;

    public abstract boolean handleBackPressed();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set backHandledInterface
        if (!(getActivity() instanceof FragmentCallback)) {
            // A host without FragmentCallback fails at once here, before any field is set.
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        } else {
            this.backHandler = (FragmentCallback) getActivity();
        }

        context = this.getActivity();
        activity = this.getActivity();
        screenWidth = ScreenUtils.getScreenWidth();
        screenHeight = ScreenUtils.getScreenHeight();

        O2obUserManager userManager = O2obUserManager.getInstance();
        // The user fields are copied once in onCreate, so later changes to the stored user are not
        // seen until a new fragment is created.
        O2obUser user = userManager.getUser();

        username = user.getUsername();
        password = user.getPassword();
        userType = user.getUsertype();
        nickname = user.getNickname();
    }

    @Override
    public void onStart() {
        super.onStart();

        //mark this fragment as the selected fragment.
        backHandler.onFragmentSelected(this);

    }
}
