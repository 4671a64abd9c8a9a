/*
 * Debug helpers that take an OSGi BundleContext and write details of each bundle it knows to
 * standard output, one line per item.
 */
package gsi.fesa.plugin.utils;

import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class EclipseHelper {
	/**
	 * Prints the bundle ID, then every manifest header of that bundle as a "key: value" line, in
	 * the order the header dictionary enumerates its keys.
	 */
	public static void printBundleInformation(BundleContext context) {
		System.out.println("Print classpath");
		for (Bundle b : context.getBundles()) {
	        System.out.println("Bundle ID: " + b.getBundleId());
	        Dictionary<String, String> headers = b.getHeaders();
	        Enumeration<String> e = headers.keys();
	        while (e.hasMoreElements()) {
	        	String k = e.nextElement();
	        	System.out.println(k + ": " + headers.get(k));
	        }	        
	    }
	}
	
	public static void printBundleClassPath(BundleContext context, String bundleName) {
		System.out.println("Print classpath");
		// Writes one line per bundle with its ID and symbolic name; a bundle without a symbolic
		// name prints null.
		for (Bundle b : context.getBundles()) {
			String name = b.getSymbolicName();

	        System.out.println("Bundle ID: " + b.getBundleId() + ", bundle name: " + name);
	        Dictionary<String, String> headers = b.getHeaders();
	        Enumeration<String> e = headers.keys();
	        while (e.hasMoreElements()) {
	        	e.nextElement();
	        }	        
	    }
	}
}
