/*
 * Mutable per-request delivery settings passed with outgoing messages: priority, scheduled delay,
 * validity period, and string-valued service options. The time setters turn negative values into
 * 0, the same value the clear methods set. Reads of a missing service option give "" or 0.
 */
package com.zalmerix.galritix.api;

import java.util.HashMap;
import java.util.Set;

public class GalritixTransportOptions {
    private HashMap serviceOptions = new HashMap();
    private int priority = 0 ; // 1 => high, 0 => normal, -1 => low
    private int scheduledDelay = 0;
    private int validityPeriod = 0;
    
    public GalritixTransportOptions() {
    }
    
    public int _getPriority() {
    	return priority;
    }
    
    public int _getScheduledDelay() {
    	return scheduledDelay;
    }
    
    public int _getValidityPeriod() {
    	return validityPeriod;
    }
    
    public void clearScheduledDelivery() {
    	scheduledDelay = 0;
    }
    
    public void clearValidityPeriod() {
    	validityPeriod = 0;
    }
    
    public String getServiceOption(String key) {
    	// A missing key gives "" rather than null.
    	return serviceOptions.containsKey(key)? (String)serviceOptions.get(key) : "";
    }
    
    public int getServiceOptionAsInt(String key) {
    	int result = 0;
    	if (serviceOptions.containsKey(key)) {
    		String value = (String)serviceOptions.get(key);
    		try {
    			// A missing or non-numeric value leaves 0, so 0 cannot be told apart from an
    			// absent option.
    			result = Integer.valueOf(value);
    		} catch (NumberFormatException e) {
    			// just swallow, result stays 0
    		}
    	}
    	return result;
    }
    
    public Set getServiceOptionKeySet() {
    	// HashMap.keySet is a live view, so removing a key through it also removes the option.
    	return serviceOptions.keySet();
    }
    
    public void setHighPriority() {
    	priority = 1;
    }

    public void setLowPriority() {
    	priority = -1;
    }
    
    public void setNormalPriority() {
    	priority = 0;
    }

    public void setScheduledDelay(int delaySeconds) {
    	// A negative delay such as -5 becomes 0, the same as clearScheduledDelivery.
    	if (delaySeconds>=0) {
    		scheduledDelay = delaySeconds;
    	} else {
    		scheduledDelay = 0;
    	}
    }

    public void setServiceOption(String key, String value) {
    	if (serviceOptions.containsKey(key)) {
    		serviceOptions.remove(key);
    	}
    	serviceOptions.put(key,value);
    }
    
    public void setValidityPeriod(int deadlineSeconds) {
    	if (deadlineSeconds>=0) {
    		validityPeriod = deadlineSeconds;
    	} else {
    		validityPeriod = 0;
    	}
    }
}
