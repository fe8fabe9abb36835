/*
 * States of a view: the Loading and Idle singletons, and Ready, which holds a non-null
 * ScriptEngineControls instance. Subclasses reach the base through the marker constructor, passing
 * null.
 */
package app.state;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ViewState {

    public static final class Loading extends ViewState {
        /**
         * Stateless, so the single INSTANCE is shared.
         */
        public static final Loading INSTANCE = new Loading();

        public Loading() {
            super(null);
        }
    }

    public ViewState(DefaultConstructorMarker marker) {
    }

    public ViewState() {
    }

    public static final class Idle extends ViewState {
        public static final Idle INSTANCE = new Idle();

        public Idle() {
            super(null);
        }
    }

    public static final class Ready extends ViewState {
        public final app.controller.ScriptEngineControls controller;

        /**
         * The controls are stored unchanged in the controller field.
         */
        public Ready(app.controller.ScriptEngineControls controls) {
            super(null);
            Intrinsics.checkParameterIsNotNull(controls, "draraTixController");
            this.controller = controls;
        }
    }
}
