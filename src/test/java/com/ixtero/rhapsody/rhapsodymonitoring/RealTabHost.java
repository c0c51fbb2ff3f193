/*
 * Puts empty shadows in place of Robolectric's own for TabHost and its nested TabSpec, so the
 * framework's own tab code runs inside the tests.
 */
package com.ixtero.rhapsody.rhapsodymonitoring;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabHost and its TabSpec keep the tabs in a list and never put their
 * indicators in the TabWidget, which TabActivity reads. These shadows, named in
 * robolectric.properties, replace them and implement nothing, so the real classes run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * TabSpec gets its own empty shadow, because the shadow on TabHost does not cover the nested
     * class.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
