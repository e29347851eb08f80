package com.example.gz2edapp.utils;

/**
 * Progress of a transfer read by FileResolve.
 */
public interface ReceiveFileListener {
    /** @param pro percent received, as text such as "42.50" */
    void receive(String file, String pro);

    void ziping();

    void over();

    void erro();
}
