/*
 * Checks that ADMTokenHelper registers with ADM on init() without telling observers, and that each
 * updateToken() then reports the registered id. The first report says the id changed and the
 * second says it did not. A new helper built afterwards answers the same id without init() or
 * updateToken(). The ADM used here makes a random id when startRegister() is called, and that id
 * stays the same for the whole process.
 */
package com.galreto.awsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.device.messaging.ADM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ADMTokenHelperTest {

    @Test
    public void theTokenReachesObserversOnceRegisteredAndIsCached() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ADMTokenHelper helper = new ADMTokenHelper(context, "project");
        BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();
        helper.addTokenUpdateObserver((token, changed) -> heard.add(new Object[] {token, changed}));

        helper.init();
        ADM adm = new ADM(context);
        // Polls every 10 ms, for at most 500 rounds or 5 s, until the registration thread has
        // stored an id.
        for (int i = 0; i < 500 && adm.getRegistrationId() == null; i++) {
            Thread.sleep(10);
        }
        String id = adm.getRegistrationId();
        assertNotNull(id);
        synchronized (helper) {
            // The registering thread holds the helper's lock until it is done.
            assertTrue(heard.isEmpty());
        }

        helper.updateToken();
        Object[] first = heard.poll(5, TimeUnit.SECONDS);
        assertEquals(id, first[0]);
        assertEquals(true, first[1]);
        assertEquals(id, helper.getToken());

        // The same id reported again comes with changed set to false.
        helper.updateToken();
        Object[] second = heard.poll(5, TimeUnit.SECONDS);
        assertEquals(id, second[0]);
        assertEquals(false, second[1]);

        // A new helper answers the id without init() or updateToken() being called on it.
        assertEquals(id, new ADMTokenHelper(context, "project").getToken());
    }
}
