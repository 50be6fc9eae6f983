/*
 * Generic outcome callback: onComplete carries the value, onError carries nothing.
 */
package no.priteria.routeplanner.common.task;

/**
 * Result of a background task, delivered on the UI thread.
 */
public interface SimpleTaskCallback<T> {

    void onComplete(T result);

    void onError();
}
