package events;

import app.events.BaseEvent;

/** 
 * Base class of API events.
 */
public class ApiEvent extends BaseEvent
{
}
