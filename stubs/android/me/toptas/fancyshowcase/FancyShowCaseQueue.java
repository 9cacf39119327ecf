// Stand-in for FancyShowCaseView, me.toptas.fancyshowcase.FancyShowCaseQueue (no registry serves it).
package me.toptas.fancyshowcase;

import java.util.LinkedList;
import java.util.Queue;

import me.toptas.fancyshowcase.listener.OnCompleteListener;

/** Shows its views in turn, each after the previous one is dismissed. */
public class FancyShowCaseQueue {

    private final Queue<FancyShowCaseView> queue = new LinkedList<>();
    private OnCompleteListener completeListener;

    public FancyShowCaseQueue add(FancyShowCaseView showCaseView) {
        queue.add(showCaseView);
        return this;
    }

    public void setCompleteListener(OnCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void show() {
        FancyShowCaseView current = queue.poll();
        if (current == null) {
            if (completeListener != null) {
                completeListener.onComplete();
            }
            return;
        }
        current.setOnHiddenListener(this::show);
        current.show();
    }
}
