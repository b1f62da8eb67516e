package com.zaltero.sdk;

/**
 * The result of a document job: success, and the job's three values (the document and its error
 * codes for the document jobs).
 */
public interface ResultCallback<A, B, C> {
    void onResult(boolean success, A a, B b, C c);
}
