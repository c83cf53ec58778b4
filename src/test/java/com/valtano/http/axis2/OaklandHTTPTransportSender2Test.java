/*
 * Loads the axis2.xml shipped next to the sender class and builds an Axis2 configuration context
 * from it. The test expects the build to fail with an ExceptionInInitializerError raised while
 * AxisConfigBuilder sets up transport senders. It checks that the cause is an
 * IllegalStateException from the sender's static initialiser.
 */
package com.valtano.http.axis2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Arrays;

import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.deployment.AxisConfigBuilder;
import org.junit.jupiter.api.Test;

class OaklandHTTPTransportSender2Test {

    // Axis2 builds the http transport out named in the shipped axis2.xml; the sender's
    // static initialiser stops there, because the class names it looks up are hidden (blank)
    @Test
    void axis2BuildsTheSenderFromTheShippedAxis2Xml() {
        URL axis2Xml = OaklandHTTPTransportSender2.class.getResource("axis2.xml");

        ExceptionInInitializerError error = assertThrows(ExceptionInInitializerError.class,
                () -> ConfigurationContextFactory.createConfigurationContextFromURIs(axis2Xml, null));

        // The error must pass through processTransportSenders, which shows it arose while Axis2
        // was loading the sender class.
        assertTrue(Arrays.stream(error.getStackTrace()).anyMatch(frame ->
                frame.getClassName().equals(AxisConfigBuilder.class.getName())
                        && frame.getMethodName().equals("processTransportSenders")));
        assertInstanceOf(IllegalStateException.class, error.getCause());
        // Frame 0 is where the exception was created, so frame 1 is taken as its caller, which
        // must be the static initialiser.
        StackTraceElement thrower = error.getCause().getStackTrace()[1];
        assertEquals(OaklandHTTPTransportSender2.class.getName(), thrower.getClassName());
        assertEquals("<clinit>", thrower.getMethodName());
    }
}
