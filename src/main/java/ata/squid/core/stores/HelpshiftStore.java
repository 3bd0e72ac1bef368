package ata.squid.core.stores;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Observable;

/**
 * Exposes the unread count both as LiveData and through Observable notifications.
 */
public class HelpshiftStore extends Observable {
    private MutableLiveData<Integer> unreadMessageCount;

    public HelpshiftStore() {
        unreadMessageCount = new MutableLiveData<>(0);
        // observeForever keeps this observer for the store's lifetime, so every value change also
        // notifies Observable listeners.
        unreadMessageCount.observeForever(new Observer<Integer>() {
            @Override
            public void onChanged(final Integer newValue) {
                setChanged();
                notifyObservers();
            }
        });
    }

    public int getUnreadMessageCount() {
        // The value starts at 0 and is only ever set from an int, so unboxing does not meet null.
        return unreadMessageCount.getValue();
    }

    public void observeUnreadMessageCount(LifecycleOwner lifecycleOwner, Observer<Integer> observer) {
        unreadMessageCount.observe(lifecycleOwner, observer);
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        // postValue is delivered later on the main thread, so an immediate getUnreadMessageCount
        // may still return the old count.
        this.unreadMessageCount.postValue(unreadMessageCount);
    }
}
