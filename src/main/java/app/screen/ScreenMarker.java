package app.screen;

/**
 * An empty marker type that declares no members.
 */
public interface ScreenMarker {
}
