/*
 * Holds StringSupplier objects, with single add, bulk add, listing and clearing.
 */
package app.webview.state;

import androidx.annotation.NonNull;

import app.login.js.provider.StringSupplier;

import java.util.List;

public interface JsInterfaceRegistry {
    void addAll(List<? extends StringSupplier> jsInterfaces);

    @NonNull
    List<StringSupplier> getJsInterfaces();

    void clear();

    void add(@NonNull StringSupplier jsInterface);

}
