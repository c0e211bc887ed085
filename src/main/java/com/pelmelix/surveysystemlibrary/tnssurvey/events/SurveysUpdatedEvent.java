package com.pelmelix.surveysystemlibrary.tnssurvey.events;

/**
 * Posted on EventBus when the controller's survey list changes.
 */
public class SurveysUpdatedEvent {
}
