/*
 * Shows a full-screen, background-less dialog fragment that displays an image loaded from a URL
 * and reports taps through three replaceable callbacks. createInstance stores the URL in the
 * arguments Bundle, and onViewCreated reads it back, loads it with Glide and wires the close
 * button and the root view. Each of those two taps runs its callback and then dismisses with state
 * loss allowed. Window size and immersive flags are set in onCreate, onCreateView and onStart, and
 * most other lifecycle overrides only log. show falls back to a state-loss-tolerant transaction
 * when the normal show throws.
 */
package component.yunkongdialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.zm.libSettings.R
import timber.log.Timber
import utils.RingUtils

/**
 * 功能描述: yunKong 弹窗
 */
class YunKongDialog : DialogFragment(), DialogInterface.OnShowListener {

    /**
     * Runs on a tap that reaches the root view, before the dialog dismisses itself; the empty
     * default means an unset callback does nothing.
     */
    var onClickRootView: () -> Unit = {}
    /**
     * Runs on a tap on the close button, before the dismiss.
     */
    var onClickClose: () -> Unit = {}
    /**
     * Forwarded from onShow, which fires only because onCreateDialog registers this fragment as
     * the dialog's show listener.
     */
    var onDialogShow: () -> Unit = {}
    private val TAG = "YunKongDialog"

    companion object {
        /**
         * Written by createInstance and read by onViewCreated, so both sides must use this same
         * key.
         */
        private var argumentKey = "url"

        /**
         * Passing the URL through arguments rather than a constructor lets it survive the fragment
         * being recreated by the framework.
         */
        fun createInstance(url: String): YunKongDialog {
            val yunKongDialog = YunKongDialog()
            val arguments = Bundle()
            arguments.putString(argumentKey, url)
            yunKongDialog.arguments = arguments
            return yunKongDialog
        }
    }

    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
    }

    override fun getTheme(): Int {
        return R.style.NoBackGroundDialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Timber.tag(TAG).d("onActivityCreated")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Timber.tag(TAG).d("onAttach")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag(TAG).d("onCreate")
        setStyle(STYLE_NORMAL, R.style.NoBackGroundDialog)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.decorView?.let {
            it.systemUiVisibility = (it.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val createDialog = super.onCreateDialog(savedInstanceState)
        // The listener must be set on the Dialog built here; without it onDialogShow would never
        // be called.
        createDialog.setOnShowListener(this)
        return createDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.tag(TAG).d("onCreateView")
        // The OR keeps any flags already set on the decor view and only adds the fullscreen,
        // hide-navigation, stable-layout and immersive bits.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.decorView?.let {
            it.systemUiVisibility = (it.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
        // attachToRoot is false because DialogFragment puts the returned view into the dialog
        // itself.
        return inflater.inflate(R.layout.dialog_yunkong, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.tag(TAG).d("onDestroy")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.tag(TAG).d("onDestroyView")
    }

    override fun onDetach() {
        super.onDetach()
        Timber.tag(TAG).d("onDetach")
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onPause() {
        super.onPause()
        Timber.tag(TAG).d("onPause")
    }

    override fun onResume() {
        super.onResume()
        Timber.tag(TAG).d("onResume")
    }

    override fun onShow(dialog: DialogInterface?) {
        onDialogShow.invoke()
    }

    override fun onStart() {
        super.onStart()
        Timber.tag(TAG).d("onStart")
        // Applied again after super.onStart, when the dialog is being shown, so the match-parent
        // size and immersive flags hold on screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.decorView?.let {
            it.systemUiVisibility = (it.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    override fun onStop() {
        super.onStop()
        Timber.tag(TAG).d("onStop")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.tag(TAG).d("onViewCreated")
        val operateClose = requireView().findViewById<ImageView>(R.id.operate_close)
        operateClose.setOnClickListener {
            onClickClose.invoke()
            dismissAllowingStateLoss()
        }
        // Null when the fragment was built without createInstance; then no image loads, but both
        // click handlers are still set. Glide.with(this) ties the request to this fragment's
        // lifecycle.
        val url = arguments?.get(argumentKey)
        if (url != null) {
            Glide.with(this)
                .load(url)
                .into(requireView().findViewById<ImageView>(R.id.operate_dialog_image))
        }
        // The close button has its own listener, so a tap on it runs onClickClose and does not
        // reach this handler.
        this.view?.setOnClickListener {
            onClickRootView.invoke()
            dismissAllowingStateLoss()
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // super.show commits a transaction, which throws IllegalStateException once the host has
        // saved its state; the catch then adds the fragment with commitAllowingStateLoss instead.
        try {
            super.show(manager, tag)
        }catch (e: IllegalStateException){
            Timber.tag(TAG).e(e)
            // show 失败时改用 commitAllowingStateLoss 添加
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
        }
        // Runs after either path, whether the normal show or the fallback add was used.
        RingUtils.startOperate()
        Timber.tag(TAG).d("show")
    }
}
