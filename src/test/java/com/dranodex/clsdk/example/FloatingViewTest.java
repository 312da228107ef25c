/*
 * Drives ExampleActivity's FloatingView under Robolectric: each test starts the Activity, taps or
 * drags the logo with synthetic touch events, lets the main looper's clock run posted work, then
 * inspects the app's windows, the logo's layout params, dialogs, toasts and started intents.
 * Windows are found by exact class, so the menu is the LinearLayout root and the outside-tap mask
 * the plain View root.
 */
package com.dranodex.clsdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranodex.clsdk.R;
import com.dranodex.clsdk.floating.FloatingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewTest {

    private ActivityController<ExampleActivity> controller;
    private ExampleActivity activity;
    private FloatingView floating;

    @Before
    public void startActivity() {
        // setup() runs create, start, resume and visible, so onCreate has already shown the logo;
        // idle(100) then runs what it posted.
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
        floating = activity.floatingView;
        idle(100);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due in that time, animation
        // frames included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tapLogo() {
        // Down and up at one spot so the logo sees a tap, not a drag; the 500 ms idle lets the
        // menu open or close.
        touch(floating, MotionEvent.ACTION_DOWN, 10, 10);
        touch(floating, MotionEvent.ACTION_UP, 10, 10);
        idle(500);
    }

    /** The root view of another window of this app whose class is exactly the given one. */
    private static View window(Class<?> type) {
        // Every root view the app has added through WindowManager, the Activity's own included.
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            // Exact class match, so subclasses such as the FloatingView itself are skipped.
            if (root.getClass() == type) {
                return root;
            }
        }
        return null;
    }

    private LinearLayout menu() {
        return (LinearLayout) window(LinearLayout.class);
    }

    private WindowManager.LayoutParams logoParams() {
        // The logo is added as its own window, so its params carry the screen position in x and y.
        return (WindowManager.LayoutParams) floating.getLayoutParams();
    }

    private ImageView logoImage() {
        return (ImageView) ((ViewGroup) floating.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void showAddsTheLogoWindowAndHideOrDestroyRemoveIt() {
        assertTrue(floating.isAttachedToWindow());
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Starts at the left edge halfway down; a 470-pixel-high screen would put y at 235.
        assertEquals(0, logoParams().x);
        assertEquals(screenHeight / 2, logoParams().y);

        tapLogo();
        assertNotNull(menu());
        // hide takes down the open menu window as well as the logo.
        floating.hide();
        assertFalse(floating.isAttachedToWindow());
        assertNull(menu());

        floating.show();
        tapLogo();
        // Running the lifecycle to onDestroy reaches floatingView.destroy, which must remove logo,
        // menu and mask even with the menu open.
        controller.pause().stop().destroy();
        assertFalse(floating.isAttachedToWindow());
        assertNull(menu());
        assertNull(window(View.class));
    }

    @Test
    public void tapOpensTheMenuAndOutsideTapOrClosingEntryCloseIt() {
        tapLogo();
        LinearLayout menu = menu();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Three items plus the closing entry, which comes last.
        assertEquals(4, menu.getChildCount());
        assertEquals("Notice", ((TextView) menu.getChildAt(0)).getText().toString());
        assertEquals("Website", ((TextView) menu.getChildAt(2)).getText().toString());
        assertEquals("退出", ((TextView) menu.getChildAt(3)).getText().toString());

        View mask = window(View.class);
        // A press on the mask outside the menu closes menu and mask but leaves the logo visible.
        touch(mask, MotionEvent.ACTION_DOWN, 300, 5);
        idle(500);
        assertNull(menu());
        assertNull(window(View.class));
        assertEquals(View.VISIBLE, floating.getVisibility());

        tapLogo();
        menu().getChildAt(3).performClick();
        idle(500);
        assertNull(menu());

        tapLogo();
        // A tap while the menu is open shuts it again.
        tapLogo();
        assertNull(menu());
    }

    @Test
    public void itemsOpenTheirDialogsAndLinkAndTellTheListener() {
        tapLogo();
        // A text item opens a dialog whose ScrollView holds a TextView with the item's value, and
        // the listener still gets position 0.
        menu().getChildAt(0).performClick();
        idle(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        View text = ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals("Server maintenance at 02:00", ((TextView) text).getText().toString());
        assertEquals("0: Notice", ShadowToast.getTextOfLatestToast());
        dialog.dismiss();

        tapLogo();
        // An image item shows the drawable named by its value inside the dialog's ScrollView.
        menu().getChildAt(1).performClick();
        idle(500);
        View image = ((ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals(R.drawable.cl_single_floating_logo, shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
        assertEquals("1: Logo", ShadowToast.getTextOfLatestToast());

        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // Registers an activity that takes VIEW intents for https, so the link item's intent has
        // somewhere to go.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        tapLogo();
        menu().getChildAt(2).performClick();
        idle(500);
        // The link opens as a VIEW intent carrying the item's value as its data.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/help", started.getDataString());
        assertEquals("2: Website", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyValueOrUnknownDrawableOpensNothing() {
        // A null listener is accepted; the empty text value and the unknown drawable name each
        // open nothing.
        floating.setMenuItems(java.util.Arrays.asList(
                new FloatingView.MenuItem("Empty", null, FloatingView.MenuItem.TYPE_TEXT, ""),
                new FloatingView.MenuItem("Missing", null, FloatingView.MenuItem.TYPE_IMAGE, "no_such_drawable")), null);
        tapLogo();
        menu().getChildAt(0).performClick();
        idle(500);
        tapLogo();
        menu().getChildAt(1).performClick();
        idle(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void dragSnapsToTheNearerEdgeAndIdleTucksTheLogo() {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int size = floating.getWidth();
        int startY = logoParams().y;
        // Grabbing 10 pixels right of and below the logo's corner (x is 0 here) fixes the offset
        // the move keeps: the finger at W - 100 puts x at W - 110, and y ends 40 above startY.
        touch(floating, MotionEvent.ACTION_DOWN, 10, startY + 10);
        touch(floating, MotionEvent.ACTION_MOVE, screenWidth - 100, startY - 30);
        assertEquals(screenWidth - 110, logoParams().x);
        assertEquals(startY - 40, logoParams().y);
        // Released on the right half, the logo slides to the right edge, x = W - size.
        touch(floating, MotionEvent.ACTION_UP, screenWidth - 100, startY - 30);
        idle(500);
        assertEquals(screenWidth - size, logoParams().x);
        // A drag is not a tap, so neither a dialog nor the menu opens.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null || menu() != null);

        // After 3 s without a touch the logo turns translucent and its image shifts half its width
        // past the right edge.
        idle(3000);
        assertEquals(R.drawable.cl_single_floating_logo_translucent, shadowOf(logoImage().getDrawable()).getCreatedFromResId());
        assertEquals(size / 2f, logoImage().getTranslationX(), 0f);

        // Touching the tucked logo brings back the normal drawable at once; the move far up and
        // left is clamped to the top-left corner, 0, 0.
        touch(floating, MotionEvent.ACTION_DOWN, screenWidth - 20, startY);
        touch(floating, MotionEvent.ACTION_MOVE, -50, -500);
        assertEquals(R.drawable.cl_single_floating_logo, shadowOf(logoImage().getDrawable()).getCreatedFromResId());
        assertEquals(0, logoParams().x);
        assertEquals(0, logoParams().y);
        touch(floating, MotionEvent.ACTION_UP, -50, -500);
        idle(500);
        assertEquals(0, logoParams().x);

        // Grabbed again during the slide back to the edge, the logo follows the new drag.
        touch(floating, MotionEvent.ACTION_DOWN, 10, 10);
        // With the logo at 0, 0 the finger moves 100 right, putting x at 100; released nearer the
        // left edge, it slides back toward 0.
        touch(floating, MotionEvent.ACTION_MOVE, 110, 10);
        touch(floating, MotionEvent.ACTION_UP, 110, 10);
        // idle() would run every slide frame at once; three tasks leave the slide half done.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        int midSlide = logoParams().x;
        assertTrue(midSlide > 0 && midSlide < 100);
        touch(floating, MotionEvent.ACTION_DOWN, 10, 10);
        // The new grab is 10 - midSlide from the logo's corner, so the finger at 60 puts x at
        // midSlide + 50 and at 110 puts y at 100; idle(200) shows the old slide no longer moves
        // it.
        touch(floating, MotionEvent.ACTION_MOVE, 60, 110);
        idle(200);
        assertEquals(midSlide + 50, logoParams().x);
        assertEquals(100, logoParams().y);
    }
}
