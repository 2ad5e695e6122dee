/*
 * Runs tests under Robolectric after calling StandIn.start in the constructor, which JUnit calls
 * per test class; a failure there becomes an InitializationError, so the class fails before any
 * test runs. Leaving the standin. package out of Robolectric's instrumentation loads those classes
 * outside the sandbox, where tests and StandIn share them.
 */
package net.dratevik.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandIn;

/** Robolectric with the backend's stand-in started once, outside the sandbox, so every test shares it. */
public class StandInRunner extends RobolectricTestRunner {
    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StandIn.start();
        } catch (Exception error) {
            throw new InitializationError(error);
        }
    }

    @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("standin.").build();
    }
}
