/*
 * Defines a Guava ordering of service references by an integer parsed from their "order" property,
 * with references whose value is missing or not numeric sorting after the numbered ones.
 */
package com.talvolor.osgi;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import org.osgi.framework.ServiceReference;

public class ServiceReferenceOrderings {

    // Orders by the numeric "order" service property; references without one sort last.
    public static Ordering<ServiceReference<?>> REFS_BY_ORDER = Ordering
            .natural().onResultOf(
                    new Function<ServiceReference<?>, Integer>() {
                        public Integer apply(ServiceReference<?> input) {

                            Object orderProperty = input.getProperty("order");

                            // Only a non-empty String made wholly of digits is parsed, so an
                            // Integer-typed value or a signed one such as "-1" gets MAX_VALUE.
                            if (orderProperty == null
                                    || !(orderProperty instanceof String)
                                    || ((String) orderProperty).isEmpty()
                                    || !CharMatcher.DIGIT
                                            .matchesAllOf((String) orderProperty)) {
                                // For example, values "12", "5" and a missing one sort as 5, 12,
                                // then the missing one.
                                return Integer.MAX_VALUE;
                            }

                            return Integer.parseInt((String) orderProperty);
                        }
                    });

}
