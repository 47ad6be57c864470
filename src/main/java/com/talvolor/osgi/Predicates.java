/*
 * Supplies Guava predicates for filtering OSGi bundles: one matches the framework's system bundle,
 * one matches fragment bundles, and two match a bundle by id.
 */
package com.talvolor.osgi;

import com.google.common.base.Predicate;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.wiring.BundleRevision;

public class Predicates {

    public static class BundlePredicates {

        public static Predicate<Bundle> IS_SYSTEM_BUNDLE = new Predicate<Bundle>() {
            public boolean apply(Bundle input) {
                return input.getBundleId() == Constants.SYSTEM_BUNDLE_ID;
            }
        };

        public static Predicate<? super Bundle> IS_FRAGMENT = new Predicate<Bundle>() {

            public boolean apply(Bundle input) {
                BundleRevision bundleRevision = input.adapt(BundleRevision.class);
                // getTypes returns a bit mask, so the fragment flag is tested with AND, and any
                // other bits set do not affect the result.
                return (bundleRevision.getTypes() & BundleRevision.TYPE_FRAGMENT) != 0;
            }
        };

        public static Predicate<? super Bundle> isBundle(BundleContext context) {
            // Reads the owning bundle's id once, at call time, and matches that id.
            return isBundle(context.getBundle().getBundleId());
        }

        public static Predicate<? super Bundle> isBundle(final long bundleId) {
            return new Predicate<Bundle>() {
                public boolean apply(Bundle b) {
                    return b.getBundleId() == bundleId;
                }
            };
        }
    }

}
