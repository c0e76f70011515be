package event

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/** Sign-in events: true when a user has signed in. */
object LoginEvent : MutableLiveData<Boolean>() {
    fun subscribe(owner: LifecycleOwner, observer: Observer<Boolean>) = observe(owner, observer)
}
