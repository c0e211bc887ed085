package com.pelmelix.whatsnewfeedlibrary.events;

/**
 * Posted when a feed check has ended, whatever its outcome.
 */
public class CheckWhatsNewCompleteEvent {
}
