package com.bridania.master.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.bridania.master.R;
import com.bridania.master.preferences.PreferencesFactory;

/**
 * An on/off toggle drawn as one rounded shape: the app's toggle colour when checked, grey when
 * not, dimmer when disabled. A click does not flip it; its owner sets it.
 */
public class FestToggle extends View implements Checkable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF shape = new RectF();
    private boolean checked;

    public FestToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the new state is redrawn.
        setChecked(!checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled toggles draw at 40% opacity.
        setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        // Asks for 48 by 28 dp; resolveSize lets an exact or smaller parent limit win.
        setMeasuredDimension(resolveSize((int) (48 * dp), widthMeasureSpec),
                resolveSize((int) (28 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The colour is read at each draw, so a change of active app shows at the next invalidate.
        paint.setColor(checked ? PreferencesFactory.getActiveAppPreferences().getFestToggleSelectedColor()
                : ContextCompat.getColor(getContext(), R.color.fest_toggle_off_color));
        shape.set(0, 0, getWidth(), getHeight());
        // Half the height as radius gives fully round ends.
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(shape, radius, radius, paint);
    }
}
