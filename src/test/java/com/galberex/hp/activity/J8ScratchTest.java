package com.galberex.hp.activity;

import android.content.Intent;
import android.widget.ViewFlipper;
import com.galberex.hp.AppDriver;
import com.galberex.hp.R;
import com.galberex.hp.StandIns;
import com.galberex.hp.connection.XmppConnecManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import cn.sharesdk.framework.ShareSDK;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class J8ScratchTest {
    @Before public void setUp() { StandIns.point(); }
    private void run(String name, int id) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewFlipper flipper = login.findViewById(R.id.viewflipper);
        AppDriver.waitUntil("login page", 5000, () -> flipper.getDisplayedChild() == 1);
        String openId = StandIns.unique("x");
        ShareSDK.setOutcome(name, openId, "tok" + openId, "N", "http://e/i.png");
        login.findViewById(id).performClick();
        Intent next = AppDriver.nextStarted(login, 20000);
        System.out.println("DBG " + name + " -> " + next.getComponent().getShortClassName() + " " + XmppConnecManager.getInstance().getCurrentConnection().getUser() + " " + next.getSerializableExtra("userData"));
    }
    @Test public void wechat() { run("Wechat", R.id.dsf_weixin_login); }
    @Test public void weibo() { run("SinaWeibo", R.id.dsf_weibo_login); }
    @Test public void facebook() { run("Facebook", R.id.dsf_facebook_login); }
    @Test public void twitter() { run("Twitter", R.id.dsf_twitter_login); }
}
