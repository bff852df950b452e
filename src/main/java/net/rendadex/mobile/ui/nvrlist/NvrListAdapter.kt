package net.rendadex.mobile.ui.nvrlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.applidium.headerlistview.SectionAdapter

import java.util.Observable
import java.util.Observer

import net.rendadex.mobile.R
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.model.CloudCompanyInfo
import net.rendadex.mobile.model.CloudNvrInfo
import net.rendadex.mobile.model.LocalNvrInfo
import net.rendadex.mobile.model.NamedItem
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.util.AppResources
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.Notification
import net.rendadex.mobile.util.NotificationType

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Adapter for the home screen list view. This provides the connection between the views and the
 * DB - as well as managing the section headers and item build/recycle logic. This adapter also
 * observed the DB helper to know that it must request a view reload should any data change
 * before the activity is destroyed.
 */
/**
 * Class constructor, sets the class field values.
 */
class NvrListAdapter constructor(
    private val context: Context,
    private val dbHelper: DbHelper,
    private var company: CloudCompanyInfo?
) : SectionAdapter(), Observer, KoinComponent {

    /*
     * Class fields
     +------------------------------------------------------------------------------------------*/

    private val cloudAccount: CloudAccount by inject()

    private val appResources: AppResources by inject()

    /**
     * The adapter registers itself with dbHelper on construction. close() must be called to
     * unregister it, or dbHelper keeps a reference to this adapter and its context.
     */
    private val layoutInflater: LayoutInflater = LayoutInflater.from(this.context)

    private var cloudCompanies: ArrayList<CloudCompanyInfo>? = null

    private var cloudNvrs: ArrayList<CloudNvrInfo>? = null

    private var localNvrs: ArrayList<LocalNvrInfo>? = null

    init {
        dbHelper.addObserver(this)
    }


    /*
     * Public methods
     +------------------------------------------------------------------------------------------*/

    fun close() {
        dbHelper.removeObserver(this)
    }

    fun reloadData() {

        // Clear previously loaded data
        cloudNvrs = null
        // Cloud companies are fetched again below. The selected company is not cleared here, so it
        // survives reloads.
        localNvrs = null

        // Load cloud companies from the DB
        cloudCompanies = dbHelper.companies

        // If no company has been selected, and the logged in account only has one company then
        // use that company and reload for it
        if (company == null && cloudCompanies != null && cloudCompanies!!.size == 1)
            // With exactly one company it is selected automatically. That makes company non-null
            // for every later check in this adapter.
            company = cloudCompanies!![0]

        // If a company was specified, load cloud NVRs and - if there's only one company - also
        // local NVRs. Otherwise reload local NVRs
        if (company != null) {
            log.d("Company set - loading cloud NVRs")
            company?.let {
                // Selecting a company here also sets it on the shared cloud account.
                cloudAccount.setCompany(it)
                cloudNvrs = dbHelper.getCloudNvrs(it)
            }

            // Local NVRs sit next to a selected company only when the account has exactly one
            // company. With several companies, localNvrs stays null and the local section
            // disappears.
            if (cloudCompanies != null && cloudCompanies!!.size == 1)
                localNvrs = dbHelper.localNvrs
        } else {
            log.d("Company not set - loading companies & local NVRs")
            localNvrs = dbHelper.localNvrs
        }
    }


    /*
     * Overridden [SectionAdapter] methods
     +------------------------------------------------------------------------------------------*/

    override fun numberOfSections(): Int {

        // There is a section with companies or all NVRs if there is no company specified and
        // there is at least one company available. Otherwise if a company was specified there
        // must be cloud NVRs for the section to be shown
        //
        // Also there is always a section for local NVRs as long as there are such items
        var count = when {
            // Section 0 is counted when no company is selected and companies exist, or when a
            // company is selected and has cloud NVRs. The local section is counted separately
            // below.
            company != null || cloudCompanies == null || cloudCompanies!!.isEmpty() -> {
                if (company != null && cloudNvrs != null && cloudNvrs!!.size > 0) 1 else 0
            }
            else -> 1
        }

        if (localNvrs != null && localNvrs!!.size > 0)
            count++

        log.v("Number of sections: $count")
        return count
    }

    override fun numberOfRows(section: Int): Int {

        // Depending on the state, there will be different numbers of companies or NVRs in
        // a given section. The rules are the following:
        //
        // Section 0 is:
        // - Companies (if no company specified and at least one available)
        // - Cloud NVRs (if a company was specified)
        // - Local NVRs otherwise
        //
        // Section 1 is:
        // - Local NVRs (if a company was specified)
        // - Never shown otherwise
        var count = 0

        // If this is the first section and no company is specified, return the cloud
        // companies num, otherwise either return the cloud NVRs num or the local NVRs num as the
        // remaining cases
        when {
            section == 0 && company == null && cloudCompanies != null && !cloudCompanies!!.isEmpty() -> count =
                cloudCompanies!!.size
            section == 0 && company != null && cloudNvrs != null && cloudNvrs!!.size > 0 -> count =
                cloudNvrs!!.size
            // Any other section, including section 0 when no cloud data qualifies, is sized by the
            // local NVR list. The checks above must match those in getRowItem so sizes and items
            // line up.
            localNvrs != null -> count = localNvrs!!.size
        }

        log.v("Number of rows in section $section: $count")
        return count
    }

    override fun hasSectionHeaderView(section: Int): Boolean {
        return true
    }

    override fun getSectionHeaderItem(section: Int): String? {

        // The title header is almost always dynamic (except for the local NVRs section)
        // 1. For the cloud section it will be the web services name when listing companies or
        // when there is a single company, the actual company name if a company was specified,
        // or the "All Recorders" string otherwise
        // 2. For local NVRs the title is the local NVRs string
        val title: String?
        title = if (section != 0) context.getString(R.string.nvr_list_local) else when {
            company == null && cloudCompanies != null && !cloudCompanies!!.isEmpty() -> appResources.webServicesName
            // With a single company the header is the web services name even when that company is
            // selected. Because reloadData selects a lone company, the company name is only shown
            // when there are several companies.
            cloudCompanies != null && cloudCompanies!!.size == 1 -> appResources.webServicesName
            company != null && cloudNvrs != null && cloudNvrs!!.size > 0 -> company?.name
            else -> context.getString(R.string.nvr_list_all_recorders)
        }

        log.d("Title for section $section header: $title")
        return title
    }

    override fun getSectionHeaderView(section: Int, convertView: View?, parent: ViewGroup): View {

        // Variable for the result header view. In case we have to build a new view, we need to
        // create and initialize the view holder
        val headerView: View
        val headerViewHolder: HeaderViewHolder

        // Build new view if we do not have an existing one
        if (convertView == null || convertView.tag == null) {
            log.v("Building a new section header view.")
            headerView =
                layoutInflater.inflate(R.layout.nvr_list_header, parent, false)
            headerViewHolder = HeaderViewHolder(headerView)
            headerView.tag = headerViewHolder
        } else {
            log.v("Recycling existing section header view.")
            headerView = convertView
            headerViewHolder = convertView.tag as HeaderViewHolder
        }

        // Populate the header text view
        getSectionHeaderItem(section)?.let { headerViewHolder.titleTextView?.text = it }
        return headerView
    }

    override fun getRowItem(section: Int, position: Int): NamedItem? {

        val item: NamedItem?

        // Return either a CloudCompanyInfo item (if no company was specified) or a CloudNvrInfo
        // item (if a company was specified) for section 0, or a LocalNvrInfo item otherwise
        item = when {
            // The position must be below the size given by numberOfRows for the same section, or
            // the list access throws.
            section == 0 && company == null && cloudCompanies != null && !cloudCompanies!!.isEmpty() -> cloudCompanies!![position]
            section == 0 && company != null && cloudNvrs != null && cloudNvrs!!.size > 0
            -> cloudNvrs!![position]
            else -> localNvrs?.get(position)
        }
        return item
    }

    override fun getRowView(section: Int, position: Int, convertView: View?, parent: ViewGroup): View {

        // Variable for the result row view. In case we have to build a new view, we need to
        // create and initialize the view holder
        val rowView: View
        val itemViewHolder: ItemViewHolder

        // Build new view if we do not have an existing one
        if (convertView == null) {
            rowView = layoutInflater.inflate(R.layout.nvr_list_item, parent, false)
            itemViewHolder = ItemViewHolder(rowView)
            rowView.tag = itemViewHolder
        } else {
            rowView = convertView
            itemViewHolder = convertView.tag as ItemViewHolder
        }

        // Fill in the cell with the correct data - return either company or NVR name
        val item = getRowItem(section, position)
        item?.let {
            log.v("Row view for $section-$position: ${it.name}")
            itemViewHolder.titleTextView?.text = it.name

            // If there is camera count to be displayed, do it here
            if (it is NvrInfo && it.cameraCount > 0) {

                // Build the camera label
                val cameraLabel =
                    if (it.cameraCount == 1) context.getString(R.string.nvr_list_camera_label_single) else context.getString(
                        R.string.nvr_list_camera_label_plural
                    )

                // Populate the item info text view
                itemViewHolder.cameraCountTextView?.text = "${it.cameraCount} $cameraLabel"

                // Show the text view only if there's camera count
                itemViewHolder.cameraCountTextView?.visibility = View.VISIBLE
            } else
            // Otherwise, hide it
                itemViewHolder.cameraCountTextView?.visibility = View.GONE
        }

        return rowView
    }


    /*
     * Overridden [Observer] interface methods
     +------------------------------------------------------------------------------------------*/

    override fun update(observable: Observable, data: Any) {

        // Data that is not a Notification is ignored, and the list is not refreshed.
        if (data is Notification) {
            val (type, obj) = data
            when (type) {
                NotificationType.DB_LOCAL_NVR_ADDED -> {
                    log.d("Local nvr added")
                    // Incremental changes apply only to lists that are already loaded; a null list
                    // stays null. Removal relies on the deleted object being equal to the listed
                    // one.
                    localNvrs?.add(obj as LocalNvrInfo)
                }
                NotificationType.DB_LOCAL_NVR_DELETED -> {
                    log.d("Local nvr deleted")
                    localNvrs?.remove(obj)
                }
                NotificationType.DB_CLOUD_NVR_ADDED -> {
                    log.d("Cloud nvr added")
                    cloudNvrs?.add(obj as CloudNvrInfo)
                }
                NotificationType.DB_CLOUD_COMPANY_ADDED -> {
                    // When logged out, the selection is dropped only if exactly one company is
                    // loaded. When logged in, it is always dropped. reloadData may then select a
                    // lone company again.
                    if (!cloudAccount.isLoggedIn) {
                        if (cloudCompanies != null && cloudCompanies!!.size == 1) {
                            log.d("Cloud company added")
                            company = null
                        }
                    } else {
                        log.d("Cloud company added")
                        company = null
                    }
                    reloadData()
                }
                NotificationType.DB_CLOUD_OBJECTS_DELETED -> {
                    if (!cloudAccount.isLoggedIn) {
                        log.d("Cloud object deleted")
                        company = null
                    }
                    reloadData()
                }
                NotificationType.DB_OBJECT_MODIFIED -> {
                    log.d("List object modified - reloading all data")
                    reloadData()
                }
                else -> {
                }
            }

            // A refresh is requested for every Notification, including types not handled above.
            notifyDataSetChanged()
        }
    }


    /*
     * Inner classes
     +------------------------------------------------------------------------------------------*/

    class HeaderViewHolder(view: View) {
        var titleTextView: TextView? = null

        init {
            titleTextView = view.findViewById(R.id.nvr_list_header_textview)
        }
    }

    class ItemViewHolder(view: View) {
        var titleTextView: TextView? = null
        var cameraCountTextView: TextView? = null

        init {
            titleTextView = view.findViewById(R.id.nvr_list_item_name_textview)
            cameraCountTextView = view.findViewById(R.id.nvr_list_item_cameras_textview)
        }
    }

    companion object {
        private val log = Logger(NvrListAdapter::class.java.simpleName)
    }
}
