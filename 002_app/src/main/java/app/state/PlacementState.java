/*
 * Outcomes of loading a placement: Success with the placement JSON text, Failure with a required
 * error message, the shared Empty singleton, and CoreJsUpdate with a script URL and a version.
 * Each subclass calls the marker constructor with null.
 */
package app.state;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class PlacementState {

    public static final class Success extends PlacementState {
        public final String placementJSON;

        public Success(String placementJSON) {
            super(null);
            Intrinsics.checkParameterIsNotNull(placementJSON, "placementJSON");
            this.placementJSON = placementJSON;
        }
    }

    public static final class Failure extends PlacementState {
        public Failure(String error) {
            super(null);
            Intrinsics.checkParameterIsNotNull(error, "error");
        }
    }

    public static final class Empty extends PlacementState {
        /**
         * Stateless, so the single INSTANCE is shared.
         */
        public static final Empty INSTANCE = new Empty();

        public Empty() {
            super(null);
        }
    }

    public static final class CoreJsUpdate extends PlacementState {
        public final String coreJSURL;
        public final int version;

        /**
         * Stores the URL and the last argument as version; coreJSURL must be non-null.
         */
        public CoreJsUpdate(String coreJSURL, int currentVersion, int version) {
            super(null);
            Intrinsics.checkParameterIsNotNull(coreJSURL, "coreJSURL");
            this.coreJSURL = coreJSURL;
            this.version = version;
        }
    }

    public PlacementState(DefaultConstructorMarker marker) {
    }

    public PlacementState() {
    }
}
