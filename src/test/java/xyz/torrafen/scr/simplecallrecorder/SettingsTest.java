/*
 * Switching off the first preference on the settings screen sets key1 to false. After that,
 * neither an outgoing-call nor a ringing broadcast starts a service or writes a call row.
 */
package xyz.torrafen.scr.simplecallrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {
    @Test
    public void recordingTurnedOffOnTheSettingsScreenStartsNoService() {
        MySettingsActivity s = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
        ListView list = s.getListView();
        // Position 0 is the key1 preference, as the assertion confirms; a null view is enough for
        // the click.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertFalse(prefs().getBoolean("key1", true));
        Intent call = new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra("android.intent.extra.PHONE_NUMBER", "10086");
        app.sendBroadcast(call);
        idle();
        // "state" and "RINGING" are the values of TelephonyManager.EXTRA_STATE and
        // EXTRA_STATE_RINGING.
        Intent ring = new Intent("android.intent.action.PHONE_STATE").putExtra("state", "RINGING").putExtra("incoming_number", "10086");
        app.sendBroadcast(ring);
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(query("select * from mycallrecord").isEmpty());
    }
}
