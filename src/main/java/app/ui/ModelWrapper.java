/*
 * Wraps a model so that reload asks the model's host to check Play services.
 */
package app.ui;

public final class ModelWrapper {
    public final Model<?> model;

    public ModelWrapper(Model<?> model) {
        this.model = model;
    }

    public final void reload() {
        model.host.checkPlayServices();
    }
}
