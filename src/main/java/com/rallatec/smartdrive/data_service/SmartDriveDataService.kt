/*
 * Runs as an RxService that, when sent ACTION_BLUETOOTH_CONNECTION, subscribes to the shared
 * SmartDrive client's daily info stream and writes each record into Realm as a SingleDayData. The
 * client is fetched in onCreate, while Realm is opened lazily on the first handled message.
 * stopService drops the subscription tracked under the request's UUID, and onDestroy clears all of
 * them before closing Realm.
 */
package com.rallatec.smartdrive.data_service

import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import com.rallatec.android.rx.RxIntentServiceHelper
import com.rallatec.android.rx.service.RxService
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.view_model.referenceDate
import io.realm.Realm
import org.joda.time.DateTime
import org.joda.time.Days
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class SmartDriveDataService : RxService("SmartDriveDataService") {

    companion object {
        /**
         * This is the only action handled. The setter is private, so other code can read it but
         * not change it.
         */
        var ACTION_BLUETOOTH_CONNECTION: String =
                "com.rallatec.smartdrive.data_service.action.ACTION_BLUETOOTH_CONNECTION"
            private set
    }

    private var realm: Realm? = null

    private var serviceClient: RxSmartDriveServiceType? = null

    override fun onCreate() {
        super.onCreate()
        this.serviceClient = RxSmartDriveServiceType.getOrCreateSharedServiceClient(this)
    }

    override fun onDestroy() {
        // Realm is used on the service thread only, so it is closed there, after the
        // subscriptions that write to it.
        serviceHandler?.post { disposeSet.clear(); realm?.close() }
        super.onDestroy()
    }

    override fun handleServiceMessage(bundle: Bundle, id: String, action: String, receiver: ResultReceiver?): Subscription {
        // Realm is opened once, on the first message, and reused for every later one.
        if (this.realm == null) {
            Realm.init(this)
            this.realm = Realm.getDefaultInstance()
        }
        if (action == ACTION_BLUETOOTH_CONNECTION) {
            return this.enableBluetoothConnection()
        }
        return this.nopSubscription()
    }

    override fun stopService(intent: Intent?): Boolean {
        if (intent != null) {
            Timber.d("Data service stop: %s", intent.toString())
            val uuid = intent.getStringExtra(RxIntentServiceHelper.EXTRA_REQUEST_UUID)
            this.disposeSet.remove(uuid)
        }
        return super.stopService(intent)
    }

    // Stores each daily info record reported by the SmartDrive as a SingleDayData in Realm
    private fun enableBluetoothConnection() : Subscription {
        if (serviceClient != null) {
            // Records arrive on the service looper, the thread onDestroy posts the Realm close to.
            // Errors are only logged, and an error ends this subscription.
            return this.serviceClient!!.dailyInfo.observeOn(AndroidSchedulers.from(this.serviceLooper)).subscribe({ dailyInfo ->
                Timber.d("Daily info: coastWith %d coastWithout %d", dailyInfo.coastWith, dailyInfo.coastWithout)

                val realm = this@SmartDriveDataService.realm
                if (realm != null) {
                    val dateTime = DateTime(dailyInfo.date)
                    // Only records dated after referenceDate and before two days from now are
                    // stored. Others are dropped silently.
                    if (dateTime.compareTo(DateTime.now().plusDays(2)) < 0 && dateTime.compareTo(referenceDate) > 0) {
                        realm.beginTransaction()
                        // This counts whole days between the local dates, so a record three days
                        // after referenceDate gets dayNumber 3.
                        val dayNumber = Days.daysBetween(referenceDate.toLocalDate(), dateTime.toLocalDate()).days
                        // Coast values are divided by 100, so 250 becomes 2.5. Speed and distance
                        // are divided by 10, so 45 becomes 4.5.
                        val dayData = SingleDayData(dayNumber, dailyInfo.date,
                                dailyInfo.pushesWith,
                                dailyInfo.pushesWithout,
                                dailyInfo.coastWith.toDouble() / 100.0,
                                dailyInfo.coastWithout.toDouble() / 100.0,
                                dailyInfo.speed.toDouble() / 10.0,
                                dailyInfo.distance.toDouble() / 10.0,
                                dailyInfo.ptBattery.toDouble(),
                                dailyInfo.sdBattery.toDouble())
                        // A repeated report for the same dayNumber overwrites the stored row
                        // instead of adding one.
                        realm.copyToRealmOrUpdate(dayData)
                        realm.commitTransaction()
                    }
                }
            }, { throwable -> Timber.e("Error: %s", throwable.toString()) })
        } else {
            // Without a client there is nothing to observe, so an empty subscription is returned.
            return this.nopSubscription()
        }
    }
}
