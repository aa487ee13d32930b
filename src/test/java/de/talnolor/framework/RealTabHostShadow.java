/*
 * Test host setting (named in robolectric.properties): Robolectric's own TabHost shadow calls the tab listener on
 * every setCurrentTab, also for the tab already shown, and keeps the tab views out of the TabWidget. Android does
 * neither, and TabFragmentPage relies on it (its listener selects the tab again). These shadows add nothing, so
 * TabHost and its TabSpec run their real code.
 */
package de.talnolor.framework;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Extending ShadowViewGroup keeps the generic view-group handling while overriding nothing of
 * TabHost itself.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
