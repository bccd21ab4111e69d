/*
 * One stored location: latitude and longitude as text plus four address parts.
 * SQLiteHandler.getDeviceLocation fills it in the column order of the device_location table.
 */
package com.qualevel.taxi.driver.obj;

public class DeviceLocation {

    /**
     * The coordinates stay the strings that were stored, so they must be parsed before any numeric
     * use.
     */
    private String lat;
    private String lng;
    private String jalan;
    private String kecamatan;
    private String kabupaten;
    private String provinsi;

    public DeviceLocation(String lat, String lng, String jalan, String kecamatan, String kabupaten, String provinsi) {
        this.lat = lat;
        this.lng = lng;
        this.jalan = jalan;
        this.kecamatan = kecamatan;
        this.kabupaten = kabupaten;
        this.provinsi = provinsi;
    }

    public String getLat() { return lat; }

    public String getLng() { return lng; }

    public String getJalan() { return jalan; }

    public String getKecamatan() { return kecamatan; }

    public String getKabupaten() { return kabupaten; }

    public String getProvinsi() { return provinsi; }
}
