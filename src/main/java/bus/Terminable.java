/*
 * Contract for an object able to end its own process.
 */
package bus;

/** Something that can end its own process. */
public interface Terminable {
    void terminate();
}
