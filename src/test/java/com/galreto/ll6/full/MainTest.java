/*
 * Checks that the manifest's launch intent opens Main and that a created Main becomes the activity
 * both LoaderActivity.m_Activity and LoaderAPI.getActivity() return, so bridges that look up the
 * activity through the loader reach Main.
 */
package com.galreto.ll6.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void mainIsTheLauncherAndBecomesTheLoaderActivity() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());

        // setup() runs onCreate, which is where the loader activity stores itself.
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();

        assertSame(main, LoaderActivity.m_Activity);
        assertSame(main, LoaderAPI.getActivity());
    }
}
