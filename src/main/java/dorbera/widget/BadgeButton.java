/*
 * A button drawn as a `TextView` that paints a pill-shaped featured-app badge over its top
 * compound icon, and opens `FeaturedAppActivity` on click. The constructor starts a thread that
 * loads featured-app JSON from shared preferences, refetching it when the cache is empty or
 * outdated, then posts `updateBadgeCount` to the main thread. The badge text is chosen at random
 * each refresh. While the view is attached, a self-restarting timer swaps the top icon every four
 * seconds. `onMeasure` positions the badge, and `draw` paints it by hand over the normal content.
 */
package dorbera.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import dorbera.util.AppHelper;
import dorbera.library.R;
import dorbera.library.featuredapp.FeaturedAppActivity;
import dorbera.library.featuredapp.FeaturedAppData;

public final class BadgeButton extends TextView {
    /**
     * Draws a rounded background with centred white text, and paints nothing at all while not
     * shown.
     */
    private static class BadgeDrawable extends GradientDrawable {
        private String text;
        private boolean shown;
        private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private int badgeSize = 0;

        BadgeDrawable(int badgeSize, int color) {
            super();
            setColor(color);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Text height is 80% of the badge height; a 20px badge gets 16px text.
            textPaint.setTextSize(badgeSize * 0.8f);
            this.badgeSize = badgeSize;
        }

        @Override
        public void draw(Canvas canvas) {
            if (!shown) return;
            super.draw(canvas);
            if (!TextUtils.isEmpty(text)) {
                // The ascent is negative and the descent positive, so subtracting half their sum
                // puts the glyphs' visual middle on the bounds' centre line.
                canvas.drawText(text, getBounds().exactCenterX(), getBounds().exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // A radius of half the height rounds both ends; square bounds give a circle.
            setCornerRadius(getBounds().height() / 2f);
        }

        void resize(int width, int height) {
            Rect bounds = getBounds();
            // Keeps the top-left corner and changes only the size; `setBounds` triggers
            // `onBoundsChange`, which updates the corner radius.
            setBounds(bounds.left, bounds.top, bounds.left + width, bounds.top + height);
            invalidateSelf();
        }

        void positionAt(int center, int top, int maxRight) {
            Rect bounds = getBounds();
            // Centres the badge on `center` but keeps its right edge 20% of `badgeSize` inside
            // `maxRight`, and never lets it go above 0. With `badgeSize` 20, width 30, `center`
            // 100 and `maxRight` 110: x = min(85, 76) = 76; with `top` 8 and height 20: y = max(0,
            // -2) = 0.
            bounds.offsetTo(Math.min(center - bounds.width() / 2, maxRight - bounds.width() - (int) (badgeSize * 0.2f)), Math.max(0, top - bounds.height() / 2));
            setBounds(bounds);
        }

        public void setText(String txt) {
            text = txt;
            if (TextUtils.isEmpty(text)) {
                // Empty text shrinks the badge to a plain dot 65% of `badgeSize` across, for
                // example 13x13 for 20.
                resize((int) (badgeSize * 0.65), (int) (badgeSize * 0.65));
            } else {
                // The width is the text width plus 40% padding, but never narrower than the
                // height, so a single digit gives a circle.
                resize(Math.max((int) (textPaint.measureText(text) + badgeSize * 0.4), badgeSize), badgeSize);
            }
        }

        void setShown(boolean shown) {
            // Repaints only when visibility actually changes.
            if (this.shown != shown)
                invalidateSelf();
            this.shown = shown;
        }
    }

    private BadgeDrawable badgeDrawable;
    /**
     * Bound to the main looper so the loader thread can hand view updates back to the UI thread.
     */
    private Handler mainHandler = new Handler(getContext().getMainLooper());
    /**
     * Stored by `onWindowFocusChanged`; the icon timer swaps icons only while this is true.
     */
    private boolean hasWindowFocus = false;
    private CountDownTimer iconTimer;

    public BadgeButton(Context context) {
        this(context, null);
    }

    public BadgeButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final int badgeColor = AppHelper.getColor(context, R.color.featured_app_btnBadgeColor);
        final int badgeHeight = context.getResources().getDimensionPixelOffset(R.dimen.featured_app_btnBadgeHeight);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        FeaturedAppData.setIsApp(context.getResources().getBoolean(R.bool.featured_app_is_app));
        badgeDrawable = new BadgeDrawable(badgeHeight, badgeColor);
        // Hidden with "0" sizing until the loader thread posts the real count.
        badgeDrawable.setShown(false);
        badgeDrawable.setText("0");
        // Keeps a top drawable set by the layout; if there is none, the null makes `setBadgeIcon`
        // pick a random one.
        setBadgeIcon(getCompoundDrawables()[1]);
        // Restarts itself in onFinish, so every 4 seconds it swaps in a new random top icon while
        // the window has focus. It runs only while the view is attached.
        iconTimer = new CountDownTimer(4 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (hasWindowFocus)
                    setBadgeIcon(null);
                // Restarting from `onFinish` makes the timer loop; only the `cancel` in
                // `onDetachedFromWindow` stops it.
                start();
            }
        };
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, FeaturedAppActivity.class));
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast toast = Toast.makeText(context, BadgeButton.this.getText(), Toast.LENGTH_SHORT);
                // Converts 70dp to pixels; at density 2 the toast sits 140px below the top.
                toast.setGravity(Gravity.TOP, 0, (int) (70 * getResources().getDisplayMetrics().density));
                toast.show();
                return true;
            }
        });

        // Init Data
        new Thread(new Runnable() {
            @Override
            public void run() {
                // `apps` is static, so when another instance has already filled it, loading is
                // skipped and only the badge is refreshed.
                if (FeaturedAppData.apps.size() <= 0) {
                    String sJson = sharedPreferences.getString("sp_last_featured_app_json_data", "");
                    String key = FeaturedAppData.getPrefKey();
                    int last_version_count = sharedPreferences.getInt(key, 0);
                    int current_version_count = 0;
                    try {
                        // A value that is not a number leaves `current_version_count` at 0, so
                        // only an empty cache forces a refetch.
                        current_version_count = Integer.valueOf(AppHelper.getValue(key));
                    } catch (NumberFormatException ex) {
                    }
                    // Refetches when nothing is cached or the stored count is older; for example,
                    // stored 2 against current 3 refetches and stores 3.
                    if (TextUtils.isEmpty(sJson) || last_version_count < current_version_count) {
                        sJson = FeaturedAppData.fetchDefaultJson();
                        sharedPreferences.edit().putString("sp_last_featured_app_json_data", sJson).putInt(key, current_version_count).commit();
                    }
                    FeaturedAppData.setJson(sJson);
                }
                // `updateBadgeCount` touches the view, so it is posted to the main thread rather
                // than called here.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateBadgeCount();
                    }
                });
            }
        }).start();
    }

    private void updateBadgeCount() {
        final int featuredAppCount = FeaturedAppData.getCount(getContext());
        if (featuredAppCount > 0) {
            String countText = featuredAppCount + "";
            // Values 0, 1 and 2 show "N", an empty dot, or the real count, each about one time in
            // three.
            final int choice = new Random().nextInt(3);
            if (choice == 0) {
                countText = "N";
            } else if (choice == 1) {
                countText = "";
            }
            badgeDrawable.setText(countText);
            badgeDrawable.setShown(true);
        } else {
            badgeDrawable.setText("0");
            badgeDrawable.setShown(false);
        }
        // The badge is painted inside this view's `draw`, so the whole view must be invalidated to
        // show the change.
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after `super` so the badge covers the icon and text beneath it.
        badgeDrawable.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        iconTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        iconTimer.cancel();
    }

    /**
     * Reposition badge
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        // Index 1 of the compound drawables is the top one.
        if (getCompoundDrawables()[1] != null)
            badgeDrawable.positionAt((getCompoundDrawables()[1].getIntrinsicWidth() + width) / 2, getPaddingTop(), width);
        else
            badgeDrawable.positionAt(((int) getLayout().getLineWidth(0) + width) / 2, getPaddingTop(), width);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        this.hasWindowFocus = hasWindowFocus;
        if (hasWindowFocus) {
             // Regaining focus refreshes the count and picks a new random badge text.
             updateBadgeCount();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    /**
     * A null icon is replaced by one of ten bundled drawables at random; returns `this` so calls
     * can be chained.
     */
    public BadgeButton setBadgeIcon(Drawable icon) {
        if (icon == null) {
            final int[] icons = new int[]{
                    R.drawable.featured_app_action_achievement,
                    R.drawable.featured_app_action_bag,
                    R.drawable.featured_app_action_balloon,
                    R.drawable.featured_app_action_game_controller_a,
                    R.drawable.featured_app_action_game_controller_b,
                    R.drawable.featured_app_action_google_play,
                    R.drawable.featured_app_action_heart,
                    R.drawable.featured_app_action_redeem,
                    R.drawable.featured_app_action_store,
                    R.drawable.featured_app_action_store_light
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon = getContext().getDrawable(icons[new Random().nextInt(icons.length)]);
            } else {
                icon = getResources().getDrawable(icons[new Random().nextInt(icons.length)]);
            }
        }
        // `setCompoundDrawables` uses the drawable's existing bounds, and empty bounds would draw
        // nothing, so they default to the intrinsic size.
        if (icon != null && icon.getBounds().isEmpty())
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        Drawable[] drawables = getCompoundDrawables();
        // Replaces only the top slot and keeps the left, right and bottom drawables.
        setCompoundDrawables(drawables[0], icon, drawables[2], drawables[3]);
        badgeDrawable.invalidateSelf();
        return this;
    }
}
