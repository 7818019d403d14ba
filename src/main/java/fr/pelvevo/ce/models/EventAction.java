package fr.pelvevo.ce.models;

/**
 * What the event's button does, from the server's action_id: 1 scan a voucher, 2 enter a draw,
 * 3 book, 4 pay. 0 and unknown ids mean no action.
 */
public enum EventAction {
    NONE, SCAN, DRAW, BOOK, PAY;

    public static EventAction parse(int action_id) {
        switch (action_id) {
            case 1: return SCAN;
            case 2: return DRAW;
            case 3: return BOOK;
            case 4: return PAY;
            default: return NONE;
        }
    }
}
