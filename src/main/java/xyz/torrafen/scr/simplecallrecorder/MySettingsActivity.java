package xyz.torrafen.scr.simplecallrecorder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings over the default preferences file, "xyz.torrafen.scr.simplecallrecorder_preferences":
 * key1 record calls, key2 high quality, key3 audio source, key4 delete files with their rows.
 */
public class MySettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
