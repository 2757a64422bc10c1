package kz.selmetor.mtrade.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * getParent() gives the real parent (an ActivityGroup's children), unless a test set one; a child's
 * finish() goes to its parent's finishFromChild, as the framework's does.
 */
@Implements(Activity.class)
public class ShadowParentActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected Activity getParent() {
        // A parent set by the test comes first; otherwise this is the mParent field that the
        // framework fills in for an ActivityGroup's children.
        Activity parent = super.getParent();
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
    }

    @Implementation
    @Override
    protected void finish() {
        // Reads mParent directly, so a parent that only a test set does not receive
        // finishFromChild.
        Activity parent = ReflectionHelpers.getField(activity, "mParent");
        if (parent != null) {
            parent.finishFromChild(activity);
        } else {
            super.finish();
        }
    }
}
