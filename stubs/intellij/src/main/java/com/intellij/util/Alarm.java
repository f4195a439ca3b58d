// Stand-in for IntelliJ's Alarm: runs requests on the EDT after a delay until cancelled or disposed.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import standin.Ide;

import java.util.ArrayList;
import java.util.List;

public class Alarm implements Disposable {
    public enum ThreadToUse { SWING_THREAD }

    private final List<Runnable> cancels = new ArrayList<>();
    private boolean disposed;

    public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
        Disposer.register(parentDisposable, this);
    }

    public synchronized void addRequest(Runnable request, long delayMillis) {
        if (disposed) return;
        Runnable[] cancel = new Runnable[1];
        cancel[0] = Ide.schedule(delayMillis, true, () -> {
            synchronized (this) {
                if (!cancels.remove(cancel[0])) return;
            }
            request.run();
        });
        cancels.add(cancel[0]);
    }

    public synchronized void cancelAllRequests() {
        cancels.forEach(Runnable::run);
        cancels.clear();
    }

    @Override
    public synchronized void dispose() {
        disposed = true;
        cancelAllRequests();
    }
}
