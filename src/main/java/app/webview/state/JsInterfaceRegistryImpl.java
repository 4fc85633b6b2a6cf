/*
 * Backed by one ArrayList, so entries stay in insertion order and duplicates are kept.
 */
package app.webview.state;

import androidx.annotation.NonNull;

import app.login.js.provider.StringSupplier;

import java.util.ArrayList;
import java.util.List;

public final class JsInterfaceRegistryImpl implements JsInterfaceRegistry {

    public final List<StringSupplier> jsInterfaces = new ArrayList<>();

    @Override
    public void addAll(List<? extends StringSupplier> jsInterfaces) {
        // Copies the references in, so later changes to the argument list do not affect the
        // registry.
        this.jsInterfaces.addAll(jsInterfaces);
    }

    @NonNull
    @Override
    public List<StringSupplier> getJsInterfaces() {
        // The live list is returned, so callers see later additions, and clear() empties the list
        // they hold.
        return jsInterfaces;
    }

    @Override
    public void clear() {
        this.jsInterfaces.clear();
    }

    @Override
    public void add(@NonNull StringSupplier jsInterface) {
        this.jsInterfaces.add(jsInterface);
    }

}
