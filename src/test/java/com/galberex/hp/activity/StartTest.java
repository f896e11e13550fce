package com.galberex.hp.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galberex.hp.R;
import com.galberex.hp.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        StandIns.point();
    }

    @Test
    public void firstRunShowsFourGuidePagesAndEnterOpensLogin() {
        GuidancePageActivity activity = Robolectric.buildActivity(GuidancePageActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager_guidePages);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3, false);
        View enter = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.imageButton_guideEnter);
            if (button.getVisibility() == View.VISIBLE) {
                enter = button;
            }
        }
        assertNotNull("the enter button shows on the last page", enter);
        enter.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
