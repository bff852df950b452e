/*
 * Shows a list of recorders and cloud companies, taken from `DbHelper` through an
 * `NvrListAdapter`, and lets the user open, edit, delete or connect to them. Tapping a company
 * pushes a new instance of this fragment, scoped to that company, onto the back stack. Tapping a
 * recorder starts its connection behind a progress dialog; status callbacks update or close that
 * dialog, and a matching success goes to the host's `NvrConnectionCompleteListener`. The fragment
 * also observes `DbHelper`, reloading the list on changes and popping itself when its company is
 * deleted.
 */
package net.rendadex.mobile.ui.nvrlist

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.AdapterView
import android.widget.TextView

import com.applidium.headerlistview.HeaderListView

import java.util.Observable
import java.util.Observer

import net.rendadex.mobile.R
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.model.CloudCompanyInfo
import net.rendadex.mobile.model.LocalNvrInfo
import net.rendadex.mobile.model.NamedItem
import net.rendadex.mobile.model.NvrConnectionStatusListener
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.net.ConnectionStatus
import net.rendadex.mobile.net.RequestCancellation
import net.rendadex.mobile.ui.about.AboutActivity
import net.rendadex.mobile.ui.cloud.CloudSettingsActivity
import net.rendadex.mobile.ui.login.LoginActivity
import net.rendadex.mobile.ui.notifications.NotificationSettingsActivity
import net.rendadex.mobile.ui.nvrsettings.LocalNvrSettingsActivity
import net.rendadex.mobile.ui.util.RequestProgressDialog
import net.rendadex.mobile.util.AppResources
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.Notification
import net.rendadex.mobile.util.NotificationDialogs
import net.rendadex.mobile.util.NotificationType

import org.koin.android.ext.android.inject

class NvrListFragment : Fragment(), NvrConnectionStatusListener, Observer, AdapterView.OnItemClickListener {
    /**
     * Told only about the recorder that was tapped last, once its connection succeeds; see
     * onConnectionSuccess.
     */
    interface NvrConnectionCompleteListener {
        fun onConnectionCompleted(nvrInfo: NvrInfo)
    }

    companion object {
        /**
         * Holds the company's int id, written only when the list is scoped to a company.
         */
        private const val CURRENT_COMPANY_KEY = "current_company"
        private val log = Logger(NvrListFragment::class.java.simpleName)
    }
    private val dbHelper: DbHelper by inject()
    private val cloudAccount: CloudAccount by inject()
    private val appResources: AppResources by inject()
    /**
     * Set through setCallback, copied into nested company lists by onItemClick, or taken from the
     * host activity in onAttach.
     */
    private var callback: NvrConnectionCompleteListener? = null
    /**
     * The recorder last tapped; onConnectionSuccess compares by identity, so a success for any
     * other recorder does not reach the callback.
     */
    private var connectingToNvr: NvrInfo? = null
    private var connectionProgress: RequestProgressDialog? = null
    private var adapter: NvrListAdapter? = null
    /**
     * Null for the top-level list. When set, the list is scoped to that company: the action bar
     * subtitle shows its name and the add-connection menu item is hidden.
     */
    private var currentCompany: CloudCompanyInfo? = null
    /**
     * Set when popBackStackImmediate throws IllegalStateException in update; onResume then pops
     * the back stack instead of reloading.
     */
    private var popOnResume: Boolean = false

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A list restored from the back stack has lost its callback: the hosting activity is it.
        callback = callback ?: context as? NvrConnectionCompleteListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log.v("onCreate")

        // Rebuilds the company from its saved id only; with no saved id, the restored fragment is
        // a top-level list.
        savedInstanceState?.let { bundle ->
            if (bundle.containsKey(CURRENT_COMPANY_KEY)) {
                val companyId: Int = bundle.getInt(CURRENT_COMPANY_KEY)
                currentCompany = CloudCompanyInfo(dbHelper, companyId)
            }
        }
        setHasOptionsMenu(true)
        // Only a company-scoped list asks the cloud account to sync that company's devices.
        currentCompany?.let {
            cloudAccount.syncCompanyDevices(it, null)
        }

        // The adapter lives from onCreate to onDestroy, matching the observer registration above
        // and its removal in onDestroy. Registered after this fragment, the adapter hears a change
        // first, and the fragment's reload then replaces what the adapter appended.
        dbHelper.addObserver(this)
        adapter = NvrListAdapter(activity!!, dbHelper, currentCompany).apply { reloadData() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        log.v("onCreateView")
        return inflater.inflate(R.layout.nvr_list_fragment, container, false)
    }


    override fun onViewCreated(view:  View, savedInstanceState:  Bundle?) {
        log.v("onViewCreated")
        // The id is changed below, so the list view is looked up once and held
        val headerListView = view.findViewById<HeaderListView>(R.id.nvr_headerListView)
        headerListView.id = 1
        registerForContextMenu(headerListView.listView)
        headerListView.setAdapter(adapter)
        headerListView.listView.onItemClickListener = this
        // The stub inflates only when the list first shows it as its empty view, and its text is
        // filled with the web services name at that point.
        view.findViewById<ViewStub>(R.id.no_cloud_recorders_viewStub).setOnInflateListener {
            _, inflated ->
            inflated.findViewById<TextView>(R.id.no_cloud_recorders_textView).text =
                    getString(R.string.nvr_list_no_cloud_recorders, appResources.webServicesName)
        }
        // A ViewStub made visible by ListView inflates itself, which fires the listener above.
        headerListView.listView.emptyView =
                view.findViewById(R.id.no_cloud_recorders_viewStub)

        activity?.actionBar?.apply {
            setTitle(R.string.nvr_list_select_nvr)
            subtitle = currentCompany?.let { companyInfo ->
                companyInfo.name
            }
            setHomeButtonEnabled(false)
            setDisplayHomeAsUpEnabled(false)
        }
    }

    override fun onResume() {
        log.v("onResume")
        super.onResume()
        // On this branch the list is not reloaded, because the fragment is leaving.
        if (popOnResume) {
            fragmentManager?.popBackStack()
        } else {
            activity?.actionBar?.show()

            // Reloads and redraws on every return to the foreground, then may send the user to log
            // in when the reloaded list is empty.
            adapter?.reloadData()
            adapter?.notifyDataSetChanged()
            showLoginScreenIfNecessary()
            // The view is looked up in the activity, not in this fragment's layout; if it is
            // absent, nothing is set.
            activity?.run {
                findViewById<View>(R.id.no_cloud_nvrs_view)
            }?.let { noNvrsView: View ->
                noNvrsView.findViewById<TextView>(R.id.cloud_no_nvrs_username_textView)?.text = cloudAccount.username
            }
        }
    }

    private fun showLoginScreenIfNecessary() {
        // Both conditions are needed: a non-empty list, or an account already logged in, skips the
        // login screen. This runs on resume and after every database change except cloud-object
        // deletion.
        if (adapter?.count == 0 && !cloudAccount.isLoggedIn) {
            startActivity(Intent(activity, LoginActivity::class.java))
        }
    }

    /**
     * The elvis to Unit makes both branches return Unit. Nothing is saved for the top-level list.
     */
    override fun onSaveInstanceState(outState: Bundle) =
            currentCompany?.let { outState.putInt(CURRENT_COMPANY_KEY, it.id) } ?: Unit

    override fun onPause() {
        super.onPause()
        // Only the dialog is closed; the connection started in onItemClick is not cancelled here.
        connectionProgress?.dismiss()
    }

    override fun onDestroy() {
        // The adapter is closed while this fragment is still registered, then the registration
        // made in onCreate is removed.
        adapter?.close()
        dbHelper.removeObserver(this)
        super.onDestroy()
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
        log.d("onCreateContextMenu")
        super.onCreateContextMenu(menu, v, menuInfo)
        val info = menuInfo as AdapterView.AdapterContextMenuInfo
        // The row id, not the position, is used as the adapter index.
        val item = adapter?.getItem(info.id.toInt()) as NamedItem

        // Only local recorders get the edit/delete menu; long-pressing any other row shows no
        // entries.
        if (item is LocalNvrInfo) {
            activity?.menuInflater?.inflate(R.menu.nvr_list_context, menu)
            menu.setHeaderTitle(item.name)
        }
    }


    override fun onContextItemSelected(item: MenuItem?): Boolean {
        log.d("onContextItemSelected")
        val info = item?.menuInfo as AdapterView.AdapterContextMenuInfo
        // The cast relies on onCreateContextMenu having built this menu only for a LocalNvrInfo
        // row.
        val nvrInfo: LocalNvrInfo = adapter?.getItem(info.id.toInt()) as LocalNvrInfo
        return when (item.itemId) {
            R.id.edit_nvr_item -> {
                onEditNvr(nvrInfo)
                true
            }
            R.id.delete_nvr_item -> {
                onDeleteNvr(nvrInfo)
                true
            }
            else -> super.onContextItemSelected(item)
        }
    }


    /**
     * "No" has no listener, so it just closes the dialog.
     */
    private fun onDeleteNvr(nvr: LocalNvrInfo) {
        AlertDialog.Builder(activity)
                .setMessage(getString(R.string.nvr_list_delete_confirmation, nvr.name))
                .setPositiveButton(R.string.yes, onConfirmDeleteNvr(nvr))
                .setNegativeButton(R.string.no, null)
                .show()
    }

    private fun onConfirmDeleteNvr(nvr: LocalNvrInfo): DialogInterface.OnClickListener {
        return DialogInterface.OnClickListener { di, i ->
            log.d("Delete NVR : " + nvr.name)
            dbHelper.deleteNvr(nvr)
        }
    }

    private fun onEditNvr(nvr: LocalNvrInfo) {
        log.v("onEditNvr")
        val intent = Intent(activity, LocalNvrSettingsActivity::class.java).apply {
            // Passing the recorder under "NvrInfo" opens the settings screen for that entry. The
            // add-connection menu item starts the same activity with no extra.
            putExtra("NvrInfo", nvr)
        }
        startActivity(intent)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        log.v("onListItemClick")
        val namedItem = parent.getItemAtPosition(position) as NamedItem
        if (namedItem is CloudCompanyInfo) {
            // The callback and company are set before the fragment attaches, so the `callback ?:`
            // in onAttach keeps this callback.
            NvrListFragment().apply {
                callback = this@NvrListFragment.callback
                currentCompany = namedItem
            }.let {
                fragmentManager?.beginTransaction()?.run {
                    // The last two animations play when the back stack is popped.
                    setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_left,
                            R.animator.slide_in_right, R.animator.slide_out_right)
                    replace(R.id.layout_fragment_container, it)
                    // Back returns to the parent list; update also pops this entry when its
                    // company is deleted.
                    addToBackStack(null)
                    commit()
                }
            }
        } else if (namedItem is NvrInfo) {
            connectingToNvr = namedItem
            // The tapped recorder is passed to the dialog cast to RequestCancellation; with no
            // activity, no new dialog is made and the previous one, if any, is shown.
            activity?.let { connectionProgress = NotificationDialogs.connectionProgress(it, connectingToNvr as RequestCancellation) }
            connectionProgress?.show()
            // Progress reports arrive at onConnectionStatusChanged and the final result at
            // onConnectionSuccess.
            connectingToNvr?.connect(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.run {
            inflate(R.menu.nvr_list_menu, menu)
        }
        // A company-scoped list hides the add-connection item.
        currentCompany?.run {
            menu?.findItem(R.id.add_connection_item)?.isVisible = false
        }
        // The menu item's title comes from the web services name.
        menu?.findItem(R.id.cloud_login_item)?.title = appResources.webServicesName
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        R.id.add_connection_item -> {
            startActivity(Intent(activity, LocalNvrSettingsActivity::class.java))
            true
        }
        R.id.cloud_login_item -> {
            startActivity(Intent(activity, CloudSettingsActivity::class.java))
            true
        }
        R.id.notification_settings_item -> {
            startActivity(Intent(activity, NotificationSettingsActivity::class.java))
            true
        }
        R.id.about_item -> {
            startActivity(Intent(activity, AboutActivity::class.java))
            true
        }
        else ->  super.onOptionsItemSelected(item)
    }

    fun setCallback(callback: NvrConnectionCompleteListener) {
        this.callback = callback
    }

    override fun onConnectionStatusChanged(status: ConnectionStatus) {
        // Once the fragment is detached, any status just closes the dialog, with no messages or
        // error dialogs.
        if (isAdded) {
            when (status) {
                ConnectionStatus.Connecting, ConnectionStatus.MfaConfig, ConnectionStatus.MfaChallenge, ConnectionStatus.Ok ->
                    connectionProgress?.setMessage(status)
                // Connected shows the syncing message while the dialog stays open until
                // onConnectionSuccess.
                ConnectionStatus.Connected ->
                    connectionProgress?.setMessage(getString(R.string.syncing_nvr_data))
                // Failure statuses show an info dialog through runOnUiThread and close the
                // progress dialog. InsufficientPermissions below gets the same handling.
                ConnectionStatus.Unauthorized, ConnectionStatus.Forbidden, ConnectionStatus.Error,
                ConnectionStatus.ClientLoginDenied, ConnectionStatus.BadResponse, ConnectionStatus.NotFound -> {
                    activity?.run {
                        runOnUiThread({ NotificationDialogs.connectionStatusInfoDialog(this, status).show() })
                    }
                    connectionProgress?.dismiss()
                }
                ConnectionStatus.InsufficientPermissions -> {
                    activity?.run {
                        runOnUiThread({ NotificationDialogs.connectionStatusInfoDialog(this, status).show() })
                    }
                    connectionProgress?.dismiss()
                }
                else -> {}
            }
        } else {
            connectionProgress?.dismiss()
        }
    }

    override fun onConnectionSuccess(nvr: NvrInfo) {
        // Identity check against the recorder tapped last; the dialog is dismissed either way.
        if (nvr === connectingToNvr) {
            callback?.onConnectionCompleted(nvr)
        }
        connectionProgress?.dismiss(true)
    }

    override fun update(observable: Observable, data: Any) {
        if (data is Notification) {
            data.let {
                // DB_CLOUD_OBJECTS_DELETED is compared by reference. On the top-level list (no
                // company) it changes nothing and does not reload.
                if (it.notification === NotificationType.DB_CLOUD_OBJECTS_DELETED) {
                    currentCompany?.run {
                        if (it.data is Set<*>) {
                            @Suppress("UNCHECKED_CAST")
                            val devicesCompanies = it.data as Set<Any>
                            // Only String elements are compared with this company's cloudId; other
                            // types are ignored. For example, the set {"c7", 3} with cloudId "c7"
                            // gives true.
                            val companyWasDeleted = devicesCompanies.filterIsInstance(String::class.java).any { removedId -> cloudId == removedId }
                            if(companyWasDeleted) {
                                try {
                                    // popBackStackImmediate throws IllegalStateException once
                                    // state is saved. The flag then defers the pop to onResume.
                                    fragmentManager?.popBackStackImmediate()
                                } catch (e: IllegalStateException) {
                                    popOnResume = true
                                }
                            }

                            // Checked even when this company was not in the set: if this company
                            // is the only one left, the list pops too and stops.
                            val companies = dbHelper.companies
                            if(companies.size == 1) {
                                if(companies[0].cloudId == currentCompany?.cloudId) {
                                    try {
                                        fragmentManager?.popBackStackImmediate()
                                    } catch (e: IllegalStateException) {
                                        popOnResume = true
                                    }
                                    return
                                }
                            }
                        }
                    }
                } else {
                    // Any other notification reloads and redraws the list, then checks again
                    // whether to show the login screen.
                    adapter?.reloadData()
                    adapter?.notifyDataSetChanged()
                    showLoginScreenIfNecessary()
                }
            }
        }
    }

}
