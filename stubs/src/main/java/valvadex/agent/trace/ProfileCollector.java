package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import valvadex.lang.step.Step;

/**
 * Stand-in of the agent's profile, not the agent's code: the steps of a transaction in the order
 * they began, each at the depth of the steps still open around it.
 */
public class ProfileCollector {
    public final List<Step> steps = new ArrayList<Step>();
    public final LinkedList<Step> open = new LinkedList<Step>();

    public synchronized void push(Step step) {
        add(step);
        open.push(step);
    }

    public synchronized void pop(Step step) {
        open.remove(step);
    }

    public synchronized void add(Step step) {
        step.depth = open.size();
        steps.add(step);
    }
}
