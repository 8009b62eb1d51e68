/*
 * Static one-line helpers that each forward a single Android framework call on the object passed
 * in, reading or setting a window-inset, editor, shadow, foreground, keyboard-navigation or
 * accessibility property; they hold no state and need no call order.
 */
package androidx.tracing;

import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

import java.util.Map;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static WindowInsets m(DrawerLayout drawerLayout) {
        return drawerLayout.getRootWindowInsets();
    }

    /**
     * The array reference is assigned as is, not copied, so the caller and the EditorInfo share
     * the same array.
     */
    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * Named m$1 because m(BottomAppBar, int) below has the same parameter types; this one sets the
     * spot shadow colour, that one the ambient.
     */
    public static void m$1(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineSpotShadowColor(color);
    }

    public static void m(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineAmbientShadowColor(color);
    }

    public static Drawable m(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    public static void m(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    /**
     * Builds a new TouchDelegateInfo from the region-to-view map on every call.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map<Region, View> map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }
}
