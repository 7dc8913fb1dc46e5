/*
 * Holds a DAILY_INFO data packet's eleven integer fields, all zero by default, and fills them from
 * a stream in a fixed wire order.
 */
package com.rallatec.smartdrive.hardware

import com.rallatec.smartdrive.utils.NkDataReadStream

class DailyInfoPacket (
    var year:Int = 0,
    var month: Int = 0,
    var day: Int = 0,
    var pushesWith: Int = 0,
    var pushesWithout: Int = 0,
    var coastWith: Int = 0,
    var coastWithout: Int = 0,
    var distance: Int = 0,
    var speed: Int = 0,
    var ptBattery: Int = 0,
    var sdBattery: Int = 0): DataPacket(PushTrackerPacketDataType.DAILY_INFO) {
    override fun toString(): String {
        return super.toString() + " year: $year month: $month day: $day pushesWith: $pushesWith pushesWithout: $pushesWithout coastWith: $coastWith coastWithout: $coastWithout distance: $distance ptBattery: $ptBattery sdBattery: $sdBattery"
    }

    /**
     * Consumes 16 bytes: year and the four push and coast counters as 16-bit values (10 bytes),
     * month, day and the last four fields as 8-bit (6 bytes); reordering these reads shifts every
     * later field.
     */
    constructor(stream: NkDataReadStream): this() {
        year = stream.readUInt16()
        month = stream.readUInt8()
        day = stream.readUInt8()
        pushesWith = stream.readUInt16()
        pushesWithout = stream.readUInt16()
        coastWith = stream.readUInt16()
        coastWithout = stream.readUInt16()
        distance = stream.readUInt8()
        speed = stream.readUInt8()
        ptBattery = stream.readUInt8()
        sdBattery = stream.readUInt8()
    }
}
