package app.di.modules;

import app.tabbar.TabBarPresenter;
import app.webview.state.CartRepository;

public final class CartModuleFactory extends i.r.c.i_2 implements i.r.b.p {
    public static final CartModuleFactory INSTANCE = new CartModuleFactory();

    public CartModuleFactory() {
        super(2);
    }

    /**
     * Builds a TabBarPresenter, not a cart object, and a new one on each call. Its arguments are
     * looked up by class through the receiver.
     */
    @Override
    public Object h(Object obj, Object obj2) {
        n.a.b.p.a aVar = (n.a.b.p.a) obj;
        n.a.b.m.a aVar2 = (n.a.b.m.a) obj2;
        i.r.c.h_2.e(aVar, "$receiver");
        i.r.c.h_2.e(aVar2, "it");
        return new TabBarPresenter((f.b.c.e_2) aVar.a(i.r.c.p.a(f.b.c.e_2.class), null, null), (CartRepository) aVar.a(i.r.c.p.a(CartRepository.class), null, null));
    }
}
