package in.zenravio.helpers;

import org.json.JSONException;

/**
 * Default result hooks for API calls. Both do nothing; callers override the one they need and
 * call super first.
 */
public class TaskCallBack implements AsyncTaskCallback {
    @Override
    public void onSuccess(Object response) throws JSONException {
    }

    @Override
    public void onError(Object apiResponse) {
    }
}
