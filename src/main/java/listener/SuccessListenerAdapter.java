package listener;

import callback.UpdateCallback;

import com.google.android.gms.tasks.OnSuccessListener;

/** Hands a task's result on to the update callback */
public class SuccessListenerAdapter implements OnSuccessListener<Object> {
    private final UpdateCallback callback;
    private final int kind;

    public SuccessListenerAdapter(UpdateCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        // The result is handed on unchanged as an Object. Failures never reach a success listener.
        callback.onUpdateInfo(result);
    }
}
