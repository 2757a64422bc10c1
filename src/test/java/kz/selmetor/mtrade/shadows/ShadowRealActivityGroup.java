package kz.selmetor.mtrade.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Pass-through: the framework's own ActivityGroup code runs. */
@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowParentActivity {
}
