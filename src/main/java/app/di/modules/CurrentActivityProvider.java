package app.di.modules;

public final class CurrentActivityProvider extends i.r.c.i_2 implements i.r.b.p {
    public static final CurrentActivityProvider INSTANCE = new CurrentActivityProvider();

    public CurrentActivityProvider() {
        super(2);
    }

    /**
     * Returns the activity stored in DiHolder, not a new one. It throws if diCurrentActivity is
     * unset, so it must be assigned before resolution.
     */
    @Override
    public Object h(Object obj, Object obj2) {
        n.a.b.p.a aVar = (n.a.b.p.a) obj;
        n.a.b.m.a aVar2 = (n.a.b.m.a) obj2;
        i.r.c.h_2.e(aVar, "$receiver");
        i.r.c.h_2.e(aVar2, "it");
        f.b.c.e_2 currentActivity = DiHolder.diCurrentActivity;
        if (currentActivity != null) {
            return currentActivity;
        }
        i.r.c.h_2.j("diCurrentActivity");
        throw null;
    }
}
