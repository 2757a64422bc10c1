/*
 * Tab activity that, when created, starts InstrumentView as its child activity through
 * TabGroupActivity.startChildActivity, under the class's full name.
 */
package kz.selmetor.mtrade.tab;

import android.content.Intent;
import android.os.Bundle;

import kz.selmetor.mtrade.InstrumentView;
import kz.selmetor.mtrade.system.TabGroupActivity;

public class InstrumentTab extends TabGroupActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startChildActivity(InstrumentView.class.getName(), new Intent(this, InstrumentView.class));
    }
}
