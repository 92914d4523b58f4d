// Stand-in for the maker's shared library class of the same name (not served by any registry): an event type's name, equal by value.
package org.jalrenor.jfevent.event;

public record EventType(String name) {
}
