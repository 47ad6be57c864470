/*
 * Runs an embedded Felix framework and works only through the system bundle's context, so it
 * registers and queries services without installing any bundles. Storage lives in
 * target/felix-cache and is cleaned on first init, so each start begins empty. The tests reuse
 * startFelix and register.
 */
package com.talvolor.osgi;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.Hashtable;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

// Embeds Felix, registers each name=order argument as a String service and prints them sorted.
public class Example {

    static Felix startFelix() throws Exception {
        Felix felix = new Felix(ImmutableMap.of("org.osgi.framework.storage", "target/felix-cache",
                "org.osgi.framework.storage.clean", "onFirstInit"));
        felix.start();
        return felix;
    }

    /**
     * Returns the reference rather than the registration, so callers can sort references directly.
     */
    static ServiceReference<?> register(BundleContext ctx, String name, String getTags, Object order) {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("getTags", getTags);
        if (order != null) {
            properties.put("order", order);
        }
        return ctx.registerService(String.class, name, properties).getReference();
    }

    public static void main(String[] args) throws Exception {
        Felix felix = startFelix();
        BundleContext ctx = felix.getBundleContext();
        for (String arg : args) {
            // The limit of 2 splits only at the first '=', so "a=b=c" gives name "a" and order
            // "b=c", while "a" alone gives one element and a null order.
            String[] nameAndOrder = arg.split("=", 2);
            register(ctx, nameAndOrder[0], "true", nameAndOrder.length > 1 ? nameAndOrder[1] : null);
        }
        System.out.println(Iterables.toString(ServiceReferences.sorted(ctx, String.class, null)));
        felix.stop();
        felix.waitForStop(10000);
    }
}
