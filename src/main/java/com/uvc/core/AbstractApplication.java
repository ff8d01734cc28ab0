package com.uvc.core;

import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.UserPreferenceDataInterface;

/**
 * The part of the application shell that the modules hold on to.
 */
public abstract class AbstractApplication {

	public abstract GlobalPoolInterface getGlobalPool();

	public abstract ThreadPool getThreadPool();

	public abstract UserPreferenceDataInterface getUserPreferenceData();
}
