package app.tabbar;

import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import app.config.model.ButtonConfig;
import app.webview.state.CartListener;
import app.webview.state.CartRepository;

import c.a.a.l_2;
import c.a.i0;
import c.a.s;
import c.a.z;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import i.r.c.h_2;
import i.r.c.i_2;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation view is looked up lazily, so the activity's layout must contain R.id.tabBar by
 * the first call that touches it.
 */
public final class TabBarPresenter implements TabBarView {
    
    public final i.d_2 navigationLazy;
    
    public TabBarView.Listener listener;
    public final CartRepository cartRepository;
    
    public final List<TabBarItem> items;
    public final f.b.c.e_2 context;
    
    @Override
    public void applyStyle(ButtonConfig style) {
        h_2.e(style, "style");
        this.getNavigation().setTitleState(AHBottomNavigation.f_2.ALWAYS_SHOW);
        // Color.parseColor throws IllegalArgumentException for an unparseable string, which leaves
        // the styles set before it in place.
        this.getNavigation().setNotificationBackgroundColor(Color.parseColor(style.notificationBackgroundColor));
        this.getNavigation().setDefaultBackgroundColor(Color.parseColor(style.backgroundColor));
        this.getNavigation().setAccentColor(Color.parseColor(style.accentColor));
        this.getNavigation().setInactiveColor(Color.parseColor(style.inactiveColor));
        AHBottomNavigation navigation = this.getNavigation();
        float titleTextSize = style.titleTextSize;
        // Same size, in sp, for the active and the inactive title
        navigation.R = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, titleTextSize, navigation.q.getDisplayMetrics());
        navigation.S = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, titleTextSize, navigation.q.getDisplayMetrics());
        navigation.a();
        this.getNavigation().setTitleTypeface(f.i.d.b.f_2.a(this.context, com.july.pacsun.R.font.bottom_bar_title));
        // A translucent bar is drawn at half opacity. Otherwise it is fully opaque.
        this.getNavigation().setAlpha(style.isTranslucent ? 0.5F : 1.0F);
    }
    
    @Override
    public void setItems(List<TabBarItem> items) {
        h_2.e(items, "items");
        // The list is replaced, not merged, and the navigation tabs are cleared too. This keeps
        // both the same length, which updateCounters relies on when it indexes items by tab
        // position.
        this.items.clear();
        this.items.addAll(items);
        AHBottomNavigation navigation = this.getNavigation();
        navigation.r.clear();
        navigation.a();
        
        for (TabBarItem item : items) {
            b.c.a.d_2 navItem = new b.c.a.d_2(item.text, android.R.drawable.ic_lock_power_off);
            AHBottomNavigation itemNavigation = this.getNavigation();
            if (itemNavigation.r.size() > 5) {
                Log.w("AHBottomNavigation", "The items list should not have more than 5 items");
            }
            itemNavigation.r.add(navItem);
            itemNavigation.a();
            // indexOf uses value equality, so two equal items both get the position of the first
            // one.
            int index = items.indexOf(item);
            i0 scope = i0.m;
            s dispatcher = z.a;
            // Loads the tab icons asynchronously
            b.g.d.s.a.g_2.M(scope, l_2.b_4, 0, new TabIconCoroutine(this, item, index, null), 2, null);
        }
        
        // Shows the current count at once, then follows every later change.
        this.updateCounters(this.cartRepository.getCount());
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
        this.getNavigation().setVisibility(View.VISIBLE);
    }
    
    @Override
    public void hide() {
        // GONE also gives up the bar's layout space.
        this.getNavigation().setVisibility(View.GONE);
    }
    
    @Override
    public void setBadge(int position, boolean isVisible) {
        this.getNavigation().b(position, isVisible);
    }
    
    @Override
    public void setListener(TabBarView.Listener listener) {
        h_2.e(listener, "listener");
        this.listener = listener;
    }
    
    /**
     * NON_ZERO_ONLY blanks the badge for 0 or less, SHOW_ZERO always prints the number, and NO
     * leaves the tab alone. For example, with value 0 the badges read "" and "0", and with value 3
     * both read "3".
     */
    public final void updateCounters(int value) {
        int i = 0;
        for (int count = this.getNavigation().getItemsCount(); i < count; i++) {
            String text;
            // 1 is NON_ZERO_ONLY, 2 is SHOW_ZERO
            switch (this.items.get(i).cartCounterType.ordinal()) {
                case 1:
                    text = value > 0 ? String.valueOf(value) : "";
                    this.getNavigation().c(text, i);
                    break;
                case 2:
                    this.getNavigation().c(String.valueOf(value), i);
                default:
            }
        }
    }
    
    public final AHBottomNavigation getNavigation() {
        return (AHBottomNavigation) this.navigationLazy.getValue();
    }
    
    public TabBarPresenter(f.b.c.e_2 context, CartRepository cartRepository) {
        h_2.e(context, "context");
        h_2.e(cartRepository, "cartRepository");
        this.context = context;
        this.cartRepository = cartRepository;
        // Only wraps the lookup. findViewById runs on first getNavigation().
        this.navigationLazy = b.g.d.s.a.g_2.N(this.new NavigationInit());
        this.items = new ArrayList<>();
    }
    
    final class NavigationInit extends i_2 implements i.r.b.a {
        NavigationInit() {
            super(0);
        }
        
        TabBarPresenter getPresenter() {
            return TabBarPresenter.this;
        }
        
        @Override
        public Object b() {
            AHBottomNavigation navigation = (AHBottomNavigation) TabBarPresenter.this.context.findViewById(com.july.pacsun.R.id.tabBar);
            navigation.setOnTabSelectedListener(new TabSelectedListener(this));
            return navigation;
        }
    }
    
}
