/*
 * Stores the app's NVRs, cloud companies and alert rules in one SQLite database and tells
 * registered observers about each change. The list getters and lookup methods return model objects
 * built from a row id (plus this helper for companies and alert rules), while getStringValue,
 * getIntValue and both setValue methods read or write one column of one row by id. Each successful
 * insert, delete or update made by the public methods goes through postNotification. That call
 * either notifies the inner Observable at once or, between holdNotifications and
 * releaseNotifications, queues the wrapped notification for delivery later in the same order. The
 * schema comes from the column definitions in the companion object, and onUpgrade either drops and
 * recreates old tables or runs one migration per version.
 */
package net.rendadex.mobile.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.util.ArrayDeque
import java.util.Observable
import java.util.Observer

import net.rendadex.mobile.APXApplication
import net.rendadex.mobile.model.AlertRuleInfo
import net.rendadex.mobile.model.CloudCompanyInfo
import net.rendadex.mobile.model.CloudNvrInfo
import net.rendadex.mobile.model.LocalNvrInfo
import net.rendadex.mobile.model.NvrInfo
import net.rendadex.mobile.util.Logger
import net.rendadex.mobile.util.Notification
import net.rendadex.mobile.util.NotificationType
import net.rendadex.mobile.util.extensions.toInt

class DbHelper(private val app: APXApplication) : SQLiteOpenHelper(app, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Runs a fresh query on every access and returns one LocalNvrInfo per row whose type column
     * holds the LOCAL enum name, sorted by name without regard to case. Only the _id column is
     * fetched, and an empty list comes back when no rows match.
     */
    val localNvrs: ArrayList<LocalNvrInfo>
        get() {
            val result = ArrayList<LocalNvrInfo>()
            val db = this.readableDatabase
            // The NVR table holds both local and cloud devices, so the type filter is what keeps
            // cloud rows out of this list.
            val cursor = db.query(NVR_TABLE_NAME, arrayOf(ColumnId.name), NvrColumnType.name + " = ?",
                    arrayOf(NvrInfo.NvrType.LOCAL.name), null, null, "LOWER(" + ColumnName.name + ")")
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val id = cursor.getInt(cursor.getColumnIndex(ColumnId.name))
                        result.add(LocalNvrInfo(id))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
            return result
        }

    /**
     * Returns every company row ordered by lower-cased name, each turned into a CloudCompanyInfo
     * through getCloudCompanyInfo, which reads only the _id column.
     */
    val companies: ArrayList<CloudCompanyInfo>
        get() {
            val result = ArrayList<CloudCompanyInfo>()
            val db = this.readableDatabase
            val cursor = db.query(CLOUD_COMPANY_TABLE_NAME,
                    arrayOf(ColumnId.name, CloudCompanyColumnId.name, ColumnName.name), null, null,
                    null, null, "LOWER(" + ColumnName.name + ")")
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(getCloudCompanyInfo(cursor))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
            return result
        }

    /**
     * Lists every alert rule, sorted by name ignoring case. The ORDER BY may name a column that is
     * not in the fetched column list because SQLite can sort by any column of the table.
     */
    val alertRules: ArrayList<AlertRuleInfo>
        get() {
            val result = ArrayList<AlertRuleInfo>()
            val db = this.readableDatabase
            val cursor = db.query(ALERT_RULE_TABLE_NAME, arrayOf(ColumnId.name), null, null, null, null,
                    "LOWER(" + ColumnName.name + ")")
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val id = cursor.getInt(cursor.getColumnIndex(ColumnId.name))
                        result.add(AlertRuleInfo(this, id))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
            return result
        }

    /**
     * While true, postNotification queues into heldNotifications instead of notifying observers.
     */
    private var holdNotifications = false
    private val observables = DbObservable()
    private val heldNotifications = ArrayDeque<Notification>()

    /**
     * Observable whose setChanged() is exposed so this helper can mark it
     * as changed before notifying observers.
     */
    private inner class DbObservable : Observable() {
        public override fun setChanged() {
            super.setChanged()
        }
    }

    /**
     * Creates the company table before the NVR table, whose company column references it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(COMPANY_TABLE_CREATE)
        db.execSQL(NVR_TABLE_CREATE)
        db.execSQL(ALERT_RULE_TABLE_CREATE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        log.i("Upgrading database from $oldVersion to $newVersion")

        // Any version older than 5 cannot be migrated, so the company and NVR tables are dropped
        // and rebuilt empty, and all stored devices and companies are lost.
        if (oldVersion < OLDEST_SUPPORTED_DB_VERSION) {
            log.i("Upgrading from incompatible database - recreating database")
            // The DB is incompatible so just drop the companies and NVRs

            db.execSQL(DROP_TABLE + " " + CLOUD_COMPANY_TABLE_NAME)
            db.execSQL(DROP_TABLE + " " + NVR_TABLE_NAME)

            onCreate(db)
        } else {
            upgradeDatabase(db, oldVersion)
        }
    }

    /**
     *  Applies the migration for each version in turn, one version at a
     *  time, until DATABASE_VERSION is reached.
     */
    private fun upgradeDatabase(db: SQLiteDatabase, fromVersion: Int) {
        // Runs from the old version up to, but not including, DATABASE_VERSION. For example,
        // upgrading from 5 to 6 runs only thisVersion = 5, which creates the alert rule table. A
        // new schema version needs both a bump of DATABASE_VERSION and a new branch here.
        for (thisVersion in fromVersion until DATABASE_VERSION) {
            when (thisVersion) {
                5 -> migrateDbFromV5(db)
                else -> log.w("Database upgrade with unexpected version: $thisVersion")
            }
        }

    }

    private fun migrateDbFromV5(db: SQLiteDatabase) {
        db.execSQL(ALERT_RULE_TABLE_CREATE)
    }

    /**
     * onConfigure runs before onCreate and onUpgrade on every open, so foreign keys are enforced
     * for the NVR table's company column, which is declared with a CASCADE delete action.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Returns the new LocalNvrInfo, or null when the insert fails. The password is not written to
     * the row; it is only assigned to the returned object.
     */
    fun addLocalNvr(nvrName: String, nvrIpUrl: String, nvrPort: Int, nvrUsername: String,
                    nvrPassword: String, nvrIsFavorite: Boolean): LocalNvrInfo? {

        val values = ContentValues()
        values.put(ColumnName.name, nvrName)
        values.put(NvrColumnHost.name, nvrIpUrl)
        values.put(NvrColumnPort.name, nvrPort)
        // The favorite flag is stored as the integer 1 or 0.
        values.put(NvrColumnFavorite.name, if (nvrIsFavorite) 1 else 0)
        values.put(NvrColumnUsername.name, nvrUsername)
        values.put(NvrColumnType.name, NvrInfo.NvrType.LOCAL.name)

        val db = this.writableDatabase
        var ret: LocalNvrInfo? = null

        // insert returns the new row id, or -1 when the row could not be written; the id is then
        // narrowed to Int for the model object.
        val id = db.insert(NVR_TABLE_NAME, null, values)
        if (id != -1L) {
            ret = LocalNvrInfo(id.toInt())
            ret.password = nvrPassword
            postNotification(NotificationType.DB_LOCAL_NVR_ADDED, ret)
        }
        return ret
    }

    /**
     * Returns the number of deleted rows: 0 when no row has this id, otherwise 1, because _id is
     * the primary key.
     */
    fun deleteNvr(nvr: NvrInfo): Int {
        // The credential key is the username and row id joined by a colon, e.g. "admin:7". Both
        // must be read from the NVR before the row is gone.
        val credentialKey = if (nvr is LocalNvrInfo) nvr.username + ":" + nvr.id else null
        val db = this.writableDatabase
        val whereClause = ColumnId.name + " = ?"
        val whereArgs = arrayOf(nvr.id.toString())
        val rows = db.delete(NVR_TABLE_NAME, whereClause, whereArgs)

        if (rows > 0) {
            // The credential entries for local NVRs live in the private "oe_prefs" shared
            // preferences, keyed by credentialKey.
            val preferences = app.getSharedPreferences("oe_prefs", Context.MODE_PRIVATE)

            // delete the strings from the persistent credential store
            if (nvr is LocalNvrInfo) {
                // It is removed only when a row was actually deleted.
                preferences.edit().remove(credentialKey).apply()
            }

            // The same notification type is posted for local and cloud NVRs.
            postNotification(NotificationType.DB_LOCAL_NVR_DELETED, nvr)
        }
        return rows
    }

    /**
     * Adds a cloud NVR linked to the company's row id. Nothing is returned; observers learn of the
     * new row through DB_CLOUD_NVR_ADDED, which is posted only when the insert succeeds.
     */
    fun addCloudNvr(cloudDeviceId: String, company: CloudCompanyInfo, name: String, rvt: Int) {
        val values = ContentValues()
        values.put(NvrColumnDeviceId.name, cloudDeviceId)
        values.put(NvrColumnCompany.name, company.id)
        values.put(ColumnName.name, name)
        values.put(NvrColumnRvt.name, rvt)
        values.put(NvrColumnType.name, NvrInfo.NvrType.CLOUD.name)

        val db = this.writableDatabase
        val id = db.insert(NVR_TABLE_NAME, null, values)
        if (id != -1L) {
            val ret = CloudNvrInfo(id.toInt())
            postNotification(NotificationType.DB_CLOUD_NVR_ADDED, ret)
        }
    }

    /**
     * Returns the NVRs whose company column equals this company's row id, sorted by name ignoring
     * case. Local NVRs have no company value, so they never match.
     */
    fun getCloudNvrs(company: CloudCompanyInfo): ArrayList<CloudNvrInfo> {
        val columns = arrayOf(ColumnId.name)
        val selection = NvrColumnCompany.name + " = ?"
        val selectionArgs = arrayOf(company.id.toString())
        val orderBy = "LOWER(" + ColumnName.name + ")"

        val result = ArrayList<CloudNvrInfo>()

        val db = this.readableDatabase
        val cursor = db.query(NVR_TABLE_NAME, columns, selection, selectionArgs,
                null, null, orderBy)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getInt(cursor.getColumnIndex(ColumnId.name))
                    result.add(CloudNvrInfo(id))
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return result
    }

    /**
     * Returns the NVR for this cloud device id, or null when none is stored. If several rows share
     * the device id, only the first one the query returns is used.
     */
    fun getCloudNvr(deviceId: String): CloudNvrInfo? {
        val columns = arrayOf(ColumnId.name)
        val selection = NvrColumnDeviceId.name + " = ?"
        val selectionArgs = arrayOf(deviceId)

        var ret: CloudNvrInfo? = null

        val db = this.readableDatabase
        val cursor = db.query(NVR_TABLE_NAME, columns, selection, selectionArgs,
                null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(ColumnId.name))
                ret = CloudNvrInfo(id)
            }
            cursor.close()
        }
        return ret
    }

    fun addCloudCompany(companyId: String, companyName: String) {
        val values = ContentValues()
        values.put(CloudCompanyColumnId.name, companyId)
        values.put(ColumnName.name, companyName)

        val db = this.writableDatabase
        val id = db.insert(CLOUD_COMPANY_TABLE_NAME, null, values)
        if (id != -1L) {
            val company = CloudCompanyInfo(this, id.toInt())
            postNotification(NotificationType.DB_CLOUD_COMPANY_ADDED, company)
        }
    }

    /**
     * Finds the company through a subquery on the NVR's company column. The result is null when
     * the NVR row is missing or its company column is NULL, because "== NULL" matches no row.
     */
    fun getAssociatedCompany(nvrInfo: CloudNvrInfo): CloudCompanyInfo? {
        val sql = "SELECT * FROM " + CLOUD_COMPANY_TABLE_NAME + " WHERE " +
                ColumnId.name + " == (SELECT " + NvrColumnCompany.name + " FROM " +
                NVR_TABLE_NAME + " WHERE " + ColumnId.name + " == ?)"
        val params = arrayOf(nvrInfo.id.toString())

        var ret: CloudCompanyInfo? = null

        val db = this.readableDatabase
        val cursor = db.rawQuery(sql, params)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = getCloudCompanyInfo(cursor)
            }
            cursor.close()
        }
        return ret
    }

    /**
     * Expects a cursor that includes the _id column and is placed on a row; the other columns are
     * ignored.
     */
    private fun getCloudCompanyInfo(c: Cursor): CloudCompanyInfo {
        val i = c.getInt(c.getColumnIndex(ColumnId.name))
        return CloudCompanyInfo(this, i)
    }

    fun addAlertRule(ruleId: String, name: String, enabled: Boolean) {
        val values = ContentValues()
        values.put(AlertRuleColumnId.name, ruleId)
        values.put(ColumnName.name, name)
        // toInt comes from the app's Boolean extension, and the result goes into the integer
        // enabled column.
        values.put(AlertRuleEnabled.name, enabled.toInt())
        val db = this.writableDatabase
        val id = db.insert(ALERT_RULE_TABLE_NAME, null, values)
        if (id != -1L) {
            val ruleInfo = AlertRuleInfo(this, id.toInt())
            postNotification(NotificationType.DB_ALERT_RULE_ADDED, ruleInfo)
        }
    }

    /**
     * Deletes every row of the given table whose column equals one of the ids, all in one
     * transaction, and returns how many rows were removed. Ids with no matching row are ignored.
     */
    fun deleteCloudObjects(table: String, objectIds: Set<String>, column: ColumnDefinition): Long {
        val db = this.readableDatabase
        // total_changes() is SQLite's running count of rows changed on the connection. Reading it
        // before and after the deletes gives the rows removed: for example, 40 before and 43 after
        // means 3 rows.
        val statement = db.compileStatement("SELECT total_changes()")

        // Get the number of rows that have changed prior to the update
        val originalChanges = statement.simpleQueryForLong()

        val writableDb = writableDatabase
        writableDb.beginTransaction()
        val deleteIds = objectIds.toTypedArray()
        val whereClause = column.name + " = ?"
        for (objectId in deleteIds) {
            writableDb.delete(table, whereClause, arrayOf(objectId))
        }
        writableDb.setTransactionSuccessful()
        writableDb.endTransaction()

        // Get the difference in the number of rows changed to
        // determine how many rows were actually updated
        val totalChanges = statement.simpleQueryForLong() - originalChanges
        statement.close()

        if (totalChanges > 0) {
            // The notification carries the id set that was requested, not only the ids that
            // matched a row.
            postNotification(NotificationType.DB_CLOUD_OBJECTS_DELETED, objectIds)
        }
        return totalChanges
    }

    /**
     * Returns the column's text for the row with this id, or null when there is no row, no such
     * column, or the value is NULL. An id of -1 drops the filter, so the first row the table
     * returns is read.
     */
    fun getStringValue(table: String, id: Int, column: ColumnDefinition): String? {
        val columns = arrayOf(column.name)
        var selection: String? = null
        if (id != -1) {
            selection = ColumnId.name + " = " + id
        }

        var value: String? = null

        val db = this.readableDatabase
        val cursor = db.query(table, columns, selection, null,
                null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(column.name)
                if (idx != -1) {
                    value = cursor.getString(idx)
                }
            }
            cursor.close()
        }
        return value
    }


    /**
     * Writes a text value into one column of the row with this id and returns the number of rows
     * updated (0 or 1). The notification carries only the id, so observers cannot tell which table
     * changed.
     */
    fun setValue(table: String, id: Int, value: String, column: ColumnDefinition): Int {
        val db = this.writableDatabase
        val whereClause = ColumnId.name + " = ?"
        val whereArgs = arrayOf(id.toString())
        val values = ContentValues()
        values.put(column.name, value)
        val rows = db.update(table, values, whereClause, whereArgs)
        if (rows > 0) {
            postNotification(NotificationType.DB_OBJECT_MODIFIED, id)
        }
        return rows
    }

    /**
     * Returns the column's integer for the row with this id, or -1 when no row or column is found.
     * A stored -1 therefore looks the same as a missing row.
     */
    fun getIntValue(table: String, id: Int, column: ColumnDefinition): Int {
        val columns = arrayOf(column.name)
        val selection = ColumnId.name + " = " + id

        var res = -1

        val db = this.readableDatabase
        val cursor = db.query(table, columns, selection, null,
                null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(column.name)
                if (idx != -1) {
                    res = cursor.getInt(idx)
                }
            }
            cursor.close()
        }
        return res
    }

    /**
     * Integer form of setValue. It also returns the updated row count and posts DB_OBJECT_MODIFIED
     * with only the id.
     */
    fun setValue(table: String, id: Int, value: Int, column: ColumnDefinition): Int {
        val db = this.writableDatabase
        val whereClause = ColumnId.name + " = ?"
        val whereArgs = arrayOf(id.toString())
        val values = ContentValues()
        values.put(column.name, value)
        val res = db.update(table, values, whereClause, whereArgs)
        if (res > 0) {
            postNotification(NotificationType.DB_OBJECT_MODIFIED, id)
        }
        return res
    }

    fun addObserver(observer: Observer) {
        observables.addObserver(observer)
    }

    fun removeObserver(observer: Observer) {
        observables.deleteObserver(observer)
    }

    /**
     * Must be paired with releaseNotifications; until then every change notification is kept in
     * the queue.
     */
    fun holdNotifications() {
        holdNotifications = true
    }

    fun releaseNotifications() {
        // The flag is cleared before delivery, so any notification posted while the queue is being
        // released goes straight to observers instead of being queued again.
        holdNotifications = false
        val iterator = heldNotifications.iterator()
        while (iterator.hasNext()) {
            val notification = iterator.next()
            log.v("Releasing notification: $notification")
            // java.util.Observable only notifies observers when it is marked changed, and
            // notifyObservers clears that mark, so it is set again for each queued item.
            observables.setChanged()
            observables.notifyObservers(notification)
            heldNotifications.remove(notification)
        }
    }

    /**
     * Posts notifications by setting the Observable status to 'changed' and
     * then notifying all observers. setChanged() is protected and by default
     * gets cleared when notifyObservers() is called. This function replicates
     * that behavior. While notifications are held, they are queued instead.
     */
    private fun postNotification(notification: NotificationType, data: Any?) {
        // Observers receive a Notification that wraps the type and its data, never the bare data.
        val wrapped = Notification(notification, data)
        if (holdNotifications) {
            log.d("Holding notification: $wrapped")
            heldNotifications.add(wrapped)
        } else {
            observables.setChanged()
            observables.notifyObservers(wrapped)
        }
    }

    companion object {

        const val NVR_TABLE_NAME = "oe_site"
        const val CLOUD_COMPANY_TABLE_NAME = "ows_company"
        const val ALERT_RULE_TABLE_NAME = "alert_rule"
        private const val DATABASE_NAME = "oe_mobile"
        // Database Version
        private const val DATABASE_VERSION = 6
        // Oldest known supported version
        private const val OLDEST_SUPPORTED_DB_VERSION = 5
        private const val DROP_TABLE = "DROP TABLE IF EXISTS"
        private val log = Logger(DbHelper::class.java.simpleName)

        /**
         * _id is the primary key of all three tables, and every by-id lookup and update in this
         * class filters on it.
         */
        val ColumnId: ColumnDefinition = IntColumnDefinition("_id")
        val ColumnName: ColumnDefinition = TextColumnDefinition("name")

        /** NVR Table Members */
        val NvrColumnUsername: ColumnDefinition = TextColumnDefinition("username")
        val NvrColumnDeviceId: ColumnDefinition = TextColumnDefinition("device_id")
        /**
         * Stores the NvrType enum name, LOCAL or CLOUD, as text.
         */
        val NvrColumnType: ColumnDefinition = TextColumnDefinition("type")
        val NvrColumnHost: ColumnDefinition = TextColumnDefinition("host")
        val NvrColumnPort: ColumnDefinition = IntColumnDefinition("port")
        val NvrColumnProtocol: ColumnDefinition = TextColumnDefinition("protocol")
        val NvrColumnRvt: ColumnDefinition = IntColumnDefinition("rvt")
        val NvrColumnCompany: ColumnDefinition = ForeignKeyColumnDefinition("company", CLOUD_COMPANY_TABLE_NAME,
                ForeignKeyColumnDefinition.ForeignKeyDeleteAction.CASCADE)
        val NvrColumnCameraCount: ColumnDefinition = IntColumnDefinition("camera_count")
        val NvrColumnReferenceImage: ColumnDefinition = BlobColumnDefinition("reference_image")
        val NvrColumnFavorite: ColumnDefinition = IntColumnDefinition("favorite")

        /** OWS Company Table Members */
        val CloudCompanyColumnId: ColumnDefinition = TextColumnDefinition("company_id")

        val AlertRuleColumnId = TextColumnDefinition("rule_id")
        val AlertRuleEnabled = IntColumnDefinition("enabled")
        val AlertRuleNeedsUpdate = IntColumnDefinition("needsUpdate")
        val AlertRuleSnoozeTimeout = IntColumnDefinition("snoozeTimeout")

        /**
         * The column definitions are joined into the CREATE TABLE text, so adding a column to this
         * table means adding a definition here and a migration for databases that already exist.
         */
        private val NVR_TABLE_CREATE = "CREATE TABLE $NVR_TABLE_NAME (${ColumnId.definition()} PRIMARY KEY, ${NvrColumnDeviceId.definition()}, " +
                "${ColumnName.definition()}, ${NvrColumnType.definition()}, ${NvrColumnHost.definition()}, ${NvrColumnPort.definition()}, " +
                "${NvrColumnProtocol.definition()}, ${NvrColumnRvt.definition()}, ${NvrColumnUsername.definition()}, " +
                "${NvrColumnCompany.definition()}, ${NvrColumnCameraCount.definition()}, " +
                "${NvrColumnReferenceImage.definition()}, ${NvrColumnFavorite.definition()});"

        private val COMPANY_TABLE_CREATE = "CREATE TABLE $CLOUD_COMPANY_TABLE_NAME (${ColumnId.definition()} PRIMARY KEY, " +
                "${CloudCompanyColumnId.definition()}, ${ColumnName.definition()});"

        /**
         * Created both in onCreate and by the version 5 migration, so new installs and upgraded
         * databases end up with the same alert rule table.
         */
        private val ALERT_RULE_TABLE_CREATE = "CREATE TABLE $ALERT_RULE_TABLE_NAME (${ColumnId.definition()} PRIMARY KEY, " +
                "${AlertRuleColumnId.definition()}, ${ColumnName.definition()}, ${AlertRuleEnabled.definition()}, " +
                "${AlertRuleNeedsUpdate.definition()}, ${AlertRuleSnoozeTimeout.definition()});"
    }
}
