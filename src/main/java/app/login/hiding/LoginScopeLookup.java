package app.login.hiding;

/**
 * Zero-argument function passed to the InjectionStore lookup in MultiStepLoginController.
 */
public final class LoginScopeLookup extends i.r.c.i_2 implements i.r.b.a {
    public static final LoginScopeLookup INSTANCE = new LoginScopeLookup();

    public LoginScopeLookup() {
        super(0);
    }

    @Override // i.r.b.a
    public Object b() {
        return b.g.d.s.a.g_2.U(-1);
    }
}
