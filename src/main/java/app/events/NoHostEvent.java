package app.events;

import text.LogFormat;

public final class NoHostEvent extends BaseEvent {

    public boolean alert ;

    /**
     * Carries no connection; the alert flag appears only in describe().
     */
    public NoHostEvent(boolean alert) {
        this.alert = alert;
    }

    @Override
    public String describe() {
        return LogFormat.builder("NO VPN HOST AVL, alert=").append(alert).toString();
    }
}
