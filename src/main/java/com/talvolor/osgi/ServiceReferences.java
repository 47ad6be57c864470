/*
 * Looks up services of one type that have getTags=true and returns the service objects in "order"
 * property order. A caller filter such as "(order=1)" is ANDed in as "(&(getTags=true)(order=1))".
 * The sort runs at once on a copy, but each service object is fetched only when the returned
 * iterable is walked.
 */
package com.talvolor.osgi;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class ServiceReferences {

    public static <T> Iterable<T> sorted(final BundleContext ctx,
            Class<T> clazz, final String properties) {

        try {
            // getTags=true services, narrowed by the properties filter if not null.
            Collection<ServiceReference<T>> serviceReferences =
                    ctx.getServiceReferences(clazz, properties == null ? "(getTags=true)"
                            : "(&(getTags=true)" + properties + ")");

            return Iterables.transform(
                    ServiceReferenceOrderings.REFS_BY_ORDER.sortedCopy(serviceReferences),
                    new Function<ServiceReference<T>, T>() {
                        public T apply(ServiceReference<T> input) {
                            // This runs on every walk of the result, so walking it twice calls
                            // getService twice for each reference.
                            return ctx.getService(input);
                        }
                    });

        } catch (InvalidSyntaxException e) {
            throw Throwables.propagate(e);
        }
    }

}
