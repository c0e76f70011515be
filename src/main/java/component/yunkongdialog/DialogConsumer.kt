package component.yunkongdialog

import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** The host the dialogs show on: its fragment and its view. */
class DialogConsumer<F : Fragment, V : ViewGroup>(val consumer: F, val container: V)
