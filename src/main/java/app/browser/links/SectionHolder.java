package app.browser.links;

import app.screen.ScreenMarker;

/**
 * Only ties the owner to ScreenMarker; it has no behaviour.
 */
public final class SectionHolder implements ScreenMarker {
    public final ScreenOwner owner;

    public SectionHolder(ScreenOwner screenOwner) {
        this.owner = screenOwner;
    }
}
