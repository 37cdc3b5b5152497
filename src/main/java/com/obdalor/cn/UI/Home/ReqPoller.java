/*
 * Process-wide singleton that repeatedly fetches the watch list: start posts a PollTask, each run
 * sends a LongTimeoutRequest through the watch manager model, and a finished request schedules the
 * next run 60 seconds later. A generation counter, bumped by stop and so by start, lets a
 * completing request tell whether it still belongs to the current polling session; stale
 * completions schedule nothing. A finished request with status 10002 ends the cycle and shows an
 * error dialog on the top activity if there is one.
 */
package com.obdalor.cn.UI.Home;

import android.os.Handler;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.ActivityStack;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

public class ReqPoller {
    private static ReqPoller instance = new ReqPoller();

    public static ReqPoller getInstance() {
        return instance;
    }

    /**
     * Created without a Looper argument, so it binds to the thread that first loads this class;
     * that thread must have a Looper or the constructor throws.
     */
    private Handler handler = new Handler();
    private PollTask pollTask = new PollTask();
    /**
     * Volatile so a completion callback reads the latest value written by stop.
     */
    private volatile int generation;

    public void start() {
        // Removing pending runs first keeps at most one queued poll. A request already in flight
        // is not cancelled, but its completion no longer queues another poll.
        stop();
        handler.post(pollTask);
    }

    public void stop() {
        // Invalidates the generation captured by any run whose request is still in flight.
        generation++;
        handler.removeCallbacks(pollTask);
    }

    private class PollTask implements Runnable {
        @Override
        public void run() {
            // Captured before sending, e.g. a run starts at generation 3, stop raises it to 4, and
            // the completion sees 3 != 4 and does not reschedule.
            final int runGeneration = generation;
            final LongTimeoutRequest request = new LongTimeoutRequest();
            request.listeners.add(new RequestCallback() {
                @Override
                public void onComplete() {
                    // Intermediate callbacks while the request is still in progress are ignored;
                    // only the final state decides.
                    if (request.state == OurRequest.ResRequestState.Getting) {
                        return;
                    }
                    if (request.isFinished()) {
                        // Status 10002 ends polling: no reschedule happens, whatever the
                        // generation.
                        if (request.statusCode == 10002) {
                            if (ActivityStack.top() != null) {
                                ErrorDialogs.showErrorCode(ActivityStack.top(), R.string.tips, request.statusCode);
                            }
                        } else if (runGeneration == generation) {
                            // 延迟60秒执行
                            handler.postDelayed(pollTask, 60*1000);
                        }
                    }
                }
            });
            AppManager.getInstance().getWatchManagerModel().fetchWatchList(request);
        }
    }
}
