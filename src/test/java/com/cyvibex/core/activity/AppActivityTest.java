package com.cyvibex.core.activity;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.Toolbar;

import com.cyvibex.core.TestEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Before
    public void setUp() throws Exception {
        TestEnvironment.start();
    }

    @After
    public void tearDown() {
        TestEnvironment.stop();
    }

    @Test
    public void opensAnAppAtItsFirstContent() throws Exception {
        AppActivity activity = TestEnvironment.openApp("@plaza");
        Toolbar toolbar = activity.getToolbar();
        assertEquals("Plaza Mayor", toolbar.getTitle().toString());
        assertEquals("plz00001", activity.getSupportFragmentManager()
                .findFragmentById(com.cyvibex.core.R.id.contentContainer).getTag());
    }
}
