package com.cisco.dkit;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with org.apache.http left to httpclient 4.5: android-all's legacy copies
 * of some of its classes break DefaultHttpClient. The start and every test run under it.
 */
public class DkitRunner extends RobolectricTestRunner {

	public DkitRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration so the other package rules stay; only
		// org.apache.http is then loaded from the plain classpath instead of Robolectric's
		// instrumenting loader.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
