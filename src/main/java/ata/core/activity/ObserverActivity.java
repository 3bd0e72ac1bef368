/*
 * Lets an activity attach callbacks to java.util.Observable objects and routes each notification
 * to them, sending RemoteClient.Failure payloads to onFailure and everything else to onUpdate.
 * observe records callbacks per observable in currentlyObserving and registers the activity as
 * observer. update looks the observable up there and dispatches. onPause drops every subscription,
 * so callers must observe again after each resume.
 */
package ata.core.activity;

import ata.core.clients.RemoteClient;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ObserverActivity extends Injector.InjectorActivity implements Observer {
    private static final String TAG = ObserverActivity.class.getCanonicalName();

    /**
     * An observer which can specify an observable. If the update delivers a
     * RemoteClient.Failure then onFailure is called instead of onUpdate.
     * 
     * @param <T>
     *            The Observable type to observe.
     */
    public abstract class Observes<T extends Observable> {
        public abstract void onUpdate(T observable, Object data);

        public void onUpdate(T observable) {
            onUpdate(observable, null);
        }

        public abstract void onFailure(RemoteClient.Failure reason);
    }

    /**
     * Keyed by identity, so two distinct observables that are equal still get separate entries.
     * Guarded by its own lock, because notifications arrive on whatever thread calls
     * notifyObservers.
     */
    private final IdentityHashMap<Observable, Set<Observes<? extends Observable>>> currentlyObserving = new IdentityHashMap<Observable, Set<Observes<? extends Observable>>>();

    /**
     * Observes a specific request / observable. When the request is fulfilled,
     * the execute callback is executed. Ignored while paused.
     */
    @SuppressWarnings("unchecked")
    protected void observe(final Observable request, Observes<? extends Observable> execute) {
        // Paused also covers the time before the first onResume.
        if (isPaused()) {
            return;
        }
        synchronized (currentlyObserving) {
            Set<Observes<? extends Observable>> actions = currentlyObserving.get(request);
            if (actions == null) {
                actions = new HashSet<Observes<? extends Observable>>();
            }
            // A callback already in the set is not added twice, and Observable.addObserver itself
            // ignores a repeated observer.
            if (!actions.contains(execute)) {
                currentlyObserving.put(request, actions);
                actions.add(execute);
                request.addObserver(this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPause() {
        synchronized (currentlyObserving) {
            for (final Map.Entry<Observable, Set<Observes<? extends Observable>>> observe : currentlyObserving
                    .entrySet()) {
                // Unregisters from every observable, so no updates arrive while paused.
                observe.getKey().deleteObserver(this);
            }
            currentlyObserving.clear();
        }
        super.onPause();
    }

    /**
     * Stop observing a particular observable.
     */
    protected void stopObserving(Observable observable) {
        synchronized (currentlyObserving) {
            observable.deleteObserver(this);
            currentlyObserving.remove(observable);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        synchronized (currentlyObserving) {
            Set<Observes<? extends Observable>> set = currentlyObserving.get(observable);
            if (set != null) {
                // Callbacks run on the notifying thread while the lock is held.
                for (Observes<? extends Observable> observes : set) {
                    if (data != null && data instanceof RemoteClient.Failure) {
                        // Failure
                        ((Observes) observes).onFailure((RemoteClient.Failure) data);
                    } else {
                        // Any non failure.
                        ((Observes) observes).onUpdate(observable, data);
                    }
                }
            }
        }
    }
}
