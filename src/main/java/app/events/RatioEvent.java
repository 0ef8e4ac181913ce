/*
 * Event carrying an integer ratio, created without a connection, so no braces print.
 */
package app.events;

public final class RatioEvent extends BaseEvent {

    public int ratio;

    public RatioEvent(int ratio) {
        super(null);
        this.ratio = ratio;
    }

    @Override
    public String toString() {
        return super.toString() + " RATIO: " + this.ratio;
    }
}
