/*
 * Parses a Bluetooth LE advertisement from its raw bytes at construction into a local name,
 * transmit power, service UUIDs, 16-bit service data and manufacturer data blocks. The constructor
 * keeps a copy of the bytes, then walks them as length-type-data fields and dispatches on the type
 * code. Parsing stops at the first zero length byte or at the end of the array. A malformed field
 * throws inside the loop and is logged, and whatever was parsed before it stays in place. The
 * getters expose the results and prefer the advertised local name over the device name.
 */
package com.valtenor.sdk;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ScanRecord {

    private UUID uuid;
    private Date timestamp;
    private String deviceName;
    private String localName;
    private int rssi;
    /**
     * Stays Integer.MIN_VALUE unless a TX power field is parsed, so that value marks the power as
     * absent.
     */
    private int txPower = Integer.MIN_VALUE;
    /**
     * Each manufacturer-specific field is added in order, including its two leading company ID
     * bytes.
     */
    private List<byte[]> manufacturerData;
    private String address;
    private Map<ParcelUuid, byte[]> serviceData;
    /**
     * Set to null after parsing when no UUID field was found, so callers see null rather than an
     * empty list.
     */
    private List<ParcelUuid> serviceUuids;
    private byte[] rawBytes;

    public UUID getUuid() {
        return uuid;
    }

    public String getAddress() {
        return this.address;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public Map<ParcelUuid, byte[]> getServiceData()
    {
        return serviceData;
    }

    public String getName() {
        // When TextUtils2.isBlank reports the local name blank, the device name given to the
        // constructor is returned instead.
        return TextUtils2.isBlank(localName) ? deviceName : localName;
    }

    public byte[] getManufacturerData() {
        // Only the first manufacturer block is returned, or null when none was parsed.
        return manufacturerData != null && manufacturerData.size() > 0 ? manufacturerData.get(0) : null;
    }

    public ScanRecord(UUID uuid,
                      Date timestamp,
                      String deviceName,
                      String address,
                      int rssi,
                      byte[] scanRecord) {

        this.uuid = uuid;
        this.timestamp = timestamp;
        this.deviceName = deviceName;
        this.address = address;
        this.rssi = rssi;
        // The caller's array is copied, so later changes to it do not alter the stored bytes or a
        // re-parse.
        this.rawBytes = scanRecord.clone();
        this.serviceData = new HashMap<ParcelUuid, byte[]>();
        this.serviceUuids = new ArrayList<ParcelUuid>();
        this.manufacturerData = new ArrayList<byte[]>();
        parseScanRecord();
    }

    /**
     * Splits a field into uuidLength-byte chunks; for example, a 4-byte field of 16-bit UUIDs
     * yields two UUIDs. It returns the offset after the last chunk, but the caller advances its
     * own index.
     */
    private int readUuids(byte[] data, int start, int length, int uuidLength, List<ParcelUuid> results) {

        while (length > 0) {
            byte[] uuidBytes = copyRange(data, start, uuidLength);
            results.add(BaseScanner.parcelUuidFromBytes(uuidBytes));
            length -= uuidLength;
            start += uuidLength;
        }

        return start;
    }

    private byte[] copyRange(byte[] bytes, int start, int length) {
        byte[] bytesCopy = new byte[length];
        System.arraycopy(bytes, start, bytesCopy, 0, length);
        return bytesCopy;
    }

    public void parseScanRecord() {
        if (rawBytes != null) {
            try {
                // each field is a length byte, a type byte and (length - 1) data bytes
                for (int ii = 0; ii < rawBytes.length; ) {
                    // Masking with 0xFF reads the byte as 0 to 255, so a length byte of 0xC8 is
                    // 200 rather than -56.
                    int dataLength = rawBytes[ii++] & 0xFF;
                    // A zero length marks the unused tail of the record.
                    if (dataLength == 0) {
                        break;
                    }

                    // The length counts the type byte, so the data is one byte shorter. For
                    // example, bytes 02 01 06 give length 2, type 0x01 and one data byte, and ii
                    // moves from 0 to 3.
                    int fieldLength = dataLength - 1;
                    int fieldCode = rawBytes[ii++] & 0xFF;

                    switch (fieldCode) {
                        case FLAGS:
                            int flags = rawBytes[ii] & 0xFF;
                            ii = ii + fieldLength;
                            break;
                        case UUID_16:
                        case UUID_16_COMPLETE:
                            readUuids(rawBytes, ii, fieldLength, BT_UUID_16_LENGTH_BYTES, serviceUuids);
                            ii = ii + fieldLength;
                            break;
                        case UUID_32:
                        case UUID_32_COMPLETE:
                            readUuids(rawBytes, ii, fieldLength, BT_UUID_32_LENGTH_BYTES, serviceUuids);
                            ii = ii + fieldLength;
                            break;
                        case UUID_128:
                        case UUID_128_COMPLETE:
                            readUuids(rawBytes, ii, fieldLength, BT_UUID_128_LENGTH_BYTES, serviceUuids);
                            ii = ii + fieldLength;
                            break;
                        case LOCAL_NAME:
                        case LOCAL_NAME_COMPLETE:
                            // a 15-byte name starting with "BC" is cut to its first 9 bytes
                            if ((fieldLength == 15) &&
                                    (rawBytes[ii] == 'B') &&
                                    (rawBytes[ii+1] == 'C')) {
                                fieldLength = 9;
                            }
                            localName = new String(copyRange(rawBytes, ii, fieldLength));
                            // dataLength - 1 is the unshortened field length, so a name cut to 9
                            // bytes still skips the whole 15-byte field.
                            ii = ii + dataLength - 1;
                            break;
                        case TX_POWER_LEVEL:
                            // The signed byte value is kept, so a stored byte 0xF4 becomes -12.
                            txPower = rawBytes[ii];
                            ii = ii + fieldLength;
                            break;
                        case SERVICE_DATA_16:
                            // The first two data bytes are the service UUID and the rest is its
                            // payload; a repeated UUID replaces the earlier entry.
                            byte[] serviceUuidBytes = copyRange( rawBytes, ii, BT_UUID_16_LENGTH_BYTES );
                            ParcelUuid serviceUuid = BaseScanner.parcelUuidFromBytes(serviceUuidBytes);
                            byte[] serviceDataBytes = copyRange(rawBytes, ii+BT_UUID_16_LENGTH_BYTES, fieldLength-BT_UUID_16_LENGTH_BYTES);
                            serviceData.put(serviceUuid, serviceDataBytes);
                            ii = ii + fieldLength;
                            break;
                        case MANUFACTURE_SPECIFIC_DATA:
                            // The company ID is little-endian: bytes 0x34 then 0x12 give 0x1234.
                            int manufacturerId = ((rawBytes[ii + 1] & 0xFF) << 8) + (rawBytes[ii] & 0xFF);
                            byte[] manufacturerDataBytes = copyRange(rawBytes, ii, fieldLength);
                            manufacturerData.add(manufacturerDataBytes);
                            ii = ii + fieldLength;
                            break;
                        default:
                            ii = ii + fieldLength;
                            break;
                    }
                }

                if (serviceUuids.isEmpty()) {
                    serviceUuids = null;
                }
            } catch (Exception e) {
                // An index past the end of the array throws and lands here; fields parsed before
                // the failure are kept.
                BCLog.Log.e("BCScanRecord", "unable to parse scan record: " + Arrays.toString(rawBytes));
            }
        }
    }

    /**
     * AD type codes, read from the byte after each field's length byte.
     */
    private final static int FLAGS = 0x01;
    private final static int UUID_16 = 0x02;
    private final static int UUID_16_COMPLETE = 0x03;
    private final static int UUID_32 = 0x04;
    private final static int UUID_32_COMPLETE = 0x05;
    private final static int UUID_128 = 0x06;
    private final static int UUID_128_COMPLETE = 0x07;
    private final static int LOCAL_NAME = 0x08;
    private final static int LOCAL_NAME_COMPLETE = 0x09;
    private final static int TX_POWER_LEVEL = 0x0a;
    private final static int MANUFACTURE_SPECIFIC_DATA = 0xFF;

    private final static int SERVICE_DATA_16 = 0x16;


    /**
     * Byte widths of 16-, 32- and 128-bit UUIDs.
     */
    private final static int BT_UUID_16_LENGTH_BYTES = 2;
    private final static int BT_UUID_32_LENGTH_BYTES = 4;
    private final static int BT_UUID_128_LENGTH_BYTES = 16;

}
