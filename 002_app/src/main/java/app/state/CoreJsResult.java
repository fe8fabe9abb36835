/*
 * Result of a core JS fetch. Success carries the new script text, and Failure requires a non-null
 * error message. Both subclasses reach the base through the marker constructor, passing null.
 */
package app.state;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class CoreJsResult {

    public static final class Failure extends CoreJsResult {
        public Failure(String error) {
            super(null);
            Intrinsics.checkParameterIsNotNull(error, "error");
        }
    }

    public CoreJsResult(DefaultConstructorMarker marker) {
    }

    public CoreJsResult() {
    }

    public static final class Success extends CoreJsResult {
        public final String newCoreJS;

        public Success(String newCoreJS) {
            super(null);
            Intrinsics.checkParameterIsNotNull(newCoreJS, "newCoreJS");
            this.newCoreJS = newCoreJS;
        }
    }
}
