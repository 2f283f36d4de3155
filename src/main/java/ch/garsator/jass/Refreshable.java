/*
 * Interface declaring one no-argument refresh method for implementers to supply.
 */
package ch.garsator.jass;

public interface Refreshable {
	public abstract void refresh();
}
