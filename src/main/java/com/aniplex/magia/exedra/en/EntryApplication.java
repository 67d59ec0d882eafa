/*
 * Runs the no-op hook xinitx0_0_00 from the constructor, so an override runs before
 * Application.onCreate and before any subclass constructor body.
 */
package com.aniplex.magia.exedra.en;

import android.app.Application;

/**
 * The Application that BootstrapApplication extends. Creating it runs xinitx0_0_00, which a
 * subclass overrides to make its instance state.
 */
public class EntryApplication extends Application {
    public EntryApplication() {
        xinitx0_0_00();
    }

    public void xinitx0_0_00() {
    }
}
