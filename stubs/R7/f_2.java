/*
 * Stand-in for the update service's remote calls (a store service, not rebuilt): with no service
 * each call fails its task.
 */
package R7;

import S7.q_2;

import com.google.android.gms.tasks.TaskCompletionSource;

import T7.a_2;

public class f_2 implements Runnable {

    private final TaskCompletionSource source;

    public f_2(j_2 service, TaskCompletionSource source, String packageName, TaskCompletionSource result) {
        this.source = result;
    }

    public f_2(q_2 connection, TaskCompletionSource source, TaskCompletionSource result, f_2 request, int kind) {
        this.source = result;
    }

    @Override
    public void run() {
        source.trySetException(new a_2(-9));
    }
}
