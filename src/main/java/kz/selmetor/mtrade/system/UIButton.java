/*
 * An image button that darkens while pressed and fades while disabled. Every constructor installs
 * the same touch listener, which tints the image on press and clears the tint on release or
 * cancel, unless the button is disabled, blocked through setBlocked, or inside a parent whose
 * Integer tag is in 700..740. Enabling and selecting are tied: setEnabled calls setSelected, which
 * sets the button's opacity and the alpha of a text view with id t found through the parent. A
 * static helper gives every ImageButton in a view tree the same press tint.
 */
package kz.selmetor.mtrade.system;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import kz.selmetor.trade.simulator.R;

public class UIButton extends ImageButton {
    /**
     * When true, touchAction skips the press tint even though the button is enabled; the button
     * can still be clicked.
     */
    boolean blocked = false;

    public UIButton(Context context) {
        super(context);
		this.setSoundEffectsEnabled(true);
        // Installed in every constructor, so each way of building the button gets the press
        // effect; a later setOnTouchListener call, including one from setButtonEffect, replaces
        // it.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchAction(event);
            }
        });
    }

    public UIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setSoundEffectsEnabled(true);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchAction(event);
            }
        });
    }

    public UIButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		  this.setSoundEffectsEnabled(true);
		
		this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchAction(event);
            }
        });
    }

    public void setBlocked(boolean status) {
        blocked = status;
    }

    /**
     * Returns false on every path, so the event is never consumed and the view's own press and
     * click handling still receive it.
     */
    private boolean touchAction(MotionEvent event) {
        if (isEnabled() && !blocked) {
            // The parent is cast to ViewGroup, so the button is expected to sit inside a ViewGroup
            // when it is touched.
            ViewGroup pGroup = (ViewGroup) getParent();
            // Buttons inside groups tagged 700..740 get no press effect
            if (pGroup.getTag() != null && pGroup.getTag() instanceof Integer) {
                int id = (Integer) pGroup.getTag();
                if (id >= 700 && id <= 740) {
                    return false;
                }
            }
            // The press tint is dark grey at alpha 100 of 255, laid over the image by
            // setColorFilter.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.setColorFilter(Color.argb(100, 30, 30, 30));
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // An alpha of 0 makes the filter invisible, which removes the press tint on
                // release or cancel.
                this.setColorFilter(Color.argb(0, 155, 155, 155));
            }
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Every enable change also calls setSelected with the same value, so enabled buttons show
        // at full opacity and disabled ones at 30%.
        super.setEnabled(enabled);
        setSelected(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // findViewById on the parent searches the parent's subtree, so the label is normally a
        // sibling in the same layout; if none is found, only the button's opacity changes.
        TextView txt = ((TextView)((View)getParent()).findViewById(R.id.t));
        if (selected) {
            // A zero-length animation with fillAfter acts as an instant opacity change that stays
            // after the animation ends: 1.0 here and 0.3 in the else branch.
            AlphaAnimation alphaUp = new AlphaAnimation(0.3f, 1.0f);
            alphaUp.setDuration(0);
            alphaUp.setFillAfter(true);
            startAnimation(alphaUp);

            if (txt != null) {
                int value = txt.getCurrentTextColor();
                // Clearing the alpha byte and then subtracting 0x01000000 wraps the alpha to 0xFF,
                // fully opaque: 0x00336699 becomes 0xFF336699.
                value = value & 0x00FFFFFF;
                value = value - 0x01000000;
                txt.setTextColor(value);
            }
        } else {
            AlphaAnimation alphaDown = new AlphaAnimation(1.0f, 0.3f);
            alphaDown.setDuration(0);
            alphaDown.setFillAfter(true);
            startAnimation(alphaDown);

            if (txt != null) {
                int value = txt.getCurrentTextColor();
                value = value & 0x00FFFFFF;
                // Sets the alpha to 0x64, which is 100 of 255, so the label fades with the button:
                // 0x00336699 becomes 0x64336699.
                value = value + 0x64000000;
                txt.setTextColor(value);
            }
        }
    }


    private void log(String str) {
        Log.d("Basket", str);
    }

    /**
     * Walks the tree depth-first, recursing into nested ViewGroups, and gives each ImageButton a
     * listener with the same tints as touchAction. This replaces any existing touch listener,
     * including a UIButton's own, so those buttons lose the blocked and tag checks. Only isEnabled
     * is tested, and false is returned so clicks still work.
     */
    public static void setButtonEffect(ViewGroup currentView) {
        for (int i = 0; i < currentView.getChildCount(); i++) {
            final View view = currentView.getChildAt(i);

            if (view instanceof ImageButton) {
                final ImageButton button = (ImageButton) view;

                button.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (button.isEnabled()) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                button.setColorFilter(Color.argb(100, 30, 30, 30));
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                button.setColorFilter(Color.argb(0, 155, 155, 155));
                            }
                        }
                        return false;
                    }
                });
            } else if (view instanceof ViewGroup) {
                setButtonEffect((ViewGroup) view);
            }
        }
    }

   /**
    * Inner layered background that applies the press tint from drawable state rather than from
    * touch events. Because isStateful returns true, state changes reach onStateChange.
    */
   protected class UIButtonBackgroundDrawable extends LayerDrawable {
       protected ColorFilter _pressedFilter = new LightingColorFilter(Color.LTGRAY, 1);
        protected int _disabledAlpha = 100;
        protected int _fullAlpha = 255;
        protected UIButton button;

        public UIButtonBackgroundDrawable(Drawable backgroundDrawable, UIButton button) {
            super(new Drawable[]{backgroundDrawable}); // !! Set the background
            this.button = button;
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean state_enabled = false;
            boolean state_pressed = false;

            // The state list is scanned once. A tint is set only for enabled states, so a disabled
            // button keeps whatever filter it already had.
            for (int state : states) {
                if (state == android.R.attr.state_enabled) {
                    state_enabled = true;
                } else if (state == android.R.attr.state_pressed) {
                    state_pressed = true;
                }
            }
            // mutate() comes before the appearance change so the change does not spread to other
            // drawables that share the same constant state.
            mutate();
            if (state_enabled && state_pressed) {
                button.setColorFilter(Color.argb(100, 30, 30, 30));
            } else if (state_enabled) {
                button.setColorFilter(Color.argb(0, 155, 155, 155));
            }
            invalidateSelf();

            // Delegates to LayerDrawable so the wrapped background also receives the state; the
            // returned value reports whether anything changed.
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful() {
            return true;
        }
    }

}
