/*
 * Tests ServiceReferences, ServiceReferenceOrderings and the bundle predicates against a fresh
 * framework for each test. @Before starts Felix through Example.startFelix and @After stops it, so
 * registrations and installed bundles do not carry over between tests. Services are plain Strings
 * registered under the system bundle's context, and bundles are built in memory from manifest text
 * alone.
 */
package com.talvolor.osgi;

import static com.talvolor.osgi.Predicates.BundlePredicates.IS_FRAGMENT;
import static com.talvolor.osgi.Predicates.BundlePredicates.IS_SYSTEM_BUNDLE;
import static com.talvolor.osgi.Predicates.BundlePredicates.isBundle;
import static com.talvolor.osgi.Example.register;
import static org.junit.Assert.*;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class OsgiHelpersTest {

    private Felix felix;
    private BundleContext ctx;

    @Before
    public void start() throws Exception {
        felix = Example.startFelix();
        ctx = felix.getBundleContext();
    }

    @After
    public void stop() throws Exception {
        felix.stop();
        // Blocking here matters because the next test starts a new framework on the same storage
        // directory.
        felix.waitForStop(10000);
    }

    @Test
    public void sortedReturnsTaggedServicesInOrder() {
        register(ctx, "two", "true", "2");
        register(ctx, "hidden", "false", "0");
        register(ctx, "one", "true", "1");
        // The service whose getTags is "false" is expected to be left out, and "one" precedes
        // "two" by order; the second call narrows the result with an LDAP filter.
        assertEquals(ImmutableList.of("one", "two"),
                ImmutableList.copyOf(ServiceReferences.sorted(ctx, String.class, null)));
        assertEquals(ImmutableList.of("two"),
                ImmutableList.copyOf(ServiceReferences.sorted(ctx, String.class, "(order=2)")));
    }

    @Test
    public void refsWithoutNumericOrderSortLast() {
        ServiceReference<?> ten = register(ctx, "ten", "true", "10");
        ServiceReference<?> none = register(ctx, "none", "true", null);
        ServiceReference<?> integer = register(ctx, "integer", "true", 1);
        ServiceReference<?> letters = register(ctx, "letters", "true", "x");
        ServiceReference<?> empty = register(ctx, "empty", "true", "");
        ServiceReference<?> two = register(ctx, "two", "true", "2");
        // The expected result shows that order strings compare as numbers, because "2" comes
        // before "10" where a text sort would reverse them. A missing order, an Integer order, "x"
        // and "" are all expected after these in no fixed order, which is why that tail is
        // compared as a set.
        List<ServiceReference<?>> sorted = ServiceReferenceOrderings.REFS_BY_ORDER
                .sortedCopy(ImmutableList.of(ten, none, integer, letters, empty, two));
        assertEquals(ImmutableList.of(two, ten), sorted.subList(0, 2));
        assertEquals(ImmutableSet.of(none, integer, letters, empty), ImmutableSet.copyOf(sorted.subList(2, 6)));
    }

    private Bundle install(String name, String headers) throws Exception {
        // Each manifest line must end in a newline, so any headers passed in carry their own
        // trailing "\n".
        Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n"
                + "Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + name + "\n" + headers).getBytes()));
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // Closing at once yields a jar that holds only the manifest; the bundle is only installed
        // and never started, so it needs no classes.
        new JarOutputStream(jar, manifest).close();
        return ctx.installBundle(name, new ByteArrayInputStream(jar.toByteArray()));
    }

    @Test
    public void bundlePredicates() throws Exception {
        Bundle plain = install("plain", "");
        Bundle fragment = install("fragment", "Fragment-Host: system.bundle\n");
        assertTrue(IS_SYSTEM_BUNDLE.apply(felix));
        assertFalse(IS_SYSTEM_BUNDLE.apply(plain));
        assertTrue(IS_FRAGMENT.apply(fragment));
        assertFalse(IS_FRAGMENT.apply(plain));
        // isBundle(ctx) is expected to match the bundle that owns ctx, here the system bundle,
        // while isBundle(long) matches by bundle id.
        assertTrue(isBundle(ctx).apply(felix));
        assertFalse(isBundle(ctx).apply(plain));
        assertTrue(isBundle(plain.getBundleId()).apply(plain));
    }
}
