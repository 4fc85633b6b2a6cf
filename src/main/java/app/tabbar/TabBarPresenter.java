/*
 * Drives the activity's bottom navigation bar as a TabBarView: styling, visibility, selection, tab
 * items and cart badges. The bar is looked up by id only when first needed, through
 * navigationLazy, and that lookup also attaches a TabSelectedListener that routes taps back
 * through this presenter's listener. setItems stores the items, rebuilds the bar's tabs and starts
 * a main-thread coroutine per tab. It then fills the badges from the cart count and subscribes to
 * cart changes, so updateCounters runs on each new value.
 */
package app.tabbar;

import android.graphics.Color;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.config.model.ButtonConfig;
import app.webview.state.CartListener;
import app.webview.state.CartRepository;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.List;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

public final class TabBarPresenter implements TabBarView {
    
    /**
     * Holds the bottom bar view, resolved on the first getValue by NavigationInit, so the
     * activity's layout must already contain the view before any method here touches the
     * navigation.
     */
    public final Lazy navigationLazy;
    
    /**
     * Set through setListener; stays null until then, and TabSelectedListener does nothing while
     * it is null.
     */
    public TabBarView.Listener listener;
    public final CartRepository cartRepository;
    
    /**
     * Own copy of the last list passed to setItems; updateCounters indexes it by tab position, so
     * it must stay in step with the navigation's items.
     */
    public final List<TabBarItem> items;
    public final AppCompatActivity context;
    
    @Override
    public void applyStyle(ButtonConfig style) {
        Intrinsics.checkNotNullParameter(style, "style");
        this.getNavigation().setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        this.getNavigation().setNotificationBackgroundColor(Color.parseColor(style.notificationBackgroundColor));
        this.getNavigation().setDefaultBackgroundColor(Color.parseColor(style.backgroundColor));
        this.getNavigation().setAccentColor(Color.parseColor(style.accentColor));
        this.getNavigation().setInactiveColor(Color.parseColor(style.inactiveColor));
        AHBottomNavigation navigation = this.getNavigation();
        float titleTextSize = style.titleTextSize;
        // Same size, in sp, for the active and the inactive title
        navigation.setTitleTextSizeInSp(titleTextSize, titleTextSize);
        this.getNavigation().setTitleTypeface(ResourcesCompat.getFont(this.context, com.july.pacsun.R.font.bottom_bar_title));
        // A translucent style makes the whole bar half transparent; otherwise it is fully opaque.
        this.getNavigation().setAlpha(style.isTranslucent ? 0.5F : 1.0F);
    }
    
    @Override
    public void setItems(List<TabBarItem> items) {
        Intrinsics.checkNotNullParameter(items, "items");
        // Replaces rather than appends, so repeated calls leave only the newest items.
        this.items.clear();
        this.items.addAll(items);
        AHBottomNavigation navigation = this.getNavigation();
        navigation.removeAllItems();
        
        for (TabBarItem item : items) {
            // Each tab starts with a placeholder system drawable.
            AHBottomNavigationItem navItem = new AHBottomNavigationItem(item.text, android.R.drawable.ic_lock_power_off);
            AHBottomNavigation itemNavigation = this.getNavigation();
            // More than 5 items only logs a warning.
            itemNavigation.addItem(navItem);
            // indexOf returns the first equal item, so two equal TabBarItems both get the first
            // one's index.
            int index = items.indexOf(item);
            GlobalScope scope = GlobalScope.INSTANCE;
            // Loads the tab icons asynchronously
            BuildersKt.launch(scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new TabIconCoroutine(this, item, index));
        }
        
        // Seeds the badges with the current count before subscribing, so they are right even if no
        // change event comes.
        this.updateCounters(this.cartRepository.getCount());
        // A new listener is added on every setItems call, and both of its callbacks feed
        // updateCounters.
        this.cartRepository.addListener(new CartListener() {
            @Override
            public void onCartValueChanged(int value) {
                TabBarPresenter.this.updateCounters(value);
            }
            
            @Override
            public void onFirstCartValue(int value) {
                TabBarPresenter.this.updateCounters(value);
            }
        });
    }
    
    @Override
    public void show() {
        // Brings the bar back into the layout after hide.
        this.getNavigation().setVisibility(View.VISIBLE);
    }
    
    @Override
    public void hide() {
        // GONE also frees the bar's layout space, unlike INVISIBLE.
        this.getNavigation().setVisibility(View.GONE);
    }
    
    @Override
    public void selectTab(int position, boolean useCallback) {
        // useCallback is passed to AHBottomNavigation, which uses it to decide whether the
        // tab-selected listener fires.
        this.getNavigation().setCurrentItem(position, useCallback);
    }
    
    @Override
    public void setListener(TabBarView.Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }
    
    /**
     * Walks the navigation's item count and reads items.get(i) for each, so more bar items than
     * list entries would throw IndexOutOfBoundsException. With value 0, a NON_ZERO_ONLY tab gets
     * empty badge text, a SHOW_ZERO tab gets "0", and a NO tab is left untouched.
     */
    public final void updateCounters(int value) {
        int i = 0;
        for (int count = this.getNavigation().getItemsCount(); i < count; i++) {
            String text;
            // 1 is NON_ZERO_ONLY, 2 is SHOW_ZERO
            switch (this.items.get(i).cartCounterType.ordinal()) {
                case 1:
                    text = value > 0 ? String.valueOf(value) : "";
                    this.getNavigation().setNotification(text, i);
                    break;
                case 2:
                    this.getNavigation().setNotification(String.valueOf(value), i);
                default:
            }
        }
    }
    
    public final AHBottomNavigation getNavigation() {
        // The first call runs NavigationInit.invoke; later calls return the same view.
        return (AHBottomNavigation) this.navigationLazy.getValue();
    }
    
    public TabBarPresenter(AppCompatActivity context, CartRepository cartRepository) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(cartRepository, "cartRepository");
        this.context = context;
        this.cartRepository = cartRepository;
        // Deferred so construction does not need the view to exist yet.
        this.navigationLazy = LazyKt.lazy(this.new NavigationInit());
        this.items = new ArrayList<>();
    }
    
    /**
     * Lazy initializer whose invoke finds the bar by id and attaches a TabSelectedListener; that
     * listener reaches back to this presenter through getPresenter.
     */
    final class NavigationInit extends Lambda implements Function0 {
        NavigationInit() {
            super(0);
        }
        
        TabBarPresenter getPresenter() {
            return TabBarPresenter.this;
        }
        
        @Override
        public Object invoke() {
            // If the id is not in the activity's layout, findViewById gives null and the next line
            // throws NullPointerException.
            AHBottomNavigation navigation = (AHBottomNavigation) TabBarPresenter.this.context.findViewById(com.july.pacsun.R.id.tabBar);
            navigation.setOnTabSelectedListener(new TabSelectedListener(this));
            return navigation;
        }
    }
    
}
