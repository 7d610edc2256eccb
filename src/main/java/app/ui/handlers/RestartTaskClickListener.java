/*
 * Dialog button listener that replaces the activity's denoise task with a new one and starts it on
 * the thread pool. It then hides the system UI.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.os.AsyncTask;

import raltara.denoiseit.FullscreenActivity;

public final class RestartTaskClickListener implements DialogInterface.OnClickListener {
    public final FullscreenActivity.DenoiseTask task;

    public RestartTaskClickListener(FullscreenActivity.DenoiseTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Restart the task
        task.activity.denoiseTask = task.activity.new DenoiseTask(task.first);
        task.activity.denoiseTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
        );
        task.activity.hideSystemUi();
    }
}
