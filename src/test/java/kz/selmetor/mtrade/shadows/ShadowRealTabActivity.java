package kz.selmetor.mtrade.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Pass-through: the framework's own TabActivity code runs. */
@Implements(TabActivity.class)
public class ShadowRealTabActivity extends ShadowRealActivityGroup {
}
