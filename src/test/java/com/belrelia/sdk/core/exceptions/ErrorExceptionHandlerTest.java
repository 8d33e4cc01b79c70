/*
 * Checks the SDK's crash reporting: after setContext, an uncaught exception is stored in shared
 * preferences under error_queue_preferences instead of being sent. The next setContext sends the
 * stored report to /report/bug with the client id and removes the key.
 */
package com.belrelia.sdk.core.exceptions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.belrelia.sdk.core.Answer;
import com.belrelia.sdk.core.Settings;
import com.belrelia.sdk.core.TicketingTest;

import org.junit.Test;

public class ErrorExceptionHandlerTest extends TicketingTest {

    @Test
    public void aCrashIsQueuedAndPostedOnTheNextStart() throws Exception {
        Settings settings = Settings.getInstance();
        // Replaces the default handler before setContext; TicketingTest's finishCalls puts the
        // saved one back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        settings.setContext(settings.getContext());
        SharedPreferences queue = settings.getSharedPreferences();

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("wallet screen crashed"));
        assertTrue(queue.getString("error_queue_preferences", "").contains("wallet screen crashed"));
        assertFalse(posted("/report/bug").contains("wallet screen crashed"));

        // A second setContext acts as the next app start; drain waits for the queued report to be
        // posted.
        settings.setContext(settings.getContext());
        Answer.drain();
        assertFalse(queue.contains("error_queue_preferences"));
        String reports = posted("/report/bug");
        assertTrue(reports.contains("wallet screen crashed"));
        // The escaped quotes show the report is sent as a JSON string inside the posted body,
        // carrying the short client id set in setUp.
        assertTrue(reports.contains("\\\"clientId\\\":\\\"nycc\\\""));
    }
}
