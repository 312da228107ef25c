/*
 * Shows a draggable logo in its own window on top of the given context, and on a tap opens a
 * vertical menu in a second window that grows up or down from the logo. A third, full-screen
 * transparent window is added while the menu is open, and a down-touch on it outside the menu
 * bounds closes the menu. mWmParams holds the logo window position; drag handling, edge snapping
 * and menu placement all read and write it, and updateLayout pushes it to both windows. After
 * three idle seconds with the menu closed, the logo swaps to a translucent drawable and shifts
 * half its width toward the edge it is attached to. Callers supply items through setMenuItems,
 * then call show, and call hide or destroy to detach every window.
 */
package com.dranodex.clsdk.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranodex.clsdk.utils.LogUtil;
import com.dranodex.clsdk.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class FloatingView extends FrameLayout implements View.OnTouchListener {

    /**
     * Delay before an untouched logo with a closed menu switches to its translucent, half-hidden
     * look.
     */
    private static final long LOGO_IDLE_DELAY = 3000L;

    /**
     * Duration of both the expand and collapse animations of the menu window.
     */
    private static final long MENU_ANIM_DURATION = 300L;

    private WindowManager mWindowManager;
    /**
     * Position and flags of the logo window; x and y are screen pixels from the top-left corner,
     * and the menu window is placed from these values.
     */
    private WindowManager.LayoutParams mWmParams;

    /**
     * Built lazily by ensureMenuWindowParams; x is copied from mWmParams and y is clamped by
     * updateMenuWindowPosition.
     */
    private WindowManager.LayoutParams mMenuWmParams;

    private Context mContext;

    private FrameLayout mFlFloatLogo;
    private ImageView mIvFloatLogo;

    private LinearLayout mLlFloatMenu;

    /**
     * Full-screen transparent view that is only in a window while the menu is open; it catches
     * down-touches outside the menu.
     */
    private View mOutsideTouchMaskView;

    /**
     * Taken once in the constructor from the display's real metrics, so rotation later does not
     * update these bounds.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Movement in pixels a touch may travel before it counts as a drag, 8 dp rounded; at density
     * 2.75 this is (int)(22 + 0.5) = 22.
     */
    private int mClickSlop;
    /**
     * Raw screen position of the ACTION_DOWN; each move computes its total offset from here, not
     * from the previous event.
     */
    private int mTouchStartRawX;
    private int mTouchStartRawY;
    /**
     * Logo window position at ACTION_DOWN, so the drag sets x and y to this start plus the total
     * finger offset.
     */
    private int mTouchStartX;
    private int mTouchStartY;

    /**
     * Cached by updateMenuMetrics; zero means not measured yet, and the getters fall back to live
     * sizes.
     */
    private int mLogoContentHeight;
    private int mMenuContentHeight;

    /**
     * Side of the square logo, 50 dp; also the fallback width and the base of the
     * translucent-state offset.
     */
    private int mLogoSizePx;
    private boolean mDragging;

    /**
     * True when the menu grows downward from the logo top, false when it grows upward with its
     * bottom lined up to the logo bottom; chosen from which half of the screen holds the logo
     * centre.
     */
    private boolean mMenuExpandDown = true;

    /**
     * True while a show or hide animation runs; showMenu uses it to allow reopening a menu that is
     * still visible because it is mid-animation.
     */
    private boolean mMenuAnimating;

    /**
     * True while the translucent drawable is on the logo, so restoring swaps the normal drawable
     * back only once.
     */
    private boolean mTransparentLogoShown;

    /**
     * Set by snapToEdge; starts false, matching the initial x of 0 at the left edge, and picks the
     * direction of the idle offset.
     */
    private boolean mAttachedToRight;

    private OnMenuItemClickListener mMenuItemClickListener;

    /**
     * Internal copy of the caller's items; positions passed to the click listener index into this
     * list.
     */
    private final List<MenuItem> mMenuItems = new ArrayList<>();

    private WindowManager.LayoutParams mMaskWmParams;

    /**
     * The running edge-snap animation, kept so a new drag can remove it before it moves the window
     * again.
     */
    private Runnable mSnapRunnable;

    /**
     * Installed on the mask view; only ACTION_DOWN is handled, and a down outside the menu bounds
     * closes the menu and is consumed, while one inside is left unconsumed.
     */
    private final View.OnTouchListener mOutsideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                LogUtil.i("onTouch, event is not ACTION_DOWN");
                return false;
            }

            if (mLlFloatMenu == null || mLlFloatMenu.getVisibility() != VISIBLE) {
                LogUtil.e("onTouch, mLlFloatMenu = null or mLlFloatMenu is invisible");
                return false;
            }

            if (!isTouchInsideMenu(motionEvent.getRawX(), motionEvent.getRawY())) {
                LogUtil.i("onTouch, not touch inside menu");
                hideMenu();
                return true;
            }

            LogUtil.i("onTouch...");
            return false;
        }
    };

    /**
     * Runs after LOGO_IDLE_DELAY; it re-checks that no drag is in progress and the menu is not
     * visible, since either can change during the delay.
     */
    private final Runnable mLogoIdleRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mDragging && mLlFloatMenu != null && mLlFloatMenu.getVisibility() != VISIBLE) {
                switchToTransparentLogo();
            }
        }
    };

    /**
     * Reads real display metrics from API 17 on, which include system bar areas, then sets up the
     * logo window at the left edge with its top at half the screen height and builds the child
     * views; nothing is added to the window manager until show is called.
     */
    public FloatingView(Context context) {
        super(context);
        this.mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }

        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
        mClickSlop = (int) (displayMetrics.density * 8 + 0.5f);

        mWmParams = new WindowManager.LayoutParams();
        mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        mWmParams.format = PixelFormat.RGBA_8888;
        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mWmParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        mWmParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWmParams.x = 0;
        mWmParams.y = mScreenHeight / 2;
        mWmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        constructChildView();
    }

    /**
     * Adds the logo window only when it has no window token, so repeated show calls do not add it
     * twice; failures are logged and swallowed.
     */
    private void addFloatingViewToWindow() {
        try {
            if (getWindowToken() == null) {
                mWindowManager.addView(this, mWmParams);
            }
        } catch (Exception e) {
            LogUtil.e("addFloatingViewToWindow error, exception: " + e.getMessage());
        }
    }

    /**
     * The menu is a separate window rather than a child of this layout, so it is added on first
     * open and only re-laid-out if already attached.
     */
    private void addMenuViewToWindow() {
        if (mLlFloatMenu == null) {
            return;
        }

        ensureMenuWindowParams();

        try {
            if (mLlFloatMenu.getWindowToken() == null) {
                mWindowManager.addView(mLlFloatMenu, mMenuWmParams);
            } else {
                mWindowManager.updateViewLayout(mLlFloatMenu, mMenuWmParams);
            }
        } catch (Exception e) {
            LogUtil.e("addMenuViewToWindow error, exception: " + e.getMessage());
        }
    }

    /**
     * Sets the scale origin for the Y animation: pivot 0 keeps the top edge fixed so the menu
     * grows down, and the full height keeps the bottom fixed so it grows up. Before layout
     * getHeight is 0, so the measured height from updateMenuMetrics is used.
     */
    private void applyMenuPivot(boolean expandDown) {
        float pivotY = mLlFloatMenu.getHeight();
        if (pivotY <= 0) {
            pivotY = mLlFloatMenu.getMeasuredHeight();
        }
        mLlFloatMenu.setPivotY(expandDown ? 0f : pivotY);
    }

    /**
     * Rebuilds the menu views from mMenuItems in order. Each click closes the menu, runs the
     * built-in action for the item type, then reports the item and its index to the listener if
     * one is set. When at least one item exists, a final item with the
     * cl_single_floating_menu_quit icon is appended that only closes the menu and is never
     * reported to the listener.
     */
    private void buildDynamicMenuItems() {
        if (mLlFloatMenu == null) {
            return;
        }

        mLlFloatMenu.removeAllViews();
        if (mMenuItems.isEmpty()) {
            return;
        }

        for (int index = 0; index < mMenuItems.size(); index++) {
            MenuItem menuItem = mMenuItems.get(index);
            // Copied into a final local so each listener keeps its own index rather than the loop
            // variable.
            final int position = index;
            MenuItemConfig menuItemConfig = new MenuItemConfig(menuItem.text, menuItem.iconResName, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideMenu();
                    handleMenuItemAction(menuItem);
                    if (mMenuItemClickListener != null) {
                        mMenuItemClickListener.onMenuItemClick(position, menuItem);
                    }
                }
            });
            mLlFloatMenu.addView(createMenuItemView(menuItemConfig));
        }

        if (mMenuItems.size() > 0) {
            MenuItemConfig quitConfig = new MenuItemConfig("退出", "cl_single_floating_menu_quit", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideMenu();
                }
            });
            mLlFloatMenu.addView(createMenuItemView(quitConfig));
        }
    }

    /**
     * Drops any pending idle switch; safe to call when none is queued.
     */
    private void cancelLogoIdleSwitch() {
        removeCallbacks(mLogoIdleRunnable);
    }

    /**
     * Builds the logo and menu views, wires the tap to toggleMenu, then measures with unspecified
     * specs so heights exist before the view is attached; updateMenuMetrics and
     * shouldExpandDownFromLogo depend on those measured sizes.
     */
    private void constructChildView() {
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnTouchListener(this);

        mLogoSizePx = dpToPx(50);

        mFlFloatLogo = new FrameLayout(mContext);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(mLogoSizePx, mLogoSizePx);
        logoParams.gravity = Gravity.CENTER_VERTICAL;
        mFlFloatLogo.setLayoutParams(logoParams);
        mFlFloatLogo.setVisibility(VISIBLE);

        mIvFloatLogo = new ImageView(mContext);
        FrameLayout.LayoutParams logoInnerParams = new FrameLayout.LayoutParams(mLogoSizePx, mLogoSizePx);
        logoInnerParams.gravity = Gravity.LEFT;
        mIvFloatLogo.setLayoutParams(logoInnerParams);

        int logoDrawableId = ResourceUtil.getDrawableId(mContext, "cl_single_floating_logo");
        mIvFloatLogo.setImageResource(logoDrawableId);
        mFlFloatLogo.addView(mIvFloatLogo);

        addView(mFlFloatLogo);

        // The menu starts INVISIBLE at full scale and alpha; showMenu sets it to zero scale and
        // alpha before animating.
        mLlFloatMenu = new LinearLayout(mContext);
        mLlFloatMenu.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        int menuBgDrawableId = ResourceUtil.getDrawableId(mContext, "cl_single_floating_menu_bg");
        mLlFloatMenu.setBackgroundResource(menuBgDrawableId);
        mLlFloatMenu.setGravity(Gravity.CENTER);
        mLlFloatMenu.setOrientation(LinearLayout.VERTICAL);
        mLlFloatMenu.setVisibility(INVISIBLE);
        mLlFloatMenu.setAlpha(1f);
        mLlFloatMenu.setScaleY(1f);
        buildDynamicMenuItems();

        // Fires only through performClick in onTouch, since onTouch consumes every event it
        // handles; the mDragging check skips a tap that ends a drag.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.e("click floating");
                if (!mDragging) {
                    toggleMenu();
                }
            }
        });

        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        updateMenuMetrics();
        mMenuExpandDown = shouldExpandDownFromLogo();
        scheduleLogoIdleIfNeeded();
    }

    /**
     * Each item is one sixth of the screen's short side wide, with a 50 dp icon drawn above the
     * text; on a 1080 by 2340 screen the width is 1080 / 6 = 180 px. A missing icon resource gives
     * id 0, and the item is then shown as text only with an error logged.
     */
    private TextView createMenuItemView(MenuItemConfig menuItemConfig) {
        TextView textView = new TextView(mContext);
        int shortSide = mScreenWidth > mScreenHeight ? mScreenHeight : mScreenWidth;
        int width = Math.max(1, shortSide / 6);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);

        int innerPadding = dpToPx(2);
        textView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
        textView.setText(menuItemConfig.text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        textView.setGravity(Gravity.CENTER);

        int drawableId = ResourceUtil.getDrawableId(mContext, menuItemConfig.iconResName);
        if (drawableId != 0) {
            Drawable drawable = mContext.getResources().getDrawable(drawableId);
            int drawableSizePx = dpToPx(50);
            drawable.setBounds(0, 0, drawableSizePx, drawableSizePx);
            textView.setCompoundDrawables(null, drawable, null, null);
        } else {
            LogUtil.e("floating menu item [" + menuItemConfig.text + "] icon not exists");
        }

        textView.setOnClickListener(menuItemConfig.clickListener);
        return textView;
    }

    /**
     * Rounds to the nearest pixel; 50 dp at density 3 gives (int)(150 + 0.5) = 150.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Builds the mask window settings once: full-screen, transparent, same window type and cutout
     * mode as the logo window.
     */
    private void ensureMaskWindowParams() {
        if (mMaskWmParams == null) {
            mMaskWmParams = new WindowManager.LayoutParams();
            mMaskWmParams.type = mWmParams.type;
            mMaskWmParams.format = PixelFormat.TRANSPARENT;
            mMaskWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN;
            mMaskWmParams.gravity = Gravity.LEFT | Gravity.TOP;
            mMaskWmParams.x = 0;
            mMaskWmParams.y = 0;
            mMaskWmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            mMaskWmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mMaskWmParams.layoutInDisplayCutoutMode = mWmParams.layoutInDisplayCutoutMode;
            }
        }
    }

    /**
     * Copies the type, format and flags of the logo window so the menu window behaves the same;
     * its position is filled in separately.
     */
    private void ensureMenuWindowParams() {
        if (mMenuWmParams == null) {
            mMenuWmParams = new WindowManager.LayoutParams();
            mMenuWmParams.type = mWmParams.type;
            mMenuWmParams.format = mWmParams.format;
            mMenuWmParams.flags = mWmParams.flags;
            mMenuWmParams.gravity = Gravity.LEFT | Gravity.TOP;
            mMenuWmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mMenuWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mMenuWmParams.layoutInDisplayCutoutMode = mWmParams.layoutInDisplayCutoutMode;
            }
        }
    }

    private void ensureOutsideTouchMaskView() {
        if (mOutsideTouchMaskView == null) {
            View maskView = new View(mContext);
            maskView.setBackgroundColor(Color.TRANSPARENT);
            maskView.setOnTouchListener(mOutsideTouchListener);
            mOutsideTouchMaskView = maskView;
        }
    }

    /**
     * Largest top y that keeps content of the given height on screen, never below 0; with a 2340
     * px screen and 150 px logo it is 2190.
     */
    private int getDragMaxY(int contentHeight) {
        return Math.max(0, mScreenHeight - contentHeight);
    }

    private int getDragMinY() {
        return 0;
    }

    /**
     * Falls back from laid-out width to measured width, then to the logo size or 40 dp, so
     * snapping works before the first layout pass.
     */
    private int getFloatingContentWidth() {
        int width = getWidth();
        if (width <= 0) {
            width = getMeasuredWidth();
        }
        if (width <= 0) {
            width = mLogoSizePx > 0 ? mLogoSizePx : dpToPx(40);
        }
        return width;
    }

    /**
     * Prefers the value cached by updateMenuMetrics, then the logo view's laid-out or measured
     * height, then 50 dp.
     */
    private int getLogoContentHeight() {
        if (mLogoContentHeight > 0) {
            return mLogoContentHeight;
        }

        int height = 0;
        if (mFlFloatLogo != null) {
            height = mFlFloatLogo.getHeight();
        }
        if (height <= 0 && mFlFloatLogo != null) {
            height = mFlFloatLogo.getMeasuredHeight();
        }
        if (height <= 0) {
            height = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
        }
        return height;
    }

    /**
     * The cached menu height is never smaller than the logo height; before any measurement this
     * falls back to the logo height.
     */
    private int getMenuContentHeight() {
        return mMenuContentHeight > 0 ? mMenuContentHeight : getLogoContentHeight();
    }

    /**
     * Items made with the two-argument MenuItem constructor have type 0 and hit the default
     * branch, so only the listener reacts to them.
     */
    private void handleMenuItemAction(MenuItem menuItem) {
        if (menuItem == null) {
            return;
        }

        switch (menuItem.type) {
            case MenuItem.TYPE_TEXT:
                showTextDialog(menuItem.text, menuItem.value);
                break;
            case MenuItem.TYPE_IMAGE:
                showImageDialog(menuItem.text, menuItem.value);
                break;
            case MenuItem.TYPE_REP_LINK:
            case MenuItem.TYPE_LINK:
                openExternalLink(menuItem.value);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the mask first so it cannot catch touches during the collapse. If the menu is not
     * visible, it only tidies windows and shows the logo again; otherwise it collapses scaleY and
     * alpha to 0 toward the same edge it expanded from, then cleans up when the animation ends.
     */
    private void hideMenu() {
        if (mLlFloatMenu == null) {
            return;
        }

        unregisterOutsideTouchListener();

        if (mLlFloatMenu.getVisibility() != VISIBLE) {
            removeMenuViewFromWindow();
            setVisibility(VISIBLE);
            if (mFlFloatLogo != null) {
                mFlFloatLogo.setVisibility(VISIBLE);
            }
            scheduleLogoIdleIfNeeded();
            return;
        }

        cancelLogoIdleSwitch();
        restoreNormalLogoIfNeeded();
        // Cleared before cancel so a running show animation cannot leave the flag set, then set
        // again for the new collapse.
        mMenuAnimating = false;
        mLlFloatMenu.animate().cancel();
        applyMenuPivot(mMenuExpandDown);
        mLlFloatMenu.setScaleY(1f);
        mLlFloatMenu.setAlpha(1f);
        mMenuAnimating = true;
        mLlFloatMenu.animate()
                .scaleY(0f)
                .alpha(0f)
                .setDuration(MENU_ANIM_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Scale and alpha go back to 1 on the now-invisible menu so the next open
                        // starts from a known state; the logo window becomes visible again and the
                        // idle timer restarts.
                        mMenuAnimating = false;
                        mLlFloatMenu.setVisibility(INVISIBLE);
                        mLlFloatMenu.setScaleY(1f);
                        mLlFloatMenu.setAlpha(1f);
                        removeMenuViewFromWindow();
                        setVisibility(VISIBLE);
                        if (mFlFloatLogo != null) {
                            mFlFloatLogo.setVisibility(VISIBLE);
                        }
                        scheduleLogoIdleIfNeeded();
                        // ViewPropertyAnimator keeps its listener for later animations, so it is
                        // cleared to stop this end handler running after a future animation.
                        mLlFloatMenu.animate().setListener(null);
                    }
                })
                .start();
    }

    /**
     * Compares raw screen coordinates with the on-screen rectangle of the menu window. A menu that
     * is not attached or not laid out reports false, so the mask treats the touch as outside.
     */
    private boolean isTouchInsideMenu(float rawX, float rawY) {
        if (mLlFloatMenu == null || mLlFloatMenu.getWindowToken() == null) {
            return false;
        }
        if (mLlFloatMenu.getWidth() <= 0 || mLlFloatMenu.getHeight() <= 0) {
            return false;
        }

        int[] location = new int[2];
        mLlFloatMenu.getLocationOnScreen(location);
        Rect menuRect = new Rect(location[0], location[1],
                location[0] + mLlFloatMenu.getWidth(),
                location[1] + mLlFloatMenu.getHeight());
        return menuRect.contains((int) rawX, (int) rawY);
    }

    /**
     * The link is parsed as a URI and opened with ACTION_VIEW; an empty value or no handling app
     * only logs.
     */
    private void openExternalLink(String link) {
        if (TextUtils.isEmpty(link)) {
            LogUtil.e("Link is empty");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!startActivitySafely(intent)) {
            LogUtil.e("No app can handle this link");
        }
    }

    /**
     * Adds the full-screen mask or updates it if already attached; showMenu calls this before
     * adding the menu window.
     */
    private void registerOutsideTouchListener() {
        ensureOutsideTouchMaskView();
        ensureMaskWindowParams();
        try {
            if (mOutsideTouchMaskView.getWindowToken() == null) {
                mWindowManager.addView(mOutsideTouchMaskView, mMaskWmParams);
            } else {
                mWindowManager.updateViewLayout(mOutsideTouchMaskView, mMaskWmParams);
            }
        } catch (Exception e) {
            LogUtil.e("registerOutsideTouchListener error, exception: " + e.getMessage());
        }
    }

    /**
     * Detaches the logo window with removeViewImmediate, then the menu window if attached.
     */
    private void removeFloatingViewFromWindow() {
        try {
            if (getWindowToken() != null) {
                mWindowManager.removeViewImmediate(this);
            }
            removeMenuViewFromWindow();
        } catch (Exception e) {
            LogUtil.e("removeFloatingViewFromWindow error, exception: " + e.getMessage());
        }
    }

    private void removeMenuViewFromWindow() {
        if (mLlFloatMenu == null) {
            return;
        }
        try {
            if (mLlFloatMenu.getWindowToken() != null) {
                mWindowManager.removeViewImmediate(mLlFloatMenu);
            }
        } catch (Exception e) {
            LogUtil.e("removeMenuViewFromWindow error, exception: " + e.getMessage());
        }
    }

    /**
     * Immediate, unanimated form of hideMenu: stops any animation, leaves the menu invisible at
     * full scale and alpha, detaches the menu window and shows the logo again. It does not remove
     * the mask.
     */
    private void resetToLogoState() {
        if (mLlFloatMenu == null) {
            return;
        }
        cancelLogoIdleSwitch();
        restoreNormalLogoIfNeeded();
        mMenuAnimating = false;
        mLlFloatMenu.animate().cancel();
        mLlFloatMenu.setVisibility(INVISIBLE);
        mLlFloatMenu.setScaleY(1f);
        mLlFloatMenu.setAlpha(1f);
        removeMenuViewFromWindow();
        setVisibility(VISIBLE);
        if (mFlFloatLogo != null) {
            mFlFloatLogo.setVisibility(VISIBLE);
        }
    }

    /**
     * Swaps back to the normal drawable only if the translucent one is shown, but always clears
     * the sideways offset.
     */
    private void restoreNormalLogoIfNeeded() {
        if (mIvFloatLogo == null) {
            return;
        }
        if (mTransparentLogoShown) {
            int normalDrawableId = ResourceUtil.getDrawableId(mContext, "cl_single_floating_logo");
            mIvFloatLogo.setImageResource(normalDrawableId);
            mTransparentLogoShown = false;
        }
        mIvFloatLogo.setTranslationX(0f);
    }

    /**
     * Cancels first so at most one idle switch is pending. Nothing is scheduled while the menu is
     * visible or the logo view is hidden.
     */
    private void scheduleLogoIdleIfNeeded() {
        cancelLogoIdleSwitch();
        if (mLlFloatMenu != null && mLlFloatMenu.getVisibility() == VISIBLE) {
            return;
        }
        if (mFlFloatLogo == null || mFlFloatLogo.getVisibility() != VISIBLE) {
            return;
        }
        postDelayed(mLogoIdleRunnable, LOGO_IDLE_DELAY);
    }

    /**
     * Uses the logo centre against the screen middle; with a 2340 px screen, a 150 px logo and y =
     * 1170, the centre is 1245 > 1170, so the menu expands upward.
     */
    private boolean shouldExpandDownFromLogo() {
        int logoCenterY = mWmParams.y + getLogoContentHeight() / 2;
        return logoCenterY <= mScreenHeight / 2;
    }

    /**
     * valueResName names a drawable resource; if it resolves to id 0 nothing is shown and an error
     * is logged. The image sits in a ScrollView so a tall picture can scroll.
     */
    private void showImageDialog(String title, String valueResName) {
        int drawableId = ResourceUtil.getDrawableId(mContext, valueResName);
        if (drawableId == 0) {
            LogUtil.e("Unable to load image: " + valueResName);
            return;
        }

        ScrollView scrollView = new ScrollView(mContext);
        int padding = dpToPx(16);
        ImageView imageView = new ImageView(mContext);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setImageResource(drawableId);
        scrollView.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(mContext)
                .setTitle(TextUtils.isEmpty(title) ? "Image Content" : title)
                .setView(scrollView)
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Returns early only when the menu is visible and idle, so tapping during a collapse reverses
     * it. The order matters: metrics and direction are computed first, the pivot is set from them,
     * the window position is computed from them, then the mask and the menu window are added.
     */
    private void showMenu() {
        if (mLlFloatMenu == null) {
            return;
        }
        if (mLlFloatMenu.getVisibility() == VISIBLE && !mMenuAnimating) {
            return;
        }

        cancelLogoIdleSwitch();
        restoreNormalLogoIfNeeded();
        mMenuAnimating = false;
        mLlFloatMenu.animate().cancel();

        updateMenuMetrics();
        mMenuExpandDown = shouldExpandDownFromLogo();
        applyMenuPivot(mMenuExpandDown);
        // Starting from zero scale and alpha gives the expand animation its starting point.
        mLlFloatMenu.setScaleY(0f);
        mLlFloatMenu.setAlpha(0f);
        mLlFloatMenu.setVisibility(VISIBLE);
        updateMenuWindowPosition();
        registerOutsideTouchListener();
        addMenuViewToWindow();

        // Posted so the expand starts after the menu window is attached; if a hide made the menu
        // invisible in the meantime, the posted step does nothing.
        mLlFloatMenu.post(new Runnable() {
            @Override
            public void run() {
                if (mLlFloatMenu.getVisibility() != VISIBLE) {
                    return;
                }
                mMenuAnimating = true;
                mLlFloatMenu.animate()
                        .scaleY(1f)
                        .alpha(1f)
                        .setDuration(MENU_ANIM_DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mMenuAnimating = false;
                                // Once fully open, the logo window is made invisible so only the
                                // menu shows at the logo's place; hideMenu makes it visible again.
                                setVisibility(INVISIBLE);
                                if (mFlFloatLogo != null) {
                                    mFlFloatLogo.setVisibility(INVISIBLE);
                                }
                                mLlFloatMenu.animate().setListener(null);
                            }
                        })
                        .start();
            }
        });
    }

    /**
     * An empty text value shows no dialog and only logs; the text sits in a ScrollView so long
     * content can scroll.
     */
    private void showTextDialog(String title, String valueText) {
        if (TextUtils.isEmpty(valueText)) {
            LogUtil.e("Text content is empty");
            return;
        }

        ScrollView scrollView = new ScrollView(mContext);
        int padding = dpToPx(16);
        TextView textView = new TextView(mContext);
        textView.setText(valueText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        textView.setTextColor(0xFF222222);
        textView.setLineSpacing(dpToPx(4), 1f);
        textView.setPadding(padding, padding, padding, padding);
        scrollView.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(mContext)
                .setTitle(TextUtils.isEmpty(title) ? "Text Content" : title)
                .setView(scrollView)
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Moves the logo window horizontally to x = 0 or to the screen width minus the content width,
     * keeping y, over 180 ms with linear interpolation. With width 150 on a 1080 px screen the
     * right target is 930; starting at x = 400, at 90 ms the fraction is 0.5 and x is 400 +
     * (int)(530 * 0.5) = 665.
     */
    private void snapToEdge(final boolean toRight) {
        final int startX = mWmParams.x;
        final int startY = mWmParams.y;
        final int endX = toRight ? Math.max(0, mScreenWidth - getFloatingContentWidth()) : 0;
        final int endY = startY;
        final long startTime = SystemClock.uptimeMillis();
        final long duration = 180L;
        // Set at the start, so an idle switch during or after the slide hides the logo toward the
        // new edge.
        mAttachedToRight = toRight;

        // Animates the horizontal slide to the chosen screen edge frame by frame. A new drag
        // cancels it.
        mSnapRunnable = new Runnable() {
            @Override
            public void run() {
                float fraction = (SystemClock.uptimeMillis() - startTime) / (float) duration;
                if (fraction >= 1f) {
                    mWmParams.x = endX;
                    mWmParams.y = endY;
                    updateLayout();
                } else {
                    mWmParams.x = startX + (int) ((endX - startX) * fraction);
                    mWmParams.y = startY;
                    updateLayout();
                    postOnAnimation(this);
                }
            }
        };
        post(mSnapRunnable);
    }

    /**
     * Starts the intent only if some activity resolves it; returns false on no match or any
     * exception, which is logged.
     */
    private boolean startActivitySafely(Intent intent) {
        try {
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            LogUtil.e("Failed to open intent: " + intent + ", exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Shifts the translucent logo by half its size toward the attached edge; with a 150 px logo
     * attached right, translationX becomes +75, and attached left it becomes -75.
     */
    private void switchToTransparentLogo() {
        if (mIvFloatLogo == null || mTransparentLogoShown) {
            return;
        }
        int translucentDrawableId = ResourceUtil.getDrawableId(mContext, "cl_single_floating_logo_translucent");
        mIvFloatLogo.setImageResource(translucentDrawableId);
        mTransparentLogoShown = true;
        int hiddenOffset = Math.max(1, mLogoSizePx / 2);
        mIvFloatLogo.setTranslationX(mAttachedToRight ? hiddenOffset : -hiddenOffset);
    }

    /**
     * While a collapse animation runs the menu is still VISIBLE, so another tap restarts hideMenu
     * rather than opening it.
     */
    private void toggleMenu() {
        if (mLlFloatMenu.getVisibility() == VISIBLE) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /**
     * Takes the mask window off screen if attached; the view itself is kept for reuse.
     */
    private void unregisterOutsideTouchListener() {
        if (mOutsideTouchMaskView == null) {
            return;
        }
        try {
            if (mOutsideTouchMaskView.getWindowToken() != null) {
                mWindowManager.removeViewImmediate(mOutsideTouchMaskView);
            }
        } catch (Exception e) {
            LogUtil.e("unregisterOutsideTouchListener error, exception: " + e.getMessage());
        }
    }

    /**
     * Pushes mWmParams to the logo window and, when the menu is attached, recomputes and applies
     * its position so the menu follows the logo.
     */
    private void updateLayout() {
        try {
            if (getWindowToken() != null) {
                mWindowManager.updateViewLayout(this, mWmParams);
            }
            if (mLlFloatMenu != null && mLlFloatMenu.getWindowToken() != null) {
                updateMenuWindowPosition();
                mWindowManager.updateViewLayout(mLlFloatMenu, mMenuWmParams);
            }
        } catch (Exception e) {
            LogUtil.e("updateLayout error, exception: " + e.getMessage());
        }
    }

    /**
     * Caches the logo height and a menu height that is at least the logo height; a menu measured
     * at 120 px next to a 150 px logo is stored as 150. A GONE menu is switched to INVISIBLE for
     * the measure and its old visibility is restored afterwards.
     */
    private void updateMenuMetrics() {
        if (mLlFloatMenu == null) {
            return;
        }

        int logoHeight = 0;
        if (mFlFloatLogo != null) {
            logoHeight = mFlFloatLogo.getHeight();
        }
        if (logoHeight <= 0 && mFlFloatLogo != null) {
            logoHeight = mFlFloatLogo.getMeasuredHeight();
        }
        if (logoHeight <= 0) {
            logoHeight = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
        }

        int previousVisibility = mLlFloatMenu.getVisibility();
        if (previousVisibility == GONE) {
            mLlFloatMenu.setVisibility(INVISIBLE);
        }

        mLlFloatMenu.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int menuHeight = mLlFloatMenu.getMeasuredHeight();

        mLlFloatMenu.setVisibility(previousVisibility);

        int finalMenuHeight = menuHeight;
        if (menuHeight < logoHeight) {
            finalMenuHeight = logoHeight;
        }

        mLogoContentHeight = logoHeight;
        mMenuContentHeight = finalMenuHeight;
    }

    /**
     * Uses the logo window x and derives y from the expand direction, then clamps y to the screen.
     * Expanding up with logo y 2000, logo 150 and menu 600 gives 2000 + 150 - 600 = 1550, which is
     * within the maximum 2340 - 600 = 1740.
     */
    private void updateMenuWindowPosition() {
        ensureMenuWindowParams();
        int logoHeight = getLogoContentHeight();
        int menuHeight = getMenuContentHeight();
        // When expanding upward, align the menu's bottom with the logo's bottom.
        int menuY = mMenuExpandDown ? mWmParams.y : mWmParams.y + logoHeight - menuHeight;
        int menuMinY = getDragMinY();
        int menuMaxY = getDragMaxY(menuHeight);
        if (menuY < menuMinY) {
            menuY = menuMinY;
        } else if (menuY > menuMaxY) {
            menuY = menuMaxY;
        }
        mMenuWmParams.x = mWmParams.x;
        mMenuWmParams.y = menuY;
    }

    /**
     * Cancels the idle timer, removes the mask, resets the menu without animation, then detaches
     * the logo and menu windows.
     */
    public void destroy() {
        cancelLogoIdleSwitch();
        unregisterOutsideTouchListener();
        resetToLogoState();
        removeFloatingViewFromWindow();
    }

    /**
     * Runs the same teardown steps as destroy, so a later show can attach the logo window again.
     */
    public void hide() {
        cancelLogoIdleSwitch();
        unregisterOutsideTouchListener();
        resetToLogoState();
        removeFloatingViewFromWindow();
    }

    /**
     * Separates taps from drags using mClickSlop, moves the logo window while dragging, and on
     * release either clicks or snaps to the nearer edge.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        final int currentRawX = (int) event.getRawX();
        final int currentRawY = (int) event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops the idle switch and records both the finger and window start
                // points for the drag offsets.
                cancelLogoIdleSwitch();
                mDragging = false;
                mTouchStartRawX = currentRawX;
                mTouchStartRawY = currentRawY;
                mTouchStartX = mWmParams.x;
                mTouchStartY = mWmParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                int totalX = currentRawX - mTouchStartRawX;
                int totalY = currentRawY - mTouchStartRawY;

                // The first move past the slop on either axis starts the drag, stops any running
                // snap and restores the normal logo.
                if (!mDragging && (Math.abs(totalX) > mClickSlop || Math.abs(totalY) > mClickSlop)) {
                    mDragging = true;
                    removeCallbacks(mSnapRunnable);
                    restoreNormalLogoIfNeeded();
                }

                if (mDragging) {
                    // Dragging closes an open menu so it does not float away from the logo.
                    if (mLlFloatMenu != null && mLlFloatMenu.getVisibility() == VISIBLE) {
                        hideMenu();
                    }

                    mWmParams.x = mTouchStartX + totalX;
                    mWmParams.y = mTouchStartY + totalY;

                    // Clamps x to [0, screen width - view width] and y to [0, screen height - logo
                    // height]; maxY is raised to minY if the content is taller than the screen.
                    int maxX = Math.max(0, mScreenWidth - getWidth());
                    int maxY = getDragMaxY(getLogoContentHeight());
                    int minY = getDragMinY();
                    if (maxY < minY) {
                        maxY = minY;
                    }

                    if (mWmParams.x < 0) {
                        mWmParams.x = 0;
                    } else if (mWmParams.x > maxX) {
                        mWmParams.x = maxX;
                    }

                    if (mWmParams.y < minY) {
                        mWmParams.y = minY;
                    } else if (mWmParams.y > maxY) {
                        mWmParams.y = maxY;
                    }

                    updateLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release without a drag calls performClick, which runs the tap listener and
                // toggles the menu.
                if (!mDragging) {
                    v.performClick();
                } else {
                    // Snaps to the side holding the logo centre; x = 400 with width 150 gives a
                    // centre of 475, below 540 on a 1080 px screen, so it snaps left.
                    int logoCenterX = mWmParams.x + getFloatingContentWidth() / 2;
                    snapToEdge(logoCenterX >= mScreenWidth / 2);
                    // mDragging stays true for 80 ms after the release, so the click listener and
                    // idle runnable keep treating the gesture as a drag; the idle timer restarts
                    // afterwards.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDragging = false;
                            scheduleLogoIdleIfNeeded();
                        }
                    }, 80L);
                }
                break;
            // Cancel is consumed without resetting state.
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Replaces the items with a copy of the given list; null gives an empty menu with no quit
     * item. The listener may be null. The views are rebuilt and remeasured so the next open uses
     * the new height.
     */
    public void setMenuItems(List<MenuItem> menuItems, OnMenuItemClickListener onMenuItemClickListener) {
        mMenuItems.clear();
        if (menuItems != null) {
            mMenuItems.addAll(menuItems);
        }
        mMenuItemClickListener = onMenuItemClickListener;
        buildDynamicMenuItems();
        updateMenuMetrics();
    }

    /**
     * Makes the view visible, attaches the logo window if needed, shows the normal logo and starts
     * the idle timer.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        addFloatingViewToWindow();
        restoreNormalLogoIfNeeded();
        scheduleLogoIdleIfNeeded();
    }

    /**
     * View-building data for one menu row, covering both caller items and the built-in quit row.
     */
    private static class MenuItemConfig {

        final String text;

        final String iconResName;

        final OnClickListener clickListener;

        MenuItemConfig(String text, String iconResName, OnClickListener clickListener) {
            this.text = text;
            this.iconResName = iconResName;
            this.clickListener = clickListener;
        }
    }

    /**
     * Called after the menu closes and the built-in action runs, with the item's index in the list
     * given to setMenuItems.
     */
    public interface OnMenuItemClickListener {

        void onMenuItemClick(int position, MenuItem menuItem);
    }

    /**
     * The meaning of value depends on type: text for TYPE_TEXT, a drawable resource name for
     * TYPE_IMAGE, and a URI for both link types.
     */
    public static class MenuItem {

        public static final int TYPE_TEXT = 1;

        public static final int TYPE_IMAGE = 2;

        public static final int TYPE_REP_LINK = 3;

        public static final int TYPE_LINK = 4;

        public final String text;

        public final String iconResName;

        public final int type;

        public final String value;

        /**
         * Creates an item of type 0, which has no built-in action, with value equal to the text.
         */
        public MenuItem(String text, String iconResName) {
            this(text, iconResName, 0, text);
        }

        public MenuItem(String text, String iconResName, int type, String value) {
            this.text = text;
            this.iconResName = iconResName;
            this.type = type;
            this.value = value;
        }
    }
}
