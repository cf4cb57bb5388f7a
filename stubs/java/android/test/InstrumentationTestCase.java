package android.test;

import junit.framework.TestCase;

/**
 * Stands in for the platform's android.test.InstrumentationTestCase, which this host lacks:
 * CameraDatabase extends it and calls none of its members.
 */
public class InstrumentationTestCase extends TestCase {
}
