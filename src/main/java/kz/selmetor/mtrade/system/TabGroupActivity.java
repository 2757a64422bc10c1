package kz.selmetor.mtrade.system;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

/**
 * Activity group of one tab: child screens are stacked inside it, so each child's getParent() is
 * this group; a child that finishes uncovers the one below it.
 */
public class TabGroupActivity extends ActivityGroup {
    /**
     * Ids of the stacked children, bottom first; the last one is on screen.
     */
    private ArrayList<String> mIdList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mIdList == null) mIdList = new ArrayList<String>();
    }

    /**
     * Called by a child's finish(): the child is dropped and the previous one is shown again; the
     * last child finishes the group.
     */
    @Override
    public void finishFromChild(Activity child) {
        LocalActivityManager manager = getLocalActivityManager();
        int index = mIdList.size() - 1;

        // With one child or none left, finishing it ends the whole group rather than leaving it
        // empty.
        if (index < 1) {
            finish();
            return;
        }

        manager.destroyActivity(mIdList.get(index), true);
        mIdList.remove(index);
        index--;
        String lastId = mIdList.get(index);
        // Starting the lower child again under its id with its own intent brings it back; its
        // window becomes this group's content.
        Intent lastIntent = manager.getActivity(lastId).getIntent();
        Window newWindow = manager.startActivity(lastId, lastIntent);
        setContentView(newWindow.getDecorView());
    }

    public void startChildActivity(String id, Intent intent) {
        // The id is pushed only when a window came back, so the list holds only children that were
        // shown.
        Window window = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        if (window != null) {
            mIdList.add(id);
            setContentView(window.getDecorView());
        }
    }
}
