/*
 * Builds fixed one-element iterators for two coroutine extension points. loadExceptionHandlers
 * yields a new AndroidExceptionPreHandler typed as CoroutineExceptionHandler.
 * loadDispatcherFactories yields a new AndroidDispatcherFactory typed as MainDispatcherFactory.
 * Each call constructs a fresh instance and a fresh list.
 */
import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.AndroidExceptionPreHandler;
import kotlinx.coroutines.internal.MainDispatcherFactory;

public final class ServiceLoaders {
    public static Iterator loadExceptionHandlers() {
        try {
            return Arrays.asList(new CoroutineExceptionHandler[]{new AndroidExceptionPreHandler()}).iterator();
        } catch (Throwable e) {
            // Any Throwable raised while constructing the instance comes back as
            // ServiceConfigurationError, keeping the original message and cause; that is the error
            // type ServiceLoader raises for a provider that cannot be created.
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

    public static Iterator loadDispatcherFactories() {
        try {
            return Arrays.asList(new MainDispatcherFactory[]{new AndroidDispatcherFactory()}).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
    }

}
