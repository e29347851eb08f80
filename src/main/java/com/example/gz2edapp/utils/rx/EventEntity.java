package com.example.gz2edapp.utils.rx;

/**
 * An event on the RxBus: type 7 is the device connection (msg 1 connecting, 2 connected,
 * 4 disconnected, 6 received data), type 8 a command from the page (msg 0).
 */
public class EventEntity {
    private final int type;
    private final int msg;
    private final Object object;

    public EventEntity(int type, int msg, Object object) {
        this.type = type;
        this.msg = msg;
        this.object = object;
    }

    public int getType() {
        return type;
    }

    public int getMsg() {
        return msg;
    }

    public Object getObject() {
        return object;
    }
}
