/*
 * Keyed by resource name. Because it is a LinkedHashMap, putting an existing key replaces that
 * test but keeps its original place in the order.
 */
package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

/**
 * The performance tests of the configuration by resource name, in the order they are defined.
 */
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;
}
