/*
 * Hands out one injection store per section index, and drops them all.
 */
package app.login.injection;

/**
 * One InjectionStore per section index; -1 is the login section.
 */
public interface InjectionRegistry {
    InjectionStore getStore(int index);

    void clear();
}
