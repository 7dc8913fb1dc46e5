/*
 * Checks how the shared service client works with the services behind it under Robolectric. The
 * cases are one request shared by several subscribers, a settings request that needs a connected
 * wristband, and the data client's link to SmartDriveDataService. A service's disposeSet size
 * shows how many subscriptions it holds. setUp resets AndroidHost and takes a fresh client so
 * earlier tests' state stays out.
 */
package com.rallatec.smartdrive.service

import com.rallatec.android.rx.model.ErrorWrapper
import com.rallatec.devices.Wristband
import com.rallatec.smartdrive.AndroidHost
import com.rallatec.smartdrive.SmartDriveControlMode
import com.rallatec.smartdrive.SmartDriveUnitMode
import com.rallatec.smartdrive.data_service.SmartDriveDataService
import com.rallatec.smartdrive.data_service.SmartDriveDataServiceClient
import com.rallatec.smartdrive.hardware.PushTrackerPacketControlMode
import com.rallatec.smartdrive.hardware.PushTrackerPacketUnits
import com.rallatec.smartdrive.hardware.SetSettingsPacket
import com.rallatec.smartdrive.interfaces.RxSmartDriveServiceType
import com.rallatec.smartdrive.model.DeviceState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rx.observers.TestSubscriber

@RunWith(RobolectricTestRunner::class)
class ServiceLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var client: RxSmartDriveServiceType
    /**
     * A getter, so each use looks up the running service instance again.
     */
    private val service get() = AndroidHost.service(SmartDriveIntentService::class.java)!!
    /**
     * Matches the packet sent below: BEGINNER and METRIC as MX1 and KILOMETERS, acceleration 0.25
     * as 25, maximum speed 0.75 as 75 and tap sensitivity 0.5 as 50.
     */
    private val settings = DeviceState(25, SmartDriveControlMode.MX1, SmartDriveUnitMode.KILOMETERS, true, 75, 50)

    @Before
    fun setUp() {
        AndroidHost.reset()
        client = RxSmartDriveServiceType.getOrCreateSharedServiceClient(app)
    }

    @Test
    fun aValueReachesEverySubscriberOfOneSharedRequest() {
        val first = TestSubscriber<DeviceState>()
        client.deviceState.subscribe(first)
        AndroidHost.idle()
        Wristband().apply { connect() }.send(SetSettingsPacket(PushTrackerPacketControlMode.BEGINNER,
                PushTrackerPacketUnits.METRIC, true, 0.5f, 0.25f, 0.75f))
        AndroidHost.idle()
        // Subscribes after the value has arrived and still receives it from the same shared
        // request.
        val late = TestSubscriber<DeviceState>()
        client.deviceState.subscribe(late)
        AndroidHost.idle()
        first.assertValues(settings)
        late.assertValues(settings)
        // Both subscribers share a single subscription inside the service.
        assertEquals(1, service.disposeSet.size)

        first.unsubscribe()
        late.unsubscribe()
        AndroidHost.idle()
        // Once the last subscriber leaves, the service drops the shared subscription.
        assertTrue(service.disposeSet.isEmpty())
    }

    @Test
    fun setDeviceSettingsCompletesOnTheWristbandsReplyAndFailsWithoutOne() {
        val failed = TestSubscriber<Unit>()
        client.setDeviceSettings(settings).subscribe(failed)
        AndroidHost.idle()
        val error = failed.onErrorEvents.single() as ErrorWrapper
        // The failure carries the settings error code as well as the message.
        assertEquals("Settings update failed. Please try again." to SmartDriveIntentService.ERROR_UPDATE_SETTINGS,
                error.message to error.errorCode)

        val wristband = Wristband().apply { connect() }
        val sent = TestSubscriber<Unit>()
        client.setDeviceSettings(settings).subscribe(sent)
        AndroidHost.idle()
        // Completes once the connected wristband has taken the settings, with no error.
        sent.assertCompleted()
        sent.assertNoErrors()
        with(wristband.settings) {
            assertEquals(listOf(PushTrackerPacketControlMode.BEGINNER, PushTrackerPacketUnits.METRIC, true, 0.5f, 0.25f, 0.75f),
                    listOf(controlMode, units, ezMode, tapSensitivity, acceleration, maxSpeed))
        }
    }

    @Test
    fun theDataClientReachesTheDataService() {
        SmartDriveDataServiceClient.getOrCreateSharedServiceClient(app).bluetoothConnection.subscribe()
        AndroidHost.idle()
        val dataService = AndroidHost.service(SmartDriveDataService::class.java)!!
        assertEquals(1, dataService.disposeSet.size)

        // a destroyed service drops its subscriptions and ends its thread
        val thread = dataService.serviceLooper!!.thread
        dataService.onDestroy()
        // Waits at most 5 s, so a thread that keeps running fails the test instead of hanging it.
        thread.join(5000)
        assertFalse(thread.isAlive)
        assertTrue(dataService.disposeSet.isEmpty())
    }
}
