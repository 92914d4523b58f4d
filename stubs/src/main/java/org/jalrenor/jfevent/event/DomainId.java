// Stand-in for the maker's shared library class of the same name (not served by any registry): an event domain's id, equal by value.
package org.jalrenor.jfevent.event;

public record DomainId(String id) {
}
