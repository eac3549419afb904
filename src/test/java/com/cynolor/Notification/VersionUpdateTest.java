package com.cynolor.Notification;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

    @Test
    public void phoneVersionIsTheManifestVersionName() {
        VersionUpdate activity = Robolectric.buildActivity(VersionUpdate.class).get();
        assertEquals("1.0", VersionUpdate.getPhoneVersion(activity));
    }
}
