package com.cyrazo.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that loads org.apache.http.* from the test class path (httpclient 4.5.14)
 * instead of inside the sandbox: android-all 15 ships 13 classes of its own in org.apache.http,
 * which break httpclient 4.5 inside the sandbox. Every Robolectric test uses this runner, since
 * Robolectric reuses one sandbox per SDK. The replacement server (package stubserver) is loaded
 * outside the sandboxes too, so that all of them share the one server on the app's port.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // the replacement server: one per JVM, shared by every sandbox
                .doNotAcquirePackage("stubserver.")
                .build();
    }
}
