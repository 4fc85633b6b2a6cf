/*
 * Common base for screens, each of which has to be disposable.
 */
package app.screen;

public interface BaseScreen {
    void dispose();
}
