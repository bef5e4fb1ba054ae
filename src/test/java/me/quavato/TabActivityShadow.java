/*
 * Replaces Robolectric's TabActivity shadow so that X1's tabs and managed dialogs run the
 * framework's own code. Each overriding method forwards to a reflector interface whose @Direct
 * methods call the real TabActivity or Activity method, bypassing any shadow, on the activity held
 * in the @RealObject field.
 */
package me.quavato;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's TabActivity shadow hands out a TabHost that was never set up, without a tab
 * content view, and its managed dialogs are prepared before they are created; this one lets the
 * platform's own getTabHost and managed dialogs run, as a device does.
 */
@Implements(TabActivity.class)
public class TabActivityShadow extends ShadowTabActivity {
	/**
	 * Set by Robolectric to the activity this shadow belongs to; every reflector call acts on it.
	 */
	@RealObject
	private TabActivity activity;

	@Implementation
	@Override
	protected TabHost getTabHost() {
		return reflector(TabActivityReflector.class, activity).getTabHost();
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// Activity's own showDialog runs onCreateDialog on first use, before onPrepareDialog.
		return reflector(ActivityReflector.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ActivityReflector.class, activity).dismissDialog(id);
	}

	@ForType(TabActivity.class)
	interface TabActivityReflector {
		@Direct
		TabHost getTabHost();
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);
	}
}
