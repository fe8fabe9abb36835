/*
 * Contract for loading placements. Both methods take a Kotlin Continuation and return Object,
 * which is the compiled form of suspending functions that yield a PlacementState.
 */
package app.state;

import com.draratix.android.sdk.model.ParameterCollectorIf;

import kotlin.coroutines.Continuation;

public interface PlacementLoader {
    Object fetchPlacement(String str, Continuation<? super PlacementState> continuation);

    Object initialize(InitializationDelegator initializationDelegator, ParameterCollectorIf parameterCollectorIf, Continuation<? super PlacementState> continuation);
}
