package kz.selmetor.mtrade.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Pass-through: the tab specs' real code runs. */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
